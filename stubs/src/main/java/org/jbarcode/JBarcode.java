// Replacement of the JBarcode library, which no registry serves: the members the project calls.
// The barcode is drawn by zxing; the check digit is the one zxing puts into the drawn symbol.
package org.jbarcode;

import java.awt.image.BufferedImage;

import org.jbarcode.encode.EAN13Encoder;
import org.jbarcode.paint.EAN13TextPainter;
import org.jbarcode.paint.WidthCodedPainter;

public class JBarcode {

    private final EAN13Encoder encoder;
    private final WidthCodedPainter barPainter;

    public JBarcode(EAN13Encoder encoder, WidthCodedPainter barPainter, EAN13TextPainter textPainter) {
        this.encoder = encoder;
        this.barPainter = barPainter;
    }

    /** The check digit of the code without it: the barcode is drawn and its last digit read back. */
    public String calcCheckSum(String code) {
        BufferedImage image = barPainter.paint(encoder.encode(code));
        String full = encoder.decode(image);
        return full.substring(full.length() - 1);
    }
}
