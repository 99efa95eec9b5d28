/*
 * Turns a field's "geometryJson" into polygons, each an array of rings of [lng, lat] pairs, and
 * uses them to decide which single field a located point belongs to. The input may be a JSON
 * string or an already parsed value, in one of two forms: a flat list of lat/lng points grouped by
 * an optional "part" number, or a GeoJSON Polygon, MultiPolygon or Feature wrapping one of these.
 * Every coordinate is range-checked and every ring must have area, and one bad value empties the
 * whole result. matches, validCount and match all parse through polygons, so a field whose
 * geometry fails counts as having no geometry.
 */
package de.galrefen.companion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class FieldGeometry {
    public static List<double[][][]> polygons(JSONObject field) {
        List<double[][][]> result = new ArrayList<>();
        if (field == null) return result;
        try {
            Object parsed = field.opt("geometryJson");
            // A string is parsed here, so both a stored JSON text and an embedded JSON value are
            // accepted.
            if (parsed instanceof String) parsed = new JSONTokener((String) parsed).nextValue();
            if (parsed instanceof JSONArray) {
                // LinkedHashMap keeps the parts in the order they first appear; points tagged with
                // parts 0, 1, 0 become two polygons, each made of one outer ring with no holes.
                Map<Double, List<double[]>> byPart = new LinkedHashMap<>();
                JSONArray points = (JSONArray) parsed;
                for (int i = 0; i < points.length(); i++) {
                    JSONObject p = points.getJSONObject(i);
                    double lat = p.getDouble("lat");
                    double lng = p.getDouble("lng");
                    coordinate(lng, lat);
                    // Points without "part" all fall into part 0, so a plain point list yields a
                    // single polygon.
                    double part = p.has("part") ? p.getDouble("part") : 0;
                    if (!Double.isFinite(part)) throw new JSONException("Invalid part");
                    if (!byPart.containsKey(part)) byPart.put(part, new ArrayList<>());
                    byPart.get(part).add(new double[]{lng, lat});
                }
                for (List<double[]> part : byPart.values()) {
                    double[][][] p = new double[1][][];
                    p[0] = part.toArray(new double[0][]);
                    validateRing(p[0]);
                    result.add(p);
                }
                return result;
            }
            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                // A Feature is unwrapped to its geometry before the coordinates are read.
                if (json.optString("type").equals("Feature")) json = json.getJSONObject("geometry");
                JSONArray coordinates = json.getJSONArray("coordinates");
                // Other geometry types add nothing and do not throw, as long as "coordinates" is
                // present.
                if (json.optString("type").equals("Polygon")) {
                    result.add(polygon(coordinates));
                } else if (json.optString("type").equals("MultiPolygon")) {
                    for (int i = 0; i < coordinates.length(); i++) {
                        result.add(polygon(coordinates.getJSONArray(i)));
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException ignored) {
            // Clearing drops polygons that were already parsed, for example the first half of a
            // MultiPolygon whose second part is invalid.
            result.clear();
        }
        return result;
    }

    private static void coordinate(double lng, double lat) throws JSONException {
        // For example, lat 91 or a NaN longitude throws, and the caller treats it as unparsable
        // geometry.
        if (!Double.isFinite(lng) || !Double.isFinite(lat)
            || Math.abs(lng) > 180 || Math.abs(lat) > 90) {
            throw new JSONException("Invalid coordinate");
        }
    }

    // Rejects rings with fewer than three points or with (nearly) zero area.
    private static void validateRing(double[][] ring) throws JSONException {
        // The shoelace sum runs relative to the first vertex and gives twice the signed area; for
        // (0,0),(1,0),(0,1) the terms are 0, 0 and 1, giving 1. Collinear points give 0 and are
        // rejected.
        if (ring.length < 3) {
            throw new JSONException("Ring needs three points");
        }
        double area = 0;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            area += (ring[j][0] - ring[0][0]) * (ring[i][1] - ring[0][1])
                - (ring[i][0] - ring[0][0]) * (ring[j][1] - ring[0][1]);
        }
        if (Math.abs(area) < 1e-15) {
            throw new JSONException("Degenerate ring");
        }
    }

    /**
     * The first ring is used as the outer boundary and the following rings as holes, matching how
     * matches reads p[0] and p[h]; an empty ring list throws.
     */
    static double[][][] polygon(JSONArray source) throws JSONException {
        if (source.length() == 0) {
            throw new JSONException("Empty polygon");
        }
        double[][][] rings = new double[source.length()][][];
        for (int r = 0; r < source.length(); r++) {
            JSONArray ring = source.getJSONArray(r);
            rings[r] = new double[ring.length()][2];
            for (int p = 0; p < ring.length(); p++) {
                // Each position needs at least two numbers; any further values are ignored.
                JSONArray c = ring.getJSONArray(p);
                double lng = c.getDouble(0);
                double lat = c.getDouble(1);
                coordinate(lng, lat);
                rings[r][p] = new double[]{lng, lat};
            }
            validateRing(rings[r]);
        }
        return rings;
    }

    static boolean matches(JSONObject field, double lng, double lat, float radiusMeters) {
        // A non-finite position, or a radius that is not finite or not positive, never matches.
        if (!Double.isFinite(lng) || !Double.isFinite(lat)
            || !Float.isFinite(radiusMeters) || radiusMeters <= 0) return false;
        List<double[][][]> polygons = polygons(field);
        boolean match = false;
        for (double[][][] p : polygons) {
            // The field is a candidate if Geo.safelyInside accepts the point and radius for at
            // least one of its polygons.
            match |= Geo.safelyInside(lng, lat, radiusMeters, p);
        }
        if (!match) return false;
        JSONArray exclusions = field.optJSONArray("exclusions");
        if (exclusions == null) return true;
        for (int i = 0; i < exclusions.length(); i++) {
            List<double[][][]> excluded = polygons(exclusions.optJSONObject(i));
            // An exclusion that is null or does not parse rejects the point outright.
            if (excluded.isEmpty()) return false;
            for (double[][][] p : excluded) {
                // The point lies in the exclusion when it is inside the outer ring and outside
                // every hole.
                boolean inside = Geo.inside(lng, lat, p[0]);
                for (int h = 1; h < p.length; h++) {
                    inside &= !Geo.inside(lng, lat, p[h]);
                }
                if (inside) return false;
                // The point is also rejected when it lies within the radius of any edge of the
                // exclusion, on either side of it.
                for (double[][] ring : p) {
                    if (Geo.distanceToEdge(lng, lat, ring) <= radiusMeters) return false;
                }
            }
        }
        return true;
    }

    public static int validCount(JSONArray fields) {
        int valid = 0;
        // A null array, or null entries in it, add nothing to the count.
        if (fields == null) return valid;
        for (int i = 0; i < fields.length(); i++) {
            if (!polygons(fields.optJSONObject(i)).isEmpty()) valid++;
        }
        return valid;
    }

    public static JSONObject match(
        JSONArray fields,
        double lng,
        double lat,
        float radiusMeters
    ) {
        if (fields == null) return null;
        JSONObject result = null;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null || !matches(field, lng, lat, radiusMeters)) continue;
            // A second matching field makes the result ambiguous, so overlapping fields give null
            // instead of the first one.
            if (result != null) return null;
            result = field;
        }
        return result;
    }
}
