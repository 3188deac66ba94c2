/*
 * Turns a stream of GPS and network location fixes into an accepted track. A GPS fix that implies
 * implausible speed is held until later fixes confirm it or enough of them build up to start a new
 * segment. Network fixes are used only after GPS has been quiet long enough, and are blended into
 * a running estimate. Each accepted point advances last and run; a network fix leaves shaky set so
 * the next GPS fix is checked.
 */
package ru.daldetix.tracker.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackFilter {
    static final int MIN_GAP = 5;
    public static final double MAX_SPEED = 25.0;
    static final int JUMP_FRESH = 30;

    static final int JUMP_RESET = 36;
    public static final double MAX_ACCURACY = 60.0;
    static final int NET_AFTER_JUMP = 20, NET_AFTER_LOSS = 60;
    static final double NET_STILL = 8.0;
    public static final double NET_ACCURACY = 150.0;
    public static final double ROUGH_MAX = 5000.0;
    static final double HOME_MIN = 20000.0;
    private final List<Point> held = new ArrayList<>();
    private Point last, home, kf;
    private boolean shaky;
    private int run;
    private long lastJump,lastGps;

    public TrackFilter(long now) {lastGps = now;}

    /**
     * Resumes from a stored tail: the run counts its points, and the GPS quiet time counts from
     * the final point.
     */
    public void restore(List<Point> tail) {
        if (tail.isEmpty()) return;
        last = tail.get(tail.size() - 1);
        run = tail.size();
        lastGps=last.ts;
    }

    /**
     * A lastJump of 0 means no jump has been recorded yet.
     */
    public boolean jammed(long ts) { return lastJump > 0 && ts - lastJump < JUMP_FRESH; }

    private static boolean tooFast(Point a, Point b) {
        if (a == null) return false;
        // If either point is a network fix, both accuracy radii are taken off the distance; 300
        // apart with accuracies 100 and 150 counts only 50.
        double slack = a.net || b.net ? a.acc + b.acc : 0;
        double d = Math.max(0, Point.distance(a, b) - slack);
        return d / Math.max(1, b.ts - a.ts) > MAX_SPEED;
    }

    private boolean farFromHome(Point p) {
        // Home accuracy 1000 and 100 elapsed gives max(20000, 3000) + 100 * 25 = 22500.
        return home != null && Point.distance(home, p)
                > Math.max(HOME_MIN, home.acc * 3) + Math.max(0, p.ts - home.ts) * MAX_SPEED;
    }

    private List<Point> accept(List<Point> out) {
        // Copied first because out may be held, which is cleared next.
        List<Point> r = new ArrayList<>(out);
        held.clear();
        shaky = false;
        run += r.size();
        for (Point p : r) {
            // Speed missing on a fix is derived from the previous accepted point; speeds over
            // MAX_SPEED become NaN.
            if (Double.isNaN(p.speed) && last != null && p.ts > last.ts)
                p.speed = Point.distance(last, p) / (p.ts - last.ts);
            if (p.speed > MAX_SPEED) p.speed = Double.NaN;
            last = p;
        }
        return r;
    }

    private List<Point> jump(long ts) { shaky = true; lastJump = ts; return Collections.emptyList(); }

    public List<Point> gps(Point p) {
        if (p.acc > MAX_ACCURACY) return Collections.emptyList();
        Point ref = held.isEmpty() ? last : held.get(held.size() - 1);
        if (ref != null && p.ts - ref.ts < MIN_GAP) return Collections.emptyList();
        // Held fixes are dropped and the time is marked as a jump.
        if (p.speed > MAX_SPEED || farFromHome(p)) { held.clear(); return jump(p.ts); }
        if (shaky || tooFast(last, p)) {
            // A held chain broken by a too-fast step starts over from this fix.
            if (!held.isEmpty() && tooFast(ref, p)) held.clear();
            held.add(p);
            boolean resumed = held.size() >= 2 && !tooFast(last, held.get(0));
            // Without resuming, a new segment needs max(JUMP_RESET, run + 1) held fixes; run 50
            // needs 51.
            if (!resumed && held.size() < Math.max(JUMP_RESET, run + 1))
                return tooFast(last, held.get(0)) ? jump(p.ts) : Collections.emptyList();
            // run restarts so the new segment counts only its own points.
            if (!resumed) run = 0;
            lastGps = p.ts;
            return accept(held);
        }
        lastGps = p.ts;
        return accept(Collections.singletonList(p));
    }

    public List<Point> network(Point p) {
        if (p.acc > ROUGH_MAX) return Collections.emptyList();
        // Home is set before the accuracy and timing checks, so rough fixes still bound
        // farFromHome.
        home = p;
        long gap = p.ts - lastGps;
        if (p.acc > NET_ACCURACY || gap < (jammed(p.ts) ? NET_AFTER_JUMP : NET_AFTER_LOSS))
            return Collections.emptyList();
        if (last != null) {
            if (p.ts - last.ts < MIN_GAP) return Collections.emptyList();
            if (tooFast(last, p)) return Collections.emptyList();
        }
        // The estimate continues only if at most 300 old and not older than the last GPS fix.
        if (kf != null && p.ts - kf.ts <= 300 && kf.ts >= lastGps) {
            // blend the new network fix into the running estimate, weighted by variance
            double v = Math.max(2, last != null && !Double.isNaN(last.speed) ? last.speed : 0);
            // Prior variance plus movement at least 2 per unit time; kf.acc 30, v 2, 10 elapsed,
            // p.acc 50 gives r 1300 and gain 1300/3800, about 0.34.
            double r = kf.acc * kf.acc + Math.pow(v * Math.max(1, p.ts - kf.ts), 2);
            double g = r / (p.acc * p.acc + r);
            kf = new Point(kf.lat + (p.lat - kf.lat) * g, kf.lng + (p.lng - kf.lng) * g, p.ts,
                    Double.NaN, Math.sqrt((1 - g) * r), true);
        } else {
            kf = new Point(p.lat, p.lng, p.ts, Double.NaN, p.acc, true);
        }
        Point fix = new Point(kf.lat, kf.lng, kf.ts, Double.NaN, Math.max(1, kf.acc), true);
        // A fix within NET_STILL of the last point and sooner than NET_AFTER_LOSS adds nothing.
        if (last != null && Point.distance(last, fix) < NET_STILL
                && fix.ts - last.ts < NET_AFTER_LOSS) return Collections.emptyList();
        List<Point> r = accept(Collections.singletonList(fix));
        shaky = true;
        return r;
    }
}
