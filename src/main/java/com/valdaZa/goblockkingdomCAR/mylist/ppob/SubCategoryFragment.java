/*
 * A picker for the sub-category, listing those of the draft's category in the order the category
 * returns them.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Picks the draft's sub-category among those of its category.
 */
public class SubCategoryFragment extends PickerFragment {

    @Override
    String[] getChoices(MyListDraft draft) {
        // categoryIndex must be a valid ordinal. At -1 this line throws
        // ArrayIndexOutOfBoundsException, so a category has to be picked first.
        AppUtils.SubCategory[] subCategories = AppUtils.Category.values()[draft.categoryIndex].getSubCategories();
        String[] names = new String[subCategories.length];
        for (int i = 0; i < subCategories.length; i++) {
            names[i] = getString(subCategories[i].getName());
        }
        return names;
    }

    @Override
    void pick(MyListDraft draft, int position, String name) {
        // Only the index is stored; the name is not kept in the draft.
        draft.subCategoryIndex = position;
    }
}
