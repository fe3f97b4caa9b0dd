package com.valdaZa.goblockkingdomCAR.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.ServerTestBase;
import com.valdaZa.goblockkingdomCAR.act.aut.LgnAct;
import com.valdaZa.goblockkingdomCAR.act.main.MainAct;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ServerTestBase {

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

        assertTrue(waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isLoggedIn());
        assertEquals(1, requests("login").size());
        assertNotEquals("-", prefs.getUserToken());

        MainAct main = Robolectric.buildActivity(MainAct.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.container));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndSavesNothing() {
        LgnAct screen = signInScreen();
        signIn(screen, "partner@example.com", "wrong");

        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefsStore(screen).isLoggedIn());
        assertTrue(screen.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LgnAct screen = signInScreen();
        signIn(screen, "partner@example.com", "");

        waitUntil(() -> false);
        assertTrue(requests("login").isEmpty());
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.login_password_layout)).getError());
    }
}
