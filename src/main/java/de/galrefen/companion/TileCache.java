/*
 * A file cache of map tiles keyed "z/x/y" in a road-tiles-v1 subfolder. get treats entries older
 * than seven days, dated in the future or over 2 MiB as misses and deletes them. put writes each
 * tile through a temp file, then evicts the least recently modified tiles until the folder total
 * fits the limit. All access goes through synchronized instance methods.
 */
package de.galrefen.companion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

public final class TileCache {
  /**
   * Seven days in milliseconds, and a 32 MiB default total.
   */
  static final long TTL = 7L * 24 * 60 * 60 * 1000, LIMIT = 32L * 1024 * 1024;
  final File directory; final long limit;
  public TileCache(File root) { this(root, LIMIT); }
  TileCache(File root, long limit) { directory = new File(root, "road-tiles-v1"); this.limit = limit; }
  /**
   * Only three slash-separated digit groups are accepted: "12/34/56" maps to 12_34_56.tile, and
   * anything else throws IllegalArgumentException.
   */
  File file(String key) { if (!key.matches("[0-9]+/[0-9]+/[0-9]+")) throw new IllegalArgumentException("tile key"); return new File(directory, key.replace('/', '_') + ".tile"); }
  /**
   * An unreadable file is also deleted and reported as a miss.
   */
  public synchronized byte[] get(String key) { File file = file(key); long age = System.currentTimeMillis() - file.lastModified(); if (!file.isFile()) return null; if (age < 0 || age >= TTL || file.length() > 2L * 1024 * 1024) { file.delete(); return null; } try { return Files.readAllBytes(file.toPath()); } catch (IOException ignored) { file.delete(); return null; } }
  public synchronized void remove(String key) { file(key).delete(); }
  /**
   * Skips tiles over the limit or 2 MiB. The final file is replaced by a single move, not written
   * in place. Eviction then runs oldest first: with a 10-byte limit and files of 6, 3 and 4 bytes,
   * only the 6-byte one is deleted.
   */
  public synchronized void put(String key, byte[] bytes) { if (bytes.length > Math.min(limit, 2L * 1024 * 1024)) return; File temporary = null; try { if (!directory.isDirectory() && !directory.mkdirs()) return; temporary = File.createTempFile("tile-", ".tmp", directory); Files.write(temporary.toPath(), bytes); Files.move(temporary.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING); temporary = null; File[] files = directory.listFiles((ignored, name) -> name.endsWith(".tile")); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified)); long total = 0; for (File candidate : files) total += candidate.length(); for (File candidate : files) { if (total <= limit) break; long length = candidate.length(); if (candidate.delete()) total -= length; } } catch (IOException ignored) { } finally { if (temporary != null) temporary.delete(); } }
}
