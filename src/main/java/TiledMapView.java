/*
 * Shows a wrapping tile map through a TiledLayer widened by extraColumns and extraRows, whose
 * extra cells repeat the map's start. A view window near the edge therefore still finds tiles.
 * Animated tile entry i maps to the layer's tile index -i - 1. paint draws the layer inside the
 * view rectangle and restores the caller's clip afterwards.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TiledMapView extends ScrollView {

	protected final TiledLayer layer;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;

	protected TiledMapView(int columns, int rows, int viewWidth, int viewHeight, Image img, AnimatedTile[] t, TileAnimator anim) {
		this(columns, rows, viewWidth, viewHeight, img, t, anim, false);
	}

	private TiledMapView(int columns, int rows, int viewWidth, int viewHeight, Image img, AnimatedTile[] t, TileAnimator anim,
			boolean useBuffer) {
		super(columns, rows, viewWidth, viewHeight, t, anim);
		if (useBuffer)
			layer = new TiledLayer(extraColumns + 1, extraRows + 1, img, 8, 8);
		else
			layer = new TiledLayer(columns + extraColumns, rows + extraRows, img, 8, 8);

		// TiledLayer numbers static tiles from 1, so each tile number is shifted by one.
		for (int i = 0; i < animatedCount; i++)
			layer.createAnimatedTile(t[i].getTile() + 1);
	}

	public final void load(DataInput in) throws IOException {
		super.load(in);
		fillTiles();
	}

	// Repeat the map into the extra wrap-around columns and rows
	private void fillTiles() {
		// With 10 columns and 2 extra, columns 10 and 11 copy columns 0 and 1.
		for (int i = 0; i < rows + extraRows; i++)
			for (int j = 0; j < columns + extraColumns; j++)
				if (j >= columns || i >= rows)
					layer.setCell(j, i, layer.getCell(j % columns, i % rows));
	}

	public final void setTile(int x, int y, int type) {
		layer.setCell(x, y, -type - 1);
		markUsed(type);
		if (linked != null)
			linked.markUsed(type);
	}

	public final void setPosition2(int rw, int col) {
		scrollX = rw;
		scrollY = col;
		// Offsets wrap into the map's pixel size: rw = -5 with pixelWidth 80 gives 75.
		offsetX = FixedMath.mod(rw, pixelWidth);
		offsetY = FixedMath.mod(col, pixelHeight);
	}

	public final void refreshAnimations() {
		super.refreshAnimations();
		for (int i = 0; i < animatedCount; i++)
			layer.setAnimatedTile(-i - 1, anims[i].getTile() + 1);
	}

	public final void updateAnimations() {
		super.updateAnimations();
		for (int i = changedCount - 1; i >= 0; i--) {
			int k = changedTiles[i];
			layer.setAnimatedTile(-k - 1, anims[k].getTile() + 1);
		}
	}

	public final void paint(Graphics g, int ox, int oy) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		int originX = ox + viewX;
		int originY = oy + viewY;
		// clipRect only narrows the clip, so the clip saved above must be put back after painting.
		g.clipRect(originX, originY, viewWidth, viewHeight);
		layer.setPosition(originX - offsetX, originY - offsetY);
		layer.paint(g);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
