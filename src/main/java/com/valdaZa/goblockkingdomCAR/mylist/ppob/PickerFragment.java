/*
 * Base class for the draft pickers. A subclass supplies the choice names and writes a pick into
 * the draft. The shared view lists the names. A tap writes the pick into the activity's draft and
 * pops the back stack, which returns to the screen that pushed the picker. nestedArray resolves
 * the array-of-arrays resources that the location pickers use.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

/**
 * Lists the choices for one field of the draft; a pick is written into the draft and the form
 * that opened the picker comes back.
 */
abstract class PickerFragment extends Fragment {

    /** The names to choose from. */
    abstract String[] getChoices(MyListDraft draft);

    /** Writes the choice at the position into the draft. */
    abstract void pick(MyListDraft draft, int position, String name);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picker, container, false);
        final MyListDraft draft = ((MyListActivity) getActivity()).getList();
        // Read once per view, so the position of a tap indexes the same array that the adapter
        // shows.
        final String[] choices = getChoices(draft);

        ListView list = (ListView) view.findViewById(R.id.picker_list);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, choices));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The pick is written before the pop, so the screen that comes back already sees
                // the new value when it rebuilds its view.
                pick(draft, position, choices[position]);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /** The names of a string array that an array resource holds at the index. */
    String[] nestedArray(int arrayRes, int index) {
        // The resource is an array of references to string arrays. If the index holds no
        // reference, getResourceId returns 0, and getStringArray(0) then throws
        // Resources.NotFoundException.
        TypedArray arrays = getResources().obtainTypedArray(arrayRes);
        int res = arrays.getResourceId(index, 0);
        arrays.recycle();
        return getResources().getStringArray(res);
    }
}
