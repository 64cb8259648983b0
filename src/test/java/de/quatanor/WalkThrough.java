package de.quatanor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import de.quatanor.loader.LoaderActivity;
import de.quatanor.loader.LoginActivity;

/**
 * Starts the program as a user does and walks a first start to the main screen: the stand-in server, then the app
 * from its launcher; registers a new account on the login screen. Prints the texts of each screen it reaches and
 * saves a picture of it under target/walk/. Run only when asked:
 * {@code mvn -B test -Dtest=WalkThrough -Dwalk=true}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalkThrough {
    @Rule public final StandInRule standIn = new StandInRule();
    private final File dir = new File("target/walk");
    private int screen;

    @Test
    public void firstStart() throws IOException {
        Assume.assumeTrue("run with -Dwalk=true", Boolean.getBoolean("walk"));
        dir.mkdirs();
        System.out.println("Stand-in server at " + StandInRule.server().address());

        LoaderActivity loader = standIn.launch(standIn.launcherIntent());
        System.out.println("\n== Launcher: " + loader.getClass().getSimpleName() + " (first start: on to the login)");
        LoginActivity login = standIn.next(LoginActivity.class);
        show("LoginActivity", login.getWindow().getDecorView());

        login.emailInput.setText("walker@example.org");
        login.passwordInput.setText("secret1");
        login.registerButton.performClick();
        login.repeatInput.setText("secret1");
        login.usernameInput.setText("Walker");
        login.tosCheckBox.performClick();
        show("LoginActivity register form", login.getWindow().getDecorView());

        login.registerButton.performClick();
        Dialog registered = standIn.awaitDialog(login.getString(R.string.code_register_confirm_title));
        show("LoginActivity registered dialog", registered.getWindow().getDecorView());
        ((MaterialDialog) registered).getActionButton(DialogAction.POSITIVE).performClick();

        loader = standIn.next(LoaderActivity.class);
        show("LoaderActivity", loader.getWindow().getDecorView());

        MainActivity main = standIn.next(MainActivity.class);
        long loaded = System.currentTimeMillis() + 2000;
        standIn.await("the home screen's data", () -> System.currentTimeMillis() > loaded);
        show("MainActivity drawer", main.getWindow().getDecorView());
        main.drawer.closeDrawer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("MainActivity home", main.getWindow().getDecorView());
        assertTrue(main.drawer.getDrawerItem(1L) != null);
        System.out.println("\nReached the main screen. Pictures in " + dir.getAbsolutePath());
    }

    /** Prints the texts a user sees in the window and saves a picture of it. */
    private void show(String name, View root) throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        root.jumpDrawablesToCurrentState();
        File file = new File(dir, (++screen) + "-" + name.replaceAll("[^A-Za-z]+", "-") + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first pass lets running animations (the drawer sliding shut) compute their end state.
        root.draw(new Canvas(bitmap));
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\n== Screen " + screen + ": " + name + " -> " + file);
        for (String text : StandInRule.visibleTexts(root)) System.out.println("   " + text.replace('\n', ' '));
    }
}
