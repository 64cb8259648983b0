/*
 * Lets the user pick a gender by tapping one of two image buttons. Each tap starts a thread that
 * locks both buttons and sends the code as the "gender" setting. Back on the main thread, it then
 * either closes the dialog on success, or unlocks the buttons and shakes the dialog on refusal or
 * error. The handler and api the thread uses are set in onCreateView.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.api.ApiClient;
import app.core.Base64Utils;

import org.json.JSONObject;

public class GenderDialogFragment extends androidx.fragment.app.DialogFragment {
    public ImageButton maleButton;
    public ImageButton femaleButton;
    public Handler handler;
    public ApiClient api;

    public class GenderUpdateThread extends Thread {
        public String gender;

        public GenderUpdateThread(String gender) {
            this.gender = gender;
        }

        @Override
        public void run() {
            try {
                // The thread does not touch views itself; enabling and disabling go through the
                // handler created on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        maleButton.setEnabled(false);
                        femaleButton.setEnabled(false);
                    }
                });

                // The code is sent base64-encoded, with "integer" as its declared type.
                final String json = api.setSettingsKey("gender", Base64Utils.encodeBase64(gender), "integer");

                final JSONObject root = new JSONObject(json);

                // A missing "check" counts as a refusal.
                if (root.optBoolean("check", false)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may already be gone when the reply arrives, and
                            // dismissing it is then skipped.
                            if (isAdded()) dismiss();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            maleButton.setEnabled(true);
                            femaleButton.setEnabled(true);
                            // Shakes the whole dialog content to signal that nothing was saved.
                            YoYo.with(Techniques.Shake).playOn(getView());
                        }
                    });
                }
            } catch (Exception e) {
                // Network and parse failures get the same feedback as a refusal.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        maleButton.setEnabled(true);
                        femaleButton.setEnabled(true);
                        YoYo.with(Techniques.Shake).playOn(getView());
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.select_gender_dialog, container, false);

        handler = new Handler();
        api = ((MainActivity) getActivity()).getApi();
        maleButton = view.findViewById(R.id.sgd_male);
        femaleButton = view.findViewById(R.id.sgd_female);

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "1" goes with the male button and "2" with the female one.
                new GenderUpdateThread("1").start();
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GenderUpdateThread("2").start();
            }
        });

        return view;
    }
}
