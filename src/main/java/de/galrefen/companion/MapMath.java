/*
 * Converts between longitude/latitude and Web-Mercator world coordinates in 0..1, and gives
 * great-circle distance, initial bearing and a German compass word between two points.
 */
package de.galrefen.companion;

/** Pure Web-Mercator and geodesic helpers. */
public final class MapMath {
    private MapMath() {}
    public static double worldX(double longitude) { return (longitude + 180) / 360; }
    public static double worldY(double latitude) {
        // Latitude is clamped to ±85.05112878°, where the Mercator world becomes square, so y
        // stays in 0 (north) to 1 (south) instead of running to infinity at the poles.
        double radians = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
    }
    public static double longitude(double x) { return x * 360 - 180; }
    public static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }
    public static double distance(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        double phi1 = Math.toRadians(latitudeA), phi2 = Math.toRadians(latitudeB), dphi = phi2 - phi1, dlambda = Math.toRadians(longitudeB - longitudeA);
        double h = Math.sin(dphi / 2) * Math.sin(dphi / 2) + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dlambda / 2) * Math.sin(dlambda / 2);
        // Haversine with a mean Earth radius of 6371008.8 m; the min/max clamps keep rounding from
        // pushing h outside 0..1 and yielding NaN.
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(Math.min(1, h)), Math.sqrt(Math.max(0, 1 - h)));
    }
    public static double bearing(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        double phi1 = Math.toRadians(latitudeA), phi2 = Math.toRadians(latitudeB), dlambda = Math.toRadians(longitudeB - longitudeA);
        return (Math.toDegrees(Math.atan2(Math.sin(dlambda) * Math.cos(phi2), Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dlambda))) + 360) % 360;
    }
    public static String direction(double bearing) {
        String[] names = { "Nord", "Nordost", "Ost", "Südost", "Süd", "Südwest", "West", "Nordwest" };
        // Rounds to the nearest 45° sector and wraps with % 8, e.g. 350° gives round(7.78) = 8,
        // index 0, "Nord".
        return names[(int) Math.round(bearing / 45) % 8];
    }
}
