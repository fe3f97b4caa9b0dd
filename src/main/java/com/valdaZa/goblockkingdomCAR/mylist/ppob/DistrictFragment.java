/*
 * A picker for the district of the draft's city, inside the draft's province.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.content.res.TypedArray;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Picks the draft's district among those of its city.
 */
public class DistrictFragment extends PickerFragment {

    @Override
    String[] getChoices(MyListDraft draft) {
        // This is a two-level lookup. The outer array at provinceIndex refers to an array of
        // arrays, one per city of that province, and nestedArray then takes the entry at
        // cityIndex. Both province and city must already be picked.
        TypedArray cities = getResources().obtainTypedArray(R.array.province_city_districts);
        int cityDistricts = cities.getResourceId(draft.provinceIndex, 0);
        // The TypedArray must be recycled after its one read, before nestedArray obtains another.
        cities.recycle();
        return nestedArray(cityDistricts, draft.cityIndex);
    }

    @Override
    void pick(MyListDraft draft, int position, String name) {
        // District is the deepest level, so there is nothing below it to clear.
        draft.districtIndex = position;
        draft.districtName = name;
    }
}
