/*
 * Draws a font glyph at a point, optionally anchored, and advances per-frame state.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {

	void draw(BitmapFont font, Graphics g, int index, int x, int y);

	void draw(BitmapFont font, Graphics g, int index, int x, int y, int anchor);

	void tick();
}
