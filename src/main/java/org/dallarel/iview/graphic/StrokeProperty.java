package org.dallarel.iview.graphic;

import java.util.Hashtable;

/**
 * Shared, reference-counted stroke values. Objects whose stroke is all defaults (width 0, join 2,
 * cap 1, phase 0, no dashes) carry no attribute, and the getters return those defaults.
 */
final class StrokeProperty {
	/** A hashtable to cache stroke properties. */
	private static Hashtable cache;

	/** A reference count used to free stored stroke properties. */
	private int refCount = 0;

	/** The width of a stroke. */
	private float width = 0;

	/** The end cap of a stroke. */
	private int cap = 1;

	/** The join of a stroke. */
	private int join = 2;

	/** The dash phase of a line stroke. */
	private float dashPhase = 0;

	/** The dash lengths of a line stroke. */
	private float[] dashes = null;

	/** A private constructor. */
	private StrokeProperty(float width, int join, int cap, float dashPhase, float[] dashes) {
		this.width = width;
		this.join = join;
		this.cap = cap;

		this.dashPhase = dashPhase;
		this.dashes = dashes;
	}

	/** Frees a stroke from a shape object. */
	synchronized static void releaseStroke(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			stroke.release();
	}

	/** Gets the join attribute associated with the object. */
	synchronized static int getJoin(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			return stroke.join;
		else
			return 2;
	}

	/** Gets the cap attribute associated with the object. */
	synchronized static int getCap(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			return stroke.cap;
		else
			return 1;
	}

	/** Gets the dashes attribute associated with the object. */
	synchronized static float[] getDashes(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			return stroke.dashes;
		else
			return null;
	}

	/** Gets the width attribute associated with the object. */
	synchronized static float getWidth(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			return stroke.width;
		else
			return 0;
	}

	/** Gets the dash phase attribute associated with the object. */
	synchronized static float getDashPhase(ShapeObject object) {
		StrokeProperty stroke = fetch(object);
		if (stroke != null)
			return stroke.dashPhase;
		else
			return 0;
	}

	/** Gets the shared stroke with the given properties, creating it if needed. */
	private static StrokeProperty obtain(float width, int join, int cap, float dashPhase, float[] dashes) {
		// Several strokes can share a key, so each key maps to a StrokeBucket that is searched
		// with matches().
		int index = computeKey(width, join, cap, dashPhase, dashes);
		StrokeBucket bucket = null;

		// The cache is created lazily here and set back to null by release() once empty.
		if (cache == null)
			cache = new Hashtable(5);
		else
			bucket = (StrokeBucket)cache.get(String.valueOf(index));

		StrokeProperty stroke;

		// refCount is not raised here; attach() does that.
		if (bucket == null) {
			stroke = new StrokeProperty(width, join, cap, dashPhase, dashes);
			bucket = new StrokeBucket(stroke);
			cache.put(String.valueOf(index), bucket);
		} else {
			stroke = bucket.find(width, join, cap, dashPhase, dashes);
			if (stroke == null) {
				stroke = new StrokeProperty(width, join, cap, dashPhase, dashes);
				bucket.add(stroke);
			}
		}

		return stroke;
	}

	/** The last object queried. */
	private static ShapeObject lastObject;

	/** The stroke of the last object queried. */
	private static StrokeProperty lastStroke;

	/** Returns the stroke of the specified object, if any. */
	private static StrokeProperty fetch(ShapeObject object) {
		// With no cache there can be no stored stroke, so the attribute is never read.
		if (cache == null)
			return null;
		else if (object == lastObject)
			return lastStroke;
		else {
			lastObject = object;
			return (lastStroke = (StrokeProperty)object.getAttribute("__StrokeProperty"));
		}
	}

	/** Computes an index into the cache. */
	private static int computeKey(float width, int join, int cap, float dashPhase, float[] dashes) {
		float dashSum = 0f;

		if (dashes != null)
			for (int i = 0; i < dashes.length; i++)
				dashSum += dashes[i];

		// A weighted sum of the fields, used as float bits. Width 1, join 2, cap 1, phase 0 and no
		// dashes give 1 + 0.21067 + 9.1353 = 10.34597. Dash order is ignored, so {2,4} and {4,2}
		// collide.
		return Float.floatToIntBits(width + 1.20798f * dashPhase + 0.21067f * cap + 4.56765f * join + dashSum);
	}

