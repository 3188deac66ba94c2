/*
 * Tests the core rules: Point.distance and Stats.of over a short track, JumpMeter finding jumps in
 * a made-up vertical acceleration stream and turning tilted readings into the vertical, and
 * SiteLink's point queue against a local SiteStub process. That process is started once for the
 * whole class and shared, so each site test uses its own rider name to keep its map entry apart.
 * Each link is built only after the tracker.api property is set to the address it should use.
 */
package ru.daldetix.tracker;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.daldetix.tracker.core.Api;
import ru.daldetix.tracker.core.JumpMeter;
import ru.daldetix.tracker.core.Point;
import ru.daldetix.tracker.core.SiteLink;
import ru.daldetix.tracker.core.Stats;

/** The rules under the app: track distance and stats, jump finding, and the site link's queue. */
public class CoreTest {
    /**
     * Set in startSite before any test runs and stopped in stopSite after all of them.
     */
    static Site site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new Site();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    static Point at(double lat, long ts, double speed) {
        // Longitude 37, accuracy 5 and net false stay fixed, so only latitude, time and speed vary
        // between points.
        return new Point(lat, 37, ts, speed, 5, false);
    }

    @Test
    public void distanceSkipsStepsFasterThanTheLimit() {
        // 0.001° of latitude is 111.195 m, which matches a sphere of radius 6371 km:
        // 6371000·π/180·0.001.
        assertEquals(111.195, Point.distance(at(55, 0, 0), at(55.001, 0, 0)), 0.001);
        // 10 s steps of 111 m, then 1.1 km in 10 s, then 111 m again.
        Stats s = Stats.of(List.of(at(55, 100, 4), at(55.001, 110, 11), at(55.011, 120, Double.NaN), at(55.012, 130, 6)));
        // The 1.1 km step takes 10 s, which is 110 m/s, so it is left out and only the two 111 m
        // steps count.
        assertEquals(2 * 111.195, s.dist, 0.01);
        // Time still spans every point, from 100 to 130, including the skipped step.
        assertEquals(30, s.sec);
        // The largest recorded speed wins, and the NaN speed does not spoil the maximum.
        assertEquals(11, s.top, 0);
    }

    /** Samples every 20 ms; vertical 0 in {@code falls}, pairs of start and end in seconds, else g. */
    static List<JumpMeter.Found> stream(double end, double... falls) {
        JumpMeter m = new JumpMeter();
        List<JumpMeter.Found> out = new ArrayList<>();
        // The loop includes end itself, so end 4 gives 201 samples, t = 0 to 4.
        for (int i = 0; i * 0.02 <= end; i++) {
            // The sin(i)·2 wobble keeps every sample outside a fall between 7.81 and 11.81.
            double t = i * 0.02, v = 9.81 + Math.sin(i) * 2;
            // The 1e-9 margin lets a computed t such as 50·0.02 land on the intended side of a
            // boundary despite float error.
            for (int f = 0; f < falls.length; f += 2) if (t >= falls[f] - 1e-9 && t < falls[f + 1] - 1e-9) v = 0.5;
            // Timestamps start at 100 s, and each add may return no finds or several.
            out.addAll(m.add(100 + t, v));
        }
        return out;
    }

    @Test
    public void freeFallIsAJumpAndBumpsAreNot() {
        // One fall from 1 s to 2.2 s gives takeoff 101 and 1.2 s of air. The height is g·t²/8 ≈
        // 1.766 m, the peak of a flight that rises for t/2.
        List<JumpMeter.Found> jumps = stream(4, 1, 2.2);
        assertEquals(1, jumps.size());
        assertEquals(101, jumps.get(0).takeoff, 1e-6);
        assertEquals(1.2, jumps.get(0).air(), 1e-6);
        assertEquals(9.81 * 1.44 / 8, jumps.get(0).height, 1e-6);

        // Falls of 0.3 s and 0.4 s count as bumps, and a stream with no fall yields nothing.
        assertTrue(stream(4, 1, 1.3, 2, 2.4).isEmpty());
        assertTrue(stream(4).isEmpty());
    }

