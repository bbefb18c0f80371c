import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet of equal cells: rows down, columns (frames) across.
 */
final class Sprite {

    final Image image;
    // cell width, cell height, and the lift of the cell's bottom above the point it is drawn at
    final int[] offsets;
    private int frame;

    Sprite(String name, int width, int height, int lift) throws IOException {
        image = Image.createImage(name);
        offsets = new int[]{width, height, lift};
    }

    int frameCount() {
        return image.getWidth() / offsets[0];
    }

    void setFrame(int column) {
        frame = column;
    }

    /**
     * Draws a cell centred on x with its bottom lifted above y.
     */
    void draw(Graphics g, int row, int column, int x, int y) {
        g.drawRegion(image, column * offsets[0], row * offsets[1], offsets[0], offsets[1], 0,
                x - (offsets[0] >> 1), y - offsets[2] - offsets[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current frame's cell in the row with its top left at x, y.
     */
    void drawAt(Graphics g, int row, int x, int y, int transform) {
        g.drawRegion(image, frame * offsets[0], row * offsets[1], offsets[0], offsets[1], transform,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
