/*
 * Robolectric tests that open the app's dialog fragments in a bare FragmentActivity through
 * show(), click their views and check what happened. Callbacks handed to the dialogs come from
 * action(), which appends a name to the shared ran list, so one toString comparison checks both
 * which callbacks ran and their order. The last test also feeds the tags of finished requests into
 * ran and keeps the lock of server.backend() while each picker opens and closes.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.ServerTestBase;
import com.valdaZa.goblockkingdomCAR.fragment.note.InputCallback;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.ProductVariant;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class DialogsTest extends ServerTestBase {

    /**
     * JUnit makes a new test object for every test method, so each test gets its own activity,
     * already created, started and resumed by setup(), and an empty ran list.
     */
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<String> ran = new ArrayList<>();

    /**
     * Forces the pending fragment transaction to run now and drains the main looper, so posted
     * work has run before the caller looks up views in the returned view.
     */
    private View show(DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        host.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    private View.OnClickListener action(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ran.add(name);
            }
        };
    }

    @Test
    public void buySuccessRunsTheCallersActions() {
        BuySuccessDialog dialog = new BuySuccessDialog();
        dialog.setListeners(action("continue"), action("cart"));
        View view = show(dialog);

        view.findViewById(R.id.dialog_continue).performClick();
        view.findViewById(R.id.dialog_cart).performClick();
        // Each button must run only its own listener, once, in click order.
        assertEquals("[continue, cart]", ran.toString());
    }

    private static class Note implements InputCallback {
        /**
         * Starts with a known note, so the test can see it copied into the field and see whether
         * it is replaced.
         */
        String note = "ring twice";

        @Override
        public String getNote() {
            return note;
        }

        @Override
        public void setNote(String note) {
            this.note = note;
        }
    }

    @Test
    public void inputNoteWritesBackOnlyOnOk() {
        Note owner = new Note();
        InputNoteDialog dialog = new InputNoteDialog();
        dialog.setCallback(owner);
        View view = show(dialog);
        EditText content = view.findViewById(R.id.dialog_content);
        assertEquals("ring twice", content.getText().toString());

        content.setText("leave at door");
        // Cancelling must leave the owner's note as it was even though the field was edited; the
        // looper is drained first so any work the cancel posts has run.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ring twice", owner.note);

        // A fresh dialog, because the first one was cancelled.
        dialog = new InputNoteDialog();
        dialog.setCallback(owner);
        view = show(dialog);
        ((EditText) view.findViewById(R.id.dialog_content)).setText("leave at door");
        view.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("leave at door", owner.note);
        // OK both writes the edited text back and closes the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void productVariantShowsTheProductAndRunsBuy() {
        MyListDraft product = new MyListDraft();
        product.title = "Tea";
        String[] names = {"Green", "Black"};
        for (int i = 0; i < names.length; i++) {
            ProductVariant variant = new ProductVariant();
            variant.name = names[i];
            // Prices 15000 and 15001, so the second row shows whether thousands are grouped: 15001
            // must read 15,001.
            variant.price = 15000 + i;
            product.variants.add(variant);
        }
        ProductVariantDialog dialog = new ProductVariantDialog();
        dialog.setData(null, new PrefsStore(host), product, action("buy"));
        View view = show(dialog);

        assertEquals("Tea", ((TextView) view.findViewById(R.id.title_view)).getText().toString());
        ListView list = view.findViewById(R.id.variant_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Builds the second row straight from the adapter, without laying out the list.
        View row = adapter.getView(1, null, list);
        assertEquals("Black", ((TextView) row.findViewById(R.id.variant_name)).getText().toString());
        assertEquals("15,001", ((TextView) row.findViewById(R.id.variant_price)).getText().toString());

        view.findViewById(R.id.buy_button).performClick();
        assertEquals("[buy]", ran.toString());
    }

    @Test
    public void pickersClosedBeforeTheServerAnswersLeaveTheAnswerAlone() {
        PrefsStore session = new PrefsStore(host);
        session.saveLogin("token-partner-1");
        MyListDraft draft = new MyListDraft();
        draft.componentViewUid = "cmp-blog";
        SelectComponentDialog components = new SelectComponentDialog();
        components.setData(null, session, draft, null);
        SelectSubmenuDialog submenus = new SelectSubmenuDialog();
        submenus.setData(null, session, draft, null);
        // Each finished request adds its tag to ran, so the pickers' requests are counted in the
        // same list as the actions.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> ran.add((String) request.getTag()));

        for (DialogFragment dialog : new DialogFragment[] {components, submenus}) {
            // Size before this picker, so the wait below expects exactly one more finished
            // request.
            final int finished = ran.size();
            // The lock is kept while the picker opens, held() is asserted and the picker is
            // dismissed, so the picker is gone before the lock is let go.
            synchronized (server.backend()) {
                show(dialog);
                assertTrue(held());
                dialog.dismiss();
                host.getSupportFragmentManager().executePendingTransactions();
            }
            // After the lock is released the request must still finish, and only once.
            assertTrue(waitUntil(() -> ran.size() == finished + 1));
        }
        // The components picker's request first, then the submenu picker's, and no other request.
        assertEquals("[load_list_component, load_list_submenu]", ran.toString());
    }
}
