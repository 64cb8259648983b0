/*
 * Entry point for text shared from other apps and for links opened with a view intent; every path
 * ends by finishing this activity. Shared text is forwarded only while MainActivity is in the
 * foreground, with extras that tell it to open the add-joke screen. A view intent passes the
 * link's last path segment, for example 42 for /joke/42, as a joke id to LoaderActivity. Missing
 * actions, empty text and other actions produce a toast instead.
 */
package de.quatanor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.quatanor.loader.LoaderActivity;

public class ShareActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || intent.getAction() == null) {
            Toast.makeText(this, "Invalid operation", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SENDTO)) {
            if (MainActivity.foreground) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null && !"".equals(text)) {
                    Intent addJokeIntent = new Intent(this, MainActivity.class);
                    addJokeIntent.putExtra("quatanor_goto", "MAIN_ADD_JOKE");
                    addJokeIntent.putExtra("quatanor_joke", text);
                    // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                    // starting a new one, so the extras reach the screen that is already running.
                    addJokeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(addJokeIntent);
                    finish();
                } else {
                    Toast.makeText(this, "Unable to process data.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, "dA is not running!\nLaunch the app first.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
            String jodId = intent.getData().getLastPathSegment();
            Intent jokeIntent = new Intent(this, LoaderActivity.class);
            jokeIntent.putExtra("quatanor_goto", "MAIN_VIEW_JOKE");
            jokeIntent.putExtra("quatanor_joke", jodId);
            startActivity(jokeIntent);
            finish();
        } else {
            Toast.makeText(this, "You may not launch this activity with the current intent.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

}
