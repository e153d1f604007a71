/*
 * A small list of StrokeProperty objects kept under one cache key. find scans it in order with
 * matches, so strokes that share a key but differ in values sit side by side.
 */
package org.dallarel.iview.graphic;

import java.util.Vector;

/**
 * The strokes that share one key in StrokeProperty's cache.
 */
final class StrokeBucket {

	private final Vector strokes = new Vector(2);

	StrokeBucket(StrokeProperty first) {
		strokes.add(first);
	}

	/**
	 * Returns the stroke with these values, or null.
	 */
	StrokeProperty find(float width, int join, int cap, float dashPhase, float[] dashes) {
		for (int i = 0; i < strokes.size(); i++) {
			StrokeProperty stroke = (StrokeProperty) strokes.get(i);
			if (stroke.matches(width, join, cap, dashPhase, dashes))
				return stroke;
		}
		return null;
	}

	void add(StrokeProperty stroke) {
		strokes.add(stroke);
	}

	void remove(StrokeProperty stroke) {
		strokes.remove(stroke);
	}

	boolean isSingle() {
		return strokes.size() == 1;
	}

	StrokeProperty first() {
		// Throws ArrayIndexOutOfBoundsException when the bucket is empty.
		return (StrokeProperty) strokes.get(0);
	}
}
