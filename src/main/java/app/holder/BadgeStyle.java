/*
 * Holds a badge's look (corner radius, padding, minimum width, colours and background) and applies
 * it to a TextView. The constructor sets vertical padding to 2 dp, horizontal padding to 3 dp and
 * minimum width to 20 dp. applyToWithColor sets the background, then the text colour, then padding
 * and minimum width.
 */
package app.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import p4.j_2;

import r0.x;

/**
 * A wrapper class for badge styles
 */
public class BadgeStyle {
    public DimenHolder cornerRadius;
    public DimenHolder paddingVertical;
    public DimenHolder paddingHorizontal;
    public DimenHolder minWidth;

    public ColorHolder gradientColor;
    public ColorHolder textColor;
    public ColorHolder backgroundColor;
    public ColorStateList textColorList;
    public Drawable drawable;

    public int styleRes = j_2.material_drawer_badge;

    public BadgeStyle() {
        this.paddingVertical = DimenHolder.fromDp(2);
        this.paddingHorizontal = DimenHolder.fromDp(3);
        this.minWidth = DimenHolder.fromDp(20);
    }

    public ColorHolder getBackgroundColor() {
        return backgroundColor;
    }

    public ColorHolder getTextColor() {
        return textColor;
    }

    public DimenHolder getCornerRadius() {
        return cornerRadius;
    }

    public int getStyleRes() {
        return styleRes;
    }

    public void applyTo(TextView textView) {
        applyToWithColor(textView, null);
    }

    public void applyToWithColor(TextView textView, @Nullable ColorStateList textColor) {
        Context context = textView.getContext();

        // A preset drawable takes precedence over one produced from this style and the context.
        if(drawable == null)
            x.v0(textView, new v4.a_2(this).a(context));
        else
            x.v0(textView, drawable);

        // Text colour precedence is gradientColor, then textColorList, then the textColor
        // parameter, not the field of that name; applyTo passes null, so if neither of the first
        // two is set the text colour is left as it is.
        if(gradientColor != null) {
            z4.a_2.c(gradientColor, textView, null);
        } else if(textColorList != null) {
            textView.setTextColor(textColorList);
        } else if(textColor != null) {
            textView.setTextColor(textColor);
        }
        int horizontalPadding = paddingHorizontal.a(context);
        int verticalPadding = paddingVertical.a(context);
        // The horizontal value goes to left and right, the vertical one to top and bottom.
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setMinWidth(minWidth.a(context));
    }
}
