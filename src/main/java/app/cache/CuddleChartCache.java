package app.cache;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import app.core.RemoteConfigHelper;
import app.model2.CuddleHistory;

import b3.c_2;

public class CuddleChartCache {
    /**
     * Read once when the class loads, so a changed remote value applies only after a restart.
     * loadChartItems narrows it to int.
     */
    public static final long cuddleChartItemCount = RemoteConfigHelper.getRemoteLong("cuddle_chart_item_count");

    public Context context;

    public CuddleChartCache(Context context) {
        this.context = context;
    }

    public static void clearAll(Context context) {
        try {
            c_2.n(context).i(CuddleHistory.class).k();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveChartItems(List<CuddleHistory> chartItems) {
        try {
            if (countItems() > 0) {
                CuddleHistory latestItem = latestItem();
                // An empty chartItems throws here. The catch prints it and nothing is written.
                CuddleHistory oldestItem = chartItems.get(chartItems.size() - 1);
                // Only the day of month is compared, so timestamps a month apart also match.
                if (latestItem.getTimestampCalendar().get(Calendar.DAY_OF_MONTH) == oldestItem.getTimestampCalendar().get(Calendar.DAY_OF_MONTH)) {
                    c_2.n(context).i(CuddleHistory.class).s("_id = ?", latestItem.getId()).k();
                }
            }
            c_2.n(context).s(CuddleHistory.class).o(chartItems).k();
            long count = countItems();
            long max = cuddleChartItemCount;
            if (count > max) {
                // Example: a newest _id of 250 and a max of 100 target rows whose _id is below
                // 150.
                c_2.n(context).i(CuddleHistory.class).l("_id").s("_id < ?", latestItem().getId() - max).k();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CuddleHistory[] loadChartItems() {
        return c_2.n(context).w(CuddleHistory.class)
                .m("_id")
                .h((int) CuddleChartCache.cuddleChartItemCount)
                .a();
    }

    public final int countItems() {
        try {
            CuddleHistory[] items = c_2.n(context).w(CuddleHistory.class).a();
            return items != null ? items.length : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public CuddleHistory latestItem() {
        return c_2.n(context).w(CuddleHistory.class)
                .m("_id")
                .c();
    }

}
