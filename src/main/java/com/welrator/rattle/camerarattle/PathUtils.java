package com.welrator.rattle.camerarattle;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Random;

/**
 * Useful methods that help to work with path
 */
public final class PathUtils {

    private PathUtils() {
        // must be empty
    }

    /**
     * Creates new bubble path
     *
     * @param maxX Path maximum width
     * @param maxY Path maximum height
     */
    public static Path createBubble(int maxX, int maxY) {
        return createBubble(maxX, maxY, 10, 25, 0.3f);
    }

    /**
     * Creates new bubble path
     *
     * @param maxX           Path maximum width
     * @param maxY           Path maximum height
     * @param numberOfHorDev Number of horizontal deviation
     * @param maxHorDev      Maximum horizontal deviation
     * @param weight         Path weight
     */
    public static Path createBubble(final int maxX, final int maxY,
                                    final int numberOfHorDev, final int maxHorDev, float weight) {
        // Start x falls roughly in the middle half of the width, e.g. maxX 400 gives widthMin 100
        // and widthMax 300.
        int widthMax = (int) (maxX * 3 / 4.0f);
        int widthMin = (int) (maxX / 4.0f);
        Random rand = new Random();
        ArrayList<BezierPoint> bezierPoint = new ArrayList<BezierPoint>();
        // nextInt needs a positive bound, so maxX must be at least 2. With 400 the modulo over 201
        // plus 100 yields 100..300.
        BezierPoint startPoint = new BezierPoint(rand.nextInt(widthMax)
                % (widthMax - widthMin + 1) + widthMin, maxY);

        // Points run from the bottom (y = maxY) upward. n never reaches 0, so the last point lies
        // at maxY / numberOfHorDev rather than the top.
        for (int n = numberOfHorDev; n > 0; n--) {
            if (n == numberOfHorDev) {
                bezierPoint.add(startPoint);
            } else {
                BezierPoint pt = new BezierPoint(0, 0);
                if (rand.nextInt(100) % 2 == 0) {
                    // Each point wanders up to maxHorDev - 1 pixels either side of the start x,
                    // not of the previous point, and may leave 0..maxX. maxHorDev must be
                    // positive.
                    pt.x = startPoint.x + rand.nextInt(maxHorDev);
                } else {
                    pt.x = startPoint.x - rand.nextInt(maxHorDev);
                }
                // With maxY 1000 and 10 deviations, n = 5 gives y = 500.
                pt.y = (int) ((float) maxY / numberOfHorDev * n);
                bezierPoint.add(pt);
            }
        }

        return createCubicSpline(bezierPoint, weight);
    }

    /**
     * Creates new Follower path
     *
     * @param maxX Path maximum width
     * @param maxY Path maximum height
     */
    public static Path createFollower(int maxX, int maxY) {
        return createFollower(maxX, maxY, 10, 70, 0.3f);
    }

    /**
     * Creates new Follower path
     *
     * @param maxX           Path maximum width
     * @param maxY           Path maximum height
     * @param numberOfHorDev Number of horizontal deviation
     * @param maxHorDev      Maximum horizontal deviation
     * @param weight         Path weight
     */
    public static Path createFollower(final int maxX, final int maxY,
                                      final int numberOfHorDev, final int maxHorDev, float weight) {
        int widthMax = (int) (maxX * 3 / 4.0f);
        int widthMin = (int) (maxX / 4.0f);
        Random rand = new Random();
        ArrayList<BezierPoint> bezierPoint = new ArrayList<BezierPoint>();
        BezierPoint startPoint = new BezierPoint(rand.nextInt(widthMax)
                % (widthMax - widthMin + 1) + widthMin, 0);

        // Mirror of createBubble: starts at y = 0 and moves down, the last point at maxY *
        // (numberOfHorDev - 1) / numberOfHorDev.
        for (int n = 0; n < numberOfHorDev; n++) {
            if (n == 0) {
                bezierPoint.add(startPoint);
            } else {
                BezierPoint pt = new BezierPoint(0, 0);
                if (rand.nextInt(100) % 2 == 0) {
                    pt.x = startPoint.x + rand.nextInt(maxHorDev);
                } else {
                    pt.x = startPoint.x - rand.nextInt(maxHorDev);
                }
                pt.y = (int) ((float) maxY / numberOfHorDev * n);
                bezierPoint.add(pt);
            }
        }

        return createCubicSpline(bezierPoint, weight);
    }

    /**
     * Creates cubic spline path
     *
     * @param pts    List of BezierPoint to create and draw bezier curve
     * @param weight Path weight
     */
    public static Path createCubicSpline(ArrayList<BezierPoint> pts, float weight) {
        Path mPath = new Path();
        for (int i = 0; i < pts.size(); ++i) {
            BezierPoint pt = pts.get(i);

            // Tangents are computed in a full first pass because the drawing pass reads dx/dy of
            // both prev and current points. Interior points use the prev-to-next span times
            // weight.
            if (i == 0) {
                BezierPoint next = pts.get(i + 1);
                pt.dx = ((next.x - pt.x) * weight);
                pt.dy = ((next.y - pt.y) * weight);
            } else if (i == pts.size() - 1) {
                BezierPoint prev = pts.get(i - 1);
                pt.dx = ((pt.x - prev.x) * weight);
                pt.dy = ((pt.y - prev.y) * weight);
            } else {
                BezierPoint next = pts.get(i + 1);
                BezierPoint prev = pts.get(i - 1);
                pt.dx = ((next.x - prev.x) * weight);
                pt.dy = ((next.y - prev.y) * weight);
            }
        }

        for (int i = 0; i < pts.size(); ++i) {
            BezierPoint pt = pts.get(i);
            if (i == 0) {
                mPath.moveTo(pt.x, pt.y);
            } else {
                BezierPoint prev = pts.get(i - 1);
                // Control points lie along each endpoint's tangent: leaving prev forward and
                // arriving at pt from behind, giving a smooth join.
                mPath.cubicTo(prev.x + prev.dx, prev.y + prev.dy, pt.x
                        - pt.dx, pt.y - pt.dy, pt.x, pt.y);

            }
        }

        return mPath;
    }

    /**
     * Point that helps to animate a object
     */
    public static class BezierPoint {
        public float x = 0;
        public float y = 0;
        public float dx = 0;
        public float dy = 0;

        public BezierPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
