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
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPInputStream;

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
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ru.daldetix.tracker.core.Api;
import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.Point;
import ru.daldetix.tracker.core.Stats;

/** What the app does, each run from MainActivity with Robolectric doing Android's part. */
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
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR}) {
            sensors().addSensor(ShadowSensor.newInstance(type));
        }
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

    ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    Sensor sensor(int type) {
        return ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
    }

    /** A sensor sample at {@code ms} on the sensor clock. */
    void sample(int type, long ms, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor(type))
            .setTimestamp(ms * 1_000_000).setValues(values).build());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(Activity a) {
        return Start.screen(a.findViewById(android.R.id.content));
    }

    static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** Runs the main thread until the upload's answer is on the screen. */
    static void uploaded(Activity a) throws InterruptedException {
        for (int i = 0; i < 200 && screen(a).contains("Отправляем на сайт…"); i++) {
            Thread.sleep(50);
            idle();
        }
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

    /** A real recording of three fixes 10 s and 111 m apart, the first {@code age} s ago, newer than the others; its id. */
    String record(MainActivity a, int age) {
        begin(a, "Иван");
        for (int i = 0; i < 3; i++) fix(55 + i * 0.001, 37, age - i * 10);
        click(a, "Финиш");
        return Ride.all(app).get(0).id;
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

    // --- what the app does ---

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
        // The link ticks every 10 s on its own thread; a tick may catch the first fix alone.
        String onMap = "\"rider\":\"Маша\",\"lat\":55.001,\"lng\":37,";
        for (int i = 0; i < 150 && !site.riders().toString().contains(onMap); i++) Thread.sleep(100);
        assertTrue(site.riders().toString(), site.riders().toString().contains(onMap));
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

    @Test
    public void jumpIsFoundInFlightAndKeptWithTheRide() throws Exception {
        MainActivity a = open();
        TrackerService s = begin(a, "Иван");
        // The listener goes on the sensors' own thread, the gyroscope last.
        for (int i = 0; i < 200 && (sensors().getListeners().isEmpty()
            || !sensors().hasListener(sensors().getListeners().get(0), sensor(Sensor.TYPE_GYROSCOPE))); i++) {
            Thread.sleep(10);
        }
        for (int age : new int[] {30, 20, 2, 1, 0}) fix(55 + age * 1e-4, 37, age);
        sample(Sensor.TYPE_GAME_ROTATION_VECTOR, 0, 0, 0, 0, 1);
        // 3 s at 50 Hz, in free fall from 1.0 s to 2.2 s.
        for (int i = 0; i <= 150; i++) sample(Sensor.TYPE_ACCELEROMETER, i * 20, 0, 0, i >= 50 && i < 110 ? 0 : 9.81f);
        idle();
        assertEquals(1, s.jumps.size());
        Jump j = s.jumps.get(0);
        assertEquals(1.2, j.air, 0.01);
        assertEquals(1.77, j.height, 0.01);
        assertEquals(7.2, j.length, 0.1);
        assertEquals(55.0002, j.lat, 1e-9);
        assertEquals(j.toLine(), Files.readString(file("jumps.csv").toPath()).trim());

        long raw = s.started;
        click(a, "Финиш");
        assertTrue(screen(a), screen(a).contains("\nПрыжки: 1\n" + Fmt.clock(j.ts) + " · 1,8 м · 1,2 с · 7,2 м\n"));
        File[] logs = Sensors.files(app, raw);
        assertEquals(1, logs.length);
        try (InputStream in = new GZIPInputStream(new FileInputStream(logs[0]))) {
            assertEquals('H', in.read());
        }
    }

    @Test
    public void pendingRideIsResumedWithItsPoints() throws Exception {
        long t = TrackerService.now() - 100;
        pending(t, new Point(55, 37, t, 5, 5, false).toLine(), new Point(55.001, 37, t + 10, 5, 5, false).toLine(),
            "55.002,37,");
        Files.writeString(file("jumps.csv").toPath(), "" + (t + 5) + ",1.5,1.1,6,55,37\n");
        MainActivity a = open();
        assertTrue(screen(a).contains("Восстанавливаем запись…"));
        TrackerService s = service();
        assertEquals(2, s.pts.size());
        assertEquals(Stats.of(s.pts).dist, s.dist, 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(a), screen(a).contains("110 м · 1 мин · прыжков: 1\n"));
    }

    @Test
    public void rideOverTheTimeLimitFinishesAndOpensByItself() throws Exception {
        long t = TrackerService.now() - TrackerService.MAX_SEC - 60;
        pending(t, new Point(55, 37, t, 5, 5, false).toLine(), new Point(55.001, 37, t + 10, 5, 5, false).toLine());
        MainActivity a = open();
        service();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(TrackerService.self);
        assertTrue(screen(a), screen(a).startsWith("Кайтинг " + Fmt.date(t) + "\n"));
    }

    @Test
    public void savedRidesAreListedNewestFirstAndOpen() throws Exception {
        String old = record(open(), 300), recent = record(open(), 60);
        MainActivity a = open();
        click(a, "Мои поездки");
        String list = screen(a), oldTitle = Ride.get(app, old).title;
        assertTrue(list, list.startsWith(Fmt.year(Long.parseLong(recent)) + "\n" + Ride.get(app, recent).title + "\n"));
        assertTrue(list, list.indexOf(oldTitle) > list.indexOf("\n", 6));
        find(a.findViewById(android.R.id.content), TextView.class, oldTitle).performClick();
        assertTrue(screen(a), screen(a).startsWith(oldTitle + "\n"));
    }

    @Test
    public void gpxIsWrittenWhereThePickerSays() throws Exception {
        MainActivity a = open();
        String id = record(a, 30);
        click(a, "Сохранить GPX");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File out = new File(app.getCacheDir(), "ride.gpx");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals(Ride.get(app, id).gpx(), Files.readString(out.toPath()));
    }

    @Test
    public void rideIsDeletedWithItsRawLog() throws Exception {
        MainActivity a = open();
        String id = record(a, 30);
        long raw = Ride.get(app, id).raw;
        assertEquals(1, Sensors.files(app, raw).length);
        click(a, "Удалить");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Ride.get(app, id));
        assertEquals(0, Sensors.files(app, raw).length);
        assertTrue(screen(a).contains("Сохранённых поездок пока нет"));
    }

    @Test
    public void rideIsUploadedAndSentAgainAfterAFailure() throws Exception {
        MainActivity a = open();
        String id = record(a, 30);
        System.setProperty("tracker.api", "http://127.0.0.1:1/live");
        click(a, "Отправить на сайт");
        uploaded(a);
        Ride r = Ride.get(app, id);
        assertEquals(Ride.SITE_OFF, r.site);
        assertEquals("Нет связи с сайтом", r.siteError);
        assertTrue(screen(a).contains("Не отправлено: Нет связи с сайтом"));

        System.setProperty("tracker.api", site.url);
        click(a, "Отправить на сайт");
        uploaded(a);
        r = Ride.get(app, id);
        assertEquals(Ride.SITE_ON, r.site);
        assertEquals("", r.siteError);
        assertTrue(screen(a).contains("Поездка на сайте"));
        assertFalse(find(a.findViewById(android.R.id.content), Button.class, "Отправить на сайт").isEnabled());
        String sent = Files.readString(new File(site.dir, r.sid + ".json").toPath());
        assertTrue(sent, sent.contains("\"title\":\"" + r.title + "\"") && sent.contains(r.pts.get(2).toLine()));
        assertArrayEquals(Files.readAllBytes(Sensors.files(app, r.raw)[0].toPath()),
            Files.readAllBytes(new File(site.dir, r.sid + ".gz").toPath()));
    }
}
