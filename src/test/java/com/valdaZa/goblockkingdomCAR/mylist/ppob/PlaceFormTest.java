/*
 * Covers the place form: origin picking through PlacePickerAct, the style spinner, and the paged
 * child lists under a place. Results from launched screens are handed back with receiveResult,
 * using the intent the form started so the pending request matches. Paged loads are awaited with
 * waitUntil on the adapter count or the request log. idle runs queued main-looper work so spinner
 * selections reach the draft before it is read.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.PlacePickerAct;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PlaceFormTest extends EditorTestBase {

    @Test
    public void createPlaceWithAnOriginFromThePicker() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-place", AppUtils.EXTRA_COMPONENT_TYPE, "4");
        Fragment form = shownForm(activity);
        activity.getList().categoryIndex = 3;
        activity.getList().subCategoryIndex = 0;
        type(form, R.id.list_name, "Night market");
        type(form, R.id.list_description, "Street food after dark.");
        // Each flag is clicked once to turn it on; both are sent as "1" on save.
        form.getView().findViewById(R.id.list_hide_image_flag).performClick();
        form.getView().findViewById(R.id.list_origin_flag).performClick();
        // The origin button starts PlacePickerAct for a result.
        form.getView().findViewById(R.id.list_origin_button).performClick();

        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        PlacePickerAct picker = Robolectric.buildActivity(PlacePickerAct.class, pick.intent).setup().get();
        ((EditText) picker.findViewById(R.id.place_address)).setText("Jl. Asia Afrika 8");
        ((EditText) picker.findViewById(R.id.place_latitude)).setText("-6.9218");
        ((EditText) picker.findViewById(R.id.place_longitude)).setText("107.6071");
        // Confirming the picker finishes it, with the typed address and coordinates as its result.
        shadowOf(picker).clickMenuItem(R.id.check);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Spinner position 2 is saved as style "2".
        style(form).setSelection(2);
        activity.getList().imageUris[0] = imageFile();
        saveLeavingDuringUploads(editor, "create_my_list_place");

        JSONObject list = saved(activity, "Night market");
        assertEquals("cmp-place", list.getString("component_view_uid"));
        assertEquals("1", list.getString("hide_image_flag"));
        assertEquals("1", list.getString("set_origin_flag"));
        assertEquals("Jl. Asia Afrika 8", list.getString("origin_address"));
        assertEquals("-6.9218", list.getString("origin_lat"));
        assertEquals("107.6071", list.getString("origin_lng"));
        assertEquals("2", list.getString("style"));
    }

    @Test
    public void updatePlaceKeepsThePickedStyleOverAResume() throws Exception {
        // Built through a controller rather than open, so the test can pause and resume this same
        // instance.
        ActivityController<MyListUpdateActivity> screen = Robolectric.buildActivity(MyListUpdateActivity.class, new Intent()
                .putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, "cmp-place").putExtra(AppUtils.EXTRA_VIEW_UID, "lst-place-1")).setup();
        MyListActivity activity = screen.get();
        // The form appears only after the list has loaded from the server.
        assertTrue(waitUntil(() -> shownForm(activity) != null));
        Fragment form = shownForm(activity);
        type(form, R.id.list_name, "Old Bandung market");
        style(form).setSelection(4);
        // Idling lets the spinner's selection callback run before the pause.
        idle();
        // The pause and resume must not reset the style to the one loaded from the server.
        screen.pause().resume();
        activity.getList().imageUris[1] = imageFile();
        saveLeavingDuringUploads(screen, "update_my_list_place");

        assertTrue(waitUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject list = server.backend().list("lst-place-1");
        assertEquals("Old Bandung market", list.getString("title"));
        assertEquals("4", list.getString("style"));
        // The origin, never touched here, is kept from the stored list.
        assertEquals("Jl. Braga 1, Bandung", list.getString("origin_address"));
    }

    @Test
    public void childrenLoadPageByPageAndReloadAfterAnEdit() {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-place", AppUtils.EXTRA_VIEW_UID, "lst-place-1");
        final Fragment form = shownForm(activity);
        View more = form.getView().findViewById(R.id.my_component_list_form_reload_button);
        // The first page shows two children, and the more button stays visible while another page
        // may exist.
        assertEquals(2, children(form, R.id.list_grid).getCount());
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        assertTrue(waitUntil(() -> children(form, R.id.list_grid).getCount() == 3));
        // After the third child no page is left, so the button becomes INVISIBLE.
        assertEquals(View.INVISIBLE, more.getVisibility());
        // With style 4 the children are read from the view with id list instead of list_grid.
        style(form).setSelection(4);
        idle();
        // Position 2 is the third child, lst-place-child-3.
        children(form, R.id.list).performItemClick(null, 2, 2);

        IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyListUpdateActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("lst-place-child-3", edit.intent.getStringExtra(AppUtils.EXTRA_VIEW_UID));
        // RESULT_OK from the child editor makes the form drop its pages and load again from page
        // "0". The list is back to two rows, with the more button shown.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertTrue(waitUntil(() -> requests("view_my_list_children").size() == 2 && children(form, R.id.list).getCount() == 2));
        assertEquals("0", requests("view_my_list_children").get(1).get("currentPage"));
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    @Test
    public void childAddedFromThePlaceIsLinkedToIt() throws Exception {
        // A fourth child fills the second page, so the one added here starts a third.
        server.backend().state().getJSONArray("lists").put(
                new JSONObject(server.backend().list("lst-place-child-3").toString()).put("view_uid", "lst-place-child-4"));
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-place", AppUtils.EXTRA_VIEW_UID, "lst-place-1");
        // The add button starts the create screen with this place as the preset parent.
        shownForm(activity).getView().findViewById(R.id.list_fab).performClick();
        IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyListCreateActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("lst-place-1", add.intent.getStringExtra(AppUtils.EXTRA_PRESET_ID));

        // Started with the form's intent as is: the null adds no component, the preset is the one checked above.
        MyListActivity child = open(MyListCreateActivity.class, null, AppUtils.EXTRA_PRESET_ID, "lst-place-1", add.intent);
        Fragment form = shownForm(child);
        child.getList().categoryIndex = 0;
        child.getList().subCategoryIndex = 1;
        type(form, R.id.list_name, "Juice bar");
        type(form, R.id.list_description, "Fresh juice all day long.");
        child.getList().imageUris[0] = imageFile();
        // The saved child must carry the preset place as its parent.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.check));
        assertEquals("lst-place-1", saved(child, "Juice bar").getString("parent_view_uid"));

        // RESULT_OK reloads the children from page "0". A count of one shows that no children
        // request came before this reload.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertTrue(waitUntil(() -> requests("view_my_list_children").size() == 1));
        assertEquals("0", requests("view_my_list_children").get(0).get("currentPage"));
        final Fragment place = shownForm(activity);
        final View more = place.getView().findViewById(R.id.my_component_list_form_reload_button);
        // Each tap loads one more page: two pages of two give four rows, then the new child on a
        // third page makes five. The button must be visible again before each tap.
        for (final int shown : new int[] {4, 5}) {
            assertTrue(waitUntil(() -> more.getVisibility() == View.VISIBLE));
            more.performClick();
            assertTrue(waitUntil(() -> children(place, R.id.list_grid).getCount() == shown));
        }
        // The new child comes last, at index 4.
        assertEquals("Juice bar", ((MyListDraft) children(place, R.id.list_grid).getItemAtPosition(4)).title);
    }

    private static Spinner style(Fragment form) {
        return form.getView().findViewById(R.id.component_style_spinner);
    }

    /**
     * Typed as AdapterView because the same lookup serves both the grid and the list.
     */
    private static AdapterView<?> children(Fragment form, int id) {
        return form.getView().findViewById(id);
    }

    /**
     * Runs pending main-looper tasks, such as spinner selection callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
