/*
 * Builds the outline of a polyline whose zoomed width is more than a hairline. Each segment
 * becomes a four-corner quad offset from its centre line by half the width. With cap 2 the open
 * ends are pushed past the first and last points. Neighbouring quads are linked by a quad joint
 * (join 0), a miter polygon (join 1) or a round joint (join 2). drawPolyline, getBounds and
 * hitTest all walk the line the same way: they transform each point, collapse repeated points, and
 * slide fromP, from and to along the line, copying the current corners into a "previous" array
 * after each step so the next joint can pair them. All scratch buffers are static and shared, and
 * getBounds and hitTest hold lock while they use them.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * All members are static, so every call overwrites the same scratch fields (corner arrays,
 * polyX/polyY and intersectX/intersectY) that the previous call filled.
 */
final class PolylineRenderer {

    /**
     * Four reusable points from initScratch: [0] start of the previous segment, [1] start of the
     * current segment, [2] end of the current segment, [3] the look-ahead point used to collapse
     * repeated points.
     */
    private static SimplePoint[] scratchPoints;
    /**
     * Integer bounding box of the current segment's corners in drawPolyline; it is compared with
     * the canvas clip rectangle.
     */
    private static SimpleRectangle scratchRect = new SimpleRectangle();

    /**
     * Output of lineIntersection. It is only meaningful right after that method returns true, and
     * the next call overwrites it.
     */
    private static float intersectX, intersectY;

    /**
     * Current segment corners in drawPolyline, and hitsSegment's copy of nextCorner for the
     * polygon test. Order around the quad: 0 is the start on the +normal side, 1 the start on the
     * −normal side, 2 the end on the −normal side, 3 the end on the +normal side.
     */
    private static float[] cornerX = new float[4], cornerY = new float[4];
    /**
     * Previous segment corners in drawPolyline, refreshed from cornerX/cornerY at the end of each
     * step.
     */
    private static float[] lastCornerX = new float[4], lastCornerY = new float[4];
    /**
     * Current segment corners in getBounds and hitTest; in hitTest hitsSegment fills them.
     */
    private static float[] nextCornerX = new float[4], nextCornerY = new float[4];
    /**
     * Previous segment corners in getBounds and hitTest. The joint code reads them before the end
     * of the step overwrites them with nextCorner.
     */
    private static float[] savedCornerX = new float[4], savedCornerY = new float[4];

    /**
     * Joint polygon buffer: the first four entries hold a quad, and all six hold a miter polygon.
     */
    private static float[] polyX = new float[6], polyY = new float[6];

    // cosine of 30 degrees
    private static float cosThreshold = (float)Math.cos(Math.PI / 6);

    /**
     * Monitor held by getBounds and hitTest around their use of the shared scratch fields.
     */
    private static Object lock = new Object();

