/*
 * Robolectric tests of signing in against the test server. Each test starts at the main activity,
 * which finishes and hands over to the sign-in screen. The tests then check the outcomes: a stored
 * login and landing on the main screen, a server error toast with nothing stored, a refusal before
 * any request when a field is empty, and the retry policies the AppController gives requests.
 */
package com.valdaZa.goblockkingdomCAR.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.ServerTestBase;
import com.valdaZa.goblockkingdomCAR.act.aut.LgnAct;
import com.valdaZa.goblockkingdomCAR.act.main.MainAct;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppSettings;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StartTest extends ServerTestBase {

    /**
     * With no stored login, the main activity must finish and start LgnAct. The sign-in screen is
     * built from that started intent.
     */
    private LgnAct signInScreen() {
        Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(LgnAct.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LgnAct.class, next).setup().get();
    }

    private static void signIn(LgnAct screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.login_email)).setText(email);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        ((Button) screen.findViewById(R.id.login_button)).performClick();
    }

    @Test
    public void signedOutStartSignsInAndLandsOnMain() {
        final LgnAct screen = signInScreen();
        signIn(screen, "partner@example.com", "partner123");

        // Success is seen as the sign-in screen starting its next activity within five seconds.
        assertTrue(waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isLoggedIn());
        // Exactly one login request, so the sign-in was not sent twice or retried.
        assertEquals(1, requests("login").size());
        // The stored token must differ from "-" once signed in.
        assertNotEquals("-", prefs.getUserToken());

        MainAct main = Robolectric.buildActivity(MainAct.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.container));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndSavesNothing() {
        LgnAct screen = signInScreen();
        signIn(screen, "partner@example.com", "wrong");

        // The toast text is the server's own message. After the failure the button is enabled
        // again, so the user can retry.
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefsStore(screen).isLoggedIn());
        assertTrue(screen.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LgnAct screen = signInScreen();
        signIn(screen, "partner@example.com", "");

        // Always runs the looper the full five seconds, so a request sent by mistake would have
        // time to reach the server and show in the log.
        waitUntil(() -> false);
        assertTrue(requests("login").isEmpty());
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.login_password_layout)).getError());
    }

    @Test
    public void aRequestThatTimesOutFailsBackInsteadOfBeingRetriedForever() {
        StringRequest shortRetry = new StringRequest(AppSettings.serverUrl, null, null);
        StringRequest longRetry = new StringRequest(AppSettings.serverUrl, null, null);
        // Cancelled before being queued, so the queue never sends them. Only the retry policies
        // the two add methods attach are under test.
        shortRetry.cancel();
        longRetry.cancel();
        AppController.getInstance().addShortRetryRequest(shortRetry, null);
        AppController.getInstance().addLongRetryRequest(longRetry, null);
        for (StringRequest request : Arrays.asList(shortRetry, longRetry)) {
            TimeoutError timeout = new TimeoutError();
            try {
                // retry rethrows the given error once the policy allows no further attempt. Any
                // normal return means the request would be sent again, which fails the test.
                request.getRetryPolicy().retry(timeout);
                fail("The request is tried again");
            } catch (VolleyError e) {
                // Must be the same TimeoutError instance, not a wrapped or new error.
                assertSame(timeout, e);
            }
        }
    }
}
