/* Stand-in for the phone runtime: an image over a java.awt ARGB image. */
package com.ixvano.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image {
    final BufferedImage img;

    Image(BufferedImage img) {
        this.img = img;
    }

    /** A blank white image that can be drawn on. */
    public static Image createImage(int w, int h) {
        Image image = new Image(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
        java.awt.Graphics g = image.img.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /** Decodes image file data (GIF, PNG, JPEG). */
    public static Image createImage(byte[] data, int off, int len) {
        try {
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(data, off, len));
            if (read == null) {
                throw new IllegalArgumentException("not an image");
            }
            Image image = new Image(new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB));
            image.img.getGraphics().drawImage(read, 0, 0, null);
            return image;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public Graphics getGraphics() {
        return new Graphics(img);
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }
}
