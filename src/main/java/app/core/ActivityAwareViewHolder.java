/*
 * A RecyclerView view holder with an empty onActivityAttached hook that subclasses may override to
 * receive an Activity.
 */
package app.core;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ActivityAwareViewHolder extends RecyclerView.ViewHolder {

    public ActivityAwareViewHolder(View itemView) {
        super(itemView);
    }

    public void onActivityAttached(Activity activity) {

    }

}
