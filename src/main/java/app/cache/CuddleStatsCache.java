/*
 * Holds a flat set of CuddleStats rows in DataStore, with no key or size limit. saveStats only
 * appends, so replacing the set takes clear() first. None of these methods catch, so DataStore
 * exceptions reach the caller.
 */
package app.cache;

import android.content.Context;

import com.google.firebase.perf.metrics.AddTrace;

import java.util.List;

import app.model2.CuddleStats;

import database.DataStore;

public class CuddleStatsCache {
    public Context context;


    public CuddleStatsCache(Context context) {
        this.context = context;
    }

    public static void clearAll(Context context) {
        DataStore.getInstance(context).delete(CuddleStats.class).execute();
    }

    public void clear() {
        DataStore.getInstance(context).delete(CuddleStats.class).execute();
    }

    /**
     * Firebase Performance records each call under the trace name cacheGetCuddleStats.
     */
    @AddTrace(name = "cacheGetCuddleStats")
    public CuddleStats[] loadStats() {
        return DataStore.getInstance(context).select(CuddleStats.class)
                .fetchAll();
    }

    public void saveStats(List<CuddleStats> model) {
        DataStore.getInstance(context).insert(CuddleStats.class)
                .objects(model)
                .execute();
    }

    public boolean hasStats() {
        // Calls loadStats twice and is true only when the result is non-null and non-empty.
        return loadStats() != null && loadStats().length > 0;
    }

}
