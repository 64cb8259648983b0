/*
 * Binds the spacer row by giving its view a one-pixel minimum width and height; it shows no data.
 */
package profile;

import android.view.View;

public class SpacerViewHolder extends BaseViewHolder {


    private View itemView;


    public SpacerViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    @Override
    public void bind(Item item) {
        this.itemView.setMinimumWidth(1);
        this.itemView.setMinimumHeight(1);
    }
}
