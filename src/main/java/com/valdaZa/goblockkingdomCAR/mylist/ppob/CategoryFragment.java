/*
 * A picker whose choices are the AppUtils.Category values in declaration order. A list position is
 * therefore the category's ordinal.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Picks the draft's category; a new category clears the sub-category.
 */
public class CategoryFragment extends PickerFragment {

    @Override
    String[] getChoices(MyListDraft draft) {
        AppUtils.Category[] categories = AppUtils.Category.values();
        String[] names = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            // The name comes from each category's string resource, so the list follows the device
            // language.
            names[i] = getString(categories[i].getName());
        }
        return names;
    }

    @Override
    void pick(MyListDraft draft, int position, String name) {
        // Picking the category already chosen keeps the sub-category. Any other pick resets it to
        // -1, because sub-category indexes only mean something within one category.
        if (draft.categoryIndex != position) {
            draft.categoryIndex = position;
            draft.subCategoryIndex = -1;
        }
    }
}
