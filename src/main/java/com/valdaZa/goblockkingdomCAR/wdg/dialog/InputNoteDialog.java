/*
 * Lets the user edit a note held by an InputCallback. The field is filled from callback.getNote
 * when the view is built, and tapping OK writes the text back through callback.setNote and closes
 * the dialog. The callback must be set before the view is created, since onCreateView reads it at
 * once.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.fragment.note.InputCallback;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

public class InputNoteDialog extends DialogFragment {

    private static final String TAG = InputNoteDialog.class.getSimpleName();

    public InputCallback callback;

    public void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_input_note, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button okButton = view.findViewById(R.id.dialog_ok);
        final EditText contentInput = view.findViewById(R.id.dialog_content);
        contentInput.setText(callback.getNote());

        AppUtils.styleButton(getContext(), okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes back as typed, including an empty string; nothing is trimmed or
                // checked.
                callback.setNote(contentInput.getText().toString());
                dismiss();
            }
        });

        return view;
    }

}
