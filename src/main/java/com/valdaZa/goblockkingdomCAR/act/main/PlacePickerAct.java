/*
 * Collects an address and two coordinates from plain text fields and, when the check action is
 * picked, sends them back to the calling screen as its result; the up arrow closes the screen with
 * no result. returnPlace checks all three fields in one pass, so every wrong field is marked
 * together, and it finishes only when all three are valid. The check menu's icon set follows the
 * premium icon setting read from PrefsStore.
 */
package com.valdaZa.goblockkingdomCAR.act.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

/**
 * Lets the user enter a place (address, latitude and longitude) and returns it with RESULT_OK
 * under EXTRA_ADDRESS, EXTRA_LATITUDE and EXTRA_LONGITUDE.
 */
public class PlacePickerAct extends BaseActivity {

    private PrefsStore session;
    private EditText address;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new PrefsStore(this);
        showHost(R.layout.content_place_picker, 0, true);

        address = (EditText) findViewById(R.id.place_address);
        latitude = (EditText) findViewById(R.id.place_latitude);
        longitude = (EditText) findViewById(R.id.place_longitude);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the black check icon when the premium icon setting is on, matching the host layout
        // showHost chose.
        getMenuInflater().inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like the back button and returns nothing.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.check) {
            returnPlace();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the place once the address is filled and both coordinates are numbers; otherwise
     * marks each field in error and stays.
     */
    private void returnPlace() {
        String place = address.getText().toString().trim();
        if (place.isEmpty()) {
            // Only marks the field; the method goes on so that the coordinates are checked in the
            // same tap.
            address.setError(String.format(getString(R.string.form_error_empty), getString(R.string.place_picker_address)));
        }
        // Both numbers are read even after an empty address, so each bad field gets its own error.
        Double lat = readNumber(latitude, R.string.place_picker_latitude);
        Double lng = readNumber(longitude, R.string.place_picker_longitude);

        if (!place.isEmpty() && lat != null && lng != null) {
            Intent data = new Intent();
            data.putExtra(AppUtils.EXTRA_ADDRESS, place);
            // Put as double, since the forms read them with getDoubleExtra.
            data.putExtra(AppUtils.EXTRA_LATITUDE, lat.doubleValue());
            data.putExtra(AppUtils.EXTRA_LONGITUDE, lng.doubleValue());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** The number in the field, or null after marking the field when it holds none. */
    private Double readNumber(EditText field, int label) {
        try {
            // Double.valueOf accepts text such as "-6.2" or "1e2", while an empty field or "abc"
            // throws NumberFormatException and takes the error path.
            return Double.valueOf(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            field.setError(String.format(getString(R.string.place_picker_number_error), getString(label)));
            return null;
        }
    }
}
