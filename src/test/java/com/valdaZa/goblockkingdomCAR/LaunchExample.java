/*
 * Starts the app's launch activity under Robolectric against the test server and follows each
 * activity it starts. The flow signs in through the sign-in screen's fields and button, then opens
 * the first product of the partner screen. start builds each activity from its intent and runs the
 * looper for five seconds. It then prints the activity's visible text and hints, depth-first, to
 * standard output. The run passes unless an activity class cannot be found or a view is missing.
 */
package com.valdaZa.goblockkingdomCAR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as a launcher would, under Robolectric, against the stand-in server,
 * and prints what each screen shows. Run: mvn -q test -Dtest=LaunchExample
 */
public class LaunchExample extends ServerTestBase {

    @Test
    public void launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // With no stored login, the main activity starts the sign-in screen, which is read from
        // its started intents.
        Activity main = start(launch);

        Activity signIn = start(shadowOf(main).getNextStartedActivity());
        System.out.println("Signing in as the seed user partner@example.com");
        ((EditText) signIn.findViewById(R.id.login_email)).setText("partner@example.com");
        ((EditText) signIn.findViewById(R.id.login_password)).setText("partner123");
        signIn.findViewById(R.id.login_button).performClick();
        // The result is ignored. If no activity starts within five seconds, the next line gets
        // null and throws.
        waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity partner = start(shadowOf(signIn).getNextStartedActivity());

        System.out.println("Opening the first product in the list editor");
        ListView products = (ListView) partner.findViewById(R.id.product_list);
        // Clicks the first visible row of the product list, so the list must have loaded at least
        // one row.
        products.getChildAt(0).performClick();
        start(shadowOf(partner).getNextStartedActivity());
    }

    /** Starts the activity that the intent names, waits for its requests and prints its screen. */
    static Activity start(Intent intent) {
        Activity activity;
        try {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The condition never holds, so this always runs the main looper for the full five
        // seconds, giving the screen's requests time to be answered.
        waitUntil(() -> false);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, or the hint in brackets when the text is empty. A view with neither
            // prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so every line gets the same prefix whatever
                // the nesting depth.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
