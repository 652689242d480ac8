/*
 * Robolectric tests drive MainActivity through a shadowed SensorManager and read back its text
 * views, level boxes and GraphView series. Setup registers a fake accelerometer before the
 * activity is built, so the activity's listener attaches to it. Each test then feeds readings
 * through shake, which adds a rise to gravity on the z axis. Other tests press buttons by their
 * visible text and check the rating prompt, the info dialog and the market intent, which resolves
 * only after installMarket has registered a handler for it.
 */
package com.evbelix.quakelasermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String MARKET = "market://details?id=com.evbelix.quakelasermeter";
    private static final float G = SensorManager.GRAVITY_EARTH;

    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor must exist before setup() runs, because the activity looks up and registers
        // with the accelerometer while it is being created and resumed.
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void start() {
        assertFalse(activity.getActionBar().isShowing());
        for (int id : new int[] {R.id.graph, R.id.average, R.id.maximum, R.id.current, R.id.draw, R.id.adView}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        for (int level = 1; level <= 12; level++) {
            assertNotNull(activity.findViewById(boxId(level)));
        }
        // Exactly one listener means the activity registered once, on the accelerometer added in
        // launch.
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void measure() {
        // a rise of 4 m/s^2 is 0.1 * 4 / g after smoothing: level 10.013523 + 1.3044151 * ln(0.0408) = 5.84
        shake(4);
        assertEquals("5.84", text(R.id.current));
        assertEquals("5.84", text(R.id.average));
        assertEquals("5.84", text(R.id.maximum));
        assertEquals(red(), color(5));
        // Each reading is drawn as a mirrored pair, one point at +level and one at -level, so the
        // first two points are 5.84 and -5.84.
        Iterator<DataPointInterface> points = series().getValues(0, 1);
        assertEquals(5.84, points.next().getY(), 0.01);
        assertEquals(-5.84, points.next().getY(), 0.01);
        // After one reading the viewport is a 150-unit window whose right edge is at 2, which puts
        // the left edge at -148.
        assertEquals(2, graph().getViewport().getMaxX(false), 0);
        assertEquals(-148, graph().getViewport().getMinX(false), 0);
        // Letting the main looper run for a second lets the posted layout finish, so the graph has
        // a real height and the draw view has been moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float graphHeight = graph().getHeight() / 2f;
        assertTrue(graphHeight > 0);
        // The expected offset is half the graph height scaled by level over 12, minus 1, then
        // truncated; with a half height of 300: 300 * 5.84 / 12 - 1 = 145.
        assertEquals((int) (graphHeight * 5.84f / 12 - 1), activity.findViewById(R.id.draw).getTranslationY(), 1);
    }

    @Test
    public void levelsStayWithinTheScaleAndAverageOverAllPoints() {
        // A reading of exactly gravity gives no rise, so the level is 0.0 and none of the twelve
        // boxes is lit.
        shake(0);
        assertEquals("0.0", text(R.id.current));
        for (int level = 1; level <= 12; level++) {
            assertEquals(background(), color(level));
        }
        shake(1000);
        assertEquals("12.0", text(R.id.current));
        assertEquals("12.0", text(R.id.maximum));
        // The huge rise is capped at level 12, and the average 6.0 is (0 + 12) / 2, so the zero
        // reading counts toward it.
        assertEquals("6.0", text(R.id.average));
        assertEquals(red(), color(12));
    }

    @Test
    public void reset() {
        shake(1000);
        click("Reset");
        assertTrue(series().isEmpty());
        // Reset empties the series and moves the viewport's right edge back to 0.
        assertEquals(0, graph().getViewport().getMaxX(false), 0);
        shake(4);
        assertEquals(text(R.id.current), text(R.id.maximum));
        assertEquals(text(R.id.current), text(R.id.average));
        // Current, maximum and average agree after one new reading, so the statistics restarted,
        // and the highest x of 1 shows that the x counter restarted as well.
        assertEquals(1, series().getHighestValueX(), 0);
    }

    @Test
    public void pauseAndResume() {
        controller.pause();
        // Pausing must unregister the listener; resuming must register it again, or the next
        // reading would leave the current value unchanged.
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        shake(4);
        assertEquals("5.84", text(R.id.current));
    }

    @Test
    public void reviewOpensTheMarketPageWhileNotPrompted() {
        installMarket();
        click("Review");
        // Before any prompt has been shown, Review starts the market page directly.
        assertEquals(Uri.parse(MARKET), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateShowsThePromptOnceThenTheInfoDialog() {
        installMarket();
        click("Rate");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof CustomDialog && prompt.isShowing());
        // Showing the prompt stores a count of 1 under LAUNCHES in the RATER preferences.
        assertEquals(1, activity.getSharedPreferences("RATER", 0).getInt("LAUNCHES", 0));
        prompt.findViewById(R.id.rate_now).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(Uri.parse(MARKET), shadowOf(activity).getNextStartedActivity().getData());
        // Once the prompt has been shown, both Rate and Review open the info alert instead, and
        // neither starts an activity, which the final assertNull confirms.
        for (String button : new String[] {"Rate", "Review"}) {
            click(button);
            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(info.isShowing());
            assertEquals(activity.getString(R.string.app_info1title), shadowOf(info).getTitle());
            assertEquals(activity.getString(R.string.app_info3msg), shadowOf(info).getMessage());
            info.dismiss();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterOnlyClosesThePrompt() {
        // No market handler is installed here, so the assertNull at the end holds whatever the
        // dialog does with it.
        click("Rate");
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.rate_later).performClick();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void shake(float rise) {
        // Only the z axis carries a value, so the vector's length is G plus the rise.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, G + rise}).build());
    }

    private void installMarket() {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market";
        market.activityInfo.name = "market.Details";
        // The ResolveInfo is registered for this exact VIEW intent, so resolveActivity in
        // CustomDialog finds a match and the market page gets started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), market);
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // The text match is a case-insensitive containment, and the first view found is clicked;
        // if nothing matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int level) {
        return ((ColorDrawable) activity.findViewById(boxId(level)).getBackground()).getColor();
    }

    private int boxId(int level) {
        // The boxes are looked up by name, level1box through level12box; getIdentifier returns 0
        // when no such id exists.
        return activity.getResources().getIdentifier("level" + level + "box", "id", activity.getPackageName());
    }

    private int red() {
        return activity.getColor(R.color.colorRed);
    }

    private int background() {
        return activity.getColor(R.color.colorBackground);
    }

    private GraphView graph() {
        return activity.findViewById(R.id.graph);
    }

    @SuppressWarnings("unchecked")
    private LineGraphSeries<DataPointInterface> series() {
        // The activity's graph is expected to hold its readings in its first series.
        return (LineGraphSeries<DataPointInterface>) graph().getSeries().get(0);
    }
}
