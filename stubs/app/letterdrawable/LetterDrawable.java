/* Stands in for amulyakhare's TextDrawable (com.amulyakhare.textdrawable), which no registry serves. */
package app.letterdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * A few letters in white on a coloured shape (the app's avatar placeholder); stands in for
 * amulyakhare's TextDrawable (com.amulyakhare.textdrawable, not served by a registry).
 * Styles: 0 rectangle, 1 rounded rectangle, 2 circle. It has no fixed size (intrinsic width and height -1), so
 * an ImageView scales it to its own size.
 */
public class LetterDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LetterDrawable(Builder builder) {
        super(builder.style == 2 ? new OvalShape() : builder.style == 1
                ? new RoundRectShape(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, null, null) : new RectShape());
        text = builder.text;
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        getPaint().setColor(builder.color);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        RectF area = new RectF(r);
        canvas.drawText(text, area.centerX(), area.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static class Builder {
        private int style;
        private String text = "";
        private int color = Color.GRAY;

        public Builder configure() {
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public LetterDrawable build() {
            return new LetterDrawable(this);
        }
    }
}
