/*
 * Filters location fixes and tests them against polygon rings given as [longitude, latitude]
 * pairs, with the first ring as the outer boundary and any further rings as holes. safelyInside
 * combines the ray-casting test in inside with metre distances from distanceToEdge, so a fix
 * counts only when its whole accuracy circle stays within the area.
 */
package de.galrefen.companion;

public final class Geo {
    private Geo() {}
    /**
     * Both times are in nanoseconds, so 5_000_000_000 is five seconds; a fix from the future or
     * older than that, or with accuracy outside (0, 50] metres, is rejected.
     */
    public static boolean fresh(long now, long timestampNs, float accuracyM) {
        return timestampNs > 0 && now >= timestampNs && now - timestampNs <= 5_000_000_000L
                && Float.isFinite(accuracyM) && accuracyM > 0 && accuracyM <= 50;
    }
    public static boolean inside(double lon, double lat, double[][] ring) {
        if (ring == null || ring.length < 3 || !Double.isFinite(lon) || !Double.isFinite(lat)) return false;
        boolean result = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            // Even-odd rule: each edge spanning the latitude whose crossing lies east of the point
            // flips the result; the first test guarantees the two latitudes differ, so the
            // division never divides by zero.
            if ((ring[i][1] > lat) != (ring[j][1] > lat) && lon < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                result = !result;
            }
        }
        return result;
    }
    public static double distanceToEdge(double lon, double lat, double[][] ring) {
        // Degrees become metres at 111 320 m per degree, narrowed by cos(latitude) for longitude,
        // e.g. 0.001° of latitude is about 111 m.
        double metersLon = 111_320 * Math.cos(Math.toRadians(lat)), metersLat = 111_320, best = Double.POSITIVE_INFINITY;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double ax = (ring[j][0] - lon) * metersLon, ay = (ring[j][1] - lat) * metersLat, bx = (ring[i][0] - lon) * metersLon, by = (ring[i][1] - lat) * metersLat;
            double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
            // t is the clamped projection of the point onto segment A→B, so the nearest point is
            // an endpoint when the perpendicular falls outside the segment.
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }
    public static boolean safelyInside(double lon, double lat, float accuracyM, double[][][] rings) {
        if (rings.length == 0 || !inside(lon, lat, rings[0]) || distanceToEdge(lon, lat, rings[0]) <= accuracyM) return false;
        for (int i = 1; i < rings.length; i++) {
            if (inside(lon, lat, rings[i]) || distanceToEdge(lon, lat, rings[i]) <= accuracyM) return false;
        }
        return true;
    }
}
