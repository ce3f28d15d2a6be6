package com.galsavel.utils;

import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;

/**
 * An image cut into a grid of equal tiles.
 */
public final class ImageMatrix {
    private final Image image;
    public final int columns;
    public final int tileWidth;
    public final int tileHeight;

    private ImageMatrix(Image image, int cols, int rows) {
        this.image = image;
        columns = cols;
        // Integer division: 100 pixels in 3 columns gives 33-pixel tiles, and the last pixel is
        // never drawn.
        tileWidth = image.getWidth() / cols;
        tileHeight = image.getHeight() / rows;
    }

    /**
     * Loads name.gif as a cols x rows grid; null when the image cannot be loaded.
     */
    public static ImageMatrix load(String name, int cols, int rows) {
        Image image = Util.loadImage(name);
        if (image == null) return null;
        return new ImageMatrix(image, cols, rows);
    }

    /**
     * Draws one tile with its top-left corner at (x, y).
     */
    public final void draw(Graphics g, int x, int y, int col, int row) {
        // col and row count from 0; the source is the tile's rectangle in the image.
        g.drawImage(image, x, y, col * tileWidth, row * tileHeight, tileWidth, tileHeight);
    }
}
