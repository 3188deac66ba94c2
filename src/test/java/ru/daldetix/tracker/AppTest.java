package ru.daldetix.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ru.daldetix.tracker.core.Api;
import ru.daldetix.tracker.core.Json;
import ru.daldetix.tracker.core.Point;
import ru.daldetix.tracker.core.Stats;

/** The jobs, each run from MainActivity with Robolectric doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static Site site;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSite() throws Exception {
        site = new Site();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    @Before
    public void setUp() {
        System.setProperty("tracker.api", site.url);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Room on the monotonic clock for fixes that are minutes old.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    @After
    public void tearDown() {
        if (TrackerService.self != null) TrackerService.self.finish();
        TrackerService.finishedId = null;
    }

    // --- Android's part ---

    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the service that the app asked for. */
    TrackerService service() {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", i);
        return Robolectric.buildService(TrackerService.class, i).create().startCommand(0, 1).get();
    }

    /** A GPS fix {@code age} seconds old. */
    void fix(double lat, double lng, int age) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setSpeed(6);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(Activity a) {
        return Start.screen(a.findViewById(android.R.id.content));
    }

    static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    static void click(Activity a, String button) {
        find(a.findViewById(android.R.id.content), Button.class, button).performClick();
        idle();
    }

    TrackerService begin(MainActivity a, String name) {
        find(a.findViewById(android.R.id.content), EditText.class, null).setText(name);
        click(a, "Старт");
        return service();
    }

    /** A real recording of three fixes 10 s and 111 m apart, the first {@code age} s ago; its id. */
    String record(MainActivity a, int age) {
        begin(a, "Иван");
        for (int i = 0; i < 3; i++) fix(55 + i * 0.001, 37, age - i * 10);
        click(a, "Финиш");
        return String.valueOf(TrackerService.now() - age);
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** Writes a state that a killed service leaves: preferences and current.csv. */
    void pending(long started, String... lines) throws Exception {
        app.getSharedPreferences("ride", Context.MODE_PRIVATE).edit().putString("name", "Оля")
            .putLong("started", started).commit();
        Files.writeString(file("current.csv").toPath(), String.join("\n", lines));
    }

    // --- the jobs ---

    @Test
    public void rideIsRecordedShownLiveAndOpensWhenFinished() throws Exception {
        MainActivity a = open();
        TrackerService s = begin(a, "Иван");
        assertSame(s, TrackerService.self);
        assertEquals("Трек пишется", shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
        for (int i = 0; i < 3; i++) fix(55 + i * 0.001, 37, 30 - i * 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String live = screen(a);
        assertTrue(live, live.contains("21,6 км/ч\n220 м · 0 мин · прыжков: 0\n"));
        assertEquals(3, Files.readAllLines(file("current.csv").toPath()).stream().filter(l -> !l.isEmpty()).count());

        click(a, "Финиш");
        assertNull(TrackerService.self);
        List<Ride> rides = Ride.all(app);
        assertEquals(1, rides.size());
        assertTrue(screen(a), screen(a).startsWith(rides.get(0).title + "\n" + Fmt.date(rides.get(0).started())
            + "\nДистанция: 220 м\n"));
        assertFalse(file("current.csv").exists());
    }

    @Test
    public void emptyNameAndShortRideAreRefused() {
        MainActivity a = open();
        click(a, "Старт");
        assertEquals("Введите имя райдера", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        begin(a, "Иван");
        fix(55, 37, 5);
        click(a, "Финиш");
        assertEquals("Трек слишком короткий — не сохранён", ShadowToast.getTextOfLatestToast());
        assertTrue(Ride.all(app).isEmpty());
        assertTrue(screen(a).contains("Старт"));
    }

    @Test
    public void riderIsOnTheSiteMapWhileRecording() throws Exception {
        MainActivity a = open();
        TrackerService s = begin(a, "Маша");
        fix(55, 37, 20);
        fix(55.001, 37, 10);
        // The link ticks every 10 s on its own thread.
        for (int i = 0; i < 150; i++) {
            if (site.riders().toString().contains("Маша")) break;
            Thread.sleep(100);
        }
        assertTrue(site.riders().toString(), site.riders().toString().contains("\"rider\":\"Маша\",\"lat\":55.001,\"lng\":37,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(a).contains("Вас видно на карте сайта"));

        String id = app.getSharedPreferences("ride", Context.MODE_PRIVATE).getString("id", "");
        try {
            new Api(TrackerService.API).post("/points", new org.json.JSONObject().put("id", id).put("token", "чужой"));
            fail("a wrong token is accepted");
        } catch (java.io.IOException e) {
            assertEquals("Неверный токен", e.getMessage());
        }

        click(a, "Финиш");
        for (int i = 0; i < 50 && site.riders().length() > 0; i++) Thread.sleep(100);
        assertEquals(0, site.riders().length());
    }
}
