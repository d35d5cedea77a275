/*
 * Plain placeholder images for the stand-in server (StandInServer): drawn here, sent to the client
 * as PNG bytes in the city's image frame (22).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class StandInArt {

    /** The city's tiles, 16x16 each, left to right: ground, road, wall, house. */
    static byte[] tileStrip() {
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int[] colors = { 0x7cae5a, 0xc8b07a, 0x6b6b6b, 0xa0522d };
        for (int i = 0; i < colors.length; i++) {
            g.setColor(new Color(colors[i]));
            g.fillRect(i * 16, 0, 16, 16);
        }
        g.setColor(new Color(0x402010));
        g.fillRect(48 + 5, 8, 6, 8); // the house's door
        g.dispose();
        return png(img);
    }

    /** A plain standing figure for an NPC, 24x32 with a transparent background. */
    static byte[] figure(Color coat) {
        BufferedImage img = new BufferedImage(24, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf0c8a0));
        g.fillOval(7, 1, 10, 10);
        g.setColor(coat);
        g.fillRect(5, 11, 14, 13);
        g.setColor(new Color(0x303030));
        g.fillRect(6, 24, 5, 8);
        g.fillRect(13, 24, 5, 8);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
