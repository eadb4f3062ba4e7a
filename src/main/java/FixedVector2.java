/**
 * Mutable 2D vector whose coordinates go through FixedMath for multiply, divide, square root and
 * trigonometry, with 65536 acting as one in the segment projections. Besides arithmetic it finds
 * the nearest point on a segment and scan-fills four-vertex polygons into a byte grid. Both of
 * those static helpers work in shared static scratch vectors and edge tables, so their calls must
 * not overlap.
 */
public final class FixedVector2 implements Measurer
{
	public int posX = 0;
	public int posY = 0;

	private static final FixedVector2 tmp;
	private static final FixedVector2 tmp2;
	private static final FixedVector2 tmp3;
	private static final FixedVector2 tmp4;

	/**
	 * Per-row x of the left and right polygon edges, reset to -1 for rows no edge crosses; the 128
	 * entries bound the rows a polygon may use.
	 */
	private static final int[] leftIntersections;
	private static final int[] rightIntersections;

	static {
		tmp = new FixedVector2();
		tmp2 = new FixedVector2();
		tmp3 = new FixedVector2();
		tmp4 = new FixedVector2();
		leftIntersections = new int[128];
		rightIntersections = new int[128];
	}

	public FixedVector2() {}

	public FixedVector2(int posX, int posY)
	{
		set(posX, posY);
	}

