/*
 * Builds a modal dialog for reviewing and correcting one shared-library article, and returns the
 * edited article together with whether it was approved. The fields are prefilled from the article
 * and then from ArticleSplit's guesses. A regex size detector fills weight and unit from the name,
 * the sent text, the specification or the display name, but stops overwriting once the weight was
 * typed by hand. A preview display name is rebuilt on every field change and can be shortened by
 * shop rules on a background thread after a 400 ms pause. Approval requires a group and subgroup
 * and goes through a second confirm dialog, which can turn it into a save instead.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleGroupResponse;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

final class LibraryCorrection {

        /**
         * Keys are the unit codes stored on the article and values are the labels the combo shows;
         * insertion order is the combo's item order, with the empty key first meaning no unit.
         */
        static final Map<String, String> UNITS = new LinkedHashMap<>();
        /**
         * Same scheme as UNITS: the keys are storage codes and the empty key means no temperature
         * requirement.
         */
        static final Map<String, String> TEMPERATURES = new LinkedHashMap<>();
        static {
                // An empty key has to exist so that setValue("") on a combo always selects a real
                // item.
                UNITS.put("", "-");
                UNITS.put("GRAM", "г");
                UNITS.put("KILOGRAM", "кг");
                UNITS.put("MILLILITER", "мл");
                UNITS.put("LITER", "л");
                UNITS.put("PIECE", "бр");
                UNITS.put("METER", "м");
                TEMPERATURES.put("", "(без изискване)");
                TEMPERATURES.put("ROOM_TEMPERATURE", "стайна температура");
                TEMPERATURES.put("PLUS_8_15", "+8 до +15 °C");
                TEMPERATURES.put("PLUS_2_8", "+2 до +8 °C");
                TEMPERATURES.put("ZERO_4", "0 до +4 °C");
                TEMPERATURES.put("BELOW_MINUS_18", "под -18 °C (замразено)");
        }

        /**
         * количество + единица от свободен текст ("1.5л", "1,5 л", "1,5ltr")
         */
        static final java.util.regex.Pattern SIZE = java.util.regex.Pattern.compile(
                        "(?iu)(?<![\\p{Nd}.,])(?<![\\p{L}&&[^xX\u0445\u0425\u00D7]])(\\d+(?:[.,]\\d+)?)\\s*"
                                        + "(килограма|килограм|кг|kg|грама|грам|гр|г|gr|g"
                                        + "|милилитра|милилитър|мл|ml"
                                        + "|литра|литър|лит|л|ltr|lt|l)\\.?(?![\\p{L}\\p{Nd}])");

        /**
         * The amount is text with a comma decimal separator, and the unit is a UNITS key. size
         * only ever yields GRAM, KILOGRAM, MILLILITER or LITER.
         */
        record Size(String amount, String unit) {}

        private LibraryCorrection() {}

        /**
         * Returns the first size found anywhere in the text. The pattern needs a number followed
         * by a unit word, and the number must not sit right after a digit, dot or comma, or after
         * a letter other than x or the multiplication sign. So "2x500г" yields 500 г, while
         * "A500г" yields nothing. Longer unit words are listed first so that "грама" is not cut to
         * "г".
         */
        static Size detect(String text) {
                if (text == null || text.isBlank()) return null;
                java.util.regex.Matcher m = SIZE.matcher(text);
                return m.find() ? size(m) : null;
        }

        /**
         * Unlike detect, the whole trimmed text must be one size, so "500 гр" gives 500 GRAM,
         * while "500" (no unit) or "500 гр бял" gives null. It is used on what sits in the weight
         * field.
         */
        static Size whole(String text) {
                if (text == null) return null;
                java.util.regex.Matcher m = SIZE.matcher(text.trim());
                return m.matches() ? size(m) : null;
        }

        /**
         * Converts a match into a Size, or returns null if the number does not parse or is not
         * positive. For example "0г" is rejected.
         */
        private static Size size(java.util.regex.Matcher m) {
                BigDecimal value;
                try {
                        value = new BigDecimal(m.group(1).replace(',', '.'));
                } catch (NumberFormatException e) {
                        return null;
                }
                if (value.signum() <= 0) return null;
                String word = m.group(2).toLowerCase(Locale.ROOT);
                // The unit is chosen from the first letter of the matched word: к or "kg" gives
                // KILOGRAM, м or "ml" gives MILLILITER, л or any word starting with l (l, lt, ltr)
                // gives LITER, and the rest (г, гр, грам, g, gr) gives GRAM.
                String unit = word.startsWith("к") || word.equals("kg") ? "KILOGRAM"
                                : word.startsWith("м") || word.equals("ml") ? "MILLILITER"
                                : word.startsWith("л") || word.startsWith("l") ? "LITER"
                                : "GRAM";
                // Normalises the amount, so "1.50" becomes 1.5 and is shown as "1,5".
                // toPlainString keeps "100" from turning into exponent form after
                // stripTrailingZeros.
                return new Size(value.stripTrailingZeros().toPlainString().replace('.', ','), unit);
        }

        /** поправеният артикул и дали е одобрен */
        record Decision(SharedLibrariesView.LibraryArticle article, boolean approve) {}

        /**
         * диалог за преглед и поправка на един артикул от библиотеката
         */
        static Optional<Decision> ask(Window owner, SharedLibrariesView.LibraryArticle article,
                        ArticleSplit.Learned learned, UnaryOperator<String> shopRules,
                        List<ArticleGroupResponse> groups) {
                // The callback does nothing. The list holds the article's group name, then its
                // subgroup name, skipping nulls, and is passed to show before the combos are built
                // into the grid.
                ArticleGroupFields place = new ArticleGroupFields((n, s) -> {});
                place.setGroups(groups);
                List<String> placed = new java.util.ArrayList<>();
                if (article.articleGroup() != null) placed.add(article.articleGroup());
                if (article.articleSubgroup() != null) placed.add(article.articleSubgroup());
                place.show(placed);
                /* артикул, изпратен само като едно име - без марка, тегло, процент и спецификация */
                boolean oneLine = blank(article.brand()) && article.weight() == null
                                && article.percent() == null && blank(article.specification())
                                && (!blank(article.name()) || !blank(article.displayName()))
                                && (blank(article.name()) || blank(article.displayName())
                                || article.name().trim().equalsIgnoreCase(article.displayName().trim()));
                // && binds tighter than ||. The display name is the source when the article is
                // one-line and has a display name, or when the name is blank; otherwise the name
                // is. When oneLine holds, the source is non-blank, so the trim below cannot hit
                // null.
                String source = oneLine && !blank(article.displayName()) || blank(article.name())
                                ? article.displayName() : article.name();
                // In one-line mode the product field starts empty and the single sent text moves
                // into the display name, leaving the product for a learned guess to fill.
                TextField name = field(oneLine ? null : article.name());
                TextField displayName = field(oneLine ? source.trim() : article.displayName());
                displayName.setPromptText("По-кратко име за касовия екран (по избор)");
                TextField brand = field(article.brand());
                // The stored value uses a dot; the field shows a comma. The save path turns it
                // back.
                TextField weight = field(article.weight() == null ? null : article.weight().replace('.', ','));
                weight.setPromptText("напр. 500 гр");
                ComboBox<String> unit = combo(UNITS);
                // A null unit maps to the empty "no unit" item.
                unit.setValue(article.weightUnit() == null ? "" : article.weightUnit());
                TextField percent = field(article.percent() == null ? null : article.percent().replace('.', ','));
                TextField specification = field(article.specification());
                TextArea composition = new TextArea(article.composition() == null ? "" : article.composition());
                composition.setPromptText("Съставът, както е на етикета");
                composition.setPrefRowCount(2);
                composition.setPrefColumnCount(28);
                composition.setWrapText(true);
                AllergenPicker allergens = new AllergenPicker();
                allergens.setCodes(article.allergens());
                allergens.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.control.Label allergensHint = new javafx.scene.control.Label();
                allergensHint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
                // Starts hidden; hint with null also takes the label out of layout.
                hint(allergensHint, null);
                /* отмята алергените и докато се пише съставът */
                composition.textProperty().addListener((o, was, now) -> {
                        // tickFrom returns only the codes newly ticked by this text, and the hint
                        // changes only when something was added, so an older message stays until
                        // the next addition.
                        List<String> added = allergens.tickFrom(now);
                        if (!added.isEmpty()) hint(allergensHint, "Отметнати от състава: "
                                        + String.join(", ", added) + " - провери ги");
                });
                // The listener fires only on later edits, so the initial composition is applied
                // here by hand. This happens only when the article has no allergens yet, so stored
                // codes are never extended on opening.
                if (blank(article.allergens()) && !blank(article.composition())) {
                        List<String> added = allergens.tickFrom(article.composition());
                        if (!added.isEmpty()) {
                                hint(allergensHint, "Отметнати от състава: " + String.join(", ", added)
                                                + " - провери ги");
                        }
                }
                ComboBox<String> temperature = combo(TEMPERATURES);
                // Codes outside TEMPERATURES fall back to "", so the combo's value is always one
                // of its items.
                temperature.setValue(article.storageTemperature() != null
                                && TEMPERATURES.containsKey(article.storageTemperature())
                                ? article.storageTemperature() : "");
                /* подсказка откъде е взето теглото */
                Label weightHint = new Label();
                weightHint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
                // Unmanaged and invisible, so it takes no space until hint gives it text.
                weightHint.setManaged(false);
                weightHint.setVisible(false);
                /* теглото, попълнено автоматично от текста - ръчно написаното не се пипа */
                Size[] auto = { null };
                Runnable fromText = () -> {
                        boolean ours = auto[0] != null && auto[0].amount().equals(weight.getText().trim())
                                        && auto[0].unit().equals(unit.getValue());
                        // A non-blank weight that is not ours, whether typed by hand or loaded
                        // from the article, is never overwritten.
                        if (!weight.getText().isBlank() && !ours) return;
                        // Sources are tried in a fixed order (product field, original sent text,
                        // specification, display name), and the first hit wins; "from" names that
                        // source for the hint.
                        Size found = detect(name.getText());
                        String from = "името";
                        if (found == null) {
                                found = detect(source);
                                from = oneLine ? "екранното име" : "изпратеното име";
                        }
                        if (found == null) {
                                found = detect(specification.getText());
                                from = "спецификацията";
                        }
                        if (found == null) {
                                found = detect(displayName.getText());
                                from = "екранното име";
                        }
                        if (found == null) {
                                // If nothing is found any more, an auto-filled weight is removed
                                // again. For example, deleting "1,5л" from the name clears 1,5 and
                                // the unit, but a hand-typed weight stays.
                                if (ours) {
                                        weight.clear();
                                        unit.setValue("");
                                        auto[0] = null;
                                        hint(weightHint, null);
                                }
                                return;
                        }
                        auto[0] = found;
                        weight.setText(found.amount());
                        unit.setValue(found.unit());
                        hint(weightHint, "Взето от " + from + ": " + found.amount() + " " + UNITS.get(found.unit()));
                };
                // The first run fills the weight on opening when the article has none.
                fromText.run();

                List<String> recognized = new java.util.ArrayList<>();
                // This runs before the display-name listeners below are added, so it triggers
                // neither size detection nor the typed-by-user flag.
                if (blank(displayName.getText()) && !blank(article.name())) {
                        /* без екранно име - започва от името */
                        displayName.setText(article.name().trim());
                }
                // Guesses are split from the sent text using the article's brand and specification
                // and the learned library data. Each guess fills a field only while that field is
                // still blank, so article values and an auto weight take precedence; each fill
                // adds a line to the summary.
                ArticleSplit.Result split = ArticleSplit.split(source, article.brand(),
                        article.specification(), learned);
                if (split.brand() != null && blank(brand.getText())) {
                        brand.setText(split.brand());
                        recognized.add("Марка „" + split.brand() + "“ - "
                                        + ArticleSplit.confidence(split.brandVotes()) + " с тази марка");
                }
                if (split.specification() != null && blank(specification.getText())) {
                        specification.setText(split.specification());
                        recognized.add("Спецификация „" + split.specification() + "“ - "
                                        + ArticleSplit.confidence(split.specificationVotes()));
                }
                if (split.percent() != null && blank(percent.getText())) {
                        percent.setText(split.percent());
                        recognized.add("Процент " + split.percent() + " - от текста");
                }
                // A one-line article has an empty product field, and only a learned product may
                // fill it. Otherwise the split's product replaces the name only when it differs
                // from the trimmed original. The summary shows the confidence from 3 votes up, and
                // below that says it is the remainder of the name.
                if (oneLine) {
                        if (split.learnedProduct() != null) {
                                name.setText(split.learnedProduct());
                                recognized.add("Продукт „" + split.learnedProduct() + "“ - "
                                                + ArticleSplit.confidence(split.productVotes()));
                        }
                } else if (split.product() != null
                                && !split.product().equals(article.name() == null ? null : article.name().trim())) {
                        name.setText(split.product());
                        recognized.add("Продукт „" + split.product() + "“ - "
                                        + (split.productVotes() >= 3
                                                        ? ArticleSplit.confidence(split.productVotes())
                                                        : "остатъкът от името"));
                }
                // One-line articles always get an explanation, even when nothing was recognised;
                // other articles get one only when something was recognised.
                String learntText = oneLine
                                ? "Изпратено на един ред - остава като екранно име. "
                                                + (recognized.isEmpty() ? "Правилата не разпознаха нищо от него - попълни полетата."
                                                : "Разпознато от него:\n  " + String.join("\n  ", recognized))
                                : recognized.isEmpty() ? "" : "Изпратено като „" + source + "“. Разпознато:\n  "
                                                + String.join("\n  ", recognized);
                // The note is added only when there is text and no learned data, which is the case
                // where the rules could not learn anything.
                if (!learntText.isEmpty() && (learned == null || learned.isEmpty())) {
                        learntText += "\n(Библиотеката още няма достатъчно артикули, за да се учи - "
                                        + "марка и продукт се разпознават от 3 артикула нагоре.)";
                }
                Label learnt = new Label(learntText);
                learnt.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
                learnt.setWrapText(true);
                // An empty summary is hidden and takes no layout space.
                learnt.setManaged(!learntText.isEmpty());
                learnt.setVisible(!learntText.isEmpty());
                // Registered only after all the prefilling, so only user edits from here on re-run
                // size detection.
                name.textProperty().addListener((o, was, now) -> fromText.run());
                specification.textProperty().addListener((o, was, now) -> fromText.run());
                displayName.textProperty().addListener((o, was, now) -> fromText.run());
                // Typing a full size such as "500 гр" into the weight field is split into amount
                // 500 and unit GRAM. Any other edit that no longer matches the auto value drops
                // "ours", so detection stops touching the field from then on.
                weight.textProperty().addListener((o, was, now) -> {
                        Size typed = whole(now);
                        // The auto-fill's own setText lands here too. "1,5" alone does not parse
                        // as whole and equals auto's amount, so the auto state survives.
                        if (typed == null || !now.chars().anyMatch(Character::isLetter)) {
                                if (auto[0] != null && !auto[0].amount().equals(now.trim())) {
                                        auto[0] = null;
                                        hint(weightHint, null);
                                }
                                return;
                        }
                        // The field is rewritten later rather than inside its own text listener.
                        // The rewrite fires this listener again with "500", which then just
                        // returns, because auto is already null.
                        Platform.runLater(() -> {
                                weight.setText(typed.amount());
                                weight.positionCaret(typed.amount().length());
                                unit.setValue(typed.unit());
                                auto[0] = null;
                                hint(weightHint, null);
                        });
                });
                /* екранното име, съставено от полетата, после скъсено от правилата на магазина */
                Label fresh = new Label();
                fresh.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
                // Holds the latest display-name proposal: the locally composed one, or the
                // shop-rules version of it.
                String[] composed = { "" };
                // A single shared pause debounces the shop rules. Every recompose replaces the
                // handler and restarts the pause, so the rules run only 400 ms after the last
                // edit.
                javafx.animation.PauseTransition pause =
                                new javafx.animation.PauseTransition(Duration.millis(400));
                Runnable recompose = () -> {
                        // Reading a typed "500 гр" as a size makes the preview match what the
                        // weight field becomes after its deferred split.
                        Size typedNow = whole(weight.getText());
                        String w = typedNow != null ? typedNow.amount() : weight.getText();
                        String u = typedNow != null ? typedNow.unit() : unit.getValue();
                        String local = DisplayNames.compose(name.getText(), brand.getText(),
                                        blank(w) ? null : w, blank(w) ? null : u,
                                        percent.getText(), specification.getText());
                        composed[0] = local;
                        fresh.setText(local.isEmpty() ? "" : "От полетата: " + local);
                        String full = DisplayNames.full(name.getText(), brand.getText(),
                                        blank(w) ? null : w, blank(w) ? null : u,
                                        percent.getText(), specification.getText());
                        // Returning here leaves any earlier scheduled pause running, but its
                        // result is dropped by the staleness check below, because composed no
                        // longer equals the local value it captured.
                        if (shopRules == null || full.isEmpty()) return;
                        pause.setOnFinished(e -> {
                                // The rules run on their own daemon thread so that a slow call
                                // cannot freeze the dialog or keep the JVM alive. An exception or
                                // a blank answer leaves the local proposal in place.
                                Thread t = new Thread(() -> {
                                        String shortened;
                                        try {
                                                shortened = shopRules.apply(full);
                                        } catch (RuntimeException ex) {
                                                shortened = null;
                                        }
                                        String result = shortened;
                                        // Back on the UI thread, the result is used only if the
                                        // fields have not changed since this run. Otherwise
                                        // composed holds a newer local value and this answer is
                                        // stale.
                                        Platform.runLater(() -> {
                                                if (result == null || result.isBlank()) return;
                                                if (!composed[0].equals(local)) return;
                                                composed[0] = result.trim().toUpperCase(Locale.ROOT);
                                                fresh.setText("От полетата: " + composed[0]);
                                        });
                                }, "library-display-name");
                                t.setDaemon(true);
                                t.start();
                        });
                        pause.playFromStart();
                };
                // The display name is not a trigger, because the proposal is built only from the
                // other fields.
                recompose.run();
                for (TextField f : List.of(name, brand, weight, percent, specification)) {
                        f.textProperty().addListener((o, was, now) -> recompose.run());
                }
                unit.valueProperty().addListener((o, was, now) -> recompose.run());
                /* писал в екранното име - следва него вместо полетата */
                boolean[] displayTyped = { false };
                displayName.textProperty().addListener((o, was, now) -> {
                        if (displayName.isFocused()) displayTyped[0] = true;
                });
                // Two columns of label and control; the recognition summary spans both columns in
                // the last row.
                GridPane grid = new GridPane();
                grid.setHgap(8);
                grid.setVgap(8);
                int row = 0;
                grid.addRow(row++, new Label("Баркод"), new Label(article.barcode()));
                grid.addRow(row++, new Label("Продукт"), name);
                grid.addRow(row++, new Label("Екранно име"), new VBox(3, displayName, fresh));
                grid.addRow(row++, new Label("Марка"), brand);
                grid.addRow(row++, new Label("Тегло"), new VBox(3, new HBox(6, weight, unit), weightHint));
                grid.addRow(row++, new Label("Процент"), percent);
                grid.addRow(row++, new Label("Спецификация"), specification);
                grid.addRow(row++, new Label("Група и подгрупа"),
                                new HBox(6, place.groupCombo(), place.subgroupCombo()));
                grid.addRow(row++, new Label("Температура на съхранение"), temperature);
                grid.addRow(row++, new Label("Състав"), composition);
                grid.addRow(row++, new Label("Алергени"), new VBox(3, allergens, allergensHint));
                grid.add(learnt, 0, row, 2, 1);
                learnt.setMaxWidth(560);

                name.setPrefColumnCount(28);
                displayName.setPrefColumnCount(28);
                weight.setPrefColumnCount(6);
                percent.setPrefColumnCount(6);
                Dialog<ButtonType> dialog = new Dialog<>();
                dialog.setTitle("Преглед на артикул");
                dialog.setHeaderText("Прегледай и поправи артикула - „Одобри“ го вкарва в общата база така, "
                                + "както е тук. Другите със същия баркод отпадат.\n"
                                + "„Запази“ пази поправките, а артикулът остава за преглед."
                                + (article.missing() == null ? "" : "\nЛипсва: " + article.missing() + ".")
                                + "\nБез група и подгрупа артикулът не се одобрява.");
                ButtonType approve = new ButtonType("Одобри", ButtonBar.ButtonData.OK_DONE);
                ButtonType save = new ButtonType("Запази", ButtonBar.ButtonData.YES);
                ButtonType cancel = new ButtonType("Откажи", ButtonBar.ButtonData.CANCEL_CLOSE);
                dialog.getDialogPane().getButtonTypes().addAll(approve, save, cancel);
                dialog.getDialogPane().setContent(grid);
                if (owner != null) dialog.initOwner(owner);
                /* без група и подгрупа артикулът не може да се одобри */
                javafx.beans.binding.BooleanBinding unplaced = Bindings.createBooleanBinding(
                                () -> ArticleGroupFields.isNone(place.groupCombo().getValue())
                                                || ArticleGroupFields.isNone(place.subgroupCombo().getValue()),
                                place.groupCombo().valueProperty(), place.subgroupCombo().valueProperty());
                // Approve needs a product or a display name, plus a group and subgroup; Save needs
                // only the names.
                dialog.getDialogPane().lookupButton(approve).disableProperty()
                                .bind(name.textProperty().isEmpty().and(displayName.textProperty().isEmpty())
                                                .or(unplaced));
                dialog.getDialogPane().lookupButton(save).disableProperty()
                                .bind(name.textProperty().isEmpty().and(displayName.textProperty().isEmpty()));
                /* Одобри пита първо за потвърждение и предлага екранното име */
                dialog.getDialogPane().lookupButton(approve).addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
                        // This event filter runs before the dialog acts on the button, so
                        // consuming the event keeps the dialog open.
                        String old = displayName.getText() == null ? "" : displayName.getText().trim();
                        /* писал в екранното име - следва него, иначе от полетата */
                        String offered = displayTyped[0] && !old.isEmpty() || composed[0].isEmpty() ? old : composed[0];
                        // APPROVE lets the click go through and results in approve; KEEP ends the
                        // dialog with the save result; BACK consumes the click and leaves the
                        // dialog open for more edits.
                        switch (confirm(dialog.getDialogPane().getScene().getWindow(), old, offered)) {
                                case APPROVE -> displayName.setText(offered);
                                case KEEP -> {
                                        /* приключва като при „Запази“ */
                                        event.consume();
                                        dialog.setResult(save);
                                        dialog.close();
                                }
                                default -> event.consume();
                        }
                });
                // Closing the window without a button counts as cancel, so the method returns
                // empty.
                ButtonType chosen = dialog.showAndWait().orElse(cancel);
                if (chosen != approve && chosen != save) return Optional.empty();
                // The weight field is parsed again because a typed "500 гр" may not have been
                // split yet. Otherwise the raw text is saved with a dot, and a unit is kept only
                // together with a weight. For example "0,5" with LITER gives "0.5" and LITER.
                Size typed = whole(weight.getText());
                String w = typed != null ? typed.amount().replace(',', '.')
                                : (blank(weight.getText()) ? null : weight.getText().trim().replace(',', '.'));
                String u = typed != null ? typed.unit() : (w != null && !blank(unit.getValue())
                                ? unit.getValue() : null);
                // The product is saved as a trimmed string, which may be empty when only a display
                // name was given, while blank optional texts become null. The approval flag is
                // true only for the approve button.
                return Optional.of(new Decision(new SharedLibrariesView.LibraryArticle(article.id(),
                                article.barcode(), name.getText().trim(), blankToNull(brand.getText()), w, u,
                                null,
                                blank(percent.getText()) ? null : percent.getText().trim().replace(',', '.'),
                                blankToNull(specification.getText()), null, true, 0,
                                blankToNull(displayName.getText()), blankToNull(temperature.getValue()),
                                blankToNull(allergens.getCodes()), blankToNull(composition.getText()),
                                nameOrNull(place.groupCombo().getValue()),
                                nameOrNull(place.subgroupCombo().getValue())), chosen == approve));
        }

        /**
         * The "none" choice in a group combo is saved as null.
         */
        private static String nameOrNull(ArticleGroupResponse g) {
                return ArticleGroupFields.isNone(g) ? null : g.name();
        }

        /** отговорът от потвърждението за одобряване */
        enum Answer {
                /**
                 * BACK is also the answer when the confirm dialog is closed without a button.
                 */
                APPROVE, KEEP, BACK
        }

        /**
         * The current display name is shown only when it is non-blank and differs from the offered
         * one, together with a note that the new one replaces it.
         */
        static Answer confirm(Window owner, String old, String offered) {
                Dialog<ButtonType> ask = new Dialog<>();
                ask.setTitle("Одобряване");
                ask.setHeaderText("Да одобря ли артикула да влезе в общата библиотека с артикули?");
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(6);
                Label fresh = new Label(offered == null || offered.isBlank() ? "(празно)" : offered);
                fresh.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
                grid.addRow(0, new Label("Ново екранно име:"), fresh);
                if (old != null && !old.isBlank() && !old.equals(offered)) {
                        grid.addRow(1, new Label("Досегашно:"), new Label(old));
                        Label note = new Label("Новото е съставено от полетата и заменя досегашното.");
                        note.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
                        grid.add(note, 0, 2, 2, 1);
                }
                ButtonType approve = new ButtonType("Одобри", ButtonBar.ButtonData.OK_DONE);
                ButtonType keep = new ButtonType("Не - запази за преглед", ButtonBar.ButtonData.NO);
                ButtonType back = new ButtonType("Назад", ButtonBar.ButtonData.CANCEL_CLOSE);
                ask.getDialogPane().getButtonTypes().addAll(approve, keep, back);
                ask.getDialogPane().setContent(grid);
                if (owner != null) ask.initOwner(owner);
                ButtonType answer = ask.showAndWait().orElse(back);
                return answer == approve ? Answer.APPROVE : answer == keep ? Answer.KEEP : Answer.BACK;
        }

        /**
         * The items are the map keys and the labels are only for display; an unknown key is shown
         * as itself. fromString returns the text unchanged.
         */
        private static ComboBox<String> combo(Map<String, String> labels) {
                ComboBox<String> combo = new ComboBox<>();
                combo.getItems().setAll(labels.keySet());
                combo.setConverter(new StringConverter<>() {
                        public String toString(String key) {
                                return key == null ? "" : labels.getOrDefault(key, key);
                        }

                        public String fromString(String text) {
                                return text;
                        }
                });
                return combo;
        }

        /**
         * A null text hides the label and removes it from layout so that it leaves no gap.
         */
        private static void hint(javafx.scene.control.Label label, String text) {
                boolean shown = text != null;
                label.setText(shown ? text : "");
                label.setVisible(shown);
                label.setManaged(shown);
        }

        private static TextField field(String value) {
                return new TextField(value == null ? "" : value);
        }

        private static boolean blank(String s) {
                return s == null || s.isBlank();
        }

        /**
         * Blank becomes null and anything else is trimmed, which matches the nulls used for empty
         * optional fields.
         */
        private static String blankToNull(String s) {
                return blank(s) ? null : s.trim();
        }
}
