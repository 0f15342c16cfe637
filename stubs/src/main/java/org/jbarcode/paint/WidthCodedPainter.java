// Replacement of the JBarcode library, which no registry serves: paints encoded bars as an image,
// one pixel per module, black on white.
package org.jbarcode.paint;

import java.awt.image.BufferedImage;

import com.google.zxing.common.BitMatrix;

public final class WidthCodedPainter {

    private static final WidthCodedPainter INSTANCE = new WidthCodedPainter();

    private WidthCodedPainter() {
    }

    public static WidthCodedPainter getInstance() {
        return INSTANCE;
    }

    public BufferedImage paint(BitMatrix bars) {
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                image.setRGB(x, y, bars.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }
}
