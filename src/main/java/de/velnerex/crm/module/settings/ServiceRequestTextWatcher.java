/*
 * Watches one of the two service-request text fields: it tints that field grey when it has text
 * and red when empty, and enables the send button only when this field and the other one both hold
 * text. The dialog attaches two instances with the fields swapped, so every edit re-evaluates the
 * pair.
 */
package de.velnerex.crm.module.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;

class ServiceRequestTextWatcher implements TextWatcher {

    private Context mContext;
    private EditText mCurrentEditText;
    private EditText mOtherEditText;
    private Button mSendButton;

    ServiceRequestTextWatcher(Context context, EditText currentEditText, EditText otherEditText, Button sendButton) {
        mContext = context;
        mCurrentEditText = currentEditText;
        mOtherEditText = otherEditText;
        mSendButton = sendButton;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself rather than the callback's CharSequence, so the full current text
        // is checked.
        String currentText = mCurrentEditText.getText().toString();
        if (currentText.length() > 0 ) {
            mCurrentEditText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_grey_100));
        } else {
            mCurrentEditText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_red_100));
        }

        String otherText = mOtherEditText.getText().toString();

        // Example: a description of "crash" with an empty frequency leaves send disabled and grey
        // until the frequency gets a character.
        if (currentText.length() > 0 && otherText.length() > 0) {
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(ContextCompat.getColor(mContext, R.color.design_default_color_primary));
        } else {
            mSendButton.setEnabled(false);
            mSendButton.setTextColor(ContextCompat.getColor(mContext, R.color.color_grey_disabled));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
