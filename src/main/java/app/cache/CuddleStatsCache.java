package app.cache;

import android.content.Context;

import com.google.firebase.perf.metrics.AddTrace;

import java.util.List;

import app.model2.CuddleStats;

import b3.c_2;

public class CuddleStatsCache {
    public Context context;


    public CuddleStatsCache(Context context) {
        this.context = context;
    }

    /**
     * No method in this class catches exceptions, so query failures reach the caller.
     */
    public static void clearAll(Context context) {
        c_2.n(context).i(CuddleStats.class).k();
    }

    public void clear() {
        c_2.n(context).i(CuddleStats.class).k();
    }

    @AddTrace(name = "cacheGetCuddleStats")
    public CuddleStats[] loadStats() {
        return c_2.n(context).w(CuddleStats.class)
                .a();
    }

    public void saveStats(List<CuddleStats> model) {
        c_2.n(context).s(CuddleStats.class)
                .o(model)
                .k();
    }

    public boolean hasStats() {
        // A null result and an empty array both count as having no stats.
        return loadStats() != null && loadStats().length > 0;
    }

}