    /**
     * Walks a wide polyline in device space and computes each segment's integer pixel quad, its
     * clip box and the joint vertices against the previous segment. source must hold at least
     * count points, and transform may be null for identity.
     */
    static void drawPolyline(Canvas canvas, SimplePoint[] source, int count, Transform2D transform, float lineWidth,
                             int join, int cap, Paint paint) {
        float zoomFactor;
        if (transform == null) {
            zoomFactor = 1.0f;
        } else {
            zoomFactor = transform.zoomFactor();
        }

        // Whole pixels after zoom. Width 1.5 at zoom 2 floors to 3, while 1.9 at zoom 0.5 floors
        // to 0 and takes the thin path.
        float fatWidth = (float)Math.floor(lineWidth * zoomFactor);

        if (fatWidth <= 1.0f) {
            PolylineGeometry.drawThin(canvas, source, count, transform, paint);
            return;
        }

        // Checked after the thin branch, so a single point with a thin width still reaches
        // drawThin.
        if (count < 2) {
            return;
        }

        // Clip rectangle in device pixels, copied from the canvas so it can be compared with each
        // segment's corner box.
        SimpleRectangle rect = new SimpleRectangle();

        Rect clipBounds = canvas.getClipBounds();
        rect.x = clipBounds.left;
        rect.y = clipBounds.top;
        rect.width = clipBounds.right - clipBounds.left;
        rect.height = clipBounds.bottom - clipBounds.top;

        boolean first = true;

        // Must run before scratchPoints is read, because it allocates the points on first use.
        initScratch();

        SimplePoint fromP = scratchPoints[0];
        SimplePoint from = scratchPoints[1];
        SimplePoint to = scratchPoints[2];

        // Seeds the first segment start. Later starts come from moving to into from at the bottom
        // of the loop.
        from.move(source[0].x, source[0].y);
        if (transform != null) {
            transform.apply(from);
        }

        for (int i = 1; i < count; ++i) {
            to.move(source[i].x, source[i].y);
            if (transform != null) {
                transform.apply(to);
            }

            // A point equal to the current start is skipped without advancing from, so a run of
            // repeated points collapses into one.
            if ((from.x == to.x) && (from.y == to.y)) {
                continue;
            }

            // Look-ahead: if the next point repeats to, this step is skipped and the segment is
            // handled at the last copy, so last is still set when the line ends on repeats. For A,
            // B, B the segment A→B is processed at i = 2 with last true.
            if (i + 1 < count) {
                scratchPoints[3].move(source[i + 1].x, source[i + 1].y);
                if (transform != null) {
                    transform.apply(scratchPoints[3]);
                }

                if ((scratchPoints[3].x == to.x) && (scratchPoints[3].y == to.y)) {
                    continue;
                }
            }

            final boolean last = i == count - 1;

            // CalcCorners

            if ((from.x == to.x) && (from.y == to.y)) {
                continue;
            }

            float dx_i = to.x - from.x;
            float dy_i = to.y - from.y;

            // w2h and w2l split the width around a centre pixel, which is the extra 1. For ww 5
            // both are 2. For ww 4, w2h is 2 and w2l is 1, so 2 + 1 + 1 = 4.
            final float ww = (float) Math.floor(fatWidth);
            final int w2h = (int) ww / 2;
            final int w2l = (int) ww - w2h - 1;

            if ((dx_i == 0) && (dy_i == 0)) {
                throw new IllegalArgumentException("cannot compute: from == to");
            }

            // offsets of the two long edges from the centre line
            int nx1, ny1, nx2, ny2;

            // Axis-aligned segments use exact whole offsets. Signs are chosen so that (nx1, ny1)
            // lies on the same side as the general normal (−dy, dx).
            if (dx_i == 0) {
                ny1 = 0;
                nx1 = dy_i <= 0 ? w2h : -w2h;
                nx2 = dy_i <= 0 ? w2l : -w2l;
                ny2 = 0;
            }
            else if (dy_i == 0) {
                nx1 = 0;
                ny1 = dx_i <= 0 ? -w2h : w2h;
                nx2 = 0;
                ny2 = dx_i <= 0 ? -w2l : w2l;
            }
            else if (ww == 2.0f) {
                ny1 = dx_i <= 0 ? -1 : 1;
                nx1 = dy_i <= 0 ? 1 : -1;
                nx2 = 0;
                ny2 = 0;
            }
            else if (ww == 3.0f) {
                ny1 = dx_i <= 0 ? -1 : 1;
                nx2 = nx1 = dy_i <= 0 ? 1 : -1;
                ny2 = ny1;
            }
            else {
                // General case: the unit normal (−dy, dx)/length is scaled by half the width and
                // rounded with rint, and both edges start with the same offset.
                float w2 = ww / 2.0f;

                float dh = (float) Math.sqrt(dx_i * dx_i + dy_i * dy_i);

                nx1 = (dy_i <= 0) ? (int)Math.rint(-(w2 * dy_i / dh)) : -(int)Math.rint(w2 * dy_i / dh);

                ny1 = (dx_i <= 0) ? -(int)Math.rint(-(w2 * dx_i / dh)) : (int)Math.rint(w2 * dx_i / dh);

                nx2 = nx1;
                ny2 = ny1;

                // dd is the distance between the two rounded edges. If rounding makes it wider
                // than ww, the larger component of the first offset moves one pixel toward zero;
                // the second offset was copied before this and keeps its value. Example: ww 6 and
                // direction (3, 1) give (−1, 3) for both, dd = √40 ≈ 6.32 > 6, so ny1 becomes 2
                // while ny2 stays 3.
                float dd = (float) Math.sqrt((nx1 + nx2) * (nx1 + nx2) + (ny1 + ny2) * (ny1 + ny2));
                if (dd > ww) {
                    if (Math.abs(nx1) > Math.abs(ny1)) {
                        if (nx1 > 0) {
                            nx1 -= 1;
                        } else {
                            nx1 += 1;
                        }
                    } else {
                        if (ny1 > 0) {
                            ny1 -= 1;
                        } else {
                            ny1 += 1;
                        }
                    }
                }
            }

            // Cap 2 on the first segment moves the start corners back along the segment by about
            // the offset length, squaring the line off before its first point.
            if (first && (cap == 2)) {
                cornerX[0] = (int) Math.floor(from.x + nx1 - ny2);
                cornerY[0] = (int) Math.floor(from.y + ny1 + nx1);
                cornerX[1] = (int) Math.floor(from.x - nx2 - ny2);
                cornerY[1] = (int) Math.floor(from.y - ny2 + nx1);
            } else {
                cornerX[0] = (int) Math.floor(from.x + nx1);
                cornerY[0] = (int) Math.floor(from.y + ny1);
                cornerX[1] = (int) Math.floor(from.x - nx2);
                cornerY[1] = (int) Math.floor(from.y - ny2);
            }

            // The same for the end corners of the final segment, moved forward past the last
            // point.
            if (last && (cap == 2)) {
                cornerX[2] = (int) Math.floor(to.x - nx2 + ny1);
                cornerY[2] = (int) Math.floor(to.y - ny2 - nx2);
                cornerX[3] = (int) Math.floor(to.x + nx1 + ny1);
                cornerY[3] = (int) Math.floor(to.y + ny1 - nx2);
            } else {
                cornerX[2] = (int) Math.floor(to.x - nx2);
                cornerY[2] = (int) Math.floor(to.y - ny2);
                cornerX[3] = (int) Math.floor(to.x + nx1);
                cornerY[3] = (int) Math.floor(to.y + ny1);
            }

            // Integer box around the four corners. The +1 counts both end pixels, so corners at x
            // 3 and 7 give width 5.
            scratchRect.x = Math.min(Math.min(Math.min(cornerX[0], cornerX[1]), cornerX[2]), cornerX[3]);
            scratchRect.y = Math.min(Math.min(Math.min(cornerY[0], cornerY[1]), cornerY[2]), cornerY[3]);
            float max_x = Math.max(Math.max(Math.max(cornerX[0], cornerX[1]), cornerX[2]), cornerX[3]);
            float max_y = Math.max(Math.max(Math.max(cornerY[0], cornerY[1]), cornerY[2]), cornerY[3]);
            scratchRect.width = (max_x - scratchRect.x) + 1;
            scratchRect.height = (max_y - scratchRect.y) + 1;

            // True when the segment's box lies wholly outside the clip rectangle.
            boolean done = !rect.intersects(scratchRect);

            // Joint

            if (!first) {
                switch (join) {
                    case 0:
                        computeQuadBounds(lastCornerX, lastCornerY, cornerX, cornerY, rect);

                        break;
                    case 1:
                        drawJoin(canvas, fromP, from, to, lastCornerX, lastCornerY, cornerX, cornerY, rect);

                        break;
                    default:
                        break;
                }
            }

            // Must follow the joint code, which reads the previous corners before they are
            // replaced here.
            System.arraycopy(cornerX, 0, lastCornerX, 0, 4);
            System.arraycopy(cornerY, 0, lastCornerY, 0, 4);

            first = false;
            // fromP keeps the old start so the next joint can measure the turn at from.
            fromP.move(from.x, from.y);
            from.move(to.x, to.y);
        }
    }

