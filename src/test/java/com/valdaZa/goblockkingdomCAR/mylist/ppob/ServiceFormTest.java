/*
 * Tests the service editor: working-hour schedules, a component change on update, a refused save,
 * and the check on enabled days. Each test opens a create or update screen through `open`, fills
 * the form and saves. It then reads what the fake backend stored or what `ShadowToast` last
 * showed. `fillNew` sets the fields a new service needs straight on `MyListActivity.getList()` and
 * the form, so the create tests differ only in their schedule input.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceFormTest extends EditorTestBase {

    @Test
    public void createSendsWorkingHoursAndImage() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-service", AppUtils.EXTRA_COMPONENT_TYPE, "2");
        MyListServiceFragment form = (MyListServiceFragment) shownForm(activity);
        // Both `createSendsWorkingHoursAndImage` and `enabledDayWithoutTimesIsRefused` start from
        // the same valid fields.
        fillNew(activity, form);
        click(form, R.id.list_service_schedule_working_hour);
        click(form, R.id.list_service_schedule_by_appointment);
        ListView days = form.getView().findViewById(R.id.list_service_schedule_working_hour_group);
        // Adapter position 0 is Monday, which the backend stores as `day_1`.
        View monday = days.getAdapter().getView(0, null, days);
        monday.findViewById(R.id.day_check).performClick();
        monday.findViewById(R.id.start_time).performClick();
        // Both time dialogs are confirmed without changes, so 8 and 17 below are the times they
        // opened with.
        answer(DialogInterface.BUTTON_POSITIVE);
        monday.findViewById(R.id.end_time).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        saveLeavingDuringUploads(editor, "create_my_list_service");

        JSONObject list = saved(activity, "Garden care");
        assertEquals(1, requests("create_my_list_service").size());
        assertEquals("2", list.getString("component_type"));
        assertEquals("cmp-service", list.getString("component_view_uid"));
        assertEquals("1", list.getString("working_hour"));
        assertEquals("1", list.getString("by_appointment"));
        assertEquals("1", list.getString("day_1"));
        assertEquals("8", list.getString("day1_start_hour"));
        assertEquals("17", list.getString("day1_end_hour"));
        // Only Monday was ticked. Tuesday goes out as `0`, and the minutes of days without times
        // go out as -1, as `day7_end_minute` shows.
        assertEquals("0", list.getString("day_2"));
        assertEquals("-1", list.getString("day7_end_minute"));
    }

    @Test
    public void updateSendsChangesAndTheMovedComponent() throws Exception {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-service", AppUtils.EXTRA_VIEW_UID, "lst-service-1");
        MyListServiceFragment2 form = (MyListServiceFragment2) shownForm(activity);
        activity.findViewById(R.id.component_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The component picker is a dialog, so its list is found through the latest `ShadowDialog`
        // once the looper has run.
        final ListView components = ShadowDialog.getLatestDialog().findViewById(R.id.component_list);
        assertTrue(waitUntil(() -> components.getAdapter() != null && components.getAdapter().getCount() == 5));
        // Position 3 with id 3 picks the fourth of the five components, which the save below sends
        // as `cmp-place`.
        components.performItemClick(null, 3, 3);
        type(form, R.id.list_price, "120000");
        activity.getList().imageUris[1] = imageFile();
        saveLeavingDuringUploads(editor, "update_my_list_service");

        JSONObject list = saved(activity, "House cleaning");
        assertEquals("cmp-place", list.getString("component_view_uid"));
        assertEquals("120000", list.getString("price"));
        assertEquals("1", list.getString("day_1"));
        assertEquals("17", list.getString("day1_end_hour"));
        // The sub-category was never touched, so 32 is the stored value.
        assertEquals("32", list.getString("sub_category_id"));
    }

    @Test
    public void refusalShowsTheMessageAndKeepsTheForm() throws Exception {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-service", AppUtils.EXTRA_VIEW_UID, "lst-service-1");
        Fragment form = shownForm(activity);
        type(form, R.id.list_name, "Window cleaning");
        // Removes the list at index 1 from the backend's state, after asserting it is the one
        // being edited, so the save answers "List not found".
        assertEquals("lst-service-1", ((JSONObject) server.backend().state().getJSONArray("lists").remove(1)).getString("view_uid"));
        RoboMenuItem check = new RoboMenuItem(R.id.check);
        // A `RoboMenuItem` is passed in directly so that after the failure its enabled state can
        // be checked.
        form.onOptionsItemSelected(check);

        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("List not found", ShadowToast.getTextOfLatestToast());
        // On refusal, the check item is enabled again, the screen stays open and the typed name is
        // kept.
        assertTrue(check.isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals("Window cleaning", ((EditText) form.getView().findViewById(R.id.list_name)).getText().toString());
    }

    @Test
    public void enabledDayWithoutTimesIsRefused() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-service", AppUtils.EXTRA_COMPONENT_TYPE, "2");
        MyListServiceFragment form = (MyListServiceFragment) shownForm(activity);
        fillNew(activity, form);
        // Index 1 is Tuesday, turned on with no start or end time set.
        activity.getList().workingHours[1].enabled = true;
        form.onOptionsItemSelected(new RoboMenuItem(R.id.check));

        // The condition never holds, so this only lets the full wait pass, giving a request the
        // chance to be sent before the next lines check that none was.
        waitUntil(() -> false);
        assertEquals("Set the Start time on Tuesday", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("create_my_list_service").isEmpty());
    }

    /** Valid fields of a new service, with a real image in slot 0 as the cropper leaves it. */
    private static void fillNew(MyListActivity activity, Fragment form) throws Exception {
        // Category 2 with sub-category 0 are set straight on the list, skipping the pickers.
        activity.getList().categoryIndex = 2;
        activity.getList().subCategoryIndex = 0;
        type(form, R.id.list_name, "Garden care");
        type(form, R.id.list_description, "Mowing and pruning.");
        activity.getList().imageUris[0] = imageFile();
    }

    private static void click(Fragment form, int box) {
        ((CheckBox) form.getView().findViewById(box)).performClick();
    }
}
