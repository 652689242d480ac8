/*
 * Turns accelerometer readings into a live 0–12 shaking level. Each reading updates three text
 * readouts, highlights one of twelve level boxes, swings a pen image and appends a mirrored pair
 * of points to a scrolling line graph. onCreate wires up the views, the graph viewport and the
 * sensor listener. After that the listener drives every update, using graphHeight, which is
 * measured once after the first layout. reset clears the graph and the statistics but keeps the
 * same viewport, while onPause and onResume unregister and re-register the listener. The two
 * review handlers share a "RATER" preference flag that decides what each one shows.
 */
package com.evbelix.quakelasermeter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class MainActivity extends AppCompatActivity {

    /**
     * X coordinate of the next graph point; it grows by two per sensor event because each event
     * appends a positive and a negative point.
     */
    private int lastX = 0;
    /**
     * Number of points appended since the last reset. It weights the running average and positions
     * the sliding viewport.
     */
    private float pointCount = 0;
    /**
     * Width of the visible x window, also passed to appendData as the cap on stored points.
     */
    private final int GRAPH_X_MAX_VIEW = 150;
    private Viewport viewport;
    private TextView average,maximum,current;
    private LineGraphSeries<DataPoint> series;
    private ImageView pen;
    private GraphView graph;
    private Context ctx;
    /**
     * Index 0 holds the running average level and index 1 the maximum level since the last reset.
     */
    private float[] avg_max = new float[2];
    private RelativeLayout level12, level11, level10, level9, level8, level7, level6, level5, level4, level3, level2, level1;
    /**
     * The y axis spans -12 to 12 so that both halves of each mirrored pair fit.
     */
    private final int graph_y_max_view = 12;
    /**
     * graphHeight is half the graph view's height in pixels and is set after the first layout.
     * Until then it is 0, so yRange is 0 and the pen does not move.
     */
    private float graphHeight = 0, yRange = 0;
    /**
     * mACurValue and mALastValue are the last two acceleration magnitudes in m/s²; mAValue is the
     * smoothed change between them, rescaled below.
     */
    private float mACurValue, mALastValue, mAValue;
    private SensorManager mSensorManager;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mALastValue = mACurValue;
            // Magnitude of the acceleration vector; at rest it is about GRAVITY_EARTH, so its
            // change between readings reflects shaking rather than the device's orientation.
            mACurValue = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mACurValue - mALastValue;
            // Exponential moving average that gives the newest delta a weight of 0.1.
            mAValue = (mAValue * 0.9f) + (delta * 0.1f);
            // Dividing by g and taking the absolute value keeps Math.log defined; a value of
            // exactly 0 gives negative infinity, which the clamp below turns into level 0.
            mAValue = Math.abs(mAValue / SensorManager.GRAVITY_EARTH);
            // Map the smoothed acceleration change (in g) onto the 0-12 level scale
            float levels = 10.013523f + 1.3044151f * ((float) Math.log(mAValue));
            // Examples: 0.01 g gives 10.0135 + 1.3044 × (-4.605) ≈ 4.0, and 1 g gives about 10.01.
            // Values below about 0.00046 g fall under 0 and values above about 4.6 g exceed 12, so
            // both are clamped.
            if(levels < 0) levels = 0;
            if(levels > 12) levels = 12;
            // Average that counts the level twice, matching the two points appended per event,
            // with pointCount still holding the old count. Example: from 0 points, level 3 gives
            // 6/2 = 3; then level 5 with pointCount 2 gives (6 + 10)/4 = 4.
            avg_max[0] = (avg_max[0] * pointCount + levels * 2)/(pointCount + 2);
            avg_max[1] = Math.max(avg_max[1], levels);
            average.setText(String.valueOf(twoDecimals(avg_max[0])));
            maximum.setText(String.valueOf(twoDecimals(avg_max[1])));
            current.setText(String.valueOf(twoDecimals(levels)));
            // The cast truncates, so 4.9 lights box 4, and any level below 1 lights no box.
            markLevel((int) levels);
            // Maps the level to pixels over half the graph height, so level 12 gives the full
            // graphHeight and level 6 gives half of it.
            yRange = (graphHeight * levels)/graph_y_max_view;
            // Two chained 15 ms animations move the pen up to -yRange-1 and then down to yRange-1,
            // mirroring the graph pair. yRange is a field, so the second animation reads whatever
            // value is current when the first one ends.
            ObjectAnimator animOut = ObjectAnimator.ofFloat(pen, "translationY", (int) (-yRange - 1));
            animOut.setDuration(15);
            animOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ObjectAnimator animIn = ObjectAnimator.ofFloat(pen, "translationY",  (int) (yRange - 1));
                    animIn.setDuration(15);
                    animIn.start();
                }
            });
            animOut.start();
            // With scrollToEnd false, the series keeps at most 150 points (75 events), and the
            // viewport is moved by hand below.
            series.appendData(new DataPoint(lastX++,levels),false,GRAPH_X_MAX_VIEW);
            series.appendData(new DataPoint(lastX++,-levels),false,GRAPH_X_MAX_VIEW);
            pointCount+=2;
            // The window always ends at the newest point; after 10 events pointCount is 20 and x
            // shows -130 to 20.
            viewport.setMinX(-GRAPH_X_MAX_VIEW + pointCount);
            viewport.setMaxX(pointCount);

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        ctx = this;
        // Starts the statistics task with the package name as its code.
        Stats.ex(ctx, getPackageName(), "stats");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // Seeding both values with gravity makes the first delta measure the first reading's
        // deviation from rest rather than a jump from 0.
        mALastValue = SensorManager.GRAVITY_EARTH;
        mACurValue = SensorManager.GRAVITY_EARTH;
        mAValue = 0.00f;
        graph = findViewById(R.id.graph);
        graph.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorGrey));
        graph.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.colorGrey));
        graph.getGridLabelRenderer().setHighlightZeroLines(false);
        // Applies the colour and grid changes made above.
        graph.getGridLabelRenderer().reloadStyles();
        series = new LineGraphSeries<>();
        series.setThickness(2);
        graph.addSeries(series);
        viewport = graph.getViewport();
        viewport.setScrollable(true);
        // Manual bounds stop the library from autoscaling. x is slid by the listener, and y stays
        // fixed at ±12.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinX(-GRAPH_X_MAX_VIEW);
        viewport.setMaxX(0);
        viewport.setMinY(-graph_y_max_view);
        viewport.setMaxY(graph_y_max_view);
        average = findViewById(R.id.average);
        maximum = findViewById(R.id.maximum);
        current = findViewById(R.id.current);
        pen = findViewById(R.id.draw);
        level12 = findViewById(R.id.level12box);
        level11 = findViewById(R.id.level11box);
        level10 = findViewById(R.id.level10box);
        level9 = findViewById(R.id.level9box);
        level8 = findViewById(R.id.level8box);
        level7 = findViewById(R.id.level7box);
        level6 = findViewById(R.id.level6box);
        level5 = findViewById(R.id.level5box);
        level4 = findViewById(R.id.level4box);
        level3 = findViewById(R.id.level3box);
        level2 = findViewById(R.id.level2box);
        level1 = findViewById(R.id.level1box);
        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Negative labels are blanked so that only the 0 to 12 half of the mirrored scale
                // is labelled.
                if(value >= 0) {
                    return super.formatLabel(value, isValueX);
                }
                return "";
            }
        });
        // The view's height is known only after layout, so it is read once in a layout callback
        // that removes itself. Before Jelly Bean the removal method has a different name.
        graph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    graph.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    graph.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Half the height, because levels are drawn both above and below the centre line.
                graphHeight = (graph.getHeight() / 2f);
            }
        });
        // Initializes the ads SDK and loads the banner ad.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mSensorListener);
    }

    /**
     * Pauses sensor updates while the series is replaced, the counters and statistics are zeroed
     * and the viewport returns to -150 to 0, then resumes them.
     */
    public void reset(View v) {
        mSensorManager.unregisterListener(mSensorListener);
        graph.removeAllSeries();
        series = new LineGraphSeries<>();
        series.setThickness(2);
        graph.addSeries(series);
        lastX = 0;
        pointCount = 0;
        avg_max[0] = 0;
        avg_max[1] = 0;
        viewport.setMinX(-GRAPH_X_MAX_VIEW + pointCount);
        viewport.setMaxX(pointCount);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * All twelve boxes are reset first so that only the box for n is red. An n outside 1 to 12,
     * such as 0 from a low level, leaves every box plain.
     */
    public void markLevel(int n) {
        level1.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level2.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level3.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level4.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level5.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level6.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level7.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level8.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level9.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level10.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level11.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        level12.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        if(n == 1) level1.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 2) level2.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 3) level3.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 4) level4.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 5) level5.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 6) level6.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 7) level7.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 8) level8.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 9) level9.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 10) level10.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 11) level11.setBackgroundColor(getResources().getColor(R.color.colorRed));
        else if(n == 12) level12.setBackgroundColor(getResources().getColor(R.color.colorRed));
    }

    /**
     * Rounds to two decimal places through hundredths; for example, 3.14159 becomes 314 and then
     * 3.14.
     */
    public static float twoDecimals (float n) {
        return (float) (Math.round(n * 100f) / 100d);
    }

    /**
     * The OK handler is empty, so the button only closes the dialog.
     */
    public void showInfoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info3msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * While LAUNCHES is not 1, opens the store page through a market URI, but only if some
     * activity can handle it. Otherwise it shows the info dialog. Any exception is swallowed.
     */
    public void review(View view){
        try{
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);
            int launches = prefs.getInt("LAUNCHES", 0);
            if (launches != 1){
                String str = "market://details?id="+this.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                if (i.resolveActivity(this.getPackageManager()) != null) {
                    this.startActivity(i);
                }
            }else{showInfoDialog();}
        } catch(Exception exc){}
    }

    /**
     * The first time LAUNCHES is not 1, sets it to 1 with a synchronous commit and shows the
     * custom rating dialog, which has a transparent window and can't be dismissed by touching
     * outside it. After that, both this handler and review only show the info dialog.
     */
    public void reviewb(View view){
        try{
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int launches = prefs.getInt("LAUNCHES", 0);
            if (launches != 1){
                editor.putInt("LAUNCHES",1).commit();
                CustomDialog rateDialog = new CustomDialog(MainActivity.this, ctx);
                rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                rateDialog.setCanceledOnTouchOutside(false);
                rateDialog.show();
            }else{showInfoDialog();}
        } catch(Exception exc){}
    }
}
