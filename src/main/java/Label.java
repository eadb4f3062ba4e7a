/*
 * Anything that reports a width and paints itself at a given position.
 */
import javax.microedition.lcdui.Graphics;

public interface Label
{
	public abstract int getWidth();

	public abstract void paint(Graphics g, int x, int y);
}
