// Part of the stand-in cameras (devices, not rebuilt): draws the test pictures they send.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Frames {
    private Frames() {
    }

    /** A JPEG picture of the given size: colour bars with a white box that moves with the frame number. */
    static byte[] jpeg(int width, int height, int frameNumber) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * width / bars.length, 0, width / bars.length + 1, height);
        }
        g.setColor(Color.WHITE);
        g.fillRect((frameNumber * 8) % Math.max(1, width - 16), height / 2 - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
