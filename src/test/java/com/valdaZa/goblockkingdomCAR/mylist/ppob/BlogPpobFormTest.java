/*
 * Saves blog and ppob lists through their create and update forms and checks the list the test
 * server stored. Each test fills the form through pickers, typed text or the shared draft, and
 * puts a test image into a slot. It then hands the save to saveLeavingDuringUploads with the
 * request name it expects. saved looks up the stored list by its title. Category ids follow from
 * picker indexes: for example, category index 3 with sub index 1 is stored as "4" and "42".
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class BlogPpobFormTest extends EditorTestBase {

    @Test
    public void createBlogThroughThePickers() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-blog", AppUtils.EXTRA_COMPONENT_TYPE, "3");
        MyListBlogFragment form = (MyListBlogFragment) shownForm(activity);
        pick(form, R.id.list_category_button, 3);
        pick(form, R.id.list_sub_category_button, 1);
        type(form, R.id.list_name, "Trip notes");
        type(form, R.id.list_description, "Three days in the hills.");
        // The draft's image URI is set directly, skipping the cropper flow covered by the editor
        // tests.
        activity.getList().imageUris[0] = imageFile();
        saveLeavingDuringUploads(editor, "create_my_list_blog");

        JSONObject list = saved(activity, "Trip notes");
        assertEquals("cmp-blog", list.getString("component_view_uid"));
        assertEquals("Three days in the hills.", list.getString("content"));
        assertEquals("4", list.getString("category_id"));
        assertEquals("42", list.getString("sub_category_id"));
    }

    @Test
    public void createPpobNeedsTheMainImage() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-ppob", AppUtils.EXTRA_COMPONENT_TYPE, "5");
        MyListPpobFragment form = (MyListPpobFragment) shownForm(activity);
        // Indexes are set on the draft directly; category 4 with sub category 1 is saved as "5"
        // and "52".
        activity.getList().categoryIndex = 4;
        activity.getList().subCategoryIndex = 1;
        type(form, R.id.list_name, "Water bill");
        type(form, R.id.list_description, "Pay any water bill.");
        ((CheckBox) form.getView().findViewById(R.id.list_purchasable)).setChecked(true);
        type(form, R.id.list_price, "2500");
        // This first save has no main image, so it must stop before any request and show the image
        // error.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.check));
        // The condition never holds; the wait only leaves time for a request that the check below
        // must not find.
        waitUntil(() -> false);
        assertTrue(requests("create_my_list_ppob").isEmpty());
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.image_error).getVisibility());

        activity.getList().imageUris[0] = imageFile();
        saveLeavingDuringUploads(editor, "create_my_list_ppob");

        JSONObject list = saved(activity, "Water bill");
        assertEquals("cmp-ppob", list.getString("component_view_uid"));
        assertEquals("5", list.getString("category_id"));
        assertEquals("52", list.getString("sub_category_id"));
        assertEquals("1", list.getString("purchasable"));
        assertEquals("2500", list.getString("price"));
    }

    @Test
    public void updateBlogMovesItUnderAnotherList() throws Exception {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-blog", AppUtils.EXTRA_VIEW_UID, "lst-blog-1");
        MyListBlogFragment2 form = (MyListBlogFragment2) shownForm(activity);
        type(form, R.id.list_name, "Our third shop");
        // Both the parent uid and its change flag are set, as choosing a submenu row does.
        activity.getList().parentViewUid = "lst-place-1";
        activity.getList().changeParentViewUid = true;
        // The new image goes into slot 1, so the main image loaded from the server stays in place.
        activity.getList().imageUris[1] = imageFile();
        saveLeavingDuringUploads(editor, "update_my_list_blog");

        JSONObject list = saved(activity, "Our third shop");
        assertEquals("lst-blog-1", list.getString("view_uid"));
        assertEquals("lst-place-1", list.getString("parent_view_uid"));
        // Fields left alone keep the values loaded from the server, here the content and sub
        // category "22".
        assertEquals("We opened our second shop in Bandung this month.", list.getString("content"));
        assertEquals("22", list.getString("sub_category_id"));
    }

    @Test
    public void updatePpobSendsTheChangedPrice() throws Exception {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-ppob", AppUtils.EXTRA_VIEW_UID, "lst-ppob-1");
        MyListPpobFragment2 form = (MyListPpobFragment2) shownForm(activity);
        // Only the price changes; purchasable and sub category must come back as loaded.
        type(form, R.id.list_price, "49000");
        activity.getList().imageUris[1] = imageFile();
        saveLeavingDuringUploads(editor, "update_my_list_ppob");

        JSONObject list = saved(activity, "Phone credit 50k");
        assertEquals("49000", list.getString("price"));
        assertEquals("1", list.getString("purchasable"));
        assertEquals("51", list.getString("sub_category_id"));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheList() throws Exception {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-ppob", AppUtils.EXTRA_VIEW_UID, "lst-ppob-1");
        Fragment form = shownForm(activity);
        // The delete item asks for confirmation before anything is sent.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(requests("delete_list").isEmpty());
        assertFalse(activity.isFinishing());

        form.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the list on the server and finishes the editor with RESULT_OK. A
        // caller getting RESULT_OK reloads, as the place form's children do.
        assertTrue(waitUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(server.backend().list("lst-ppob-1"));
    }
}
