/*
 * Base class for the list forms that hold image slots. ImageListAdapter calls setImageIndex before
 * a crop so the form knows which slot the result fills. When the form is destroyed, every request
 * tagged "save_my_list_image" in the app-wide queue is cancelled.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.support.v4.app.Fragment;

import com.valdaZa.goblockkingdomCAR.hlp.AppController;

/**
 * The base of the list forms. ImageListAdapter tells the form which image slot the next crop
 * result fills.
 */
public abstract class BaseFormFragment extends Fragment {

    /**
     * Stores the slot index that the next crop result is written to.
     */
    public abstract void setImageIndex(int index);

    @Override
    public void onDestroy() {
        // Every image upload is cancelled once the form is gone, so none of their callbacks
        // touches it; not at stop, so uploads that finish while the user is away close the screen.
        AppController.getInstance().getRequestQueue().cancelAll("save_my_list_image");
        super.onDestroy();
    }
}
