/*
 * Starts the app from its launcher activity under Robolectric, with real pixel drawing on a
 * 360×640 dp xhdpi screen. start checks that, with no session, the launcher finishes and hands
 * over to LoginActivity, then prints that screen's texts and saves its window through writePng.
 * savedSessionGoesHome first registers and signs in a user on the test server, so the same launch
 * must land on HomeActivity with that user's id.
 */
package com.selbera.android;

import static com.selbera.android.AccountTestSupport.launch;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.textsOnScreen;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.StandInTest;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * J1, and the start command (README): the manifest's launcher against the API stand-in. With no
 * saved session it leads to the login screen, whose texts are printed and whose picture is written
 * to start-screen.png in the build folder; a saved session leads to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends StandInTest {

    @Test
    public void start() throws Exception {
        Activity splash = launch();
        // The splash must be finishing once the login screen follows, so Back cannot return to it.
        LoginActivity login = next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
        waitFor(() -> login.findViewById(R.id.bt_login) != null);

        List<String> texts = textsOnScreen(login);
        System.out.println("Screen " + login.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The PNG goes into the directory one level above the one holding the test resource
        // robolectric.properties.
        File png = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(),
                "start-screen.png");
        writePng(login, png);
        System.out.println("Picture: " + png);
        assertTrue(texts.contains(login.getString(R.string.forgot_password)));
    }

    @Test
    public void savedSessionGoesHome() throws Exception {
        // Signing in before launch stores the session that makes the splash open HomeActivity
        // instead of the login screen.
        String uid = server.addUser("+8613800000009", "secret", "Saved");
        signIn("+8613800000009", "secret");

        Activity splash = launch();
        next(splash, HomeActivity.class);
        assertTrue(uid.equals(UserManager.getInstance().getUserId()));
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi (2 px per dp) the 360×640 dp
        // screen is 720×1280 px. Drawing yields real pixels only because of the NATIVE graphics
        // mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 changes nothing; try-with-resources closes the file
            // even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