    /**
     * Even-odd point-in-polygon test. It counts the edges that SegmentMath.crossesEdge reports for
     * pt and returns true on an odd count; a point inside a convex quad crosses exactly one edge.
     * numPoints must be at least 2 and within both arrays.
     */
    private static boolean containsInPolygon(SimplePoint pt, int numPoints, float[] x, float[] y) {
        int count = 0;
        float x_0 = x[0];
        float y_0 = y[0];
        float x_k, y_k;
        float x_km1;
        float y_km1;

        x_k = y_k = 0;

        // crossesEdge uses a shared tolerance. It is set to zero for an exact test and restored
        // before the method returns.
        int lastR = SegmentMath.getTolerance();
        SegmentMath.setTolerance(0);

        // Edges are (v0, v1), (v1, v2) … (v[n−2], v[n−1]). After each test x_0 takes the vertex
        // just used, and x_k is reloaded at the top of the next pass. No swap follows the last
        // edge, so x_k is left at the final vertex.
        for (int i = 1; i < numPoints; ++i) {
            x_k = x[i];
            y_k = y[i];

            if (SegmentMath.crossesEdge(pt.x, pt.y, x_0, y_0, x_k, y_k)) {
                ++count;
            }

            if (i + 1 < numPoints) {
                x_km1 = x_0;
                y_km1 = y_0;
                x_0 = x_k;
                y_0 = y_k;
                x_k = x_km1;
                y_k = y_km1;
            }
        }

        // Closing edge from the first vertex to the last one, which is still held in x_k.
        x_0 = x[0];
        y_0 = y[0];

        if (SegmentMath.crossesEdge(pt.x, pt.y, x_0, y_0, x_k, y_k)) {
            ++count;
        }

        SegmentMath.setTolerance(lastR);

        return (count & 1) != 0;
    }

