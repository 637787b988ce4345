/*
 * Builds the sign-in screen through Robolectric's full lifecycle and checks that it runs under
 * AppController, with an email field and three visible sign-in buttons. It then prints the
 * StubServer base URL, the screen's class name and the screen's text to the test log.
 */
package org.altano.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.altano.app.activities.SignInActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: the launcher opens under AppController and prints what the screen shows. */
public class StartTest extends AppTest {

    @Test
    public void signInScreenOpensFromTheLauncher() {
        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof AppController);
        assertTrue(activity.findViewById(R.id.email) instanceof EditText);
        for (int id : new int[]{R.id.btnSignin, R.id.btnGoogle, R.id.btnFB}) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            // isShown also needs every parent to be visible, so a button inside a hidden layout
            // fails here even though assertNotNull passes.
            assertTrue(button.isShown());
        }
        System.out.println("Stub server: " + server.baseUrl());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.print(screenText(activity.getWindow().getDecorView()));
    }
}
