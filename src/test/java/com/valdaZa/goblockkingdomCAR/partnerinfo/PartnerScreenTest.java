/*
 * Covers the partner screen in `MainAct`: its two tabs, paged product loading, the sales balance,
 * adding and deleting products, and withdrawals through `AccountBalanceAct`. Each test starts the
 * screen, waits for the fake backend's answers, and counts `view_partner_product` requests to tell
 * a reload from the first load. Results from the editor and balance screens are handed back with
 * `receiveResult`, which is what makes `MainAct` reload. Two tests hold the backend's lock, so
 * responses come only after the screen or dialog has moved on.
 */
package com.valdaZa.goblockkingdomCAR.partnerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.EditorTestBase;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.act.AccountBalanceAct;
import com.valdaZa.goblockkingdomCAR.act.main.MainAct;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.act.ord.ordetact;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class PartnerScreenTest extends EditorTestBase {

    private MainAct start() {
        final MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // Both the product list and the balance load on their own, so `start` waits until the
        // adapter is set and the balance text is non-empty.
        assertTrue(waitUntil(() -> productList(main).getAdapter() != null && text(main, R.id.total_balance).length() > 0));
        return main;
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static ListView productList(Activity activity) {
        return (ListView) activity.findViewById(R.id.product_list);
    }

    private static String firstProduct(Activity activity) {
        ListView list = productList(activity);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.product_title)).getText().toString();
    }

    /** Waits for the products to load again after the request count given. */
    private boolean reloaded(Activity activity, int requestsBefore) {
        // A reload counts as done only when a new request was made since `requestsBefore` and the
        // loading spinner is no longer shown.
        return waitUntil(() -> requests("view_partner_product").size() > requestsBefore
                && activity.findViewById(R.id.partner_info_product_reload_loading).getVisibility() != View.VISIBLE);
    }

    @Test
    public void startShowsThePartnerTabsAndATapSwitchesThePage() {
        MainAct main = start();
        assertEquals("Partner", text(main, R.id.toolbar_title).getText().toString());

        TabLayout tabs = main.findViewById(R.id.partner_info_tab);
        ViewPager pager = main.findViewById(R.id.partner_info_pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sales", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text)).getText());
        int inactive = main.getResources().getColor(R.color.partner_info_tab_menu_text_inactive);
        TextView salesLabel = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text);
        // Tab 1, Sales, is not selected at first, so its label uses the inactive color.
        assertEquals(inactive, salesLabel.getCurrentTextColor());

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // Selecting the tab moves the pager and gives the label another color.
        assertNotEquals(inactive, salesLabel.getCurrentTextColor());
    }

    @Test
    public void productsLoadPageByPageAndSalesShowTheBalance() {
        MainAct main = start();
        assertEquals(2, productList(main).getCount());
        assertEquals("Phone credit 50k", firstProduct(main));
        assertEquals("IDR 250,000", text(main, R.id.total_balance).getText().toString());
        assertEquals(2, ((ListView) main.findViewById(R.id.order_list)).getCount());

        View more = main.findViewById(R.id.partner_info_product_reload_button);
        // Pages 2 to 4 each add two products: 4, 6, then 8. After the fourth page the more button
        // is hidden.
        for (int page = 2; page <= 4; page++) {
            assertEquals(View.VISIBLE, more.getVisibility());
            int before = requests("view_partner_product").size();
            more.performClick();
            assertTrue(reloaded(main, before));
            assertEquals(2 * page, productList(main).getCount());
        }
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void anAccountWithNothingShowsTheEmptyTexts() throws Exception {
        // Empties every list and the first user's orders, so both empty-state texts must show and
        // the more button must stay hidden.
        server.backend().state().put("lists", new JSONArray());
        server.backend().state().getJSONArray("users").getJSONObject(0).put("orders", new JSONArray());
        final MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();

        assertTrue(waitUntil(() -> main.findViewById(R.id.no_product).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.no_order).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.partner_info_product_reload_button).getVisibility());
    }

    @Test
    public void addOpensTheEditorInThePickedComponentAndReloads() throws Exception {
        MainAct main = start();
        View add = main.findViewById(R.id.add_product);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_component");
        ListView components = dialog.getView().findViewById(R.id.component_list);
        // Row 2 of the component dialog is expected to be `cmp-blog`.
        components.getAdapter().getView(2, null, components).performClick();

        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("cmp-blog", create.getStringExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID));
        MyListActivity editor = Robolectric.buildActivity(MyListCreateActivity.class, create).setup().get();
        assertTrue(waitUntil(() -> shownForm(editor) != null));
        pick(shownForm(editor), R.id.list_category_button, 0);
        pick(shownForm(editor), R.id.list_sub_category_button, 0);
        type(shownForm(editor), R.id.list_name, "Market day");
        type(shownForm(editor), R.id.list_description, "Every Sunday on the square.");
        editor.getList().imageUris[0] = imageFile();
        // Pressing check through `onOptionsItemSelected` saves directly from the form.
        shownForm(editor).onOptionsItemSelected(new RoboMenuItem(R.id.check));
        saved(editor, "Market day");

        int before = requests("view_partner_product").size();
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(reloaded(main, before));
        // The reload after the result asks for page "0", so it starts over rather than going on
        // from the last page loaded.
        assertEquals("0", requests("view_partner_product").get(before).get("currentPage"));
        assertEquals("Market day", firstProduct(main));
    }

    @Test
    public void editingAProductReloadsAfterItIsDeleted() {
        MainAct main = start();
        ListView list = productList(main);
        list.getAdapter().getView(0, null, list).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("lst-ppob-1", edit.getStringExtra(AppUtils.EXTRA_VIEW_UID));

        // The editor is opened for the same component and list that the tap put in the intent.
        MyListActivity editor = open(MyListUpdateActivity.class, edit.getStringExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID),
                AppUtils.EXTRA_VIEW_UID, "lst-ppob-1");
        shownForm(editor).onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(editor::isFinishing));

        int before = requests("view_partner_product").size();
        // The editor's own result code is passed on, so the reload follows from what the delete
        // returned.
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        assertTrue(reloaded(main, before));
        // With `lst-ppob-1` gone, the next product, "Batik hall", comes first.
        assertEquals("Batik hall", firstProduct(main));
    }

    @Test
    public void withdrawalChecksItsInputCreatesTheOrderAndTheSalesTabShowsTheNewBalance() throws Exception {
        MainAct main = start();
        main.findViewById(R.id.total_balance).performClick();
        Intent balanceIntent = shadowOf(main).getNextStartedActivity();
        final AccountBalanceAct balance = Robolectric.buildActivity(AccountBalanceAct.class, balanceIntent).setup().get();
        assertTrue(waitUntil(() -> text(balance, R.id.account_balance).getText().toString().equals("IDR 250,000")));

        balance.findViewById(R.id.account_withdraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag("balance_withdraw")).getView();
        // Each row holds an amount, a note and the toast it must raise. None of them may reach the
        // backend, which the check on `balance_withdraw` below confirms.
        String[][] refused = {{"0", "rent", "The amount must be more than 0"},
                {"ten", "rent", "Enter the amount as a whole number"}, {"1000", "", "Write a note"}};
        for (String[] input : refused) {
            withdraw(dialog, input[0], input[1]);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(requests("balance_withdraw").isEmpty());

        withdraw(dialog, "50000", "rent");
        assertTrue(waitUntil(() -> shadowOf(balance).peekNextStartedActivity() != null));
        Intent order = shadowOf(balance).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        FragmentActivity orderScreen = Robolectric.buildActivity(ordetact.class, order).setup().get();
        assertEquals("Order " + order.getStringExtra(AppUtils.EXTRA_ORDER_VIEW_UID),
                text(orderScreen, R.id.order_view_uid).getText().toString());
        // 250,000 minus the 50,000 withdrawn leaves 200,000 in the backend.
        assertEquals(200000, server.backend().state().getJSONArray("users").getJSONObject(0)
                .getJSONObject("balance").getInt("total_balance"));

        // The balance screen returns `RESULT_CANCELED`, yet the sales tab still loads the new
        // balance.
        shadowOf(main).receiveResult(balanceIntent, Activity.RESULT_CANCELED, null);
        assertTrue(waitUntil(() -> text(main, R.id.total_balance).getText().toString().equals("IDR 200,000")));
    }

    @Test
    public void screenStoppedWhileLoadingShowsProductsAndSalesWhenShownAgain() {
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class);
        // Holding the backend's monitor over setup, pause and stop is how the test makes the
        // screen stop while its first loads are still pending.
        synchronized (server.backend()) {
            controller.setup().pause().stop();
        }
        // On being shown again, the screen must show products, clear the spinner, show the orders
        // and keep the more button visible.
        final MainAct main = controller.restart().start().resume().get();
        assertTrue(waitUntil(() -> productList(main).getAdapter() != null
                && main.findViewById(R.id.partner_info_product_reload_loading).getVisibility() != View.VISIBLE
                && main.findViewById(R.id.order_list).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.partner_info_product_reload_button).getVisibility());
    }

    @Test
    public void aWithdrawalAnsweredAfterTheDialogClosedStillOpensItsOrder() {
        final AccountBalanceAct balance = Robolectric.buildActivity(AccountBalanceAct.class).setup().get();
        assertTrue(waitUntil(() -> balance.findViewById(R.id.account_withdraw).isEnabled()));
        balance.findViewById(R.id.account_withdraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) balance.getSupportFragmentManager().findFragmentByTag("balance_withdraw");
        // The withdrawal request is sent while the backend is held, then the dialog is dismissed
        // before it can answer. The order screen must still open once the answer arrives.
        synchronized (server.backend()) {
            withdraw(dialog.getView(), "50000", "rent");
            // `held()` confirms the request is waiting at this point, so the dismissal below
            // really comes first.
            assertTrue(held());
            dialog.dismiss();
            balance.getSupportFragmentManager().executePendingTransactions();
        }
        assertTrue(waitUntil(() -> shadowOf(balance).peekNextStartedActivity() != null));
        assertEquals(ordetact.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
    }

    private static void withdraw(View dialog, String amount, String note) {
        ((EditText) dialog.findViewById(R.id.dialog_withdraw_type_value)).setText(amount);
        ((EditText) dialog.findViewById(R.id.dialog_withdraw_note_value)).setText(note);
        // After the submit tap the looper is run so a refusal toast or the request is already in
        // place for the caller's check.
        dialog.findViewById(R.id.dialog_withdraw_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
