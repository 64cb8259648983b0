/*
 * Shows the bundled licenses.json asset as a scrolling list inside a dialog fragment. onCreateView
 * reads the asset as UTF-8 text, turns each entry of its "libraries" array into a License from its
 * name and its Base64Utils-decoded "license" field, and hands the list to LicenseAdapter, which
 * binds each License to a license_item row. Any failure while reading or parsing shows a short
 * toast and returns the RecyclerView with no adapter, so the dialog opens empty.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.Base64Utils;
import app.image.ImageUtils;

import de.quatanor.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensesFragment extends DialogFragment {

    /**
     * Returns null, after printing the stack trace, when opening or reading the asset throws
     * IOException.
     */
    public final String readLicensesFile() {
        try {
            InputStream is = getResources().getAssets().open("licenses.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is built in code and is the whole dialog content; no layout is inflated
        // for it.
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());

        try {
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

            // Add some padding on each side, 16 dp in pixels
            int padding = (int) ImageUtils.dpToPx(16.0F, inflater.getContext());

            // Only left and right padding change; top and bottom keep the view's existing values.
            recyclerView.setPadding(padding, recyclerView.getPaddingTop(),
                    padding, recyclerView.getPaddingBottom());

            // Set a minimum height of 400dp and a minimum width of 300dp
            recyclerView.setMinimumHeight((int) ImageUtils.dpToPx(400.0F, inflater.getContext()));
            recyclerView.setMinimumWidth((int) ImageUtils.dpToPx(300.0F, inflater.getContext()));

            // Parsing is inside the try, so a malformed file ends in the toast below rather than
            // in a crash.
            JSONObject licensesJsonObject = new JSONObject(readLicensesFile());
            JSONArray librariesJsonArray = licensesJsonObject.getJSONArray("libraries");

            // Presized to the number of entries.
            ArrayList<License> libraries = new ArrayList<>(librariesJsonArray.length());

            for (int i = 0; i < librariesJsonArray.length(); i++) {
                JSONObject libraryJsonObject = librariesJsonArray.getJSONObject(i);

                // optString returns an empty string for a missing name or license field instead of
                // throwing, so an incomplete entry still yields a row.
                libraries.add(new License(libraryJsonObject.optString("name"), Base64Utils.decodeBase64(libraryJsonObject.optString("license"))));
            }

            // The adapter is set only when every entry parsed; a single entry that is not a JSON
            // object aborts the whole list.
            recyclerView.setAdapter(new LicenseAdapter(libraries));

        } catch (Exception e) {
            e.printStackTrace();
            // After the toast the view is still returned, so the dialog shows with no rows.
            Toast.makeText(getContext(), "Error processing data.", Toast.LENGTH_SHORT).show();
        }

        return recyclerView;
    }

    public class LicenseViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView text;

        public LicenseViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.license_title);
            text = itemView.findViewById(R.id.license_text);
        }

        public void bind(License license) {
            title.setText(license.getName());
            text.setText(license.getLicense());
        }
    }

    public class LicenseAdapter extends RecyclerView.Adapter<LicenseViewHolder> {

        public ArrayList<License> licenses;

        public LicenseAdapter(ArrayList<License> licenses) {
            this.licenses = licenses;
        }

        @Override
        public void onBindViewHolder(LicenseViewHolder holder, int position) {
            holder.bind(licenses.get(position));
        }

        @Override
        public LicenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LicenseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.license_item,
                    parent, false));
        }

        @Override
        public int getItemCount() {
            return licenses.size();
        }
    }

    public static class License {
        public String name;
        public String text;

        public License(String name, String text) {
            this.name = name;
            this.text = text;
        }

        /**
         * Returns the decoded license text stored as text.
         */
        public String getLicense() {
            return text;
        }

        public String getName() {
            return name;
        }
    }
}
