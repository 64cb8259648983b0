// Stand-in for the kennyc bottom sheet library (com.kennyc.bottomsheet.BottomSheet, not served; obfuscated
// com.kennyc.bottomsheet.a_2): a Material bottom sheet with a title or message and menu items as a list or grid.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import app.sheet.SheetListener;

public class BottomSheet extends BottomSheetDialog {

    public static final int DISMISS_EVENT_MANUAL = 0;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private int dismissEvent = DISMISS_EVENT_MANUAL;

    BottomSheet(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (builder.title != null) {
            TextView title = new TextView(context);
            TextViewCompat.setTextAppearance(title, android.R.style.TextAppearance_Material_Title);
            title.setText(builder.title);
            title.setPadding(0, 0, 0, pad);
            if (builder.icon != null) {
                title.setCompoundDrawablesWithIntrinsicBounds(builder.icon, null, null, null);
                title.setCompoundDrawablePadding(pad);
            }
            root.addView(title);
        }
        if (builder.message != null) {
            TextView message = new TextView(context);
            message.setText(builder.message);
            message.setPadding(0, 0, 0, pad);
            root.addView(message);
        }
        if (!builder.items.isEmpty()) {
            GridView items = new GridView(context);
            items.setNumColumns(builder.grid ? 3 : 1);
            items.setAdapter(new ArrayAdapter<MenuItem>(context, 0, builder.items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    MenuItem item = getItem(position);
                    TextView view = new TextView(getContext());
                    view.setText(item.getTitle());
                    view.setPadding(pad, pad, pad, pad);
                    view.setCompoundDrawablePadding(pad);
                    view.setGravity(builder.grid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                    if (builder.grid) {
                        view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                    } else {
                        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                    }
                    return view;
                }
            });
            items.setOnItemClickListener((parent, view, position, id) -> {
                if (builder.listener != null) {
                    builder.listener.onSelect(this, builder.items.get(position), null);
                }
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                dismiss();
            });
            root.addView(items);
        }
        setContentView(root);
        setCancelable(builder.cancelable);
        if (builder.listener != null) {
            setOnShowListener(dialog -> builder.listener.onShow(this, null));
            setOnDismissListener(dialog -> builder.listener.onDismiss(this, null, dismissEvent));
        }
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> items = new ArrayList<>();
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;
        private boolean grid;
        private boolean cancelable = true;
        private SheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addMenuItem(MenuItem item) {
            items.add(item);
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(this);
        }

        public Builder grid() {
            grid = true;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The title's icon; tint may be null. */
        public Builder setIcon(int drawableRes, ColorStateList tint) {
            icon = ContextCompat.getDrawable(context, drawableRes);
            if (icon != null && tint != null) {
                icon.setTintList(tint);
            }
            return this;
        }

        public Builder setListener(SheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMessage(int messageRes) {
            message = context.getString(messageRes);
            return this;
        }

        /** Adds the visible items of a menu resource. */
        public Builder setSheet(int menuRes) {
            MenuBuilder menu = new MenuBuilder(context);
            new MenuInflater(context).inflate(menuRes, menu);
            items.addAll(menu.getVisibleItems());
            return this;
        }

        public Builder setTitle(int titleRes) {
            title = context.getString(titleRes);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}
