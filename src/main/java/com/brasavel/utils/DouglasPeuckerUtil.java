package com.brasavel.utils;

import com.brasavel.capsule.bean.HolderPositionDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins a track with the Douglas-Peucker algorithm: a point stays only if it lies farther than
 * the tolerance from the line between the points kept around it. The first and last points and
 * the order always stay.
 */
public class DouglasPeuckerUtil {

    /** Points closer than this to the simplified line are dropped, in metres. */
    public static final double TOLERANCE_METERS = 10;

    private static final double EARTH_RADIUS_METERS = 6371000;

    public static List<HolderPositionDto> getFilterList(List<HolderPositionDto> points) {
        if (points == null || points.size() < 3) {
            return points;
        }
        int n = points.size();
        double[] x = new double[n];
        double[] y = new double[n];
        double cosLat = Math.cos(Math.toRadians(points.get(0).getLatitude()));
        for (int i = 0; i < n; i++) {
            x[i] = Math.toRadians(points.get(i).getLongitude()) * cosLat * EARTH_RADIUS_METERS;
            y[i] = Math.toRadians(points.get(i).getLatitude()) * EARTH_RADIUS_METERS;
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        mark(x, y, 0, n - 1, keep);
        List<HolderPositionDto> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    private static void mark(double[] x, double[] y, int first, int last, boolean[] keep) {
        int farthest = -1;
        double max = TOLERANCE_METERS;
        for (int i = first + 1; i < last; i++) {
            double d = distanceToSegment(x[i], y[i], x[first], y[first], x[last], y[last]);
            if (d > max) {
                max = d;
                farthest = i;
            }
        }
        if (farthest >= 0) {
            keep[farthest] = true;
            mark(x, y, first, farthest, keep);
            mark(x, y, farthest, last, keep);
        }
    }

    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
