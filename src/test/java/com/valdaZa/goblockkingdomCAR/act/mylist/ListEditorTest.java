/*
 * Drives the list editor screens end to end in Robolectric. Each test opens the create or update
 * activity for one component and works the shown form through its pickers, image slots and menu.
 * It then checks the draft held by the activity, the toasts, and the requests recorded by the test
 * server. The editor controller, server and helpers such as open, shownForm, pick and answer come
 * from EditorTestBase. Replies that come back later are awaited with waitUntil, and pager or
 * fragment changes are settled by idling the main looper before any view is read.
 */
package com.valdaZa.goblockkingdomCAR.act.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListBlogFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListBlogFragment2;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPlaceFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPpobFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListProductFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListServiceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ListEditorTest extends EditorTestBase {

    /**
     * Casts without a check, so the id must belong to a TextView in the activity's current layout.
     */
    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void createOpensTheTabOfItsTypeUnderThePresetParent() {
        // The preset extras name the parent list that the new one will sit under; the test later
        // expects the uid in the draft and the name in the submenu row.
        Intent intent = new Intent().putExtra(AppUtils.EXTRA_PRESET_ID, "lst-place-1")
                .putExtra(AppUtils.EXTRA_PRESET_NAME, "Bandung market");
        // Component type "4" selects the place form, the fourth entry of the tab order checked
        // below.
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-place", AppUtils.EXTRA_COMPONENT_TYPE, "4",
                intent);

        assertTrue(shownForm(activity) instanceof MyListPlaceFragment);
        ViewPager pager = activity.findViewById(R.id.form_pager);
        Class<?>[] forms = {MyListProductFragment.class, MyListServiceFragment.class, MyListBlogFragment.class,
                MyListPlaceFragment.class, MyListPpobFragment.class};
        // Each tab is switched without animation and the looper is idled, so shownForm returns the
        // fragment of the new tab rather than the previous one.
        for (int tab = 0; tab < forms.length; tab++) {
            pager.setCurrentItem(tab, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(forms[tab], shownForm(activity).getClass());
        }
        // Moving through every tab still leaves the preset parent on the shared draft.
        assertEquals("lst-place-1", activity.getList().parentViewUid);
        assertEquals("Bandung market", text(activity, R.id.submenu_name).getText().toString());
    }

    @Test
    public void updateLoadsTheListIntoItsEditForm() {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-blog", AppUtils.EXTRA_VIEW_UID, "lst-blog-1");

        Fragment form = shownForm(activity);
        // An existing list is edited in MyListBlogFragment2, not in the create form
        // MyListBlogFragment.
        assertTrue(form instanceof MyListBlogFragment2);
        assertEquals("Our new shop", text(activity, R.id.list_name).getText().toString());
        assertEquals("Fashion", text(activity, R.id.list_category).getText().toString());
        assertEquals("seed.png", activity.getList().imageUrls[0]);
        assertEquals("Blog", text(activity, R.id.component_name).getText().toString());

        // A rotation keeps the loaded list: the re-created form shows it without a second load.
        editor.recreate();
        activity = editor.get();
        assertEquals("seed.png", activity.getList().imageUrls[0]);
        assertEquals("Our new shop", text(activity, R.id.list_name).getText().toString());
        // A single view_my_list request across both instances shows the draft was carried over,
        // not loaded again.
        assertEquals(1, requests("view_my_list").size());
    }

    @Test
    public void updateShowsTheServersRefusal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, "cmp-blog").putExtra(AppUtils.EXTRA_VIEW_UID, "lst-gone");
        // Built directly rather than through open, since here no form is expected to appear.
        MyListActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();

        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("List not found", ShadowToast.getTextOfLatestToast());
        // The refused load leaves the container empty instead of showing a blank form.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void pickersFillTheFormAndRefuseUntilTheLevelAboveIsChosen() {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-shop", AppUtils.EXTRA_COMPONENT_TYPE, "1");
        Fragment form = shownForm(activity);

        // Sub category, city and district each need the level above them. With nothing chosen,
        // every click leaves the editor's form pager in place instead of opening a picker. The
        // toast left after the loop comes from the last button, district.
        for (int button : new int[]{R.id.list_sub_category_button, R.id.list_city_button, R.id.list_district_button}) {
            form.getView().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                    .findViewById(R.id.form_pager));
        }
        assertEquals("Choose a city first", ShadowToast.getTextOfLatestToast());

        // Index 1 in the category and sub category pickers, then index 0 in the city picker of
        // province 1, give the texts checked next.
        pick(form, R.id.list_category_button, 1);
        pick(form, R.id.list_sub_category_button, 1);
        pick(form, R.id.list_province_button, 1);
        pick(form, R.id.list_city_button, 0);
        assertEquals("Fashion", text(activity, R.id.list_category).getText().toString());
        assertEquals("Women", text(activity, R.id.list_sub_category).getText().toString());
        assertEquals("Denpasar", text(activity, R.id.list_city).getText().toString());

        // Choosing a province again resets the city index to -1 and its text to empty, so a city
        // from the earlier province cannot stay selected.
        pick(form, R.id.list_province_button, 0);
        assertEquals(-1, activity.getList().cityIndex);
        assertEquals("", text(activity, R.id.list_city).getText().toString());
    }

    @Test
    public void tappingAnImageSlotCropsIntoThatSlot() throws Exception {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-blog", AppUtils.EXTRA_COMPONENT_TYPE, "3");
        ViewPager images = shownForm(activity).getView().findViewById(R.id.image_pager);
        // The adapter builds slot 2's view into a throwaway parent, which is enough to reach and
        // click its buttons.
        View slot = (View) images.getAdapter().instantiateItem(new FrameLayout(activity), 2);
        slot.findViewById(R.id.image).performClick();

        // The editor starts the cropper for a result, and the cropper in turn starts its own image
        // source for a result. That source is answered with a test image file, after which the
        // cropper finishes and its result is handed back to the editor with the editor's original
        // request intent.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(imageFile()));
        assertTrue(cropper.isFinishing());
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Only the tapped slot receives the cropped image; slot 0 stays empty.
        assertNotNull(activity.getList().imageUris[2]);
        assertNull(activity.getList().imageUris[0]);

        // A fresh view of slot 2 is built so its delete button belongs to the now filled slot.
        slot = (View) images.getAdapter().instantiateItem(new FrameLayout(activity), 2);
        slot.findViewById(R.id.delete).performClick();
        assertNull(activity.getList().imageUris[2]);
    }

    @Test
    public void anExistingListDeletesAnImageOnTheServerAfterConfirmingButNeverTheMainOne() throws Exception {
        // Giving the seeded list a second server image turns slot 1 into an uploaded image that
        // can be deleted.
        server.backend().list("lst-blog-1").getJSONArray("images").put(1, "seed.png");
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-blog", AppUtils.EXTRA_VIEW_UID, "lst-blog-1");
        ViewPager images = shownForm(activity).getView().findViewById(R.id.image_pager);
        View main = (View) images.getAdapter().instantiateItem(new FrameLayout(activity), 0);
        // The main image at slot 0 offers no delete button.
        assertEquals(View.GONE, main.findViewById(R.id.delete).getVisibility());

        View delete = ((View) images.getAdapter().instantiateItem(new FrameLayout(activity), 1)).findViewById(R.id.delete);
        // The first delete is answered with the negative button and must send nothing. Only the
        // second, confirmed delete reaches the server, hence exactly one request below.
        delete.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // The button hides once the server has answered.
        assertTrue(waitUntil(() -> delete.getVisibility() == View.GONE));
        assertEquals(1, requests("my_list_image_delete").size());
        assertEquals("1", requests("my_list_image_delete").get(0).get("position"));
        // The server blanks the entry at position 1 instead of removing it, so later positions
        // keep their indexes, and the draft drops its URL for that slot.
        assertEquals("", server.backend().list("lst-blog-1").getJSONArray("images").getString(1));
        assertNull(activity.getList().imageUrls[1]);
    }

    @Test
    public void componentAndSubmenuRowsPickFromTheServer() {
        MyListActivity activity = open(MyListUpdateActivity.class, "cmp-blog", AppUtils.EXTRA_VIEW_UID, "lst-blog-1");

        ListView components = pickerList(activity, R.id.component_row, R.id.component_list);
        // Row 3 of the server's component list is Places; choosing it stores that uid and sets
        // changeComponentViewUid.
        components.performItemClick(null, 3, 3);
        assertEquals("Places", text(activity, R.id.component_name).getText().toString());
        assertEquals("cmp-place", activity.getList().componentViewUid);
        assertTrue(activity.getList().changeComponentViewUid);

        ListView submenus = pickerList(activity, R.id.submenu_row, R.id.submenu_list);
        // Row 0 of the submenu list is the fixed no-submenu entry, so the first list from the
        // server sits at row 1.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_list_form_position_no_submenu),
                ((TextView) submenus.getAdapter().getView(0, null, submenus).findViewById(R.id.name)).getText());
        submenus.performItemClick(null, 1, 1);
        assertEquals("Bandung market", text(activity, R.id.submenu_name).getText().toString());
        assertEquals("lst-place-1", activity.getList().parentViewUid);
        assertTrue(activity.getList().changeParentViewUid);
    }

    @Test
    public void savingEmptyFieldsShowsEachErrorAndSendsNothing() {
        MyListActivity activity = open(MyListCreateActivity.class, "cmp-blog", AppUtils.EXTRA_COMPONENT_TYPE, "3");
        // The check item is passed straight to the form's menu handler, standing in for a toolbar
        // tap.
        shownForm(activity).onOptionsItemSelected(new RoboMenuItem(R.id.check));
        // The condition never holds and the result is ignored; the call only gives any request the
        // save might start time to arrive before the check that none did.
        waitUntil(() -> false);

        assertTrue(requests("create_my_list_blog").isEmpty());
        // Name, category and sub category report through TextInputLayout errors, while description
        // and image use the separate error views checked below.
        for (int layout : new int[]{R.id.list_name_layout, R.id.list_category_layout, R.id.list_sub_category_layout}) {
            assertNotNull(((TextInputLayout) activity.findViewById(layout)).getError());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_error).getVisibility());
    }

    /** Taps the row, waits for its dialog's list to load from the server and returns it. */
    private static ListView pickerList(MyListActivity activity, int row, int list) {
        activity.findViewById(row).performClick();
        // The picker dialogs are child fragments of the editor fragment in the container, which
        // dialogList searches.
        final Fragment editorFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // More than one row is required, so a list holding only its fixed first row does not count
        // as loaded.
        assertTrue(waitUntil(() -> dialogList(editorFragment, list) != null && dialogList(editorFragment, list).getCount() > 1));
        return dialogList(editorFragment, list);
    }

    private static ListView dialogList(Fragment editorFragment, int list) {
        // Returns the list from the first dialog fragment whose created view holds the id, or null
        // while none is shown, which keeps waitUntil polling.
        for (Fragment fragment : editorFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null && fragment.getView().findViewById(list) != null) {
                return fragment.getView().findViewById(list);
            }
        }
        return null;
    }
}