	public final void set(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final void copyFrom(FixedVector2 v)
	{
		posX = v.posX;
		posY = v.posY;
	}

	public final void setPolar(int length, int angle)
	{
		posX = FixedMath.mul(length, FixedMath.cos(angle));
		posY = FixedMath.mul(length, FixedMath.sin(angle));
	}

	public final void setSum(FixedVector2 a, FixedVector2 b)
	{
		posX = a.posX + b.posX;
		posY = a.posY + b.posY;
	}

	public final void setDifference(FixedVector2 a, FixedVector2 b)
	{
		posX = a.posX - b.posX;
		posY = a.posY - b.posY;
	}

	public final void setScaled(FixedVector2 a, int scale)
	{
		posX = FixedMath.div(a.posX, scale);
		posY = FixedMath.div(a.posY, scale);
	}

	private void setScaledFixed(FixedVector2 a, int scale)
	{
		posX = FixedMath.mul(a.posX, scale);
		posY = FixedMath.mul(a.posY, scale);
	}

	public final void translate(int x, int y)
	{
		posX += x;
		posY += y;
	}

	public final void add(FixedVector2 v)
	{
		posX += v.posX;
		posY += v.posY;
	}

	public final void addPolar(int length, int angle)
	{
		posX += FixedMath.mul(length, FixedMath.cos(angle));
		posY += FixedMath.mul(length, FixedMath.sin(angle));
	}

	public final void subtract(int x, int y)
	{
		posX -= x;
		posY -= y;
	}

	public final void subtractVector(FixedVector2 v)
	{
		posX -= v.posX;
		posY -= v.posY;
	}

	public final void scale(int scale)
	{
		posX = FixedMath.mul(posX, scale);
		posY = FixedMath.mul(posY, scale);
	}

	public final void scaleInverse(int scale)
	{
		posX = FixedMath.div(posX, scale);
		posY = FixedMath.div(posY, scale);
	}

	/**
	 * Plain integer division of the raw values, unlike scaleInverse, which goes through
	 * FixedMath.div.
	 */
	public final void divide(int scale)
	{
		posX /= scale;
		posY /= scale;
	}

	public final int length()
	{
		return FixedMath.sqrt(lengthSquared());
	}

	public final int lengthSquared()
	{
		return FixedMath.mul(posX, posX) + FixedMath.mul(posY, posY);
	}

	public final int angle()
	{
		return FixedMath.atan2(posX, posY);
	}

	public final int dot(FixedVector2 v)
	{
		return FixedMath.mul(posX, v.posX) + FixedMath.mul(posY, v.posY);
	}

	/**
	 * Any object that is not a FixedVector2 compares unequal through the caught cast exception.
	 */
	public final boolean equals(Object obj)
	{
		try {
			return isEqualTo((FixedVector2) obj);
		} catch (ClassCastException e) {
			return false;
		}
	}

	public final boolean isEqualTo(FixedVector2 v)
	{
		return !(this != v && (posX != v.posX || posY != v.posY));
	}

	/**
	 * Packs the bits above the low 16 of y into the upper half and those of x into the lower, so
	 * vectors with equal coordinates hash alike.
	 */
	public final int hashCode()
	{
		return (posY >> 16) << 16 | posX >> 16;
	}

	/**
	 * Orders vectors by squared length: negative when this one is shorter than the other.
	 */
	public final int measure(Object otherObject)
	{
		return lengthSquared() - ((FixedVector2) otherObject).lengthSquared();
	}

	/**
	 * Finds the point of segment lineStart to lineEnd nearest pt1, stores it in pt2 and returns
	 * the squared distance. The direction divided by its squared length gives the parameter s of
	 * pt1 along the segment, clamped to the start at 0 or below and to the end at 65536 or above.
	 */
	public static int projectDistance(FixedVector2 lineStart, FixedVector2 lineEnd, FixedVector2 pt1, FixedVector2 pt2)
	{
		FixedVector2.tmp.setDifference(lineEnd, lineStart);
		FixedVector2.tmp2.setScaled(FixedVector2.tmp, FixedVector2.tmp.lengthSquared());
		FixedVector2.tmp3.setDifference(pt1, lineStart);

		int s;
		if ((s = FixedVector2.tmp3.dot(FixedVector2.tmp2)) <= 0) {
			pt2.copyFrom(lineStart);
		} else if (s >= 65536) {
			pt2.copyFrom(lineEnd);
		} else {
			pt2.setScaledFixed(FixedVector2.tmp, s);
			pt2.add(lineStart);
		}

		FixedVector2.tmp4.setDifference(pt1, pt2);
		return FixedVector2.tmp4.lengthSquared();
	}

	// same as above, with the direction and its scaled form given by the caller
	public static int projectDistance(FixedVector2 lineDirection, FixedVector2 scaledDirection, FixedVector2 lineStart, FixedVector2 pt1, FixedVector2 pt2)
	{
		FixedVector2.tmp3.setDifference(pt1, lineStart);

		int s;
		if ((s = FixedVector2.tmp3.dot(scaledDirection)) <= 0) {
			pt2.copyFrom(lineStart);
		} else if (s >= 65536) {
			pt2.setSum(lineDirection, lineStart);
		} else {
			pt2.setScaledFixed(lineDirection, s);
			pt2.add(lineStart);
		}

		FixedVector2.tmp4.setDifference(pt1, pt2);
		return FixedVector2.tmp4.lengthSquared();
	}

	public static void fillPolygon(FixedVector2[] vertices, byte[][] canvas, byte fillValue, boolean excludeEdges)
	{
		fillSpans(vertices, canvas, fillValue, leftIntersections, rightIntersections, excludeEdges);
	}

	/**
	 * Each edge whose y falls from its first to its second vertex goes to the left table and each
	 * whose y rises to the right; with excludeEdges, left edges move up a row and right edges with
	 * x1 >= x2 move left a column. Rows with both ends set are filled from left to right x
	 * inclusive, so canvas may not have more rows than the tables.
	 */
	private static void fillSpans(FixedVector2[] vertices, byte[][] canvas, byte fillValue, int[] left, int[] right, boolean excludeEdges)
	{
		for (int y = left.length - 1; y >= 0; y--) {
			left[y] = -1;
			right[y] = -1;
		}

		// compute left and right edges
		for (int i = 0; i < 4; i++) {
			int i1 = i & 3;
			int i2 = (i + 1) & 3;
			int y1 = vertices[i1].posY;
			int y2 = vertices[i2].posY;

			if (y1 != y2) {
				int x1 = vertices[i1].posX;
				int x2 = vertices[i2].posX;

				int[] tmp;
				if (y1 > y2) {
					tmp = left;
					if (excludeEdges) {
						y1--;
						y2--;
					}
				} else {
					tmp = right;
					if (excludeEdges && x1 >= x2) {
						x1--;
						x2--;
					}
				}

				rasterLine(tmp, x1, y1, x2, y2);
			}
		}

		for (int y = canvas.length - 1; y >= 0; y--) {
			int x1 = left[y];
			int x2 = right[y];

			if (x1 >= 0 && x2 >= 0) {
				for (int x = x1; x <= x2; x++) {
					canvas[y][x] = fillValue;
				}
			}
		}
	}

	/**
	 * Bresenham line that records one x per row in the given table; along shallow lines later x
	 * values overwrite earlier ones. From (0,0) to (4,2) it leaves row 0 at 1, row 1 at 3 and row
	 * 2 at 4.
	 */
	private static void rasterLine(int[] left, int x1, int y1, int x2, int y2)
	{
		int x = x1;
		int y = y1;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int e = 0;
		int xInc = 1;
		int yInc = 1;

		if (dx < 0) {
			xInc = -1;
			dx = -dx;
		}

		if (dy < 0) {
			yInc = -1;
			dy = -dy;
		}

		if (dy <= dx) {
			int ne = 2 * dy;
			int diag = 2 * dx;
			while (true) {
				left[y] = x;

				if (x == x2) {
					break;
				}

				x += xInc;

				e += ne;
				if (e > dx) {
					y += yInc;
					e -= diag;
				}
			}
		} else {
			int ne = 2 * dx;
			int diag = 2 * dy;
			while (true) {
				left[y] = x;

				if (y == y2) {
					break;
				}

				y += yInc;

				e += ne;
				if (e > dy) {
					x += xInc;
					e -= diag;
				}
			}
		}
	}
}
