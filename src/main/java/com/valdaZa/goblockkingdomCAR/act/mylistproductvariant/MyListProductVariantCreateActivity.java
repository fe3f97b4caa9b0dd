/*
 * Hosts ProductVariantFormFragment in the shared layout's container, with an up arrow and no
 * title.
 */
package com.valdaZa.goblockkingdomCAR.act.mylistproductvariant;

import android.os.Bundle;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.mylist.variant.ProductVariantFormFragment;

/**
 * Shows ProductVariantFormFragment, which reads this screen's intent: a new variant when it names
 * no variant uid, otherwise the variant to edit.
 */
public class MyListProductVariantCreateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showHost(0, 0, true);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would show two forms.
        if (savedInstanceState == null) {
            ProductVariantFormFragment fragment = new ProductVariantFormFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