    /**
     * Returns an integer device-space box for the wide stroke, including square and round caps,
     * miter tips and round joints. Throws when count < 1 and the width is not zero. The returned
     * rectangle is a new object on every path that reaches the loop.
     */
    static SimpleRectangle getBounds(SimplePoint[] source, int count, Transform2D transform, int lineWidth,
                                     int join, int cap) {
        float zoomFactor;
        if (transform == null) {
            zoomFactor = 1.0f;
        } else {
            zoomFactor = transform.zoomFactor();
        }

        // Truncated rather than floored: the value is never negative, so both behave the same. 0.9
        // at zoom 1 gives 0 and uses the thin bounds; 1.9 gives 1.
        int width = (int) (lineWidth * zoomFactor);

        if (width == 0) {
            return PolylineGeometry.getThinBounds(source, count, transform);
        }

        if (count < 1) {
            throw new IllegalArgumentException("no points");
        }

        SimpleRectangle result = null;

        synchronized (lock) {
            boolean first = true;

            initScratch();

            SimplePoint fromP = scratchPoints[0];
            SimplePoint from = scratchPoints[1];
            SimplePoint to = scratchPoints[2];

            from.move(source[0].x, source[0].y);
            if (transform != null) {
                transform.apply(from);
            }

            // A single point yields a width-by-width square. width / 2 is integer division, so for
            // width 5 the square starts 2 pixels up and to the left.
            if (count < 2) {
                return new SimpleRectangle((int)(from.x - (width / 2)),
                        (int)(from.y - (width / 2)),
                        width,
                        width);
            }

            // Same walk and duplicate collapsing as drawPolyline, using nextCorner and savedCorner
            // in place of cornerX and lastCornerX.
            for (int i = 1; i < count; ++i) {
                to.move(source[i].x, source[i].y);
                if (transform != null) {
                    transform.apply(to);
                }

                if ((from.x == to.x) && (from.y == to.y)) {
                    continue;
                }

                if (i + 1 < count) {
                    scratchPoints[3].move(source[i + 1].x, source[i + 1].y);
                    if (transform != null) {
                        transform.apply(scratchPoints[3]);
                    }

                    if ((scratchPoints[3].x == to.x) && (scratchPoints[3].y == to.y)) {
                        continue;
                    }
                }

                final boolean last = i == count - 1;

                // CalcCorners

                final float w2 = width / 2.0f;
                // With float offsets both sides get exactly half the width; width 5 gives 2.5
                // each.
                final float w2l = width - w2;

                float nx1, ny1, nx2, ny2;

                float dx_i = to.x - from.x;
                float dy_i = to.y - from.y;

                if ((dx_i == 0) && (dy_i == 0)) {
                    throw new IllegalArgumentException("cannot compute: from == to");
                }

                if (dx_i == 0) {
                    ny1 = 0;
                    nx1 = dy_i <= 0 ? w2 : -w2;
                    nx2 = dy_i <= 0 ? w2l : -w2l;
                    ny2 = 0;
                }
                else if (dy_i == 0) {
                    nx1 = 0;
                    ny1 = dx_i <= 0 ? -w2 : w2;
                    nx2 = 0;
                    ny2 = dx_i <= 0 ? -w2l : w2l;
                }
                else {
                    // Unrounded offsets: the unit normal times each half-width. The corners below
                    // truncate them with an int cast.
                    float dh = (float) Math.sqrt(dx_i * dx_i + dy_i * dy_i);

                    nx1 = -w2 * dy_i / dh;
                    ny1 = w2 * dx_i / dh;
                    nx2 = -w2l * dy_i / dh;
                    ny2 = w2l * dx_i / dh;
                }

                // Cap 2 moves the open ends out along the segment, as in drawPolyline, but with
                // float offsets.
                if (first && (cap == 2)) {
                    nextCornerX[0] = (int)(from.x + nx1 - ny2);
                    nextCornerY[0] = (int)(from.y + ny1 + nx1);
                    nextCornerX[1] = (int)(from.x - nx2 - ny2);
                    nextCornerY[1] = (int)(from.y - ny2 + nx1);
                } else {
                    nextCornerX[0] = (int)(from.x + nx1);
                    nextCornerY[0] = (int)(from.y + ny1);
                    nextCornerX[1] = (int)(from.x - nx2);
                    nextCornerY[1] = (int)(from.y - ny2);
                }

                if (last && (cap == 2)) {
                    nextCornerX[2] = (int)(to.x - nx2 + ny1);
                    nextCornerY[2] = (int)(to.y - ny2 - nx2);
                    nextCornerX[3] = (int)(to.x + nx1 + ny1);
                    nextCornerY[3] = (int)(to.y + ny1 - nx2);
                } else {
                    nextCornerX[2] = (int)(to.x - nx2);
                    nextCornerY[2] = (int)(to.y - ny2);
                    nextCornerX[3] = (int)(to.x + nx1);
                    nextCornerY[3] = (int)(to.y + ny1);
                }

                // The first processed segment starts the box as a zero-size rectangle at its
                // corner 0, and every later corner widens it through add.
                if (result == null) {
                    result = new SimpleRectangle(nextCornerX[0], nextCornerY[0], 0, 0);
                } else {
                    result.add(nextCornerX[0], nextCornerY[0]);
                }

                result.add(nextCornerX[1], nextCornerY[1]);
                result.add(nextCornerX[2], nextCornerY[2]);
                result.add(nextCornerX[3], nextCornerY[3]);

                // Miter adds the tips where matching edges cross; round adds a half-width square
                // around the joint point.
                if (!first) {
                    switch (join) {
                        case 1: { // miter
                            float dx01 = to.x - from.x;
                            float dy01 = to.y - from.y;
                            float dx21 = fromP.x - from.x;
                            float dy21 = fromP.y - from.y;

                            // Compares the outgoing direction with the direction back to the
                            // previous start. The value is normalised only when positive, because
                            // zero or negative already fails the threshold. Above cosThreshold the
                            // two vectors lie within 30 degrees of each other, a near-reversal,
                            // and no tip is added. Example: fromP (10, 1), from (0, 0) and to (10,
                            // 0) give 100/(10·√101) ≈ 0.995.
                            float dotP = dx01 * dx21 + dy01 * dy21;
                            if (dotP > 0) {
                                dotP = (float) (dotP / (Math.sqrt(dx01 * dx01 + dy01 * dy01) * Math
                                        .sqrt(dx21 * dx21 + dy21 * dy21)));
                            }

                            if (!(dotP > cosThreshold)) {
                                // Crosses the current −normal edge (corner 2 to 1) with the
                                // previous one (corner 1 to 2). Parallel edges, as on a straight
                                // run, add nothing.
                                if (lineIntersection(nextCornerX[2], nextCornerY[2], nextCornerX[1],
                                        nextCornerY[1], savedCornerX[1], savedCornerY[1], savedCornerX[2],
                                        savedCornerY[2])) {
                                    result.add(intersectX, intersectY);
                                }

                                // The same for the +normal edges: corner 3 to 0 now, and corner 0
                                // to 3 before.
                                if (lineIntersection(nextCornerX[3], nextCornerY[3], nextCornerX[0],
                                        nextCornerY[0], savedCornerX[0], savedCornerY[0], savedCornerX[3],
                                        savedCornerY[3])) {
                                    result.add(intersectX, intersectY);
                                }
                            }

                            break;
                        }

                        case 2: { // round
                            result = addCapBounds(result, from, width);

                            break;
                        }

                        default:
                            break;
                    }
                }

                // Cap 1 adds a half-width square around the line's first and last points.
                if (cap == 1) {
                    if (first) {
                        result = addCapBounds(result, from, width);
                    }

                    if (last) {
                        result = addCapBounds(result, to, width);
                    }
                }

                // Saved after the joint and cap code, which still need the previous corners.
                System.arraycopy(nextCornerX, 0, savedCornerX, 0, 4);
                System.arraycopy(nextCornerY, 0, savedCornerY, 0, 4);

                first = false;
                fromP.move(from.x, from.y);
                from.move(to.x, to.y);
            }

            // bounding box when all points coincide
            if (result == null) {
                // The loop has finished, so point 0 can be reused here.
                SimplePoint pixel = scratchPoints[0];
                pixel.move(source[0].x, source[0].y);
                if (transform != null) {
                    transform.apply(pixel);
                }

                result = new SimpleRectangle((int)(pixel.x - (width / 2)),
                        (int)(pixel.y - (width / 2)),
                        width,
                        width);
            }

            return result;
        }
    }

