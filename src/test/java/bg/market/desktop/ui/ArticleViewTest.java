/*
 * Checks that ArticleView turns a scale barcode format's code name into a short label and a full
 * explanation, and gives a fixed label for null.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArticleViewTest {

    @Test
    void scaleFormatIsReadFromItsCodeName() {
        assertEquals("Цена: 2X PLU5 P5", ArticleView.scaleBarcodeFormatLabel("PRICE_2X_PLU5_P5"));
        assertEquals("Без теглови формат", ArticleView.scaleBarcodeFormatLabel(null));
        assertEquals("EAN-13 от везната: цифрата 2, PLU от 5 цифри, контролна цифра на стойността, "
                + "5 цифри за теглото в грамове и контролна цифра на баркода.",
                ArticleView.scaleBarcodeFormatExplanation("WEIGHT_2_PLU5_CD_W5"));
    }
}
