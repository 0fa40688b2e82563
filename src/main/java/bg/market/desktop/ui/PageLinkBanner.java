/*
 * Shows a banner proposing that a scan is a later page of another document, with buttons to join
 * the scan to that document or refuse the suggestion. It is built once with two callbacks and
 * refreshed by show for each scan. show hides the banner when the scan has no page suggestion;
 * otherwise it sets the title, adds a coloured row for each HIT or MISS criterion, and gathers the
 * rest into one grey row. The button handlers read the scan last passed to show, so a click acts
 * on whatever was shown most recently.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Banner suggesting that the current scan is a further page of another document. It lists the verdict of
 * each sign behind the suggestion and offers to join the scan to that document or to refuse the suggestion.
 */
public final class PageLinkBanner extends VBox {

    /**
     * Maps nine criterion codes to display names; a code not listed here is shown as the raw code
     * through getOrDefault.
     */
    private static final Map<String, String> SIGNS = Map.of(
            "C1", "Край на страницата", "C2", "Номерация на редовете", "C3", "Стоки на доставчика",
            "C4", "Шрифт и печат", "C5", "Номер на страница", "C6", "Повторен заглавен блок",
            "C7", "Бланка", "C8", "Суми", "C9", "Начало на листа");

    private final Label title = new Label();
    private final VBox signs = new VBox(2);
    private final Button join = new Button("🔗 Свържи");
    private final Button refuse = new Button("Не е страница");
    /**
     * Null until show is given a scan, and again after show(null); both button handlers check it
     * at click time, so clicks while nothing is shown do nothing.
     */
    private AiDtos.ScanResponse page;

    public PageLinkBanner(BiConsumer<UUID, UUID> onJoin, BiConsumer<UUID, UUID> onRefuse) {
        super(6);
        setPadding(new Insets(8, 10, 8, 10));
        setStyle("-fx-background-color: #FFF8E6; -fx-border-color: #E6B84C; -fx-border-radius: 8; -fx-background-radius: 8;");
        setMinHeight(Region.USE_PREF_SIZE);

        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #664D03;");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);

        join.getStyleClass().add("accent");
        join.setTooltip(new Tooltip("Свържи - листът става следващата страница на документа; редовете му се добавят, а сумите и изведената сума се търсят за целия документ. Може да се раздели после."));
        refuse.setTooltip(new Tooltip("Не е страница - предложението изчезва и програмата няма да го направи пак"));

        // Join passes the head scan id first and this scan's id second, while refuse passes them
        // the other way round, so each callback must expect its own order.
        join.setOnAction(e -> { if (page != null && page.pageSuggestion() != null) {
            onJoin.accept(page.pageSuggestion().headScanId(), page.id()); } });
        refuse.setOnAction(e -> { if (page != null && page.pageSuggestion() != null) {
            onRefuse.accept(page.id(), page.pageSuggestion().headScanId()); } });
        // Pref-size minimum widths keep the button captions from being cut off when the banner
        // gets narrow.
        for (Button b : new Button[]{join, refuse}) b.setMinWidth(Region.USE_PREF_SIZE);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The growing spacer pushes refuse and join to the right edge, with join last.
        HBox buttons = new HBox(8, spacer, refuse, join);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        getChildren().setAll(title, signs, buttons);
        // Calling show(null) here makes a new banner start hidden until a scan with a suggestion
        // arrives.
        show(null);
    }

    public void show(AiDtos.ScanResponse scan) {
        page = scan;
        AiDtos.PageSuggestion s = scan == null ? null : scan.pageSuggestion();
        signs.getChildren().clear();
        boolean visible = s != null;
        setVisible(visible);
        // Unmanaging the hidden banner as well as hiding it means it takes no space in the parent
        // layout.
        setManaged(visible);
        if (!visible) return;
        title.setText("🔗 Вероятно страница " + s.pageNo() + " на " + s.headLabel()
                + (s.tie() ? " - но почти толкова пасва и на друг документ" : ""));

        // A line per sign that HIT or MISSED. The remaining signs collapse into one quiet row whose
        // tooltip lists the sentence given for each of them.
        List<String> unknown = new ArrayList<>();
        StringBuilder why = new StringBuilder();
        for (AiDtos.PageCriterion c : s.criteria()) {
            if ("HIT".equals(c.verdict()) || "MISS".equals(c.verdict())) {
                signs.getChildren().add(sign(c));
            } else {
                // Unknown codes also fall back to the code itself, so a code missing from SIGNS
                // such as C10 is listed as c10.
                unknown.add(SIGNS.getOrDefault(c.code(), c.code()).toLowerCase(Locale.ROOT));
                // The newline goes only between entries, so three undecided signs give three
                // tooltip lines with no leading blank line.
                why.append(why.isEmpty() ? "" : "\n").append("– ").append(c.sentence());
            }
        }
        // The grey row appears only when at least one criterion had a verdict other than HIT or
        // MISS, a null verdict included.
        if (!unknown.isEmpty()) {
            Label rest = new Label("–  Не личат: " + String.join(", ", unknown) + ".");
            rest.setWrapText(true);
            rest.setMaxWidth(Double.MAX_VALUE);
            rest.setStyle("-fx-text-fill: #6c757d;");
            Tooltip tip = new Tooltip(why.toString());
            tip.setWrapText(true);
            tip.setMaxWidth(560);
            rest.setTooltip(tip);
            signs.getChildren().add(rest);
        }

        // A scan that is already a continuation cannot be joined.
        join.setDisable(scan.continuationOf() != null);
    }

    private static Label sign(AiDtos.PageCriterion c) {
        String mark;
        String colour;
        // Switching on a null String throws, so a null verdict is turned into an empty string and
        // lands in the default branch.
        switch (c.verdict() == null ? "" : c.verdict()) {
            case "HIT" -> {
                mark = "✓";
                colour = "#1B7A45";
            }
            case "MISS" -> {
                mark = "✗";
                colour = "#c0392b";
            }
            default -> {
                mark = "–";
                colour = "#6c757d";
            }
        }
        String name = SIGNS.getOrDefault(c.code(), c.code());
        Label label = new Label(mark + "  " + name + ": " + c.sentence());
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // Only HIT rows are also bold, so signs that support the suggestion stand out from the
        // missed ones.
        label.setStyle("-fx-text-fill: " + colour + ";"
                + ("HIT".equals(c.verdict()) ? " -fx-font-weight: bold;" : ""));
        return label;
    }
}
