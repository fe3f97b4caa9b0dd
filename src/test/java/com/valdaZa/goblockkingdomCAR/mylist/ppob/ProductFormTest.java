/*
 * Drives the product editor end to end against the fake backend and checks what it stores. The
 * tests open the create or update screen, fill the shown form through typing, pickers and image
 * slots, then save. They read the saved list back from `server.backend()` or from the recorded
 * requests. Variant tests follow a second path: the form starts
 * `MyListProductVariantCreateActivity` for a result. `saveVariant` builds that screen from the
 * started intent, fills and saves it, and the test hands its result back so the form reloads. The
 * helpers `menu` and `press` run the main looper so toolbar actions take effect before the next
 * check.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ProductFormTest extends EditorTestBase {

    @Test
    public void createSendsTheFormWithPickedPlaceAndImage() throws Exception {
        // `createProduct` saves the form, and `saved` looks the stored list up by the title that
        // was typed.
        JSONObject list = saved(createProduct(), "Woven bag");
        assertEquals("cmp-shop", list.getString("component_view_uid"));
        assertEquals("90000", list.getString("price"));
        assertEquals("250", list.getString("weight"));
        assertEquals("7", list.getString("quantity"));
        // The five picker ids are joined with spaces so one assertion checks them all. A wrong
        // pick at any level shows up in the single message.
        assertEquals("2 22 1 0 1", list.getString("category_id") + " " + list.getString("sub_category_id") + " "
                + list.getString("province") + " " + list.getString("city") + " " + list.getString("district"));
    }

    @Test
    public void nextCreateFormOffersTheLastCategoryAndPlace() throws Exception {
        createProduct();
        // A fresh create screen for the same component; after one saved product it should start
        // with that product's choices already filled in.
        MyListActivity screen = open(MyListCreateActivity.class, "cmp-shop", AppUtils.EXTRA_COMPONENT_TYPE, "1");
        View form = ((MyListProductFragment) shownForm(screen)).getView();
        assertEquals("Women", text(form, R.id.list_sub_category));
        assertEquals("Bali", text(form, R.id.list_province));
        assertEquals("Denpasar Timur", text(form, R.id.list_district));
    }

    @Test
    public void updateSendsChangedValues() throws Exception {
        MyListActivity screen = open(MyListUpdateActivity.class, "cmp-shop", AppUtils.EXTRA_VIEW_UID, "lst-product-1");
        MyListProductFormFragment form = (MyListProductFormFragment) shownForm(screen);
        type(form, R.id.list_name, "Batik shirt, long sleeves");
        type(form, R.id.list_price, "175000");
        // The new image goes into slot 1, so the update also sends a second picture next to the
        // stored one.
        screen.getList().imageUris[1] = imageFile();
        saveLeavingDuringUploads(editor, "update_my_list_product");

        assertTrue(waitUntil(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject list = server.backend().list("lst-product-1");
        assertEquals("Batik shirt, long sleeves", list.getString("title"));
        assertEquals("175000", list.getString("price"));
        // Weight was never typed, so 300 is the stored value; it proves unchanged fields are sent
        // as they were.
        assertEquals("300", list.getString("weight"));
    }

    @Test
    public void addedVariantIsCreatedAndTheFormReloadsIt() throws Exception {
        MyListActivity screen = open(MyListUpdateActivity.class, "cmp-shop", AppUtils.EXTRA_VIEW_UID, "lst-product-1");
        MyListProductFormFragment form = (MyListProductFormFragment) shownForm(screen);
        // Back from a picker, the view made again still shows the variant button and list.
        pick(form, R.id.list_category_button, 1);
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.list_use_variant_button).getVisibility());
        final ListView variants = form.getView().findViewById(R.id.list_use_variant_list);
        assertEquals(View.VISIBLE, variants.getVisibility());
        // The stored product starts with two variants.
        assertEquals(2, variants.getAdapter().getCount());

        form.getView().findViewById(R.id.list_use_variant_button).performClick();
        Activity variant = saveVariant(screen, AppUtils.REQUEST_CODE_VARIANT_CREATE, "Medium", "155000", "5");

        // Index 2 is the row after the two existing variants, which is where the new one lands.
        JSONObject added = server.backend().list("lst-product-1").getJSONArray("list_product_variant").getJSONObject(2);
        assertEquals("Medium 155000 5", added.getString("name") + " " + added.getInt("price") + " " + added.getInt("quantity"));
        // The started intent is passed back as the result data with `RESULT_OK`, as if the variant
        // screen had returned to the form.
        shadowOf(screen).receiveResult(variant.getIntent(), Activity.RESULT_OK, null);
        // The form reloads its variants on that result, so the count goes from 2 to 3.
        assertTrue(waitUntil(() -> variants.getAdapter().getCount() == 3));
    }

    @Test
    public void tappedVariantRowIsEdited() throws Exception {
        MyListActivity screen = open(MyListUpdateActivity.class, "cmp-shop", AppUtils.EXTRA_VIEW_UID, "lst-product-1");
        ListView variants = ((MyListProductFormFragment) shownForm(screen)).getView().findViewById(R.id.list_use_variant_list);
        View row = variants.getAdapter().getView(0, null, variants);
        assertEquals("Small", text(row, R.id.name));
        row.performClick();
        // Null price and quantity leave those fields as loaded, so only the name changes; 150000
        // and 4 below are the stored values.
        saveVariant(screen, AppUtils.REQUEST_CODE_VARIANT_EDIT, "Small fit", null, null);

        JSONObject edited = server.backend().list("lst-product-1").getJSONArray("list_product_variant").getJSONObject(0);
        assertEquals("var-1 Small fit 150000 4", edited.getString("view_uid") + " " + edited.getString("name") + " "
                + edited.getInt("price") + " " + edited.getInt("quantity"));
    }

    @Test
    public void variantDeleteStaysUsableAfterCancelAndDeletesOnYes() throws Exception {
        MyListActivity screen = open(MyListUpdateActivity.class, "cmp-shop", AppUtils.EXTRA_VIEW_UID, "lst-product-1");
        ListView variants = ((MyListProductFormFragment) shownForm(screen)).getView().findViewById(R.id.list_use_variant_list);
        // Tapping row 1 opens the editor for the second variant.
        variants.getAdapter().getView(1, null, variants).performClick();
        // The variant screen is built from the intent the form started, as `saveVariant` does, but
        // its delete path is tested instead.
        Activity variant = Robolectric.buildActivity(MyListProductVariantCreateActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();

        press(variant, R.id.delete);
        // Answering No must not leave the delete item disabled; the assertion below checks it can
        // be used again.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu(variant).findItem(R.id.delete).isEnabled());

        press(variant, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(variant::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(variant).getResultCode());
        JSONArray left = server.backend().list("lst-product-1").getJSONArray("list_product_variant");
        // With the second variant deleted, one entry is left: `var-1`, the first one.
        assertEquals("var-1", left.getJSONObject(left.length() - 1).getString("view_uid"));
        assertEquals(1, left.length());
    }

    /** Fills a create form through its pickers, with an image in slot 0, and saves it. */
    private MyListActivity createProduct() throws Exception {
        final MyListActivity screen = open(MyListCreateActivity.class, "cmp-shop", AppUtils.EXTRA_COMPONENT_TYPE, "1");
        final MyListProductFragment form = (MyListProductFragment) shownForm(screen);
        // Waits until the quantity row is shown before filling anything in.
        assertTrue(waitUntil(() -> form.getView().findViewById(R.id.list_quantity_layout).getVisibility() == View.VISIBLE));
        type(form, R.id.list_name, "Woven bag");
        type(form, R.id.list_description, "A bag woven from rattan.");
        type(form, R.id.list_price, "90000");
        type(form, R.id.list_weight, "250");
        type(form, R.id.list_quantity, "7");
        form.getView().findViewById(R.id.list_purchasable).performClick();
        pick(form, R.id.list_category_button, 1);
        pick(form, R.id.list_sub_category_button, 1);
        pick(form, R.id.list_province_button, 1);
        // City takes index 0 while the other pickers take 1. Together they give the ids "2 22 1 0
        // 1" that the first test checks.
        pick(form, R.id.list_city_button, 0);
        pick(form, R.id.list_district_button, 1);
        // Puts the picture in slot 0, the slot `createProduct` expects to be uploaded.
        screen.getList().imageUris[0] = imageFile();

        saveLeavingDuringUploads(editor, "create_my_list_product");
        assertTrue(waitUntil(screen::isFinishing));
        assertEquals(1, requests("save_my_list_image").size());
        // The upload carries the image as Base64 text under `image`, so it is decoded back to
        // bytes and then to a bitmap.
        byte[] upload = Base64.decode(requests("save_my_list_image").get(0).get("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(upload, 0, upload.length);
        // Width and height are joined into one string, so a mismatch in either shows both.
        assertEquals("64x64", image.getWidth() + "x" + image.getHeight());
        return screen;
    }

    /** Opens the variant screen the form started (a new one empty), saves it with the values given (null keeps a field). */
    private static Activity saveVariant(Activity screen, int requestCode, String name, String price, String quantity) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the support library puts the starting
        // fragment's index in the higher bits of the code.
        assertEquals(requestCode, started.requestCode & 0xffff);
        final Activity variant = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, started.intent).setup().get();
        View form = variant.findViewById(R.id.container);
        if (requestCode == AppUtils.REQUEST_CODE_VARIANT_CREATE) {
            // The three texts are joined, so the join is empty only when name, price and quantity
            // are all empty.
            assertEquals("", text(form, R.id.button_name) + text(form, R.id.button_price) + text(form, R.id.button_quantity));
        }
        if (name != null) ((EditText) variant.findViewById(R.id.button_name)).setText(name);
        if (price != null) ((EditText) variant.findViewById(R.id.button_price)).setText(price);
        if (quantity != null) ((EditText) variant.findViewById(R.id.button_quantity)).setText(quantity);
        press(variant, R.id.check);
        assertTrue(waitUntil(variant::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(variant).getResultCode());
        return variant;
    }

    private static Menu menu(Activity screen) {
        // Runs pending main-looper tasks first, so the toolbar menu reflects the screen's latest
        // state, for example a delete item enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the toolbar's menu item, as the user does. */
    private static void press(Activity screen, int item) {
        // Flags 0 means a plain tap on the item. The looper is then idled so the handler's posted
        // work, such as a dialog, exists before the test answers it.
        menu(screen).performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
