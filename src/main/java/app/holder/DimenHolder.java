package app.holder;

/**
 * A simple class which wraps px or dp
 */
public class DimenHolder extends com.mikepenz.materialize.holder.DimenHolder {
    /**
     * Stores the number as dp. BadgeStyle reads it back as a pixel size through asPixel(context).
     */
    public static DimenHolder fromDp(int dp) {
        DimenHolder dimen = new DimenHolder();
        dimen.setDp(dp);
        return dimen;
    }

    public static DimenHolder fromPx(int px) {
        DimenHolder dimen = new DimenHolder();
        dimen.setPixel(px);
        return dimen;
    }
}
