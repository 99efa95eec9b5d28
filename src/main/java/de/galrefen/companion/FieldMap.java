/*
 * Draws fields, notes and the current position on a north-up map that can be panned and
 * pinch-zoomed, with optional background tiles underneath. The constructor grows a
 * longitude/latitude bounding box from every field ring and note, and every projection helper
 * derives from it. baseScale() fits that box to the view, and zoom multiplies it into scale().
 * panX/panY shift the result in pixels, and screenX/screenY and worldAtX/worldAtY are exact
 * inverses over that shared state. Touches either pan, zoom or end in tap(), which reports hits
 * through the Listener. drawTiles() chooses a tile level from the current scale and asks MapTiles
 * for bitmaps.
 */
package de.galrefen.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pan/zoomable Web-Mercator field map that also renders polygon holes.
 */
public class FieldMap extends View {
    public interface Listener {
        void noteTapped(List<JSONObject> notes);
        void followChanged(boolean active);
        void fieldTapped(JSONObject field);
    }
    final JSONArray fields;
    final List<JSONObject> notes;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * min/max start inverted (min above max) so the first bounds() call overwrites them; maxX <
     * minX afterwards means nothing finite was added.
     */
    double minX = 180, minY = 90, maxX = -180, maxY = -90, lon, lat;
    float zoom = 1, panX, panY, lastX, lastY, downX, downY;
    boolean moved, pinched, follow, backgroundMap, attached;
    String tileMessage = "";
    String selectedFieldId = "";
    Listener listener;
    MapTiles tiles;
    final ScaleGestureDetector detector;
    final int slop;

