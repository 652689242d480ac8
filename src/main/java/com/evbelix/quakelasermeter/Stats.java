/*
 * Sends one statistics POST carrying the app's code from a background AsyncTask, guarded by a
 * static singleton so that ex starts it once unless reEx clears it. ex records the first launch in
 * preferences and appends " 1" to the code on later launches. The background step refreshes a list
 * of "ip weight" routes from ROUTE_SERVER when the stored list is older than seven days.
 * getRoutingIp then picks one address by weight, falling back to ROUTE_SERVER, and the code is
 * POSTed as form data to that address under /u/. All failures are silently ignored.
 */
package com.evbelix.quakelasermeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class Stats extends AsyncTask<String, Void, Void> {

    private Context ctx;
    /**
     * These are static but assigned by the constructor, so each new instance overwrites them.
     */
    private static String code, stat_url;
    private static Stats statistic = null;

    private static final long DAYS_BETWEEN_CHECKS = 7;
    /**
     * Can be overridden with the stats.route_server system property.
     */
    private static final String ROUTE_SERVER = System.getProperty("stats.route_server", "203.0.113.1");
    private static String CURRENT_ROUTE = "0.0.0.0";
    /**
     * Set only once the route refresh step has run; getRoutingIp chooses nothing before that.
     */
    private static boolean routeCheckCompleted;

    private Stats(Context ctx, String code, String stat_url) {
        this.ctx = ctx;
        this.code = code;
        this.stat_url = stat_url;
        // The task starts at once, with the code passed as params[0].
        execute(this.code);
    }

    public static void ex(Context ctx, String code, String stat_url) {
        if (statistic == null) {
            SharedPreferences prefs = ctx.getSharedPreferences("StatsFirstStart", Context.MODE_PRIVATE);
            boolean isFirstStart = prefs.getBoolean("first_start", true);
            if (isFirstStart) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_start", false).apply();
            } else {
                // For example, "com.x" becomes "com.x 1" on every launch after the first.
                code += " 1";
            }
            // The path suffix is added here, so "stats" becomes "stats.php".
            stat_url += ".php";
            statistic = new Stats(ctx, code, stat_url);
        }
    }

    public static void reEx(Context ctx, String code, String stat_url) {
        statistic = null;
        ex(ctx, code, stat_url);
    }

    protected Void doInBackground(String... params) {
        String code = params[0];
        HttpURLConnection connection = null;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            long last_check = prefs.getLong("stats_last_check", 0);
            long now = System.currentTimeMillis();
            // Seven days as a long: 604,800,000 ms.
            long interval = DAYS_BETWEEN_CHECKS * 24 * 60 * 60 * 1000;
            // last_check defaults to 0, so the first run always downloads the list.
            if (last_check < now - interval) {
                URL url = new URL("http://" + ROUTE_SERVER + "/routes.txt");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                BufferedReader in = new BufferedReader(reader);
                int current_route = 0;
                String line = "";
                SharedPreferences.Editor editor = prefs.edit();
                while ((line = in.readLine()) != null) {
                    // Keeps only lines whose first space-separated token is a dotted IPv4 address,
                    // storing each whole line, weight included, under consecutive indexes from 0.
                    String[] sp = line.split(" ");
                    if (validateIP(sp[0])) {
                        editor.putString("stats_available_routes_" + current_route, line).apply();
                        ++current_route;
                    }
                }
                // The count is stored only if at least one valid line arrived, so an empty
                // response leaves the previous count in place.
                if (current_route > 0)
                    editor.putInt("stats_routes_amount", current_route).apply();
                reader.close();
                in.close();
                connection.disconnect();
                // The timestamp is written only after a successful download, so an exception above
                // causes a retry on the next run.
                editor.putLong("stats_last_check", now).apply();
            }
            // Set even when no download was needed, so that the cached routes are used.
            routeCheckCompleted = true;
            getRoutingIp(ctx);
            stat_url = "http://" + CURRENT_ROUTE + "/u/" + stat_url;
            URL url = new URL(stat_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // The body is code=<url-encoded code>; for example, "com.x 1" becomes code=com.x+1.
            String post_data = URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8");
            writer.write(post_data);
            writer.flush();
            writer.close();
            outputStream.close();
            // Opening the input stream makes the request complete and reads the response, whose
            // body is discarded.
            connection.getInputStream().close();
            connection.disconnect();
        } catch (Exception e) {
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    private static boolean validateIP(String ip) {
        return ip.matches("^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$");
    }

    public static String getRoutingIp(Context context) {
        // A route is picked only once per process, and only after the refresh step has run.
        if (CURRENT_ROUTE.equals("0.0.0.0") && routeCheckCompleted) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            int routes_amount = prefs.getInt("stats_routes_amount", 0);
            ArrayList<String> ips = new ArrayList<>();
            ArrayList<Integer> weights = new ArrayList<>();
            Integer total_weight = 0;
            // Builds cumulative weights from the stored "ip weight" lines.
            for (int i = 0; i < routes_amount; ++i) {
                String[] sp = prefs.getString("stats_available_routes_" + i, "0.0.0.0").split(" ");
                String ip = sp[0];
                Integer weight = Integer.parseInt(sp[1]);
                if (validateIP(ip)) {
                    ips.add(ip);
                    if (i == 0)
                        weights.add(weight);
                    else
                        weights.add(weights.get(i - 1) + weight);
                    total_weight += weight;
                }
            }
            if (total_weight > 0) {
                // Weighted random pick over the cumulative weights
                Integer rand = new Random().nextInt(total_weight);
                Integer acc_weight = -1;
                int index = -1;
                for (int i = 0; rand >= acc_weight; ++i) {
                    ++index;
                    acc_weight = weights.get(i);
                }
                CURRENT_ROUTE = ips.get(index);
            } else
                CURRENT_ROUTE = ROUTE_SERVER;
        }
        return CURRENT_ROUTE;
    }
}
