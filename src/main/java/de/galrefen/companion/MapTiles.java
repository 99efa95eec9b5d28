/*
 * Loads map tiles keyed "z/x/y" through an in-memory LRU cache, a disk TileCache and the API. get
 * returns a cached bitmap at once or returns null after queuing a disk read on one pool, which
 * falls through to a network fetch on the second pool; every path ends in complete, which clears
 * the pending key and posts the redraw listener to the main looper. The shared pending set,
 * failure deadlines, visible set and closed flag let workers drop tiles that scrolled away or
 * arrive after close, so setVisible must list a key before its load runs.
 */
package de.galrefen.companion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Off-main-thread disk and network tile cache for the map. */
public final class MapTiles {
    public interface Listener { void loaded(String error); }
    /**
     * Two threads per pool, at most 48 keys in flight, a 12 MiB bitmap budget, failed tiles held
     * back for 60 s, and images up to 1024 px per side.
     */
    static final int WORKERS = 2, MAX_PENDING = 48, CACHE_BYTES = 12 * 1024 * 1024, RETRY_MS = 60_000, MAX_DIM = 1024;
    final ApiClient api;
    final TileCache disk;
    final ExecutorService diskWorkers = Executors.newFixedThreadPool(WORKERS), workers = Executors.newFixedThreadPool(WORKERS);
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Sizing entries by byte count makes the LruCache limit a byte budget rather than an entry
     * count.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps a key to the wall-clock millisecond before which it is not requested again.
     */
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * Replaced whole by an unmodifiable copy, so worker threads read a consistent set through the
     * volatile field without locking.
     */
    volatile Set<String> visible = Collections.emptySet();
    /**
     * Only the listener from the latest get call is notified, for every tile that finishes.
     */
    volatile Listener redraw;
    volatile boolean closed = false;

    public MapTiles(ApiClient api, File directory) { this.api = api; this.disk = new TileCache(directory); }
    public void setVisible(Set<String> keys) { visible = Collections.unmodifiableSet(new HashSet<>(keys)); }
    Bitmap cached(int z, int x, int y) { return cache.get(z + "/" + x + "/" + y); }

    public Bitmap get(final int z, final int x, final int y, Listener listener) {
        redraw = listener;
        final String key = z + "/" + x + "/" + y;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null || closed) return bitmap;
        // A key is skipped while its retry deadline lies ahead, when 48 loads are pending, or when
        // add returns false because it is already queued.
        if (failed.containsKey(key) && failed.get(key) > System.currentTimeMillis() || pending.size() >= MAX_PENDING || !pending.add(key)) return null;
        try { diskWorkers.execute(() -> {
            if (closed || !visible.contains(key)) { complete(key, ""); return; }
            byte[] data = disk.get(key);
            if (data != null) {
                // Undecodable disk data is deleted and the code falls through to the network
                // fetch.
                try { Bitmap decoded = decode(data); if (!closed) cache.put(key, decoded); complete(key, ""); return; }
                catch (IOException e) { disk.remove(key); }
            }
            // Checked again because the disk read may have taken long enough for the tile to leave
            // the view.
            if (closed || !visible.contains(key)) { complete(key, ""); return; }
            try { workers.execute(() -> {
                String error = "";
                try {
                    // Returning here still runs the finally block, so the pending key is always
                    // released.
                    if (closed || !visible.contains(key)) return;
                    byte[] fresh = api.tile(z, x, y);
                    // Decoding before disk.put keeps bytes that fail decode out of the disk cache.
                    Bitmap decoded = decode(fresh); disk.put(key, fresh); if (!closed) cache.put(key, decoded);
                } catch (Exception e) { failed.put(key, System.currentTimeMillis() + RETRY_MS); error = e.getMessage() == null ? "Hintergrundkarte nicht verfügbar" : e.getMessage(); }
                finally { complete(key, error); }
            }); }
            catch (RejectedExecutionException e) { complete(key, ""); }
        }); } catch (RejectedExecutionException e) { complete(key, ""); }
        return null;
    }
    /**
     * Removing the key first lets a later get request it again; the listener is read when the
     * posted task runs, so a listener swapped meanwhile gets the call.
     */
    void complete(String key, final String error) {
        pending.remove(key);
        if (!closed) main.post(() -> { Listener active = redraw; if (!closed && active != null) active.loaded(error); });
    }
    static Bitmap decode(byte[] data) throws IOException {
        // A bounds-only first pass reads the header dimensions, rejecting zero-size or larger than
        // 1024 px images before any pixels are allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > MAX_DIM || bounds.outHeight > MAX_DIM) throw new IOException("Ungültiges Kartenbild.");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("Kartenbild nicht lesbar.");
        return bitmap;
    }
    /**
     * Setting closed first makes running tasks stop caching and posting before the pools are
     * interrupted and pending main-thread callbacks removed.
     */
    public void close() { closed = true; redraw = null; diskWorkers.shutdownNow(); workers.shutdownNow(); cache.evictAll(); main.removeCallbacksAndMessages(null); }
}
