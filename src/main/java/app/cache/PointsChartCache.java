/*
 * Keeps a capped history of PointsHistory rows in DataStore for a chart, with the cap read once
 * from remote config when the class is initialised. saveChartItems first removes the stored latest
 * row if it shares a calendar day with the last element of the incoming list. It then inserts the
 * list and deletes old rows by _id. Here latest means the greatest timestamp. loadChartItems
 * returns up to the cap ordered by timestamp, newest first, or null if the query throws.
 */
package app.cache;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import app.core.RemoteConfigHelper;
import app.model2.PointsHistory;

import database.DataStore;

public class PointsChartCache {
    public static final long pointsChartItemCount = RemoteConfigHelper.getRemoteLong("points_chart_item_count");
    public Context context;

    public PointsChartCache(Context context) {
        this.context = context;
    }


    public static void clearAll(Context context) {
        try {
            DataStore.getInstance(context).delete(PointsHistory.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveChartItems(List<PointsHistory> chartItems) {
        try {
            if (countItems() > 0) {
                PointsHistory latestItem = latestItem();
                // When rows are present, an empty list makes get(-1) throw; the exception is
                // printed and nothing is inserted.
                PointsHistory oldestItem = chartItems.get(chartItems.size() - 1);
                // The year and day of year are compared, so only timestamps on the same calendar day match.
                Calendar latestCal = latestItem.getTimestampCalendar();
                Calendar oldestCal = oldestItem.getTimestampCalendar();
                if (latestCal.get(Calendar.YEAR) == oldestCal.get(Calendar.YEAR)
                        && latestCal.get(Calendar.DAY_OF_YEAR) == oldestCal.get(Calendar.DAY_OF_YEAR)) {
                     DataStore.getInstance(context).delete(PointsHistory.class).where("_id = ?", latestItem.getId()).execute();
                }
            }
            DataStore.getInstance(context).insert(PointsHistory.class).objects(chartItems).execute();
            long count = countItems();
            long max = pointsChartItemCount;
            if (count > max) {
                // The cutoff is the cap subtracted from the _id of the row with the greatest
                // timestamp. Example: a cap of 50 and that _id at 200 delete every row with an _id
                // below 150, whatever its timestamp.
                DataStore.getInstance(context).delete(PointsHistory.class).sort("timestamp").where("_id < ?", latestItem().getId() - max).execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PointsHistory[] loadChartItems() {
        try{
            return DataStore.getInstance(context).select(PointsHistory.class)
                    .sortByDesc("timestamp")
                    .limit((int) PointsChartCache.pointsChartItemCount)
                    .fetchAll();
        }catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    public final int countItems() {
        try {
            // Loads every row just to count them; a null result or an exception gives 0, which
            // makes saveChartItems skip its same-day check.
            PointsHistory[] items = DataStore.getInstance(context).select(PointsHistory.class).fetchAll();
            return items != null ? items.length : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public PointsHistory latestItem() {
        return DataStore.getInstance(context).select(PointsHistory.class)
                .sortByDesc("timestamp")
                .fetchFirst();

    }


}
