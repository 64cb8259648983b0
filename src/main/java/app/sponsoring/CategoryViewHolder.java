/*
 * Fills a category header row with its item's title and color. bind casts without checking, so the
 * adapter must pair this holder only with CategoryItem entries.
 */
package app.sponsoring;

import android.view.View;
import android.widget.TextView;

import de.quatanor.R;

public class CategoryViewHolder extends BaseViewHolder {
    public TextView titleView;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.title);
    }

    @Override
    public void bind(AdapterItem item) {
        bindCategory((CategoryItem) item);
    }

    public final void bindCategory(CategoryItem item) {
        this.titleView.setText(item.getTitle());
        this.titleView.setTextColor(item.getColor());
    }
}
