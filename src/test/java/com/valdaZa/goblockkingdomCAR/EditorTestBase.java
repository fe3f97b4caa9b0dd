/*
 * Base class for tests of the list editor under Robolectric, each test run against a fresh server
 * from ServerTestBase and signed in first. The helpers open the editor and find the form on its
 * current page, then fill fields, drive pickers and dialogs, and supply a real image for upload.
 * Each step idles the main looper so fragment transactions and clicks take effect before the next
 * one. saveLeavingDuringUploads and saved work with the server's state and its lock on the backend
 * to check what a save sent and stored.
 */
package com.valdaZa.goblockkingdomCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Drives the list editor, signed in as the seed user, against the stand-in server. Native graphics
 * let the forms show the cropped images again when they resume.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestBase extends ServerTestBase {

    /** The editor that open started last. */
    protected static ActivityController<? extends MyListActivity> editor;

    @Before
    public void signIn() {
        new PrefsStore(RuntimeEnvironment.getApplication()).saveLogin("token-partner-1");
    }

    /** Starts the editor with the component and one more extra, and waits for its form. */
    protected static MyListActivity open(Class<? extends MyListActivity> type, String componentViewUid, String key, String value) {
        return open(type, componentViewUid, key, value, null);
    }

    /** The same, with the extras given too. */
    protected static MyListActivity open(Class<? extends MyListActivity> type, String componentViewUid, String key, String value,
                                         Intent extras) {
        // The component's view uid is always sent. The key and value vary by test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, componentViewUid).putExtra(key, value);
        // putExtras is applied last, so its entries overwrite the component uid or key if they use
        // the same names.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() drives create, start, resume and visible. The controller is also kept in editor
        // for later lifecycle steps.
        editor = Robolectric.buildActivity(type, intent).setup();
        final MyListActivity activity = editor.get();
        // Fails the test if no form page appears within waitUntil's five seconds.
        assertTrue(waitUntil(() -> shownForm(activity) != null));
        return activity;
    }

    /** The form on the editor's current tab. */
    protected static Fragment shownForm(MyListActivity activity) {
        Fragment editorFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = activity.findViewById(R.id.form_pager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which is
        // why this tag finds the page at the current item. The result is null until both the
        // editor fragment and the pager exist.
        return editorFragment == null || pager == null ? null : editorFragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.form_pager + ":" + pager.getCurrentItem());
    }

    protected static void type(Fragment form, int field, String text) {
        ((EditText) form.getView().findViewById(field)).setText(text);
    }

    /** Opens the picker with the form's button and picks the row. */
    protected static void pick(Fragment form, int button, int row) {
        // The first idle lets the picker's fragment transaction commit, so picker_list can be
        // found in the activity.
        form.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) form.getActivity().findViewById(R.id.picker_list)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button of the dialog that shows last, the library's AlertDialog or the platform's (a time picker). */
    protected static void answer(int button) {
        // The two AlertDialog classes are unrelated types, so the dialog is cast by its runtime
        // class. button is a DialogInterface constant such as BUTTON_POSITIVE.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real image in the cache folder, as the cropper leaves it. */
    protected static Uri imageFile() throws Exception {
        // The name is fixed and the copy replaces any earlier file, so repeated calls return the
        // same Uri with fresh bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        try (InputStream in = EditorTestBase.class.getResourceAsStream("/images/seed.png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file);
    }

    /**
     * Saves with the check item and leaves the screen while the server holds the image uploads
     * that follow the save (sent to the endpoint given); comes back once the server answers them.
     */
    protected void saveLeavingDuringUploads(ActivityController<? extends MyListActivity> screen, String save) throws Exception {
        final MyListActivity activity = screen.get();
        // Counts the requests to the endpoint before the click. The loop below then waits for one
        // more, which means the save has been sent.
        int sent = requests(save).size();
        shadowOf(activity).clickMenuItem(R.id.check);
        while (requests(save).size() == sent) {
            Thread.sleep(10);
        }
        // The server answers while holding this same monitor. Holding it here keeps the image
        // uploads waiting until the block ends.
        synchronized (server.backend()) {
            // Arrays.toString renders the flags as text like [false, true], so this holds once any
            // slot has an upload in flight. Idling the looper while the lock is held is what lets
            // the form start those uploads.
            assertTrue(waitUntil(() -> Arrays.toString(activity.getList().imageUploading).contains("true")));
            screen.pause().stop();
        }
        // Leaving the block releases the held uploads, and the screen is then restarted and
        // resumed.
        screen.restart().resume();
    }

    /** Waits for the screen to close with RESULT_OK; returns the list with the title, its main image stored. */
    protected JSONObject saved(Activity activity, String title) throws Exception {
        // Both checks need the screen to have finished with RESULT_OK.
        assertTrue(waitUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server's stored lists are searched by title. The first match is returned, and a
        // missing one ends in the AssertionError below.
        JSONArray lists = server.backend().state().getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            if (title.equals(lists.getJSONObject(i).optString("title"))) {
                // The first entry of "images" must be non-empty, meaning the main image's upload
                // reached the server.
                assertFalse(lists.getJSONObject(i).getJSONArray("images").getString(0).isEmpty());
                return lists.getJSONObject(i);
            }
        }
        throw new AssertionError("No list titled " + title);
    }
}
