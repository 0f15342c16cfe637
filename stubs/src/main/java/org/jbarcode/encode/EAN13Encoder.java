// Replacement of the JBarcode library, which no registry serves: the EAN-13 encoding, handed to
// zxing both ways (drawing the bars of a code, reading the code of a drawn symbol).
package org.jbarcode.encode;

import java.awt.image.BufferedImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN13Writer;

public final class EAN13Encoder {

    private static final EAN13Encoder INSTANCE = new EAN13Encoder();

    private EAN13Encoder() {
    }

    public static EAN13Encoder getInstance() {
        return INSTANCE;
    }

    /** The bars of the 12 (or 13) digit code, with its quiet zones; zxing adds the check digit. */
    public BitMatrix encode(String code) {
        return new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 0, 40);
    }

    /** The 13 digits of the drawn symbol. */
    public String decode(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new EAN13Reader().decode(bitmap).getText();
        } catch (ReaderException e) {
            throw new IllegalStateException("the drawn EAN-13 symbol can not be read", e);
        }
    }
}
