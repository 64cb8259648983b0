/*
 * Shows DraftList.Draft options in a Spinner using the platform's simple item and dropdown
 * layouts, and passes only the chosen position on to a callback. ArrayAdapter fills each row's
 * text from the item's toString().
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

import app.model.DraftList;

public class OptionSpinnerAdapter extends ArrayAdapter<DraftList.Draft> {
    public OptionSpinnerAdapter(Context context, List<DraftList.Draft> options) {
        super(context, android.R.layout.simple_spinner_item, options);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public interface OnPositionSelectedCallback {
        public void onPositionSelected(int position);
    }

    /**
     * Adapts OnItemSelectedListener to OnPositionSelectedCallback, dropping the view and id; when
     * the selection is cleared, nothing is called.
     */
    public static class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public OnPositionSelectedCallback callback;

        public SpinnerItemSelectedListener(OnPositionSelectedCallback callback) {

            this.callback = callback;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            callback.onPositionSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
