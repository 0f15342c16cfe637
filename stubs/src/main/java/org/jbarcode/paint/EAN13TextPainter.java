// Replacement of the JBarcode library, which no registry serves: the painter of the digits under an
// EAN-13 symbol; the project only hands it to JBarcode, which draws no text.
package org.jbarcode.paint;

public final class EAN13TextPainter {

    private static final EAN13TextPainter INSTANCE = new EAN13TextPainter();

    private EAN13TextPainter() {
    }

    public static EAN13TextPainter getInstance() {
        return INSTANCE;
    }
}
