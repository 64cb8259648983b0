/*
 * Maps category ids, the strings "0" through "29", to icons, either as a drawable resource id or
 * as a loaded Drawable. The two lookups agree for "1" through "29" but differ for "0" and for any
 * unknown id. For those, getCategoryIconRes gives the cat_smile resource, while getCategoryIcon
 * gives an empty ShapeDrawable. A new category therefore needs a case in both switches. A null id
 * throws a NullPointerException in either method, since a switch on a String dereferences it.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import de.quatanor.R;

public class CategoryIcons {

    /**
     * Returns a resource for every non-null id. "0", "1" and every unknown id fall through to
     * cat_smile, so "30" or "abc" give cat_smile while "7" gives cat_digg.
     */
    public static int getCategoryIconRes(String id) {
        // The default label sits among the cases, but Java still tries every explicit case first
        // and takes default only when none matches, so its position changes no result.
        switch (id) {
            case "0" :
            case "1" :
            default:
                return R.drawable.cat_smile;
            case "2":
                return R.drawable.cat_coffee;
            case "3":
                return R.drawable.cat_points;
            case "4":
                return R.drawable.cat_clock;
            case "5":
                return R.drawable.cat_rocket;
            case "6":
                return R.drawable.cat_money;
            case "7":
                return R.drawable.cat_digg;
            case "8":
                return R.drawable.cat_bomb;
            case "9":
                return R.drawable.cat_comments;
            case "10":
                return R.drawable.cat_book;
            case "11":
                return R.drawable.cat_fire;
            case "12":
                return R.drawable.cat_gcap;
            case "13":
                return R.drawable.cat_compass;
            case "14":
                return R.drawable.cat_fireext;
            case "15":
                return R.drawable.cat_university;
            case "16":
                return R.drawable.cat_puzzle;
            case "17":
                return R.drawable.cat_gavel;
            case "18":
                return R.drawable.cat_phone;
            case "19":
                return R.drawable.cat_thumbs;
            case "20":
                return R.drawable.cat_play;
            case "21":
                return R.drawable.cat_film;
            case "22":
                return R.drawable.cat_support;
            case "23":
                return R.drawable.cat_comment;
            case "24":
                return R.drawable.cat_arrowsh;
            case "25":
                return R.drawable.cat_trash;
            case "26":
                return R.drawable.cat_brush;
            case "27":
                return R.drawable.cat_football;
            case "28":
                return R.drawable.cat_plug;
            case "29":
                return R.drawable.cat_rss;
        }
    }

    /**
     * The returned Drawable comes from the context's Resources for ids "1" to "29". For "0" and
     * unknown ids, it is a ShapeDrawable built on the spot, so callers get a different kind of
     * object in that case.
     */
    public static Drawable getCategoryIcon(String id, Context context) {
        switch (id) {
            // Category "0" gets an empty placeholder with no shape set, not cat_smile. A caller
            // therefore sees a difference between "0" and "1" here, though getCategoryIconRes
            // treats both the same.
            case "0":
            default:
                return new ShapeDrawable();
            // From "1" on, each id loads the same resource that getCategoryIconRes returns for it;
            // for example, "2" gives cat_coffee in both.
            case "1":
                return context.getResources().getDrawable(R.drawable.cat_smile);
            case "2":
                return context.getResources().getDrawable(R.drawable.cat_coffee);
            case "3":
                return context.getResources().getDrawable(R.drawable.cat_points);
            case "4":
                return context.getResources().getDrawable(R.drawable.cat_clock);
            case "5":
                return context.getResources().getDrawable(R.drawable.cat_rocket);
            case "6":
                return context.getResources().getDrawable(R.drawable.cat_money);
            case "7":
                return context.getResources().getDrawable(R.drawable.cat_digg);
            case "8":
                return context.getResources().getDrawable(R.drawable.cat_bomb);
            case "9":
                return context.getResources().getDrawable(R.drawable.cat_comments);
            case "10":
                return context.getResources().getDrawable(R.drawable.cat_book);
            case "11":
                return context.getResources().getDrawable(R.drawable.cat_fire);
            case "12":
                return context.getResources().getDrawable(R.drawable.cat_gcap);
            case "13":
                return context.getResources().getDrawable(R.drawable.cat_compass);
            case "14":
                return context.getResources().getDrawable(R.drawable.cat_fireext);
            case "15":
                return context.getResources().getDrawable(R.drawable.cat_university);
            case "16":
                return context.getResources().getDrawable(R.drawable.cat_puzzle);
            case "17":
                return context.getResources().getDrawable(R.drawable.cat_gavel);
            case "18":
                return context.getResources().getDrawable(R.drawable.cat_phone);
            case "19":
                return context.getResources().getDrawable(R.drawable.cat_thumbs);
            case "20":
                return context.getResources().getDrawable(R.drawable.cat_play);
            case "21":
                return context.getResources().getDrawable(R.drawable.cat_film);
            case "22":
                return context.getResources().getDrawable(R.drawable.cat_support);
            case "23":
                return context.getResources().getDrawable(R.drawable.cat_comment);
            case "24":
                return context.getResources().getDrawable(R.drawable.cat_arrowsh);
            case "25":
                return context.getResources().getDrawable(R.drawable.cat_trash);
            case "26":
                return context.getResources().getDrawable(R.drawable.cat_brush);
            case "27":
                return context.getResources().getDrawable(R.drawable.cat_football);
            case "28":
                return context.getResources().getDrawable(R.drawable.cat_plug);
            // "29" is the highest id either switch knows. A higher id such as "30" gets cat_smile
            // from getCategoryIconRes but an empty ShapeDrawable here.
            case "29":
                return context.getResources().getDrawable(R.drawable.cat_rss);
        }
    }
}
