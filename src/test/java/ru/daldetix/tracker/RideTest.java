/*
 * Checks that a Ride written to files/rides/<id>.json comes back through Ride.get field by field,
 * and that its GPX is built the same way under any default locale. Both tests share one fixture: a
 * title with XML characters, a GPS point, a network point with NaN speed, and one jump.
 */
package ru.daldetix.tracker;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.Point;

/** A ride's file and its GPX. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * Robolectric's application supplies the files dir the ride is stored under.
     */
    final Context app = RuntimeEnvironment.getApplication();

    static Ride ride() {
        Ride r = new Ride();
        r.id = "1000";
        r.title = "Утро & <ветер>";
        r.rider = "Иван";
        r.pts.add(new Point(55.1234567, 37.7654321, 1000, 5.25, 4.5, false));
        r.pts.add(new Point(55.124, 37.765, 1010, Double.NaN, 30, true));
        Jump j = new Jump();
        j.ts = 1005;
        j.height = 1.77;
        j.air = 1.2;
        r.jumps.add(j);
        return r;
    }

    @Test
    public void savedRideComesBackWithoutItsBadLines() throws Exception {
        Ride.put(app, ride());
        File f = new File(app.getFilesDir(), "rides/1000.json");
        JSONObject o = new JSONObject(Files.readString(f.toPath()));
        // These point and jump lines are malformed. get skips them, so the counts stay 2 and 1.
        o.getJSONArray("pts").put("55.125,37.766,");
        o.getJSONArray("jumps").put("1006,x,1,2,3,4");
        Files.writeString(f.toPath(), o.toString());

        Ride r = Ride.get(app, "1000");
        assertEquals("Утро & <ветер>", r.title);
        assertEquals(2, r.pts.size());
        Point p = r.pts.get(0), q = r.pts.get(1);
        assertEquals(55.1234567, p.lat, 0);
        assertEquals(37.7654321, p.lng, 0);
        assertEquals(1000, p.ts);
        assertEquals(5.25, p.speed, 0);
        assertEquals(4.5, p.acc, 0);
        assertFalse(p.net);
        assertTrue(Double.isNaN(q.speed) && q.net);
        assertEquals(1, r.jumps.size());
        Jump j = r.jumps.get(0);
        assertEquals(1005, j.ts);
        assertEquals(1.77, j.height, 0);
        assertEquals(1.2, j.air, 0);
        // Fields the fixture never set come back as NaN.
        assertTrue(Double.isNaN(j.length) && Double.isNaN(j.lat) && Double.isNaN(j.lng));
        // Stats are rebuilt on load: 1010 − 1000 = 10 s.
        assertEquals(10, r.stats.sec);

        // Unlike the lines above, the point line "bad" makes get return null for the whole ride.
        o.put("pts", new JSONArray().put(p.toLine()).put("bad"));
        Files.writeString(f.toPath(), o.toString());
        assertNull(Ride.get(app, "1000"));
    }

    @Test
    public void gpxHasDotsWhateverTheLocale() {
        Locale before = Locale.getDefault();
        // With Fmt.RU as the default locale, numbers must still be written with dots.
        Locale.setDefault(Fmt.RU);
        try {
            String g = ride().gpx();
            assertTrue(g, g.contains("<name>Утро &amp; &lt;ветер&gt;</name>"));
            // 55.1234567 rounds to six places as 55.123457, while 55.124 keeps no trailing zeros.
            // The ts values are seconds, so 1000 is 00:16:40 UTC.
            assertTrue(g, g.contains("<trkpt lat=\"55.123457\" lon=\"37.765432\"><time>1970-01-01T00:16:40Z</time></trkpt>\n"
                + "<trkpt lat=\"55.124\" lon=\"37.765\"><time>1970-01-01T00:16:50Z</time></trkpt>\n</trkseg>"));
        } finally {
            // The default is restored so other tests see the locale they started with.
            Locale.setDefault(before);
        }
    }
}