    /**
     * Widens result to a square reaching width / 2 (integer division) on each side of pt, and
     * returns the same object; width 7 reaches 3 each way. Callers pass it after the step's
     * corners were added, so it is not null at any call.
     */
    private static SimpleRectangle addCapBounds(SimpleRectangle result, SimplePoint pt, int width) {
        result.add(pt.x - (width / 2), pt.y - (width / 2));
        result.add(pt.x + (width / 2), pt.y + (width / 2));
        return result;
    }

    /**
     * Tells whether pt, in device space, lies on the wide stroke. It tests each segment body, then
     * its joint with the previous segment, then the caps, and stops at the first hit. Throws when
     * count < 1 and the width is over one pixel.
     */
    static boolean hitTest(SimplePoint pt, SimplePoint[] source, int count, Transform2D transform,
                           float lineWidth, int join, int cap) {
        float zoomFactor;
        if (transform == null) {
            zoomFactor = 1.0f;
        } else {
            zoomFactor = transform.zoomFactor();
        }

        // Unlike drawPolyline, this width is not floored.
        float fatWidth = lineWidth * zoomFactor;

        if (fatWidth <= 1.0f) {
            return PolylineGeometry.hitTestThin(pt, source, count, transform, false);
        }

        // Raising the width to the shared tolerance widens thin strokes. Width 2 with tolerance 4
        // tests width 4, so halfW becomes 2.
        fatWidth = Math.max(fatWidth, SegmentMath.getTolerance());

        // hitsSegment uses halfW as the offset on each side, so the tested band is fatWidth wide.
        float halfW = fatWidth / 2.0f;

        if (count < 1) {
            throw new IllegalArgumentException("no points");
        }

        synchronized (lock) {
            boolean first = true;

            initScratch();

            boolean hit;

            SimplePoint fromP = scratchPoints[0];
            SimplePoint from = scratchPoints[1];
            SimplePoint to = scratchPoints[2];

            from.move(source[0].x, source[0].y);
            if (transform != null) {
                transform.apply(from);
            }

            // A single point never hits; count < 1 was rejected above.
            if (count < 2) {
                return false;
            }

            for (int i = 1; i < count; ++i) {
                to.move(source[i].x, source[i].y);
                if (transform != null) {
                    transform.apply(to);
                }

                if ((from.x == to.x) && (from.y == to.y)) {
                    continue;
                }

                if (i + 1 < count) {
                    scratchPoints[3].move(source[i + 1].x, source[i + 1].y);
                    if (transform != null) {
                        transform.apply(scratchPoints[3]);
                    }

                    if ((scratchPoints[3].x == to.x) && (scratchPoints[3].y == to.y)) {
                        continue;
                    }
                }

                final boolean last = i == count - 1;

                // Must run first in each step: besides testing the body it fills nextCorner, which
                // the joint tests and the save at the end of the step both read.
                hit = hitsSegment(pt, from, to, halfW, cap, first, last);

                if (hit) {
                    return true;
                }

                // Joint

                if (!first) {
                    switch (join) {
                        // Quad formed by the previous segment's end corners and the current
                        // segment's start corners.
                        case 0: {
                            hit = containsInQuad(pt, savedCornerX, savedCornerY, nextCornerX, nextCornerY);

                            if (hit) {
                                return true;
                            }

                            break;
                        }

                        case 1: { // miter
                            float dx01 = to.x - from.x;
                            float dy01 = to.y - from.y;
                            float dx21 = fromP.x - from.x;
                            float dy21 = fromP.y - from.y;

                            float dotP = dx01 * dx21 + dy01 * dy21;
                            if (dotP > 0) {
                                dotP = (float) (dotP / (Math.sqrt(dx01 * dx01 + dy01 * dy01) * Math
                                        .sqrt(dx21 * dx21 + dy21 * dy21)));
                            }

                            // Near-reversals fall back to the quad. Otherwise a six-vertex polygon
                            // is built from each side's two corners plus the point where that
                            // side's edges of both segments cross, or the previous end corner when
                            // they are parallel.
                            if (dotP > cosThreshold) {
                                hit = containsInQuad(pt, savedCornerX, savedCornerY, nextCornerX,
                                        nextCornerY);
                            } else {
                                polyX[0] = nextCornerX[0];
                                polyY[0] = nextCornerY[0];
                                polyX[1] = savedCornerX[2];
                                polyY[1] = savedCornerY[2];
                                polyX[3] = nextCornerX[1];
                                polyY[3] = nextCornerY[1];
                                polyX[4] = savedCornerX[3];
                                polyY[4] = savedCornerY[3];

                                if (lineIntersection(nextCornerX[2], nextCornerY[2], nextCornerX[1],
                                        nextCornerY[1], savedCornerX[1], savedCornerY[1], savedCornerX[2],
                                        savedCornerY[2])) {
                                    polyX[2] = intersectX;
                                    polyY[2] = intersectY;
                                } else {
                                    polyX[2] = savedCornerX[2];
                                    polyY[2] = savedCornerY[2];
                                }

                                if (lineIntersection(nextCornerX[3], nextCornerY[3], nextCornerX[0],
                                        nextCornerY[0], savedCornerX[0], savedCornerY[0], savedCornerX[3],
                                        savedCornerY[3])) {
                                    polyX[5] = intersectX;
                                    polyY[5] = intersectY;
                                } else {
                                    polyX[5] = savedCornerX[3];
                                    polyY[5] = savedCornerY[3];
                                }

                                hit = containsInPolygon(pt, 6, polyX, polyY);
                            }

                            if (hit) {
                                return true;
                            }

                            break;
                        }

                        case 2: { // round
                            // isWithinRadius halves its argument, so the radius tested here is
                            // halfW. With fatWidth 8 that is 4.
                            hit = isWithinRadius(pt, from, fatWidth);

                            if (hit) {
                                return true;
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }

                // Cap 1 tests a disc of radius halfW around the first and last points.
                if ((cap == 1) && first) {
                    hit = isWithinRadius(pt, from, fatWidth);

                    if (hit) {
                        return true;
                    }
                }

                if ((cap == 1) && last) {
                    hit = isWithinRadius(pt, to, fatWidth);

                    if (hit) {
                        return true;
                    }
                }

                // Saved only after every test in the step, because the joint code reads
                // savedCorner as the previous segment.
                System.arraycopy(nextCornerX, 0, savedCornerX, 0, 4);
                System.arraycopy(nextCornerY, 0, savedCornerY, 0, 4);

                first = false;
                fromP.move(from.x, from.y);
                from.move(to.x, to.y);
            }

            // No segment body, joint or cap contained the point.
            return false;
        }
    }

    /**
     * Loads the joint quad into polyX/polyY as previous corner 2, current corner 1, previous
     * corner 3, current corner 0. It then scans those four vertices for their minimum and maximum
     * on each axis.
     */
    private static void computeQuadBounds(float[] prevX, float[] prevY, float[] curX, float[] curY, SimpleRectangle rect) {
        polyX[0] = prevX[2];
        polyY[0] = prevY[2];
        polyX[1] = curX[1];
        polyY[1] = curY[1];
        polyX[2] = prevX[3];
        polyY[2] = prevY[3];
        polyX[3] = curX[0];
        polyY[3] = curY[0];

        float minX = polyX[0];
        float maxX = polyX[0];

        float minY = polyY[0];
        float maxY = polyY[0];

        for (int i = 1; i < 4; ++i) {
            maxX = Math.max(maxX, polyX[i]);
            maxY = Math.max(maxY, polyY[i]);
            minX = Math.min(minX, polyX[i]);
            minY = Math.min(minY, polyY[i]);
        }
    }

    /**
     * Measures the turn at from with the same normalised dot product as hitTest. Above
     * cosThreshold it takes the quad. Otherwise it builds the six-vertex miter polygon from the
     * prev and cur corners in polyX/polyY and scans its extent.
     */
    private static void drawJoin(Canvas canvas, SimplePoint prev, SimplePoint from, SimplePoint to, float[] prevX, float[] prevY, float[] curX, float[] curY, SimpleRectangle rect) {
        float dx01 = to.x - from.x;
        float dy01 = to.y - from.y;
        float dx21 = prev.x - from.x;
        float dy21 = prev.y - from.y;

        float dotP = dx01 * dx21 + dy01 * dy21;
        if (dotP > 0) {
            dotP = (float) (dotP / (Math.sqrt(dx01 * dx01 + dy01 * dy01) * Math
                    .sqrt(dx21 * dx21 + dy21 * dy21)));
        }

        if (dotP > cosThreshold) {
            computeQuadBounds(lastCornerX, lastCornerY, cornerX, cornerY, rect);
        } else {
            polyX[0] = curX[0];
            polyY[0] = curY[0];
            polyX[1] = prevX[2];
            polyY[1] = prevY[2];
            polyX[3] = curX[1];
            polyY[3] = curY[1];
            polyX[4] = prevX[3];
            polyY[4] = prevY[3];

            // Where the −normal edges of the two segments cross; the previous end corner is used
            // when they are parallel.
            if (lineIntersection(curX[2], curY[2], curX[1],
                    curY[1], prevX[1], prevY[1], prevX[2],
                    prevY[2])) {
                polyX[2] = intersectX;
                polyY[2] = intersectY;
            } else {
                polyX[2] = prevX[2];
                polyY[2] = prevY[2];
            }

            // Where the +normal edges cross, with the same fallback to the previous end corner.
            if (lineIntersection(curX[3], curY[3], curX[0],
                    curY[0], prevX[0], prevY[0], prevX[3],
                    prevY[3])) {
                polyX[5] = intersectX;
                polyY[5] = intersectY;
            } else {
                polyX[5] = prevX[3];
                polyY[5] = prevY[3];
            }

            float maxX = polyX[0];
            float maxY = polyY[0];
            float minX = polyX[0];
            float minY = polyY[0];

            for (int i = 1; i < 6; ++i) {
                maxX = Math.max(maxX, polyX[i]);
                maxY = Math.max(maxY, polyY[i]);
                minX = Math.min(minX, polyX[i]);
                minY = Math.min(minY, polyY[i]);
            }
        }
    }

    /**
     * Allocates the shared points only once. Later calls reuse them, so their old values remain
     * and each caller must reseed them before reading.
     */
    private static void initScratch() {
        if (scratchPoints == null) {
            scratchPoints = new SimplePoint[4];
            scratchPoints[0] = new SimplePoint();
            scratchPoints[1] = new SimplePoint();
            scratchPoints[2] = new SimplePoint();
            scratchPoints[3] = new SimplePoint();
        }
    }

    /**
     * Puts the joint quad in polyX/polyY in the same order as computeQuadBounds and runs the
     * even-odd test on it; the polygon buffer is overwritten.
     */
    private static boolean containsInQuad(SimplePoint pt, float[] savedCornerX, float[] savedCornerY, float[] nextCornerX, float[] nextCornerY) {
        polyX[0] = savedCornerX[2];
        polyY[0] = savedCornerY[2];
        polyX[1] = nextCornerX[1];
        polyY[1] = nextCornerY[1];
        polyX[2] = savedCornerX[3];
        polyY[2] = savedCornerY[3];
        polyX[3] = nextCornerX[0];
        polyY[3] = nextCornerY[0];

        return containsInPolygon(pt, 4, polyX, polyY);
    }

    /**
     * Compares squared distances to avoid a square root. The radius is half of width, so width 8
     * accepts points within 4 of point.
     */
    private static boolean isWithinRadius(SimplePoint pt, SimplePoint point, float width) {
        float r = width / 2.0f;

        return ((pt.x - point.x) * (pt.x - point.x) + (pt.y - point.y) * (pt.y - point.y) <= (r * r));
    }

    /**
     * Builds the segment quad with offset w on each side of the centre line and writes it to
     * nextCorner, truncating each corner to int. It copies the quad to cornerX/cornerY and tests
     * pt against it. With cap 2 the open ends are pushed out by w along the segment.
     */
    private static boolean hitsSegment(SimplePoint pt, SimplePoint from, SimplePoint to, float w, float cap,
                                       boolean first, boolean last) {
        float dx_i = to.x - from.x;
        float dy_i = to.y - from.y;

        if ((dx_i == 0) && (dy_i == 0)) {
            throw new IllegalArgumentException("cannot compute: from == to");
        }

        float nx, ny;

        if (dx_i == 0) {
            ny = 0;
            nx = dy_i <= 0 ? w : -w;
        }
        else if (dy_i == 0) {
            nx = 0;
            ny = dx_i <= 0 ? -w : w;
        }
        else {
            float dh = (float) Math.sqrt(dx_i * dx_i + dy_i * dy_i);

            nx = -w * dy_i / dh;
            ny = w * dx_i / dh;
        }

        if (first && (cap == 2)) {
            nextCornerX[0] = (int)(from.x + nx - ny);
            nextCornerY[0] = (int)(from.y + ny + nx);
        } else {
            nextCornerX[0] = (int)(from.x + nx);
            nextCornerY[0] = (int)(from.y + ny);
        }

        if (first && (cap == 2)) {
            nextCornerX[1] = (int)(from.x - nx - ny);
            nextCornerY[1] = (int)(from.y - ny + nx);
        } else {
            nextCornerX[1] = (int)(from.x - nx);
            nextCornerY[1] = (int)(from.y - ny);
        }

        if (last && (cap == 2)) {
            nextCornerX[2] = (int)(to.x - nx + ny);
            nextCornerY[2] = (int)(to.y - ny - nx);
        } else {
            nextCornerX[2] = (int)(to.x - nx);
            nextCornerY[2] = (int)(to.y - ny);
        }

        if (last && (cap == 2)) {
            nextCornerX[3] = (int)(to.x + nx + ny);
            nextCornerY[3] = (int)(to.y + ny - nx);
        } else {
            nextCornerX[3] = (int)(to.x + nx);
            nextCornerY[3] = (int)(to.y + ny);
        }

        for (int i = 0; i < 4; ++i) {
            cornerX[i] = nextCornerX[i];
            cornerY[i] = nextCornerY[i];
        }

        return containsInPolygon(pt, 4, cornerX, cornerY);
    }

    // intersects the line through (ax, ay), (bx, by) with the line through (cx, cy), (dx, dy);
    // the result is stored in (intersectX, intersectY)
    // return true if lines are not parallel
    private static boolean lineIntersection(float ax, float ay, float bx, float by, float cx, float cy,
                                            float dx, float dy) {
        // crossA equal to crossB means the cross product of the two directions is zero, so the
        // lines are parallel or the same line and have no single crossing point.
        float crossA = (bx - ax) * (dy - cy);
        float crossB = (dx - cx) * (by - ay);
        if (crossA == crossB) {
            return false;
        }

        float xx = (bx - ax) * (dx - cx);
        float yy = (by - ay) * (dy - cy);
        float numX = ax * crossB - cx * crossA + (cy - ay) * xx;
        float numY = ay * crossA - cy * crossB + (cx - ax) * yy;

        // Example: line (0,0)–(1,1) with line (0,2)–(2,0) gives crossA −2, crossB 2, xx 2, yy −2,
        // numX 4 and numY −4, so the result is (1, 1).
        intersectX = numX / (crossB - crossA);
        intersectY = numY / (crossA - crossB);

        return true;
    }
}
