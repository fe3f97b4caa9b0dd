package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.ServerTestBase;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

public class ProductFormTest extends ServerTestBase {

    @Before
    public void signIn() {
        new PrefsStore(RuntimeEnvironment.getApplication()).saveLogin("token-partner-1");
    }

    @Test
    public void createSendsTheFormWithPickedPlaceAndImage() throws Exception {
        MyListCreateActivity screen = createProduct();
        JSONObject list = null;
        JSONArray lists = server.backend().state().getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            if ("Woven bag".equals(lists.getJSONObject(i).optString("title"))) list = lists.getJSONObject(i);
        }
        assertEquals("cmp-shop", list.getString("component_view_uid"));
        assertEquals("90000", list.getString("price"));
        assertEquals("250", list.getString("weight"));
        assertEquals("7", list.getString("quantity"));
        assertEquals("2 22 1 0 1", list.getString("category_id") + " " + list.getString("sub_category_id") + " "
                + list.getString("province") + " " + list.getString("city") + " " + list.getString("district"));
        assertFalse(list.getJSONArray("images").getString(0).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void nextCreateFormOffersTheLastCategoryAndPlace() {
        createProduct();
        View form = form(createScreen(), MyListProductFragment.class).getView();
        assertEquals("Women", text(form, R.id.list_sub_category));
        assertEquals("Bali", text(form, R.id.list_province));
        assertEquals("Denpasar Timur", text(form, R.id.list_district));
    }

    @Test
    public void updateSendsChangedValues() throws Exception {
        MyListUpdateActivity screen = updateScreen();
        View form = form(screen, MyListProductFormFragment.class).getView();
        ((EditText) form.findViewById(R.id.list_name)).setText("Batik shirt, long sleeves");
        ((EditText) form.findViewById(R.id.list_price)).setText("175000");
        press(screen, R.id.check);

        assertTrue(waitUntil(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject list = server.backend().list("lst-product-1");
        assertEquals("Batik shirt, long sleeves", list.getString("title"));
        assertEquals("175000", list.getString("price"));
        assertEquals("300", list.getString("weight"));
    }

    @Test
    public void addedVariantIsCreatedAndTheFormReloadsIt() throws Exception {
        MyListUpdateActivity screen = updateScreen();
        final ListView variants = (ListView) form(screen, MyListProductFormFragment.class).getView().findViewById(R.id.list_use_variant_list);
        assertEquals(2, variants.getAdapter().getCount());

        form(screen, MyListProductFormFragment.class).getView().findViewById(R.id.list_use_variant_button).performClick();
        Activity variant = saveVariant(screen, AppUtils.REQUEST_CODE_VARIANT_CREATE, "Medium", "155000", "5");

        JSONObject added = server.backend().list("lst-product-1").getJSONArray("list_product_variant").getJSONObject(2);
        assertEquals("Medium 155000 5", added.getString("name") + " " + added.getInt("price") + " " + added.getInt("quantity"));
        shadowOf(screen).receiveResult(variant.getIntent(), Activity.RESULT_OK, null);
        assertTrue(waitUntil(() -> variants.getAdapter().getCount() == 3));
    }

    @Test
    public void tappedVariantRowIsEdited() throws Exception {
        MyListUpdateActivity screen = updateScreen();
        ListView variants = (ListView) form(screen, MyListProductFormFragment.class).getView().findViewById(R.id.list_use_variant_list);
        View row = variants.getAdapter().getView(0, null, variants);
        assertEquals("Small", text(row, R.id.name));
        row.performClick();
        saveVariant(screen, AppUtils.REQUEST_CODE_VARIANT_EDIT, "Small fit", null, null);

        JSONObject edited = server.backend().list("lst-product-1").getJSONArray("list_product_variant").getJSONObject(0);
        assertEquals("var-1 Small fit 150000 4", edited.getString("view_uid") + " " + edited.getString("name") + " "
                + edited.getInt("price") + " " + edited.getInt("quantity"));
    }

    @Test
    public void variantDeleteStaysUsableAfterCancelAndDeletesOnYes() throws Exception {
        MyListUpdateActivity screen = updateScreen();
        ListView variants = (ListView) form(screen, MyListProductFormFragment.class).getView().findViewById(R.id.list_use_variant_list);
        variants.getAdapter().getView(1, null, variants).performClick();
        Activity variant = Robolectric.buildActivity(MyListProductVariantCreateActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();

        press(variant, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(variant).findItem(R.id.delete).isEnabled());

        press(variant, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(variant::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(variant).getResultCode());
        JSONArray left = server.backend().list("lst-product-1").getJSONArray("list_product_variant");
        assertEquals("var-1", left.getJSONObject(left.length() - 1).getString("view_uid"));
        assertEquals(1, left.length());
    }

    /** Fills a create form through its pickers, with an image in slot 0, and saves it. */
    private MyListCreateActivity createProduct() {
        final MyListCreateActivity screen = createScreen();
        final MyListProductFragment form = form(screen, MyListProductFragment.class);
        assertTrue(waitUntil(() -> form.getView().findViewById(R.id.list_quantity_layout).getVisibility() == View.VISIBLE));
        ((EditText) form.getView().findViewById(R.id.list_name)).setText("Woven bag");
        ((EditText) form.getView().findViewById(R.id.list_description)).setText("A bag woven from rattan.");
        ((EditText) form.getView().findViewById(R.id.list_price)).setText("90000");
        ((EditText) form.getView().findViewById(R.id.list_weight)).setText("250");
        ((EditText) form.getView().findViewById(R.id.list_quantity)).setText("7");
        form.getView().findViewById(R.id.list_purchasable).performClick();
        pick(screen, form, R.id.list_category_button, 1);
        pick(screen, form, R.id.list_sub_category_button, 1);
        pick(screen, form, R.id.list_province_button, 1);
        pick(screen, form, R.id.list_city_button, 0);
        pick(screen, form, R.id.list_district_button, 1);
        screen.getList().imageUris[0] = image();

        press(screen, R.id.check);
        assertTrue(waitUntil(screen::isFinishing));
        assertEquals(1, requests("save_my_list_image").size());
        return screen;
    }

    private static MyListCreateActivity createScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, "cmp-shop")
                .putExtra(AppUtils.EXTRA_COMPONENT_TYPE, "1");
        return Robolectric.buildActivity(MyListCreateActivity.class, intent).setup().get();
    }

    private static MyListUpdateActivity updateScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, "cmp-shop")
                .putExtra(AppUtils.EXTRA_VIEW_UID, "lst-product-1");
        final MyListUpdateActivity screen = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        assertTrue(waitUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container) != null));
        return screen;
    }

    /** The form of the type on the editor's pager. */
    private static <T extends Fragment> T form(FragmentActivity screen, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment fragment : editor.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Taps the form's picker button, then the choice at the position in the picker it opens. */
    private static void pick(MyListActivity screen, Fragment form, int button, int position) {
        form.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = (ListView) screen.findViewById(R.id.picker_list);
        choices.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the variant screen the form started, saves it with the values given (null keeps a field). */
    private static Activity saveVariant(Activity screen, int requestCode, String name, String price, String quantity) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode & 0xffff);
        final Activity variant = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, started.intent).setup().get();
        if (name != null) ((EditText) variant.findViewById(R.id.button_name)).setText(name);
        if (price != null) ((EditText) variant.findViewById(R.id.button_price)).setText(price);
        if (quantity != null) ((EditText) variant.findViewById(R.id.button_quantity)).setText(quantity);
        press(variant, R.id.check);
        assertTrue(waitUntil(variant::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(variant).getResultCode());
        return variant;
    }

    private static Menu menu(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the toolbar's menu item, as the user does. */
    private static void press(Activity screen, int item) {
        menu(screen).performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A small real PNG in the cache folder, as the cropper leaves it. */
    private static Uri image() {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4nGMwTjvzH4QZYAwAUI4JkSB8NsUAAAAASUVORK5CYII="));
            }
            return Uri.fromFile(file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
