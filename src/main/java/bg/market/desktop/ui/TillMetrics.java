/*
 * Exposes till layout values to the sales view as plain numbers and CSS strings, mostly by reading
 * one field from the TillLayout it wraps, with band lookups keyed by type names such as
 * GROUP_STRIP and TOTAL. Its only state is a BillPlate cached for the current BILL_LIST band,
 * which billThumbSide and billFontStyle both read. That plate is built with a text-height function
 * that measures a styled JavaFX label.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ui.till.BillPlate;
import bg.market.desktop.ui.till.ColourRef;
import bg.market.desktop.ui.till.LayoutGeometry;
import bg.market.desktop.ui.till.TillLayout;

import javafx.scene.Scene;
import javafx.scene.control.Label;

final class TillMetrics {

    private final TillLayout layout;
    private TillLayout.Band plateBand;
    private BillPlate plate;

    TillMetrics(TillLayout layout) {
        this.layout = layout;
    }

    int tileColumnsMax() {
        return layout.tiles().maxColumns();
    }

    int tileColumnsMin() {
        return layout.tiles().minColumns();
    }

    double tileMinWidth() {
        return layout.tiles().minWidth();
    }

    double designWidth() {
        return layout.scale().designWidth();
    }

    double minUiScale() {
        return layout.scale().minScale();
    }

    double maxUiScale() {
        return layout.scale().maxScale();
    }

    double tileAspect() {
        return layout.tiles().aspect();
    }

    double billColumnRatio() {
        return layout.columns().billShare();
    }

    double tilePhotoRatio() {
        return layout.tiles().photo();
    }

    String tillBackground() {
        return layout.css(layout.metrics().background());
    }

    String seamColour() {
        return layout.css(layout.metrics().seam());
    }

    double gap() {
        return layout.metrics().gap();
    }

    double footSeam() {
        return layout.metrics().footSeam();
    }

    TillLayout.Band band(String type) {
        return layout.band(type);
    }

    String css(String bandType, String key) {
        return layout.css(layout.band(bandType), key);
    }

    String css(ColourRef colour) {
        return layout.css(colour);
    }

    static String cssNumber(double value) {
        // Whole values drop the fraction so CSS gets 12 rather than 12.0, while 12.5 stays 12.5.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    int groupHeight() {
        return band("GROUP_STRIP").px();
    }

    boolean groupsUnderSquares() {
        return "underSquares".equals(band("GROUP_STRIP").text("mode"));
    }

    int groupsPerPage() {
        return (int) band("GROUP_STRIP").number("perPage");
    }

    String frameColour() {
        return layout.css(layout.frame().colour());
    }

    int frameWidth() {
        return layout.frame().width();
    }

    int gutterWidth() {
        return layout.frame().gutter();
    }

    int totalBandHeight() {
        return band("TOTAL").px();
    }

    int bandTitles() {
        return band("BILL_TITLES").px();
    }

    int headerHeight() {
        return LayoutGeometry.headerHeight(layout);
    }

    int darkBandHeight() {
        return band("DARK_BAND").px();
    }

    int entryBandHeight() {
        return band("ENTRY").px();
    }

    /**
     * The band edge reuses the layout gap rather than a separate setting.
     */
    double bandEdge() {
        return gap();
    }

    int billThumbSide() {
        return billPlate().thumbSide();
    }

    BillPlate billPlate() {
        // The plate is rebuilt only when the layout hands back a different Band object than last
        // time (an identity check), so repeated calls reuse one BillPlate.
        TillLayout.Band bill = band("BILL_LIST");
        if (plateBand != bill) {
            plate = BillPlate.of(bill, lineHeights());
            plateBand = bill;
        }
        return plate;
    }

    /**
     * Returns a function from font size in pixels to the label's preferred height. Every call of
     * it restyles the same probe label, so it measures with the compact-controls stylesheet when
     * that resource is found.
     */
    static java.util.function.DoubleUnaryOperator lineHeights() {
        Label probe = new Label("Хляб Ay");
        Scene scene = new Scene(probe);
        java.net.URL sheet = SalesView.class.getResource("/compact-controls.css");
        if (sheet != null) {
            scene.getStylesheets().add(sheet.toExternalForm());
        }
        return size -> {
            // Applying CSS right after the style change makes prefHeight see the new size, and -1
            // asks for the height without a width constraint.
            probe.setStyle("-fx-font-size: " + TillMetrics.cssNumber(size) + "px;");
            probe.applyCss();
            return probe.prefHeight(-1);
        };
    }

    int iconStripHeight() {
        return band("ICON_STRIP").px();
    }

    String billFontStyle() {
        return "-fx-font-size: " + cssNumber(billPlate().font()) + "px;";
    }
}