    public FieldMap(Context context, JSONArray fields, List<JSONObject> notes, double lon, double lat) {
        super(context);
        this.fields = fields == null ? new JSONArray() : fields;
        this.notes = notes;
        this.lon = lon;
        this.lat = lat;
        setContentDescription("Nordorientierte Schlagkarte. Hinweise und Schläge antippen, mit zwei Fingern zoomen.");
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Every coordinate of every polygon ring, holes included, widens the box, so the initial
        // view frames all fields.
        for (int i = 0; i < this.fields.length(); i++)
            for (double[][][] poly : FieldGeometry.polygons(this.fields.optJSONObject(i)))
                for (double[][] ring : poly) for (double[] co : ring) bounds(co[0], co[1]);
        for (JSONObject note : notes) bounds(note.optDouble("longitude"), note.optDouble("latitude"));
        // The current position is used only when no field or note supplied a finite coordinate.
        if (maxX < minX && Double.isFinite(lon) && Double.isFinite(lat)) bounds(lon, lat);
        if (maxX < minX) { minX = 13.20; maxX = 13.22; minY = 53.60; maxY = 53.62; }
        // A single point gives zero span, which would make baseScale() divide by zero; each axis
        // is widened to at least .002 degrees, e.g. one note at longitude 13.5 gives
        // 13.499..13.501.
        if (maxX - minX < .001) { minX -= .001; maxX += .001; }
        if (maxY - minY < .001) { minY -= .001; maxY += .001; }
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) { pinched = true; setFollow(false); return true; }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The world point under the pinch focus is captured before zoom changes, so the
                // pan correction below keeps that point fixed under the fingers.
                double mx = worldAtX(detector.getFocusX()), my = worldAtY(detector.getFocusY());
                // Zoom is clamped to .3–200; e.g. zoom 150 with scale factor 2 becomes 200, not
                // 300.
                zoom = Math.max(.3f, Math.min(200f, zoom * detector.getScaleFactor()));
                panX += detector.getFocusX() - screenX(mx);
                panY += detector.getFocusY() - screenY(my);
                invalidate();
                return true;
            }
        });
    }

    public void configure(MapTiles tileCache, Listener callback) { tiles = tileCache; listener = callback; }
    /**
     * Hiding the map empties the tile cache's visible set; the message is cleared either way.
     */
    public void setBackgroundMap(boolean value) { backgroundMap = value; if (!value && tiles != null) tiles.setVisible(Collections.emptySet()); tileMessage = ""; invalidate(); }
    /**
     * Enabling follow re-centres on the last known position without changing zoom, and the
     * listener hears every call, including repeated values.
     */
    public void setFollow(boolean value) { follow = value; if (value) centerOn(lon, lat, false); if (listener != null) listener.followChanged(value); invalidate(); }
    public void focusPoint(double longitude, double latitude) { setFollow(false); centerOn(longitude, latitude, true); }
    /** Fills all screen axes with a selected field and keeps compass orientation. */
    public void focusField(JSONObject field) {
        double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        for (double[][][] polygon : FieldGeometry.polygons(field)) for (double[][] ring : polygon) for (double[] coordinate : ring) {
            double x = MapMath.worldX(coordinate[0]), y = MapMath.worldY(coordinate[1]);
            west = Math.min(west, x); east = Math.max(east, x); south = Math.min(south, y); north = Math.max(north, y);
        }
        if (!Double.isFinite(west) || east <= west || north <= south || getWidth() == 0 || getHeight() == 0) return;
        setFollow(false);
        selectedFieldId = field.optString("id");
        double fit = Math.min(Math.max(1, getWidth() - 64) / (east - west), Math.max(1, getHeight() - 180) / (north - south));
        zoom = (float) Math.max(.3, Math.min(200, fit / baseScale()));
        // pan is the offset of the box centre from the map centre in pixels, which makes
        // screenX((west+east)/2) land at getWidth()/2.
        panX = (float) ((centerX() - (west + east) / 2) * scale());
        panY = (float) ((centerY() - (south + north) / 2) * scale());
        invalidate();
    }
    private void centerOn(double longitude, double latitude, boolean resetZoom) {
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude) || getWidth() == 0) return;
        // Resetting sets the absolute scale to 256·131072 pixels per world unit, clamped through
        // zoom; drawTiles() then picks level 17 at density 1.
        if (resetZoom) zoom = (float) Math.max(.3, Math.min(200, (256.0 * 131072.0) / baseScale()));
        panX = (float) ((centerX() - MapMath.worldX(longitude)) * scale());
        panY = (float) ((centerY() - MapMath.worldY(latitude)) * scale());
        invalidate();
    }
    public void updatePosition(double longitude, double latitude) { lon = longitude; lat = latitude; if (follow) centerOn(longitude, latitude, false); invalidate(); }
    public void resetView() { zoom = 1; panY = panX = 0; setFollow(false); invalidate(); }

    /** Persistable view state: world centre, effective zoom and follow status. */
    double[] viewport() { return new double[] { worldAtX(getWidth() / 2f), worldAtY(getHeight() / 2f), scale(), follow ? 1 : 0 }; }

    /**
     * Expects at least four values and a measured view, since baseScale() depends on
     * getWidth()/getHeight(). Zoom is recomputed so scale() returns the saved scale, then pan puts
     * the saved world point at the view centre. setFollow runs last, so true re-centres on the
     * current position instead.
     */
    void restoreViewport(double[] value) {
        zoom = (float) Math.max(.3, Math.min(200, value[2] / baseScale()));
        panX = (float) ((centerX() - value[0]) * scale());
        panY = (float) ((centerY() - value[1]) * scale());
        setFollow(value[3] == 1);
        invalidate();
    }

    void bounds(double longitude, double latitude) {
        // NaN, which optDouble returns for missing keys, and infinities are ignored so they never
        // widen the box.
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude)) return;
        minX = Math.min(minX, longitude); maxX = Math.max(maxX, longitude);
        minY = Math.min(minY, latitude); maxY = Math.max(maxY, latitude);
    }
    double centerX() { return (MapMath.worldX(minX) + MapMath.worldX(maxX)) / 2.0; }
    double centerY() { return (MapMath.worldY(minY) + MapMath.worldY(maxY)) / 2.0; }
    double baseScale() {
        // Pixels per world unit that fit the box into the view with a 60 px margin on each axis;
        // the smaller axis ratio wins. The height term divides by worldY(minY) − worldY(maxY).
        // max(1, …) keeps the numerator positive before layout.
        return Math.min((Math.max(1, getWidth() - 60.0) / (MapMath.worldX(maxX) - MapMath.worldX(minX))),
            (Math.max(1, getHeight() - 60.0) / (MapMath.worldY(minY) - MapMath.worldY(maxY))));
    }
    double scale() { return baseScale() * zoom; }
    float screenX(double worldX) { return (float) ((worldX - centerX()) * scale() + getWidth() / 2f + panX); }
    float screenY(double worldY) { return (float) ((worldY - centerY()) * scale() + getHeight() / 2f + panY); }
    float x(double longitude) { return screenX(MapMath.worldX(longitude)); }
    float y(double latitude) { return screenY(MapMath.worldY(latitude)); }
    double worldAtX(float value) { return centerX() + (value - getWidth() / 2f - panX) / scale(); }
    double worldAtY(float value) { return centerY() + (value - getHeight() / 2f - panY) / scale(); }

    Path path(double[][][] polygon) {
        Path out = new Path();
        // Even-odd fill turns inner rings of one polygon into holes.
        out.setFillType(Path.FillType.EVEN_ODD);
        for (double[][] ring : polygon) {
            // The first vertex is both the moveTo target and the first lineTo point; close() joins
            // the last vertex back to it.
            out.moveTo(x(ring[0][0]), y(ring[0][1]));
            for (double[] co : ring) out.lineTo(x(co[0]), y(co[1]));
            out.close();
        }
        return out;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(235, 241, 233));
        p.setStyle(Paint.Style.FILL);
        if (backgroundMap) drawTiles(canvas);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            Path geometry = new Path();
            // All polygons of a field are unioned, then every exclusion polygon is subtracted, so
            // the outline is also drawn around excluded areas.
            for (double[][][] polygon : FieldGeometry.polygons(field)) geometry.op(path(polygon), Path.Op.UNION);
            JSONArray exclusions = field.optJSONArray("exclusions");
            if (exclusions != null) for (int k = 0; k < exclusions.length(); k++) for (double[][][] hole : FieldGeometry.polygons(exclusions.optJSONObject(k))) geometry.op(path(hole), Path.Op.DIFFERENCE);
            if (geometry.isEmpty()) continue;
            p.setStyle(Paint.Style.FILL);
            // With tiles shown, the fill is mostly transparent so the background map stays visible
            // under the field.
            p.setColor(backgroundMap ? 0x263E6B3C : Color.rgb(200, 222, 185));
            canvas.drawPath(geometry, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
            // Only the field whose id matches selectedFieldId, set by focusField, gets the blue
            // outline; an empty selection matches none.
            p.setColor(!selectedFieldId.isEmpty() && selectedFieldId.equals(field.optString("id")) ? 0xFF075BAA : Color.rgb(62, 107, 60));
            canvas.drawPath(geometry, p);
            p.clearShadowLayer();
        }
        p.setStyle(Paint.Style.FILL);
        float density = getResources().getDisplayMetrics().density;
        for (JSONObject note : notes) {
            double longitude = note.optDouble("longitude"), latitude = note.optDouble("latitude");
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude)) continue;
            float cx = x(longitude), cy = y(latitude);
            boolean done = "resolved".equals(note.optString("status"));
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, 13f * density, p);
            p.setColor(done ? 0xFF287547 : 0xFFB46218);
            canvas.drawCircle(cx, cy, 10f * density, p);
            p.setColor(0xFFFFFFFF);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(14f * density);
            canvas.drawText(done ? "✓" : "!", cx, cy + 5f * density, p);
        }
        // The position dot is skipped when no finite position is known.
        if (Double.isFinite(lon) && Double.isFinite(lat)) {
            p.setColor(0xFFFFFFFF); canvas.drawCircle(x(lon), y(lat), 11f * density, p);
            p.setColor(0xFF075BAA); canvas.drawCircle(x(lon), y(lat), 8f * density, p);
        }
        label(canvas, "N ↑", 10, 23);
        if (backgroundMap) {
            label(canvas, "© OpenStreetMap-Mitwirkende", 6, 43);
            if (!tileMessage.isEmpty()) label(canvas, tileMessage, 6, 63);
        }
    }

    void label(Canvas canvas, String text, float left, float baseline) {
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
        p.setColor(0xDDFFFFFF);
        // The backing rectangle is cut off at the view's right edge for long labels.
        canvas.drawRect(left - 3, baseline - p.getTextSize() - 3, Math.min(getWidth(), left + p.measureText(text) + 3), baseline + 4, p);
        p.setColor(0xFF12354E);
        canvas.drawText(text, left, baseline, p);
    }

    void drawTiles(Canvas canvas) {
        // Without a tile cache, nothing is drawn and the message is set instead.
        if (tiles == null) { tileMessage = "Hintergrundkarte benötigt eine Anmeldung"; return; }
        // Level = floor(log2(scale / (256·density))), clamped to 12–19; e.g. scale 256·2^17 at
        // density 1 gives 17, while anything under 256·2^12 still uses 12.
        int zoomLevel = Math.max(12, Math.min(19, (int) Math.floor(Math.log(scale() / (256.0 * Math.max(1, getResources().getDisplayMetrics().density))) / Math.log(2))));
        int count = 1 << zoomLevel;
        // World coordinates times 2^level give tile indices; the visible range is clamped to the
        // valid 0..count−1 tiles.
        int left = Math.max(0, (int) Math.floor(worldAtX(0) * count));
        int right = Math.min(count - 1, (int) Math.floor(worldAtX(getWidth()) * count));
        int top = Math.max(0, (int) Math.floor(worldAtY(0) * count));
        int bottom = Math.min(count - 1, (int) Math.floor(worldAtY(getHeight()) * count));
        // More than 24 tiles, e.g. a 5×5 range, clears the visible set and shows a zoom-in hint
        // instead of drawing.
        if ((right - left + 1) * (bottom - top + 1) > 24) { tiles.setVisible(Collections.emptySet()); tileMessage = "Für Hintergrundkarte näher heranzoomen"; return; }
        List<int[]> needed = new ArrayList<>(); Set<String> keys = new HashSet<>();
        // Keys use the "level/x/y" form, and the whole visible set is passed to the cache before
        // any bitmap is requested.
        for (int tx = left; tx <= right; tx++) for (int ty = top; ty <= bottom; ty++) { needed.add(new int[] { tx, ty }); keys.add(zoomLevel + "/" + tx + "/" + ty); }
        tiles.setVisible(keys);
        final double centerTileX = worldAtX(getWidth() / 2f) * count, centerTileY = worldAtY(getHeight() / 2f) * count;
        // Tiles are requested nearest the view centre first, measured from each tile's middle.
        needed.sort(Comparator.comparingDouble(t -> Math.hypot(t[0] + .5 - centerTileX, t[1] + .5 - centerTileY)));
        int loaded = 0, total = 0; p.setFilterBitmap(true);
        for (int[] tile : needed) {
            total++;
            // The cache callback repaints only while attached and in background mode; a non-empty
            // text replaces the status line.
            Bitmap bitmap = tiles.get(zoomLevel, tile[0], tile[1], text -> { if (attached && backgroundMap) { if (!text.isEmpty()) tileMessage = text; invalidate(); } });
            Rect sourceRect = null;
            if (bitmap == null) {
                // Use a covering low-zoom ancestor as progressive fallback until the exact tile arrives.
                for (int fallbackZoom = zoomLevel - 1; fallbackZoom >= Math.max(12, zoomLevel - 3); fallbackZoom--) {
                    // Example: level 17, tile (101, 54), fallback 16 gives ratio 2, parent (50,
                    // 27) and offset (1, 0), so the right half of the parent's top row is
                    // stretched over the tile.
                    int ratio = 1 << (zoomLevel - fallbackZoom);
                    bitmap = tiles.cached(fallbackZoom, tile[0] / ratio, tile[1] / ratio);
                    if (bitmap != null) {
                        int tileWidth = bitmap.getWidth() / ratio;
                        int tileHeight = bitmap.getHeight() / ratio;
                        int offsetX = tile[0] % ratio;
                        int offsetY = tile[1] % ratio;
                        sourceRect = new Rect(offsetX * tileWidth, offsetY * tileHeight, (offsetX + 1) * tileWidth, (offsetY + 1) * tileHeight);
                        break;
                    }
                }
            }
            else loaded++;
            if (bitmap == null) continue;
            // Each edge grows by one pixel so neighbouring tiles overlap and no seams show after
            // float rounding.
            RectF target = new RectF(screenX(tile[0] / (double) count), screenY(tile[1] / (double) count), screenX((tile[0] + 1) / (double) count) + 1, screenY((tile[1] + 1) / (double) count) + 1);
            p.setColor(0xFFFFFFFF); canvas.drawBitmap(bitmap, sourceRect, target, p);
        }
        // Fallback bitmaps do not count as loaded, so the loading hint stays until every exact
        // tile is present.
        if (loaded == total && total > 0) tileMessage = "";
        else if (tileMessage.isEmpty()) tileMessage = "Hintergrundkarte lädt · Grenzen bleiben sichtbar";
    }
    public List<JSONObject> notesAt(float px, float py) {
        List<JSONObject> hit = new ArrayList<>();
        float threshold = 28f * getResources().getDisplayMetrics().density;
        // Every note within 28 dp is collected, so stacked notes are reported together.
        for (JSONObject note : notes) if (Math.hypot(px - x(note.optDouble("longitude")), py - y(note.optDouble("latitude"))) <= threshold) hit.add(note);
        return hit;
    }
    void tap(float px, float py) {
        List<JSONObject> hit = notesAt(px, py);
        // Notes take priority: a tap that hits any note never reaches field matching.
        if (!hit.isEmpty()) { if (listener != null) listener.noteTapped(hit); return; }
        JSONObject field = FieldGeometry.match(fields, MapMath.longitude(worldAtX(px)), MapMath.latitude(worldAtY(py)), .01f);
        if (field != null && listener != null) listener.fieldTapped(field);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Stops parent containers from intercepting drags, so panning is not taken over by
        // scrolling.
        getParent().requestDisallowInterceptTouchEvent(true);
        detector.onTouchEvent(event);
        // Each new gesture resets the anchor and the moved/pinched flags that decide whether
        // ACTION_UP is a tap.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = lastX = event.getX(); downY = lastY = event.getY(); moved = false; pinched = false; }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) pinched = true;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) moved = true;
            // Panning starts only beyond the touch slop and pauses while scaling; lastX/lastY
            // still advance every move so the map does not jump.
            if (!detector.isInProgress() && moved) { setFollow(false); panX += event.getX() - lastX; panY += event.getY() - lastY; invalidate(); }
            lastX = event.getX(); lastY = event.getY();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When a finger lifts, the anchor moves to a remaining pointer so one-finger panning
            // continues without a jump.
            int next = event.getActionIndex() == 0 ? 1 : 0;
            if (next < event.getPointerCount()) { lastX = event.getX(next); lastY = event.getY(next); }
        }
        // A tap is reported only when the finger stayed within the slop and no second pointer
        // appeared.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) { if (!moved && !pinched) tap(event.getX(), event.getY()); performClick(); }
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override protected void onDetachedFromWindow() {
        // Leaving the window empties the visible tile set and stops tile callbacks from
        // repainting.
        attached = false;
        if (tiles != null) tiles.setVisible(Collections.emptySet());
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
