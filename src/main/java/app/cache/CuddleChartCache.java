/*
 * Keeps a rolling history of CuddleHistory rows in DataStore for a chart, capped by a count read
 * from remote config. saveChartItems may drop the stored row with the highest _id when it falls on
 * the same calendar day as the incoming list's last element. It then appends the new rows and
 * trims old ids, using countItems and latestItem for those decisions. loadChartItems returns at
 * most the cap, highest _id first.
 */
package app.cache;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import app.core.RemoteConfigHelper;
import app.model2.CuddleHistory;

import database.DataStore;

public class CuddleChartCache {
    /**
     * Read once, when the class is initialised; later remote config changes don't reach this
     * field.
     */
    public static final long cuddleChartItemCount = RemoteConfigHelper.getRemoteLong("cuddle_chart_item_count");

    public Context context;

    public CuddleChartCache(Context context) {
        this.context = context;
    }

    public static void clearAll(Context context) {
        try {
            DataStore.getInstance(context).delete(CuddleHistory.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveChartItems(List<CuddleHistory> chartItems) {
        try {
            if (countItems() > 0) {
                CuddleHistory latestItem = latestItem();
                // When rows already exist, an empty list makes this get(-1) throw; the catch
                // prints it and nothing is inserted.
                CuddleHistory oldestItem = chartItems.get(chartItems.size() - 1);
                // The year and day of year are compared, so only the same calendar day matches.
                Calendar latestDay = latestItem.getTimestampCalendar();
                Calendar oldestDay = oldestItem.getTimestampCalendar();
                if (latestDay.get(Calendar.YEAR) == oldestDay.get(Calendar.YEAR)
                        && latestDay.get(Calendar.DAY_OF_YEAR) == oldestDay.get(Calendar.DAY_OF_YEAR)) {
                    DataStore.getInstance(context).delete(CuddleHistory.class).where("_id = ?", latestItem.getId()).execute();
                }
            }
            DataStore.getInstance(context).insert(CuddleHistory.class).objects(chartItems).execute();
            long count = countItems();
            long max = cuddleChartItemCount;
            if (count > max) {
                // Example: with a cap of 30 and a newest _id of 100 after the insert, every _id
                // below 70 is deleted, leaving ids 70 to 100, which is 31 rows when ids are
                // contiguous.
                DataStore.getInstance(context).delete(CuddleHistory.class).sort("_id").where("_id < ?", latestItem().getId() - max).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CuddleHistory[] loadChartItems() {
        return DataStore.getInstance(context).select(CuddleHistory.class)
                .sortByDesc("_id")
                .limit((int) CuddleChartCache.cuddleChartItemCount)
                .fetchAll();
    }

    public final int countItems() {
        try {
            // Counts by fetching every row; a null result or a failing query yields 0, which skips
            // the same-day check in saveChartItems.
            CuddleHistory[] items = DataStore.getInstance(context).select(CuddleHistory.class).fetchAll();
            return items != null ? items.length : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public CuddleHistory latestItem() {
        return DataStore.getInstance(context).select(CuddleHistory.class)
                .sortByDesc("_id")
                .fetchFirst();
    }

}
