package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Shared helpers for the HACCP forms: grid layout, labels, table columns, parsing and formatting.
 */
final class HaccpForms {

    private HaccpForms() {
    }

    /** Marks a grid child whose managed flag and grid constraints are being watched. */
    private static final String GAP_WATCH = "haccp.form.gapWatch";

    /** Marks a node whose margin holds a give-back we wrote; a margin without the mark belongs to whoever set it. */
    private static final String GAP_GIVEN = "haccp.form.gapGiven";

    /**
     * How many runs of {@link #giveBackGaps} are in progress. While above zero, the margin changes
     * those runs make do not trigger another pass.
     */
    private static int givingGaps;

    /** A form grid whose even columns hold labels and whose odd columns take the spare width. */
    static GridPane grid(int columns) {
        GridPane g = new GridPane();
        g.setHgap(10);
        g.setVgap(7);
        List<ColumnConstraints> constraints = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            // Label columns keep their preferred width, so labels are never cut; the odd columns
            // absorb any change in width.
            if (i % 2 == 0) {
                ColumnConstraints label = new ColumnConstraints();
                label.setMinWidth(Region.USE_PREF_SIZE);
                constraints.add(label);
            } else {
                constraints.add(growColumn());
            }
        }
        g.getColumnConstraints().setAll(constraints);
        return g;
    }

    /**
     * Stop a hidden row from keeping its vertical gap.
     *
     * <p>Rows that hold no managed node would still leave their gaps between the rows around them.
     * This gives those gaps back through negative margins on the neighbouring shown rows, and
     * recomputes them whenever children are added or removed, change their managed flag, row,
     * row span or margin, or the grid's vertical gap changes.</p>
     */
    static void noGapForHiddenRows(GridPane grid) {
        InvalidationListener fit = o -> giveBackGaps(grid);
        MapChangeListener<Object, Object> moved = change -> {
            Object key = change.getKey();
            // Margins written by giveBackGaps itself must not start another pass.
            if (givingGaps == 0 && ("gridpane-row".equals(key) || "gridpane-row-span".equals(key)
                    || "gridpane-margin".equals(key))) {
                giveBackGaps(grid);
            }
        };
        grid.vgapProperty().addListener(fit);
        grid.getChildren().addListener((ListChangeListener<Node>) change -> {
            while (change.next()) {
                for (Node gone : change.getRemoved()) {
                    // A node that is removed and re-added in the same change is still a child, so
                    // its listeners and mark are kept.
                    if (!grid.getChildren().contains(gone)
                            && gone.getProperties().remove(GAP_WATCH) != null) {
                        gone.managedProperty().removeListener(fit);
                        gone.getProperties().removeListener(moved);
                        if (gapMarginFree(gone)) {
                            // Only a margin that is unset or ours is cleared.
                            GridPane.setMargin(gone, null);
                        }
                        // The mark goes even when a foreign margin is kept, so the node carries
                        // nothing of ours once it has left the grid.
                        gone.getProperties().remove(GAP_GIVEN);
                    }
                }
                for (Node added : change.getAddedSubList()) {
                    // putIfAbsent so a node that is already watched gets no second set of listeners.
                    if (added.getProperties().putIfAbsent(GAP_WATCH, Boolean.TRUE) == null) {
                        added.managedProperty().addListener(fit);
                        added.getProperties().addListener(moved);
                    }
                }
            }
            // The pass runs once after the whole change, not per sub-change, so a batch of edits
            // costs only one recomputation.
            giveBackGaps(grid);
        });
        // The first pass only sets margins; children already in the grid get no listeners here,
        // only those added later.
        giveBackGaps(grid);
    }

    /**
     * True when a node's margin is unset or is a give-back of ours, so it may be rewritten.
     *
     * <p>A margin set by anyone else is never taken for ours; {@link #GAP_GIVEN} tells them apart.</p>
     */
    private static boolean gapMarginFree(Node n) {
        Insets m = GridPane.getMargin(n);
        // A give-back is only ever zero on the sides and zero or negative on top and bottom; any
        // other shape means the margin is foreign even if the mark is still there.
        return m == null
                || (n.getProperties().containsKey(GAP_GIVEN)
                        && m.getLeft() == 0 && m.getRight() == 0 && m.getTop() <= 0 && m.getBottom() <= 0);
    }

    /** Recompute the give-back margins of every child from the rows that are currently shown. */
    private static void giveBackGaps(GridPane grid) {
        // Snapping keeps the give-back equal to the gap the grid actually lays out, so no pixel of
        // space is left over.
        double gap = grid.snapSpaceY(grid.getVgap());
        int rows = 0;
        for (Node n : grid.getChildren()) {
            if (n.isManaged()) {
                rows = Math.max(rows, gridRow(n) + gridRowSpan(n));
            }
        }
        // Only rows up to the last managed node are counted; hidden rows after it are never given
        // back.
        boolean[] shown = new boolean[rows];
        for (Node n : grid.getChildren()) {
            if (n.isManaged()) {
                // Hidden nodes are skipped, so rows that hold only unmanaged children stay false
                // and count as hidden.
                Arrays.fill(shown, gridRow(n), gridRow(n) + gridRowSpan(n), true);
            }
        }

        // A hidden run belongs to the nearest shown row above it if there is one, else the one below.
        double[] over = new double[rows];
        double[] under = new double[rows];
        int empty = 0;
        int above = -1;
        // Worked example: rows 0, 3 shown and 1, 2 hidden with a gap of 7 give row 0 a bottom
        // margin of -14, taking back both gaps.
        for (int r = 0; r < rows; r++) {
            if (!shown[r]) {
                empty++;
                continue;
            }
            if (empty > 0) {
                // A leading hidden run has no shown row above it, so the first shown row pulls
                // itself up with a negative top margin.
                if (above < 0) {
                    over[r] = -empty * gap;
                } else {
                    under[above] = -empty * gap;
                }
                empty = 0;
            }
            above = r;
        }

        // Write the give-backs; givingGaps keeps the resulting property changes from re-entering.
        givingGaps++;
        try {
            for (Node n : grid.getChildren()) {
                // A margin someone else set is left alone, and its node then gets no give-back of
                // its own.
                if (!gapMarginFree(n)) {
                    continue;
                }
                int first = gridRow(n);
                int last = first + gridRowSpan(n) - 1;
                // Hidden nodes get no give-back.
                double top = n.isManaged() && first < rows ? over[first] : 0;
                double bottom = n.isManaged() && last < rows ? under[last] : 0;
                // A zero give-back writes null instead of zero insets, so the node ends with an
                // unset margin.
                Insets want = top == 0 && bottom == 0 ? null : new Insets(top, 0, bottom, 0);
                // Skip the write when the margin already matches, so no needless change is fired.
                if (!Objects.equals(GridPane.getMargin(n), want)) {
                    GridPane.setMargin(n, want);
                }
                // The mark follows what was just written, so a later pass can still rewrite this
                // margin and a foreign one is never taken for ours.
                if (want == null) {
                    n.getProperties().remove(GAP_GIVEN);
                } else {
                    n.getProperties().put(GAP_GIVEN, Boolean.TRUE);
                }
            }
        } finally {
            givingGaps--;
        }
    }

    private static int gridRow(Node n) {
        Integer row = GridPane.getRowIndex(n);
        // A missing or negative row index is taken as row 0, as the grid places such nodes.
        return row == null || row < 0 ? 0 : row;
    }

    private static int gridRowSpan(Node n) {
        Integer span = GridPane.getRowSpan(n);
        // REMAINING and spans below one count as one row, so a node that fills the grid downward
        // never widens the row count.
        return span == null || span < 1 || span == GridPane.REMAINING ? 1 : span;
    }

    /** A column that takes whatever width the others leave over. */
    static ColumnConstraints growColumn() {
        ColumnConstraints c = new ColumnConstraints();
        c.setHgrow(Priority.ALWAYS);
        // The grow column stops at 80 so a narrow window never squeezes an input field to nothing.
        c.setMinWidth(80);
        return c;
    }

    /** A column of the given preferred width that never shrinks below it. */
    static ColumnConstraints fixed(double width) {
        ColumnConstraints c = new ColumnConstraints(width);
        c.setMinWidth(Region.USE_PREF_SIZE);
        return c;
    }

    static Label label(String text) {
        Label label = new Label(text);
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    /** A label that wraps and may shrink to any width. */
    static Label wrapping(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinWidth(0);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    static Label heading4(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title-4");
        return label;
    }

    static Label muted(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #6b7280;");
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    static Label warn(String text) {
        Label label = new Label("\u26A0 " + text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #b7791f;");
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    static Region spacer() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    static <T> TableColumn<T, String> column(String title, double width, Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        // A null from the value function shows as an empty cell.
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(nz(value.apply(c.getValue()))));
        column.setPrefWidth(width);
        return column;
    }

    // ---------------------------------------------------------------- records and answers

    /** The Bulgarian name of an answer key, or the key itself when it has none. */
    static String answerName(String key) {
        return switch (key) {
            case "objectType" -> "вид";
            case "objectName" -> "наименование";
            case "objectAddress" -> "адрес";
            case "registrationNumber" -> "рег. №";
            case "operatorName" -> "фирма";
            case "operatorEik" -> "ЕИК";
            case "operatorAddress" -> "адрес на управление";
            case "managerName" -> "управител";
            case "preparedBy" -> "изготвил";

            case "activities" -> "продажба на пакетирани храни";
            case "foodGroups" -> "групите храни";
            case "waterSource" -> "водоснабдяване";
            case "sewage" -> "отпадни води";
            case "pestCompany" -> "фирма";
            case "pestContract" -> "договор";
            case "pestValidUntil" -> "валиден до";
            case "workwear" -> "работно облекло";

            case "objectTitle" -> "вид в заглавния блок";
            case "systemYear" -> "година в кодовете";
            case "systemIssue" -> "постоянно издание";
            case "editionScheme" -> "номериране";
            case "previousSystem" -> "системата, която се заменя";
            case "watermark" -> "воден знак";
            case "logoPng" -> "лого";

            case "lighting" -> "осветление";
            case "ventilation" -> "вентилация";
            case "buildingSurfaces" -> "под, стени, тавани";

            case "odbhName" -> "ОДБХ";
            case "odbhAddress" -> "адрес на ОДБХ";
            case "odbhPhone" -> "телефон на ОДБХ";
            case "odbhEmail" -> "ел. поща на ОДБХ";
            case "registrationDate" -> "дата на регистрацията";
            case "contactPhone" -> "телефон за връзка";
            case "contactEmail" -> "ел. поща";
            case "premisesTenure" -> "помещението е";
            case "premisesOwner" -> "собственик на помещението";
            case "wasteCollectionKind" -> "битови отпадъци";

            case "responsibleByPosition" -> "отговорник по длъжност";
            case "responsibleByPositionByRole" -> "отговорник по длъжност за ролите";
            case "ordersFirstNumber" -> "първи № на заповедите";
            case "ordersDate" -> "дата на заповедите";

            case "trainingPlanYear" -> "година на програмата";
            case "trainingPlan" -> "програмата за обучение";
            case "trainingMinutes" -> "продължителност на обучението";
            case "trainingPeriodMonths" -> "честота на обучението";
            case "inductionMaxDays" -> "срок на началния инструктаж";
            case "includedDocuments" -> "включени незадължителни документи";

            case "waterDisinfectant" -> "дезинфекция на доставена вода";
            // Both reserve-water keys share one name, so messages about either read the same.
            case "reserveWater", "reserveWaterWhere" -> "резервна вода";
            case "wasteContainers" -> "съдове за отпадъци";
            case "bioWasteBags" -> "чували за биоотпадъци";
            case "bioWasteCompany" -> "фирма за биоотпадъци";
            case "abpContract" -> "договор за СЖП";

            case "powerCompany" -> "електроразпределително дружество";
            case "fridgeTechnician" -> "хладилен техник";
            case "powerOutageHoursChilled" -> "часове за охладените храни";
            case "powerOutageHoursFrozen" -> "часове за замразените храни";
            case "pestBaitPoints" -> "точки с примамки";
            case "pestInsectLamps" -> "лампи срещу насекоми";

            case "cleaningAgentRows" -> "препарати";
            case "cleaningZones" -> "зони и честота";
            case "dishwashingWaterTemp" -> "температура на водата за посудата";
            case "soapRefillTimes" -> "доливане на течния сапун";

            case "workwearProvidedBy" -> "кой осигурява облеклото";
            case "workwearLaundry" -> "кой го изпира";
            case "occupationalMedicine" -> "служба по трудова медицина";
            case "laboratory" -> "лаборатория";
            case "swabsFrequency" -> "натривки и проби";
            case "auxiliaryMaterials" -> "спомагателни материали";
            case "packagingSupplier" -> "доставчик на опаковки";
            case "recordsRetentionYears" -> "срок за пазене на записите";

            case "coldChecksPerDay" -> "проверки на хладилниците";
            case "receptionTempChilledMax" -> "прием на охладени";
            case "receptionTempFrozenMax" -> "прием на замразени";
            case "calibrationMonths" -> "калибриране";
            case "reviewMonths" -> "преразглеждане";

            case "coreTempMin" -> "температура в центъра";
            case "grillTempMin" -> "температура на печене";
            case "grillMinutes" -> "време на печене";
            case "fryTempMax" -> "температура на пържене";
            case "fryMinutes" -> "време на пържене";
            case "fryOilTempMin" -> "мазнината - от";
            case "fryOilTempMax" -> "мазнината - до";
            case "fryDegreeAllowed" -> "степен на изпържване";
            case "hotHoldMinTemp" -> "топло съхранение";
            case "hotHoldMaxHours" -> "часове на топло съхранение";
            case "reheatTemp" -> "допълнително затопляне";
            case "saladShelfHours" -> "срок на салатите";
            case "saladTempMax" -> "температура на салатите";
            case "thawingMethod" -> "размразяване";

            case "internalAuditWindow" -> "вътрешен одит";

            // Keys without a name fall through unchanged, so a new key shows as its raw name
            // rather than failing.
            default -> key;
        };
    }

    // ---------------------------------------------------------------- dates and calls

    /** Compares two dates, with a missing date ordered before any present one. */
    static int compareDates(LocalDate a, LocalDate b) {
        if (a == null) {
            // Two missing dates are equal, so a sort keeps their relative order.
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** The source of today's date in Sofia; replaceable. */
    static Supplier<LocalDate> clock = () -> LocalDate.now(HaccpPane.SOFIA);

    static LocalDate today() {
        return clock.get();
    }

    /** Runs the call and returns null when it fails with an {@link ApiException}. */
    static <T> T optional(Supplier<T> call) {
        try {
            return call.get();
        } catch (ApiException e) {
            return null;
        }
    }

    /** Runs a list call; a null result or an {@link ApiException} gives an empty list. */
    static <T> List<T> listOr(Supplier<List<T>> call) {
        try {
            List<T> list = call.get();
            // A non-null result is returned as is, not copied.
            return list == null ? List.of() : list;
        } catch (ApiException e) {
            return List.of();
        }
    }

    // ---------------------------------------------------------------- parsing

    /**
     * A non-negative number written with a decimal comma or point.
     *
     * <p>Blank gives null; a negative value is refused.</p>
     */
    static BigDecimal number(String text) {
        // Worked example: " 12,50 " becomes "12.50". A malformed string still throws
        // NumberFormatException from the BigDecimal constructor.
        String t = text == null ? "" : text.trim().replace(',', '.');
        if (t.isEmpty()) {
            return null;
        }
        BigDecimal value = new BigDecimal(t);
        // Negative zero such as "-0" has signum 0 and is accepted.
        if (value.signum() < 0) {
            throw new NumberFormatException("negative");
        }
        return value;
    }

    /** A whole count from 0 to 99; blank gives null and anything else is refused. */
    static Integer count(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Decimals, signs outside the range and values too large for an int all throw
        // NumberFormatException.
        int value = Integer.parseInt(t);
        if (value < 0 || value > 99) {
            throw new NumberFormatException("range");
        }
        return value;
    }

    /** A number without trailing zeros or exponent, written with a decimal comma. */
    static String plain(BigDecimal number) {
        if (number == null) {
            return null;
        }
        BigDecimal stripped = number.stripTrailingZeros();
        // Worked example: 1.20E+2 strips to scale -1, and without rescaling toPlainString would
        // still print 120 but the scale would stay negative; after setScale(0) the output is
        // "120". 2.50 becomes "2,5".
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString().replace('.', ',');
    }

    static String nz(String text) {
        return text == null ? "" : text;
    }

    static String blankToNull(String text) {
        // Surrounding spaces are trimmed from non-blank text, so callers never store padded
        // values.
        return text == null || text.isBlank() ? null : text.trim();
    }
}
