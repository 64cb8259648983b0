package app.holder;

/**
 * A simple class which wraps px or dp
 */
public class DimenHolder extends z4.b_2 {
    /**
     * Stores the number as dp. BadgeStyle reads it back as a pixel size through a(context).
     */
    public static DimenHolder fromDp(int dp) {
        DimenHolder dimen = new DimenHolder();
        dimen.b(dp);
        return dimen;
    }

    public static DimenHolder fromPx(int px) {
        DimenHolder dimen = new DimenHolder();
        dimen.c(px);
        return dimen;
    }
}
