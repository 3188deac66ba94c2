/*
 * Keeps each track as one JSON file named by its id, and rebuilds a Ride from that file, dropping
 * bad points and jumps and computing stats once on load. Writes go to a temporary file that is
 * fsynced and then renamed over the target. put, get, all and delete are static synchronized, so
 * they share the Ride.class lock and never overlap. Deleting a track also removes its raw sensor
 * chunks through Sensors, using the raw key read back from the file. The loaded points can also be
 * exported as a GPX 1.1 track.
 */
package ru.daldetix.tracker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daldetix.tracker.core.Json;
import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.Point;
import ru.daldetix.tracker.core.Stats;

/**
 * Каждый трек — один файл {@code files/rides/<id>.json}: имя, параметры
 * отправки, точки и прыжки. Запись — tmp + fsync + rename.
 */
final class Ride {

    /**
     * Upload states stored in the site field; the empty string is the default value for a new
     * Ride.
     */
    static final String SITE_OFF = "";
    static final String SITE_WAIT = "wait";
    static final String SITE_ON = "on";

    /**
     * id is never written into the JSON; get takes it from the file name.
     */
    String id, title, sid, token, site = SITE_OFF, siteError = "", rider;
    /** {@code true} — трек сохранён как черновик. */
    boolean draft;
    /** Был ли измеритель прыжков во время записи. */
    boolean meter;
    List<Point> pts = new ArrayList<>();
    List<Jump> jumps = new ArrayList<>();
    Stats stats;
    /** Ключ сырого сенсорного лога в {@link Sensors}; 0 — лога нет. */
    long raw;

    /** Время первой точки. */
    long started() {
        // Relies on pts being non-empty, which get ensures by returning null for tracks with fewer
        // than two points.
        return pts.get(0).ts;
    }

    // --- диск ---

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "rides");
        // The result of mkdirs is ignored; it returns false when the directory already exists,
        // which is the usual case.
        d.mkdirs();
        return d;
    }

    /**
     * tmp + fsync + rename: на диске всегда либо старый файл целиком, либо новый.
     * {@code synchronized} в паре с {@link #get}.
     */
    static synchronized void put(Context c, Ride r) throws IOException {
        try {
            JSONObject o = new JSONObject()
                .put("rider", r.rider)
                .put("title", r.title)
                .put("sid", r.sid)
                .put("token", r.token)
                .put("site", r.site)
                .put("siteError", r.siteError)
                .put("draft", r.draft);
            JSONArray ptsA = new JSONArray();
            // Points and jumps are stored as one string per item, produced by toLine and parsed
            // back by fromLine in get.
            for (Point p : r.pts) ptsA.put(p.toLine());
            o.put("pts", ptsA);
            JSONArray jA = new JSONArray();
            for (Jump j : r.jumps) jA.put(j.toLine());
            o.put("jumps", jA)
                .put("meter", r.meter)
                .put("raw", r.raw);

            // The temporary file sits in the same directory as the target, so the rename replaces
            // the .json file in one step.
            File tmp = new File(dir(c), r.id + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                // The data is forced to disk before the rename, so the renamed file never points
                // at unflushed bytes.
                out.getFD().sync();
            }
            if (!tmp.renameTo(new File(dir(c), r.id + ".json")))
                throw new IOException("rename");
        } catch (JSONException e) {
            // JSON build errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    /** {@code null} — файла нет, он битый или в нём меньше двух точек. */
    static synchronized Ride get(Context c, String id) {
        File f = new File(dir(c), id + ".json");
        // A missing file has length 0; the FileInputStream constructor then throws, and the catch
        // below turns that into null.
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < buf.length) {                          // read() возвращает «сколько дали», не «сколько хотел»
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) break;
                n += r;
            }
            JSONObject o = new JSONObject(
                new String(buf, 0, n, StandardCharsets.UTF_8));

            Ride r = new Ride();
            r.id = id;
            r.rider = o.optString("rider");
            r.title = o.optString("title");
            r.sid = o.optString("sid");
            r.token = o.optString("token");
            r.site = o.optString("site");
            r.siteError = o.optString("siteError");
            r.draft = o.optBoolean("draft");
            // pts is required, and getJSONArray throws if it is missing; jumps, meter and raw are
            // optional so older files still load.
            JSONArray ptsA = o.getJSONArray("pts");
            for (int i = 0; i < ptsA.length(); i++) {
                Point p = Point.fromLine(ptsA.getString(i));
                if (p != null) r.pts.add(p);                 // одна битая не убивает трек
            }
            r.meter = o.optBoolean("meter");
            r.raw = o.optLong("raw");

            JSONArray jA = o.optJSONArray("jumps");
            for (int i = 0; jA != null && i < jA.length(); i++) {
                Jump j = Jump.fromLine(jA.getString(i));
                if (j != null) r.jumps.add(j);
            }

            if (r.pts.size() < 2) return null;
            r.stats = Stats.of(r.pts);                  // один расчёт на трек
            return r;
        } catch (IOException | JSONException e) {
            return null;                                             // битый файл не роняет список
        }
    }

    /** Все читаемые треки, новые первыми. */
    static synchronized List<Ride> all(Context c) {
        List<Ride> out = new ArrayList<>();
        String[] names = dir(c).list();
        if (names != null) {
            for (String name : names) {
                // Only ".json" names are loaded; leftover ".tmp" files and other names are
                // skipped, and the id is the name without its 5-character suffix.
                Ride r = name.endsWith(".json") ? get(c, name.substring(0, name.length() - 5)) : null;
                if (r != null) out.add(r);
            }
        }
        // Sorts by first-point time, descending, so the newest track comes first.
        out.sort((x, y) -> Long.compare(y.started(), x.started()));
        return out;
    }

    static synchronized void delete(Context c, String id) {
        // The ride is read first to learn its raw key; if the file is unreadable, get returns
        // null, the raw chunks are kept, and only the JSON file is removed.
        Ride r = get(c, id);
        if (r != null) Sensors.delete(c, r.raw);
        new File(dir(c), id + ".json").delete();
    }

    // --- GPX 1.1 ---

    String gpx() {
        // GPX timestamps are written in UTC with a literal Z, independent of the device time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the title is escaped, because it is the only free text placed inside an element; &
        // is replaced first so the later entities are not escaped twice.
        String esc = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        StringBuilder g = new StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"rides.example\" ")
            .append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<trk><name>").append(esc).append("</name>")
            .append("<type>kitesurfing</type><trkseg>\n");
        for (Point p : pts) {
            // Coordinates are written with 6 decimals, which is about 0.1 m in latitude.
            g.append("<trkpt lat=\"").append(Json.num(p.lat, 6))
             .append("\" lon=\"").append(Json.num(p.lng, 6))
             .append("\"><time>").append(iso.format(new Date(p.ts * 1000L)))
             .append("</time></trkpt>\n");
        }
        return g.append("</trkseg></trk>\n</gpx>\n").toString();
    }
}
