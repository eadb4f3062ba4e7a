/*
 * Group of Labels painted together at an offset set by align, with a visibility flag per slot.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteLayer implements Label
{
	public int width;
	protected int height;

	private final Label[] children;
	private int count = 0;
	private final boolean[] visible;

	protected int offsetX = 0;
	protected int offsetY = 0;

	public SpriteLayer()
	{
		this(0, 0, 16);
	}

	public SpriteLayer(int w, int h, int capacity)
	{
		children = new Label[capacity];
		visible = new boolean[capacity];
		setSize(w, h);
	}

	/**
	 * Returns the existing slot if the label is already present, making it visible again;
	 * otherwise appends it.
	 */
	public final int add(Label e)
	{
		int i = 0;
		while (i < count && children[i] != e) {
			i++;
		}
		visible[i] = true;

		if (count == i) {
			count++;
			children[i] = e;
		}
		return i;
	}

	/**
	 * Leaves a null hole unless the label was last; holes are skipped when painting and are not
	 * reused by add.
	 */
	public final void remove(Label e)
	{
		int i = count - 1;
		while (i >= 0 && children[i] != e) {
			i--;
		}
		if (i >= 0) {
			children[i] = null;
			if (i == count - 1) {
				count--;
			}
		}
	}

	public final void clear()
	{
		for (int i = 0; i < count; i++) {
			children[i] = null;
		}
		count = 0;
	}

	public final void setVisible(int i, boolean b)
	{
		visible[i] = b;
	}

	public final SpriteLayer setSize(int w, int h)
	{
		width = w;
		height = h;
		return this;
	}

	public final int getWidth()
	{
		return width;
	}

	/**
	 * LEFT and TOP win over the other flags; width 40 with HCENTER at x 100 puts the layer at 80.
	 */
	public final Label align(int x, int y, int align)
	{
		if ((align & Graphics.LEFT) == 0) {
			if ((align & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((align & Graphics.RIGHT) != 0) {
				x -= width;
			}
		}
		if ((align & Graphics.TOP) == 0) {
			if ((align & Graphics.VCENTER) != 0) {
				y -= height / 2;
			} else if ((align & Graphics.BOTTOM) != 0) {
				y -= height;
			}
		}
		offsetX = x;
		offsetY = y;
		return this;
	}

	/**
	 * Children paint relative to the layer's own offset added to dx and dy.
	 */
	public void paint(Graphics g, int dx, int dy)
	{
		dx += offsetX;
		dy += offsetY;

		for (int i = 0; i < count; i++) {
			if (visible[i]) {
				if (children[i] != null) {
					children[i].paint(g, dx, dy);
				}
			}
		}
	}
}
