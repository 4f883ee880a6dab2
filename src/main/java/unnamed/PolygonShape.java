/*
 * Represents a closed polygon as parallel x and y arrays of at least three points, with the last
 * point joining back to the first. Whether a point is inside is decided by a winding count over
 * the edges. Overlap is decided from vertices alone: two shapes overlap when some vertex of one
 * lies inside the other. Point arguments are taken y first, then x.
 */
package unnamed;

public final class PolygonShape extends GameObject {
	/* 
	 * the collision shape
	 */
	public short []xs = null;
	public short []ys = null;

	/* 
	 * constructor
	 */
	public PolygonShape() {}
	
	public PolygonShape(int length) {
		allocate(length);
	}

	/* 
	 * creates the controller of the collision shape
	 */
	public final ChainNode createController(){
		// Wraps the inherited controller in a ChunkReader of kind 10.
		this.controller = new ChunkReader((byte) 10, super.createController(), this);
		return controller;
	}
	
	private static void copyShape(PolygonShape src, PolygonShape dst) {
		// The target is reallocated only when the lengths differ; otherwise its arrays are
		// overwritten in place.
		int len = src.xs.length;
		if (len != dst.xs.length) {
			dst.allocate(len);
		}
		System.arraycopy(src.ys, 0, dst.ys, 0, len);
		System.arraycopy(src.xs, 0, dst.xs, 0, len);
	}

	public final void allocate(int length) {
		// Requests for fewer than three points are raised to three. New points start at (0, 0).
		if (length < 3) {
			length = 3;
		}
		xs = new short[length];
		ys = new short[length];
	}
		
	private static boolean equalShapes(PolygonShape a, PolygonShape b) {
		int len = a.xs.length;
		boolean res = len == b.xs.length;
		if (res) {
			for (int i = 0; i < len; i++) {
				// The loop keeps going after a mismatch; once res is false it stays false.
				if (a.xs[i] != b.xs[i]) res = false;
				else if (a.ys[i] != b.ys[i]) res = false;
			}
		}
		return res;
	}

	/**
	 * Takes y before x; xs holds the x coordinates and ys the y coordinates.
	 */
	public final void setPoint(int idx, short y, short x) {
		xs[idx] = x;
		ys[idx] = y;
	}
	
	/*
	 *  checks if a point lies within the shape  
	 */
	private boolean containsPoint(short y, short x) {
		return windingContains(ys, xs, y, x);
	}
	
	/**
	 * An upward edge with the point on its positive side adds one, and a downward edge with the
	 * point on its negative side subtracts one. Any nonzero total means inside. For the square
	 * (0,0), (4,0), (4,4), (0,4), the point (2,2) meets only the upward edge x = 4 with a cross
	 * value of 8, so the total is 1 and the point is inside.
	 */
	private static boolean windingContains(short []ys, short [] xs, short y, short x) {
		int w = 0;
		boolean res = false;
		for (int i = 0; i < xs.length; i++) {
			int q = i + 1;
			if (q == xs.length) {
				q = 0;
			}
			if (ys[i] <= y) {
				if (ys[q] > y) 
					if (cross(xs[i], ys[i], xs[q], ys[q], x, y) > 0 )
						w++;
			} else {
				if (ys[q] <= y) 
					if (cross(xs[i], ys[i], xs[q], ys[q], x, y) < 0 )
						w--;
			}
		}
		if (w != 0) {
			res = true;
		}
		return res;
	}
	
	
	/*
	 * checks if this shape contains all the points of another shape  
	 */
	private boolean containsAll(PolygonShape shape) {
		// Returns false for a null shape.
		boolean res = false;
		if (shape != null) {
			res = true;
			for (int i = 0; i < shape.xs.length; i++) {
				res = containsPoint(shape.ys[i], shape.xs[i]);
				if (!res) {
					break;
				}
			}
		}
		return res;
	}
	
	private static boolean intersects(PolygonShape a, PolygonShape b) {
		boolean res = false;
		if (a != null && b != null) {
			for (int i = 0; i < b.xs.length; i++) {
				res = a.containsPoint(b.ys[i], b.xs[i]);
				if(res)
					break;
			}
			if (!res) 
				for (int i = 0; i < a.xs.length; i++) {
					res = b.containsPoint(a.ys[i], a.xs[i]);
					if (res) 
						break;
				}
		}
		return res;
	}

	/**
	 * Returns true only if every given point lies inside this shape. Arrays of unequal length give
	 * false.
	 */
	private boolean sameCoords(short []yPoints, short []xPoints) {
		boolean res = false;
		if (yPoints.length == xPoints.length)  {
			res = true;
			for (int i = 0; i < yPoints.length; i++) {
				res = containsPoint(yPoints[i], xPoints[i]);
				if (!res)
					break;
			}
		}
		return res;
	}
	
	public final boolean overlaps(PolygonShape shape) {
		return intersects(this, shape);
	}

	private void shiftCoords(int yShift, int xShift ) {
		for (int i = 0; i < xs.length; i++) {
			xs[i] += xShift;
		}
		for (int i = 0; i < ys.length; i++) {
			ys[i] += yShift;
		}
	}

	/*
	 * signed area of the triangle; its sign tells on which side of the edge the point lies
	 */
	private static int cross(int x1, int y1, int x2, int y2, int x3, int y3) {
		return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
	}
	
	public final void onReset() {
		xs = null;
		ys = null;
	}
}
