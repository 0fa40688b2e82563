package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/** Общото форматиране и четене на числа, дати и колони за складовите табове. */
final class WarehouseForms {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private WarehouseForms() {
    }

    static <T> TableColumn<T, String> col(String title, double width, Function<T, String> value) {
        TableColumn<T, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        return c;
    }

    /** Колона с числа, подравнени вдясно. */
    static <T> TableColumn<T, String> num(String title, double width, Function<T, String> value) {
        TableColumn<T, String> c = col(title, width, value);
        c.setStyle("-fx-alignment: CENTER-RIGHT;");
        return c;
    }

    /** Оцветява клетките на колоната по знака на стойността от реда: минус червено, плюс зелено. */
    @SuppressWarnings("unchecked")
    static <T> void colorBySign(TableColumn<T, ?> column, Function<T, BigDecimal> sign) {
        // The unchecked cast expects a column whose cell values are Strings; a column of another
        // type fails with a ClassCastException only when a cell is drawn.
        TableColumn<T, String> c = (TableColumn<T, String>) column;
        c.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // Cells are reused for other rows, so the style is reset on every update; without
                // this a reused cell keeps the previous row's colour.
                setStyle("-fx-alignment: CENTER-RIGHT;");
                // While the table lays out, the row or its item can still be missing; then only
                // the text is set.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                BigDecimal v = sign.apply(getTableRow().getItem());
                // Null and zero keep the default colour.
                if (v != null && v.signum() != 0) {
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-fill: "
                            + (v.signum() < 0 ? "#c0392b" : "#1B7A45") + ";");
                }
            }
        });
    }

    /** Две десетични със запетая, закръглено нагоре от половината: 3.456 → „3,46“. */
    static String money(BigDecimal value) {
        // HALF_UP rounds 2.345 to "2,35", and setScale also pads, so 5 becomes "5,00".
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Без крайните нули и със запетая: 12.500 → „12,5“, 100 → „100“. */
    static String qty(BigDecimal value) {
        // stripTrailingZeros turns 100 into 1E+2; toPlainString prints it back as "100".
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Количество винаги със знак: „+8“ / „-5“; нулата е „0“. */
    static String signedQty(BigDecimal value) {
        // Negative values already carry their minus from qty, so only positive ones need a "+".
        return value == null ? "" : (value.signum() > 0 ? "+" : "") + qty(value);
    }

    /** Чете „5“, „ 62,5 “ или „1 000.5“; празно или не-число дава null. */
    static BigDecimal parse(String text) {
        return ScanInput.parseQuantity(text);
    }

    static String format(Instant instant) {
        // The time is shown in the machine's time zone; null gives "-".
        return instant == null ? "-" : DATE_TIME.format(instant.atZone(ZoneId.systemDefault()));
    }

    static String nullToDash(String s) {
        return s == null || s.isBlank() ? "-" : s;
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    static String blankToNull(String s) {
        // Null and whitespace-only text both give null; any other text is returned trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** Мерната единица на артикула с българското ѝ съкращение. */
    static String unitLabel(ArticleResponse article) {
        return Units.label(article.unitOfMeasure());
    }

    /** Поле за CSV с „;“: в кавички, когато съдържа „;“, кавичка или нов ред. */
    static String csv(String value) {
        if (value == null) {
            return "";
        }
        // "\r" is checked as well, so a Windows line break stays inside one quoted field. Inner
        // quotes are doubled: a"b becomes "a""b".
        return value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /** За част от адрес: интервалът става %20, не „+“. */
    static String encode(String value) {
        // URLEncoder uses form encoding, which writes a space as "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