	/** Sets the join attribute of the object if required. */
	synchronized static void setJoin(ShapeObject object, int join) {
		StrokeProperty old = fetch(object);
		if (old == null) {
			// Setting a default on an object with no stroke changes nothing.
			if (join == 2)
				return;
			attach(object, obtain(0, join, 1, 0, null));
		} else {
			// Obtain and attach before releasing old. If the value is unchanged, next is old, and
			// releasing first could drop it from the cache while it is still in use.
			StrokeProperty next = obtain(old.width, join, old.cap, old.dashPhase, old.dashes);
			attach(object, next);
			old.release();
		}
	}

	/** Sets the cap attribute of the object if required. */
	synchronized static void setCap(ShapeObject object, int cap) {
		StrokeProperty old = fetch(object);
		if (old == null) {
			if (cap == 1)
				return;
			attach(object, obtain(0, 2, cap, 0, null));
		} else {
			StrokeProperty next = obtain(old.width, old.join, cap, old.dashPhase, old.dashes);
			attach(object, next);
			old.release();
		}
	}

	/** Sets the dashes attribute of the object if required. */
	synchronized static void setDashes(ShapeObject object, float[] dashes) {
		StrokeProperty old = fetch(object);
		if (old == null) {
			if (dashes == null)
				return;
			attach(object, obtain(0, 2, 1, 0, dashes));
		} else {
			StrokeProperty next = obtain(old.width, old.join, old.cap, old.dashPhase, dashes);
			attach(object, next);
			old.release();
		}
	}

	/** Sets the width attribute of the object if required. */
	synchronized static void setWidth(ShapeObject object, float width) {
		StrokeProperty old = fetch(object);
		if (old == null) {
			if (width == 0)
				return;
			attach(object, obtain(width, 2, 1, 0, null));
		} else {
			StrokeProperty next = obtain(width, old.join, old.cap, old.dashPhase, old.dashes);
			attach(object, next);
			old.release();
		}
	}

	/** Sets the dash phase attribute of the object if required. */
	synchronized static void setDashPhase(ShapeObject object, float dashPhase) {
		StrokeProperty old = fetch(object);
		if (old == null) {
			if (dashPhase == 0)
				return;
			attach(object, obtain(0, 2, 1, dashPhase, null));
		} else {
			StrokeProperty next = obtain(old.width, old.join, old.cap, dashPhase, old.dashes);
			attach(object, next);
			old.release();
		}
	}

	/** Sets the stroke of the specified object to the stroke. */
	private static void attach(ShapeObject object, StrokeProperty stroke) {
		if (object == lastObject)
			lastObject = null;

		if (stroke != null) {
			// The count is raised even for a default-only stroke and then dropped at once, so such
			// strokes never stay counted or cached.
			stroke.refCount++;

			// a stroke with only default values is not stored on the object
			boolean clean = stroke.dashPhase == 0 && stroke.cap == 1 && stroke.width == 0
					&& stroke.join == 2 && stroke.dashes == null;
			if (clean) {
				stroke.release();
				object.setAttribute("__StrokeProperty", null);
			} else
				object.setAttribute("__StrokeProperty", stroke);
		}
	}

	/** Determines if the specified properties match. */
	final boolean matches(float width, int join, int cap, float dashPhase, float[] dashes) {
		if (dashPhase != this.dashPhase)
			return false;
		else if (cap != this.cap)
			return false;
		else if (width != this.width)
			return false;
		else if (join != this.join)
			return false;
		else {
			boolean same;

			// The same array, or both null, counts as equal; otherwise dashes are compared element
			// by element.
			if (dashes == this.dashes)
				same = true;
			else if (dashes == null || this.dashes == null)
				same = false;
			else if (this.dashes.length != dashes.length)
				same = false;
			else {
				same = true;

				for (int i = 0, n = dashes.length; i < n; i++) {
					if (this.dashes[i] != dashes[i]) {
						same = false;
						break;
					}
				}
			}

			return same;
		}
	}

	/** Drops a reference and removes the stroke from the cache when none are left. */
	final private void release() {
		refCount--;

		// Removes the whole key entry only when this is the bucket's sole stroke; otherwise it is
		// removed from the bucket alone.
		if (refCount <= 0 && cache != null) {
			int index = computeKey(width, join, cap, dashPhase, dashes);
			StrokeBucket bucket = (StrokeBucket)cache.get(String.valueOf(index));

			if (bucket != null) {
				if (bucket.isSingle() && bucket.first() == this) {
					cache.remove(String.valueOf(index));
					if (cache.size() == 0)
						cache = null;
				} else
					bucket.remove(this);
			}
		}
	}
}
