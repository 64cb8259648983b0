/*
 * Shows Donator entries in a RecyclerView as buttons from the donator_button layout. Each button
 * is labelled with the donator's name, coloured by ApiClient from its state, and enabled according
 * to isEnabled. Holders created in onCreateViewHolder override the click hook, so a tap asks the
 * MainActivity to show that donator's profile fragment.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;

import app.api.ApiClient;
import profile.ProfileFragment;

public class DonatorAdapter extends RecyclerView.Adapter<DonatorAdapter.DonatorHolder> {
    public MainActivity activity;
    public ArrayList<Donator> donators;

    public static class DonatorHolder extends RecyclerView.ViewHolder {
        public Button button;

        public void bind(final Donator donator) {
            this.button.setText(donator.getName());
            this.button.setBackgroundColor(ApiClient.getStateColor(donator.getState()));
            this.button.setEnabled(donator.isEnabled());
            // Every bind installs a fresh listener that captures this donator, so a recycled
            // holder opens the entry it currently shows.
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDonatorClicked(donator);
                }
            });
        }

        /**
         * Does nothing in the base holder; the holders built in onCreateViewHolder override it so
         * taps have an effect.
         */
        public void onDonatorClicked(Donator donator) {
        }

        public DonatorHolder(View view) {
            super(view);
            this.button = (Button) view.findViewById(R.id.donator_button);
        }
    }

    public DonatorAdapter(ArrayList<Donator> donators, MainActivity activity) {
        this.donators = donators;
        this.activity = activity;
    }

    // Accessor used by the anonymous view holder to reach the hosting activity
    public static MainActivity getActivity(DonatorAdapter adapter) {
        return adapter.activity;
    }

    @Override
    public DonatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.donator_button, parent, false);
        return new DonatorHolder(v) {
            @Override
            public void onDonatorClicked(Donator donator) {
                // The fragment tag is "U" followed by the user id, so a donator with user id 42
                // gives the tag U42.
                DonatorAdapter.getActivity(DonatorAdapter.this).replaceFragment(ProfileFragment.newInstanceById(donator.getUserId()), "U" + donator.getUserId());
            }
        };
    }

    @Override
    public void onBindViewHolder(DonatorHolder holder, int position) {
        holder.bind(this.donators.get(position));
    }

    @Override
    public int getItemCount() {
        return this.donators.size();
    }
}
