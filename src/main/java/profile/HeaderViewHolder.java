/*
 * Binds the header row. It fills in the name, the rank text and the avatar. An avatar tap reports
 * the user to the item's listener. When the user has a header image, a Picasso-loaded banner is
 * shown and the layout is shifted to make room for it.
 */
package profile;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Guideline;

import com.squareup.picasso.Picasso;

import app.image.ImageUtils;

import de.quatanor.R;

public class HeaderViewHolder extends BaseViewHolder {


    private TextView nameView;
    private TextView rankView;
    private AppCompatImageView imageView;
    private AppCompatImageView headerView;

    private Guideline guideline;


    public HeaderViewHolder(View itemView) {
        super(itemView);

        this.nameView = itemView.findViewById(R.id.user_name);
        this.rankView = itemView.findViewById(R.id.user_rank);
        this.imageView = itemView.findViewById(R.id.user_image);
        this.headerView = itemView.findViewById(R.id.header);

        this.guideline = itemView.findViewById(R.id.guideline);
    }


    @Override
    public void bind(Item item) {
        bindHeader((HeaderItem) item);
    }

    private void bindHeader(HeaderItem item) {

        this.nameView.setText(item.getUser().getName());
        this.rankView.setText(item.getUser().getRank());
        ImageUtils.loadImageWithSize(this.imageView.getContext(), item.getUser().getImageUrl(), item.getUser().getName(), item.getUser().getState(), this.imageView);



        // make the avatar clickable if an image is set
        if (item.getUser().getImageUrl() != null) {
            this.imageView.setOnClickListener(v -> onUserClicked(item, v));
        }

        // When there is a banner, the guideline moves to 15% of the layout and the name and rank
        // are drawn in white over the image.
        if (item.getUser().getImageHeader() != null) {
            this.guideline.setGuidelinePercent(0.15f);
            this.nameView.setTextColor(Color.WHITE);
            this.rankView.setTextColor(Color.WHITE);

            int width = this.imageView.getContext().getResources().getDisplayMetrics().widthPixels;
            // The banner is requested at screen width and 70% of that width as height. For
            // example, a 1080-pixel-wide screen asks for 1080 by 756. Low priority ranks it behind
            // normal-priority Picasso requests.
            int height = (int) (width * 0.7);

            Picasso.get().load(item.getUser().getImageHeader()).priority(Picasso.Priority.LOW).resize(width, height).into(this.headerView);
        }
    }

    private void onUserClicked(HeaderItem item, View v) {
        // getAdapterPosition returns NO_POSITION (-1) if the row has already left the adapter by
        // the time the tap is handled.
        item.getClickListener().onItemClick(getAdapterPosition(), item.getUser());
    }
}
