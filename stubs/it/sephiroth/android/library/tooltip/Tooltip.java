// Stand-in for Target Tooltip (it.sephiroth.android.library.tooltip.Tooltip, not served; obfuscated
// it.sephiroth.android.library.tooltip.a_2): a text popup anchored above or below a view that closes by
// the given policy and after the given time.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    public enum Gravity { TOP, BOTTOM }

    public static class ClosePolicy {
        /** Closes on a touch on the tooltip or anywhere outside it. */
        public static final ClosePolicy TOUCH_ANYWHERE = new ClosePolicy(true);
        /** Closes on a touch on the tooltip. */
        public static final ClosePolicy TOUCH_INSIDE = new ClosePolicy(false);

        final boolean outside;

        ClosePolicy(boolean outside) {
            this.outside = outside;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_INSIDE;
        long showDuration;
        long fadeDuration;
        CharSequence text;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** ms: time after which the tooltip closes by itself (0 = stays until touched). */
        public Builder closePolicy(ClosePolicy policy, long ms) {
            closePolicy = policy;
            showDuration = ms;
            return this;
        }

        public Builder fadeDuration(long ms) {
            fadeDuration = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }
    }

    public static class TooltipView {
        private final Builder builder;
        private final TextView content;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            float density = context.getResources().getDisplayMetrics().density;
            content = new TextView(context);
            content.setText(builder.text);
            content.setTextColor(Color.WHITE);
            int pad = (int) (8 * density);
            content.setPadding(pad, pad, pad, pad);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE0333333);
            background.setCornerRadius(4 * density);
            content.setBackground(background);
            popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(builder.closePolicy.outside);
            content.setOnClickListener(v -> hide());
        }

        public void show() {
            View anchor = builder.anchor;
            int yOffset = 0;
            if (builder.gravity == Gravity.TOP) {
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                yOffset = -(anchor.getHeight() + content.getMeasuredHeight());
            }
            content.setAlpha(0f);
            popup.showAsDropDown(anchor, 0, yOffset);
            content.animate().alpha(1f).setDuration(builder.fadeDuration);
            if (builder.showDuration > 0) {
                content.postDelayed(this::hide, builder.showDuration);
            }
        }

        public void hide() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
