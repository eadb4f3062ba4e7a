import javax.microedition.lcdui.Graphics;

/**
 * A Label with a position and a size, placed by Graphics anchors as in SpriteLayer.align.
 */
public abstract class Primitive implements Label
{
	public int posX = 0;
	public int posY = 0;
	public int width = 0;
	public int height = 0;
	/** Distance from the top to the baseline, for the BASELINE anchor. */
	protected int baseline = 0;

	public final Primitive align(int x, int y, int anchor)
	{
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
		}
		if ((anchor & Graphics.TOP) == 0) {
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= height / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			} else if ((anchor & Graphics.BASELINE) != 0) {
				y -= baseline;
			}
		}
		posX = x;
		posY = y;
		return this;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}
}
