package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Mail address field whose button starts a mail to the address. Web views reuse sendMail for
 * "mailto:" links.
 */
public class FieldMailView extends FieldButtonView<AttributeValueStringParcelable> implements View.OnClickListener {

    public FieldMailView(Context context) {
        super(context);
    }

    public FieldMailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldMailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getFieldType() {
        // Gives the button drawable "ic_mail_field".
        return "mail_field";
    }

    @Override
    public void init(String fragmentTag) {
        super.init(fragmentTag);
        // Attached in init and removed in dispose, like the other button fields.
        if (getButton() != null) {
            getButton().setOnClickListener(this);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (getButton() != null) {
            getButton().setOnClickListener(null);
        }
    }

    /**
     * The text currently shown in the field, or an empty string.
     */
    String getText() {
        return field.mEditText != null ? field.mEditText.getText().toString().trim() : "";
    }

    @Override
    public void onClick(View view) {
        if (!Utilities.isEmpty(getText())) {
            sendMail(getText(), getContext());
        }
    }

    /**
     * Starts the mail app for the address; a "mailto:" link may also carry a subject or other
     * parameters after "?", which only the address part is taken from.
     */
    public static void sendMail(String link, Context context) {
        String address = link.startsWith("mailto:") ? link.substring("mailto:".length()) : link;
        int query = address.indexOf('?');
        if (query != -1) {
            address = address.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Uri.decode(address)});
        Utilities.startMailIntent(context, intent);
    }
}
