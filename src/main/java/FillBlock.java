/*
 * Paints a solid rectangle of one colour at the given origin plus its aligned position, sized by
 * the width and height set once.
 */
import javax.microedition.lcdui.Graphics;

/** A filled rectangle of one colour. */
public final class FillBlock extends Primitive
{
	private final int color;

	public FillBlock(int color, int width, int height)
	{
		this.color = color;
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics g, int x, int y)
	{
		g.setColor(color);
		g.fillRect(x + posX, y + posY, width, height);
	}
}
