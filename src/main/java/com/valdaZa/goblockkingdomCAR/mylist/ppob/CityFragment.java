/*
 * A picker for the city, listing the cities of the draft's province and storing both the index and
 * the name.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Picks the draft's city among those of its province; a new city clears the district.
 */
public class CityFragment extends PickerFragment {

    @Override
    String[] getChoices(MyListDraft draft) {
        // Entry provinceIndex of province_cities refers to that province's city array, so a
        // province must be picked first.
        return nestedArray(R.array.province_cities, draft.provinceIndex);
    }

    @Override
    void pick(MyListDraft draft, int position, String name) {
        // Choosing the same city again keeps the district. A different city clears it, because
        // district indexes belong to one city.
        if (draft.cityIndex != position) {
            draft.districtIndex = -1;
            draft.districtName = null;
        }
        draft.cityIndex = position;
        draft.cityName = name;
    }
}