    @Test
    public void verticalIsGravityWhateverTheTilt() {
        // Tilted 30° about x, then 50° about the new y.
        double a = Math.toRadians(15), b = Math.toRadians(25);
        // Product of half-angle quaternions: (sin a, 0, 0, cos a) for x, then (0, sin b, 0, cos b)
        // for the new y.
        double qx = Math.sin(a) * Math.cos(b), qy = Math.cos(a) * Math.sin(b), qz = Math.sin(a) * Math.sin(b),
            qw = Math.cos(a) * Math.cos(b);
        // At rest the phone reads the world's up in its own axes.
        double x = Math.toRadians(30), y = Math.toRadians(50);
        double gx = -Math.sin(y) * Math.cos(x), gy = Math.sin(x), gz = Math.cos(y) * Math.cos(x);
        // The up component comes out as g for this tilt, and no acceleration gives zero.
        assertEquals(9.81, JumpMeter.vertical(9.81 * gx, 9.81 * gy, 9.81 * gz, qx, qy, qz, qw), 1e-9);
        assertEquals(0, JumpMeter.vertical(0, 0, 0, qx, qy, qz, qw), 1e-9);
    }

    static SiteLink link(String url, String rider) {
        System.setProperty("tracker.api", url);
        // The property is set before the Api and SiteLink are built.
        return new SiteLink(new Api(TrackerService.API), rider);
    }

    static JSONObject rider(String name) throws Exception {
        JSONArray a = site.riders();
        // Returns null when the named rider is not on the map.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("rider").equals(name)) return a.getJSONObject(i);
        return null;
    }

    @Test
    public void pointsStayQueuedUntilTheSiteTakesThem() throws Exception {
        SiteLink l = link(site.url, "Петя");
        l.tick(1000);
        // With nothing queued, a tick opens no session.
        assertEquals("", l.id);

        l.add(at(55, 990, 5));
        l.add(at(55.001, 995, 5));
        // The site refuses an unknown id. sentTs and lastOk then stay 0 and both points stay
        // queued.
        l.id = "нет";
        l.token = "x";
        l.tick(1000);
        assertEquals("Сессия не найдена", l.error);
        assertEquals(0, l.sentTs);
        assertEquals(0, l.lastOk);

        // With the id cleared, the next tick gets a fresh session and sends both points. sentTs
        // becomes 995, the last point's time, and lastOk becomes 1010, the tick's time.
        l.id = "";
        l.tick(1010);
        assertEquals("", l.error);
        assertEquals(995, l.sentTs);
        assertEquals(1010, l.lastOk);
        JSONObject r = rider("Петя");
        assertEquals(2, r.getInt("points"));
        assertEquals(55.001, r.getDouble("lat"), 0);

        l.tick(1020);
        // An empty queue sends nothing, so lastOk does not move.
        assertEquals(1010, l.lastOk);
        assertTrue(l.stop());
        assertNull(rider("Петя"));

        // Nothing listens on loopback port 1, yet stop still returns true.
        SiteLink off = link("http://127.0.0.1:1/live", "Петя");
        off.add(at(55, 990, 5));
        off.tick(1000);
        assertEquals("Нет связи с сайтом", off.error);
        assertTrue(off.stop());
    }

    @Test
    public void roughPlaceIsSentOnlyWhenNoPointsWait() throws Exception {
        SiteLink l = link(site.url, "Даша");
        l.rough(new Point(54.9, 37, 1000, Double.NaN, 800, true));
        l.tick(1000);
        assertEquals(54.9, rider("Даша").getDouble("lat"), 0);
        assertEquals(0, l.sentTs);

        // A queued point takes the place of the rough one, so the map shows 55, not 54.8.
        l.rough(new Point(54.8, 37, 1010, Double.NaN, 800, true));
        l.add(at(55, 1005, 5));
        l.tick(1010);
        assertEquals(55, rider("Даша").getDouble("lat"), 0);
        assertEquals(1005, l.sentTs);
        // The rough place left unsent is not sent later either.
        l.tick(1020);
        assertEquals(55, rider("Даша").getDouble("lat"), 0);
        assertTrue(l.stop());
    }
}
