/*
 * Works only inside AddressUpdActivity. It reads the host's current Address to fill the name,
 * phone and address fields. On save it builds a new Address from those fields and passes it to the
 * host's setAddress. The fragment keeps no address of its own; the host owns it across edits.
 */
package com.valdaZa.goblockkingdomCAR.fragment.usr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.usr.AddressUpdActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.Address;

/**
 * Edits the host's Address: shows it, if there is one, and hands the edited one back on save.
 */
public class AddressFragment extends Fragment {

    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address, container, false);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        final AddressUpdActivity host = (AddressUpdActivity) getActivity();
        ((TextView) host.findViewById(R.id.toolbar_title)).setText(R.string.address_title);

        nameInput = (EditText) view.findViewById(R.id.address_name);
        phoneInput = (EditText) view.findViewById(R.id.address_phone);
        addressInput = (EditText) view.findViewById(R.id.address_address);
        Button saveButton = (Button) view.findViewById(R.id.address_save);
        AppUtils.styleButton(getContext(), saveButton);

        Address address = host.getAddress();
        // With no address yet, the fields stay empty for a first entry.
        if (address != null) {
            nameInput.setText(address.name);
            phoneInput.setText(address.phone);
            addressInput.setText(address.address);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each save builds a new object instead of changing the one shown. Every field is
                // taken as typed, so an empty input is saved as an empty string.
                Address edited = new Address();
                edited.name = nameInput.getText().toString();
                edited.phone = phoneInput.getText().toString();
                edited.address = addressInput.getText().toString();
                host.setAddress(edited);
                Toast.makeText(host, R.string.address_saved, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }
}
