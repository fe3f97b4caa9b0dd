/*
 * A picker for the province, listing every province and storing both the index and the name.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Picks the draft's province; a new province clears the city and district.
 */
public class ProvinceFragment extends PickerFragment {

    @Override
    String[] getChoices(MyListDraft draft) {
        // The full list, since the province does not depend on any other field.
        return getResources().getStringArray(R.array.provinces);
    }

    @Override
    void pick(MyListDraft draft, int position, String name) {
        // A different province clears both city and district, because their indexes only mean
        // something within the province. Picking the same province again keeps them.
        if (draft.provinceIndex != position) {
            draft.cityIndex = -1;
            draft.cityName = null;
            draft.districtIndex = -1;
            draft.districtName = null;
        }
        draft.provinceIndex = position;
        draft.provinceName = name;
    }
}
