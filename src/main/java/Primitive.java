/**
 * A Label with a position and a size, placed by anchor bits as in SpriteLayer.align:
 * 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE.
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
		if ((anchor & 4) == 0) {
			if ((anchor & 1) != 0) {
				x -= width / 2;
			} else if ((anchor & 8) != 0) {
				x -= width;
			}
		}
		if ((anchor & 16) == 0) {
			if ((anchor & 2) != 0) {
				y -= height / 2;
			} else if ((anchor & 32) != 0) {
				y -= height;
			} else if ((anchor & 64) != 0) {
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
