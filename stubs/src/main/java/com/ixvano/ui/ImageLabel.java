/* Stand-in for the phone runtime: an image component, as large as its image. */
package com.ixvano.ui;

public class ImageLabel extends Component {
    private final Image image;

    public ImageLabel(Image image) {
        this.image = image;
    }

    int contentWidth() {
        return image.getWidth();
    }

    int contentHeight() {
        return image.getHeight();
    }

    void paint(Graphics g, int x, int y, boolean focused) {
        g.drawImage(image, x, y);
    }
}
