/*
 * Keeps a local history of point counts up to date and draws it in two forms. ChartDataLoader runs
 * as a background thread. It asks the API for entries newer than the latest cached one, saves them
 * to PointsChartCache and reports the outcome on the main thread through ChartCallback.
 * createChartView reads the cache as it is at call time and builds a compact, non-interactive
 * chart row showing the first entry's signed count. A click on that row opens showFullChartDialog,
 * which reloads the cache and draws the counts with an average line, labelled axes and tap-to-read
 * values in a bottom sheet.
 */
package app.ui;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.cache.PointsChartCache;
import app.core.ResourceHelper;
import app.model2.PointsHistory;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.quatanor.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsChartHelper {

    /**
     * Both methods run on the main looper; onLoaded is called for new data and also when the
     * server returned no entries, so it cannot tell the two apart.
     */
    public interface ChartCallback {
        void onLoaded();

        void onFailed();
    }

    /**
     * Must be started by the caller; network and parsing run on this thread, and the single
     * outcome is delivered through a main-looper Handler.
     */
    public static class ChartDataLoader extends Thread {
        public ApiClient api;
        public ChartCallback listener;
        public Handler handler;
        public PointsChartCache store;

        public ChartDataLoader(ApiClient api, ChartCallback listener, PointsChartCache store) {
            this.handler = new Handler(Looper.getMainLooper());

            this.api = api;
            this.listener = listener;
            this.store = store;
        }

        private void notifyEmpty() {
            listener.onLoaded();
        }

        private void notifyLoaded() {
            listener.onLoaded();
        }

        private void notifyFailed() {
            listener.onFailed();
        }

        @Override
        public void run() {
            try {
                PointsHistory latest = store.latestItem();
                // Only entries after the newest cached timestamp are requested; with an empty
                // cache the argument is an empty string.
                String res = api.getUserChart(latest == null ? "" : latest.getTimestamp());
                JSONObject resp = new JSONObject(res);

                // A missing or false "check" flag is turned into an exception so it takes the same
                // failure path as network and parse errors.
                if (!resp.optBoolean("check", false)) {
                    throw new RemoteException();
                }

                // getJSONArray throws when "chart_data" is absent, which ends in onFailed; only a
                // present but empty array counts as empty.
                JSONArray chart = resp.getJSONArray("chart_data");
                if (chart != null && chart.length() >= 1) {
                    ArrayList<PointsHistory> list = new ArrayList<>();
                    for (int i = 0; i < chart.length(); i++) {
                        // "time" falls back to an empty string when missing, but a missing or
                        // non-integer "count" throws and drops the whole batch, since nothing is
                        // saved until the loop finishes.
                        list.add(new PointsHistory(chart.getJSONObject(i).optString("time"), chart.getJSONObject(i).getInt("count")));
                    }

                    store.saveChartItems(list);

                    handler.post(() -> notifyLoaded());
                } else {
                    handler.post(() -> notifyEmpty());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception is printed and reported as a failure on the main thread; the cache
                // is unchanged if it happened before saveChartItems.
                handler.post(() -> notifyFailed());
            }
        }
    }

    public static View createChartView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.drawer_item_chart, new LinearLayout(context), false);

        PointsChartCache store = new PointsChartCache(context);
        ArrayList<PointsHistory> items;
        PointsHistory[] res = store.loadChartItems();
        // A null result from the cache is treated as no history, which leaves the change text
        // untouched and the line empty.
        if (res == null) {
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>(Arrays.asList(res));
        }

        LineChartView chart = (LineChartView) view.findViewById(R.id.drawer_item_chart_chart);
        TextView change = (TextView) view.findViewById(R.id.drawer_item_chart_change);

        if (items.size() > 0) {
            // Only the first cached entry's count is shown, with sign and colour: 5 gives "+ 5" in
            // green, -3 gives "- 3" in red, 0 gives "± 0" in the default colour.
            int diff = items.get(0).getCount();
            if (diff > 0) {
                change.setText(String.format("+ %1$s", diff));
                change.setTextColor(ResourceHelper.getColor(R.color.green_700));
            } else if (diff < 0) {
                change.setText(String.format("- %1$s", Math.abs(diff)));
                change.setTextColor(ResourceHelper.getColor(R.color.red_700));
            } else {
                change.setText("\u00B1 0");
            }
        }

        ArrayList<PointValue> chartPoints = new ArrayList<>();
        for (PointsHistory item : items) {
            // Normalise every entry to noon of its day
            Calendar time = item.getTimestampCalendar();
            time.set(Calendar.HOUR_OF_DAY, 12);
            time.set(Calendar.MILLISECOND, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            chartPoints.add(new PointValue((float) time.getTimeInMillis(), item.getCount()));
        }
        Line chartData = new Line(chartPoints)
                .setColor(ResourceHelper.resolveAttribute(R.attr.colorAccent, context))
                .setCubic(false)
                .setHasPoints(false);
        ArrayList<Line> chartDatas = new ArrayList<>();
        chartDatas.add(chartData);
        LineChartData cd = new LineChartData(chartDatas);

        chart.setLineChartData(cd);

        // The preview chart is display-only: touches neither select values nor zoom.
        chart.setInteractive(false);
        chart.setZoomEnabled(false);

        ArrayList<PointsHistory> clickItems = items;
        view.setOnClickListener(v -> onChartClicked(clickItems, context, v));

        return view;
    }

    /**
     * Opens the dialog only when the preview had history; the dialog reloads the cache rather than
     * using items, and any exception while building it is printed and swallowed so a click cannot
     * crash the app.
     */
    public static void onChartClicked(ArrayList<PointsHistory> items, Context context, View row) {
        try {
            if (items.size() > 0) {
                showFullChartDialog(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showFullChartDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_full_points_chart, new LinearLayout(context), false);

        final TextView info = (TextView) view.findViewById(R.id.dialog_points_chart_info);
        final LineChartView chart = (LineChartView) view.findViewById(R.id.dialog_points_chart_chart);
        chart.setLineChartData(null);
        chart.setZoomEnabled(false);

        PointsChartCache store = new PointsChartCache(context);
        PointsHistory[] items = store.loadChartItems();

        ArrayList<PointValue> chartPoints = new ArrayList<>();
        ArrayList<PointValue> mediumValues = new ArrayList<>();

        ArrayList<Float> markerValues = new ArrayList<>();
        ArrayList<String> markerTexts = new ArrayList<>();
        float mediumPoint = 0;
        // maxPoint starts at 40, so the reported maximum never goes below 40; minPoint starts at
        // Float.MAX_VALUE so the first count replaces it.
        float maxPoint = 40;
        float minPoint = Float.MAX_VALUE;

        if (items != null) {
            for (PointsHistory item : items) {
                Calendar time = item.getTimestampCalendar();
                time.set(Calendar.HOUR_OF_DAY, 12);
                time.set(Calendar.MILLISECOND, 0);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
                // Sums counts for the average and tracks min and max; each day also gets an x-axis
                // marker labelled with its day of month, e.g. "7.".
                mediumPoint += item.getCount();
                markerValues.add((float) time.getTimeInMillis());
                markerTexts.add(time.get(Calendar.DAY_OF_MONTH) + ".");
                chartPoints.add(new PointValue((float) time.getTimeInMillis(), item.getCount()));
                // Average-line points start at y 0 and are moved to the average once the loop has
                // finished.
                mediumValues.add(new PointValue((float) time.getTimeInMillis(), 0));
                if (item.getCount() > maxPoint) {
                    maxPoint = item.getCount();
                }
                if (item.getCount() < minPoint) {
                    minPoint = item.getCount();
                }
            }

            // Example: counts 10, 20 and 60 give an average of 30.
            mediumPoint = mediumPoint / items.length;
        }

        // Flat line at the average value
        for (PointValue p : mediumValues) {
            p.set(p.getX(), mediumPoint);
        }

        // Arguments are picked by index as minimum, maximum, then average, each truncated to int;
        // counts 10, 20, 60 give "↧ 10 | ↥ 60 | Ø ~30".
        info.setText(String.format("↧ %2$s | ↥ %3$s | Ø ~%1$s", (int) mediumPoint, (int) minPoint, (int) maxPoint));

        Line data1 = new Line(chartPoints)
                .setColor(ResourceHelper.resolveAttribute(R.attr.colorAccent, context))
                .setCubic(false)
                .setFilled(true)
                .setHasPoints(true);

        Line data2 = new Line(mediumValues)
                .setColor(ResourceHelper.getColor(R.color.grey_600))
                .setCubic(false)
                .setFilled(false)
                .setHasPoints(false)
                .setStrokeWidth(2);

        ArrayList<Line> chartDatas = new ArrayList<>();
        // The average line comes first in the chart's line list, ahead of the data line.
        chartDatas.add(data2);
        chartDatas.add(data1);
        LineChartData cd = new LineChartData(chartDatas);

        // Choose the y-axis step from the spread of the values
        float range = maxPoint - minPoint;
        int step;
        // Up to a range of 250 the step is 10, up to 500 it is 50, up to 4000 it is 100, above
        // that 1000; e.g. range 300 fails the first test (30 > 25) and passes the second (6 <=
        // 10), giving 50.
        if ((range / 10) <= 25) {
            step = 10;
        } else if ((range / 50) <= 10) {
            step = 50;
        } else if ((range / 100) <= 40) {
            step = 100;
        } else {
            step = 1000;
        }

        // Label spacing is a quarter of the range rounded up to a multiple of step, and the first
        // label is the minimum rounded up likewise. With min 10 and max 60: range 50, step 10,
        // spacing 20, start 10, giving labels 10, 30, 50, 70, 90.
        float ls = (float) (step * Math.ceil(Math.abs((range / 4) / step)));
        float start = (float) (step * Math.ceil(Math.abs((minPoint / step))));

        ArrayList<AxisValue> labels = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            labels.add(new AxisValue((ls * i) + start));
        }
        Axis yaxis = new Axis(labels);
        yaxis.setTextColor(ResourceHelper.getColor(R.color.grey_500));
        yaxis.setLineColor(ResourceHelper.getColor(R.color.grey_500));
        yaxis.setMaxLabelChars(5);
        cd.setAxisYLeft(yaxis);

        // One x-axis label per entry, placed at its noon timestamp and showing the day of month.
        Axis xaxis = Axis.generateAxisFromCollection(markerValues, markerTexts);
        xaxis.setTextColor(ResourceHelper.getColor(R.color.grey_500));
        xaxis.setLineColor(ResourceHelper.getColor(R.color.grey_500));
        xaxis.setMaxLabelChars(3);
        xaxis.setHasLines(false);
        cd.setAxisXBottom(xaxis);

        chart.setLineChartData(cd);

        chart.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            // Holds only the most recent toast, so deselecting cancels that one.
            public Toast toast;

            @Override
            public void onValueSelected(int setIndex, int valueIndex, PointValue value) {
                // Touching a point on either line shows its date in the default locale's format
                // and its y value truncated to int.
                Calendar timestamp = Calendar.getInstance();
                timestamp.setTimeInMillis((long) value.getX());

                String text = String.format(ResourceHelper.getString(R.string.code_drawer_chart_item_message), DateFormat.getDateInstance().format(timestamp.getTime()), (int) value.getY());
                toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 50);
                toast.show();
            }

            @Override
            public void onValueDeselected() {
                if (toast != null) {
                    toast.cancel();
                }
            }
        });

        // The sheet closes on back press and on a touch outside it.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.setTitle("Sampleapp Activity Points chart");
        dialog.show();
    }
}
