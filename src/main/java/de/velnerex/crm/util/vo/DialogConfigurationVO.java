/*
 * Holds the settings for one dialog as a mutable value object, with a title, a message, up to
 * three button labels, caller and listener identifiers, and a closeable flag. It also defines
 * string tags that name dialog actions and failure cases. All fields are public and set directly,
 * with no constructor logic.
 */
package de.velnerex.crm.util.vo;

import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

public class DialogConfigurationVO {

    // In combination with an according dialog callback interface
    // each of these tags helps to implement generic dialog behaviour
    public static final String DIALOG_TAG_SELECT_ENTRY_ACTION = "SELECT_ENTRY_ACTION";
    public static final String DIALOG_TAG_DELETE_ACTION = "DELETE_ACTION";
    public static final String DIALOG_TAG_NEW_ACTION = "NEW_ACTION";
    public static final String DIALOG_TAG_SELECT_DEPVIEW_ACTION = "SELECT_DEPVIEW";
    public static final String DIALOG_TAG_FAVORITE_ACTION = "FAVORITE_ACTION";
    public static final String DIALOG_TAG_CLOSE_ACTION = "CLOSE_ACTION";
    public static final String DIALOG_TAG_EXECUTE_LINK_ACTION = "EXECUTE_LINK_ACTION";
    public static final String DIALOG_TAG_REFRESH_ACTION = "REFRESH_ACTION";
    // Failure messages
    public static final String DIALOG_TAG_REST_CALL_TIMED_OUT = "REST_TIMED_OUT";
    public static final String DIALOG_TAG_OFFLINE_FAILURE = "OFFLINE_FAILURE";
    public static final String DIALOG_TAG_MODULE_FAILURE = "MODULE_FAILURE";
    public static final String DIALOG_TAG_CERTIFICATE_FAILURE = "CERTIFICATE_FAILURE";
    public static final String DIALOG_TAG_DOC_TOO_LARGE = "DOCUMENT_TOO_LARGE";
    public static final String DIALOG_TAG_LEVEL_MAX_COUNT = "LEVEL_MAX_COUNT";
    public static final String DIALOG_TAG_HTTP_ERROR = "HTTP_ERROR";
    public static final String DIALOG_TAG_OPEN_PLAY_STORE = "OPEN_PLAY_STORE";
    public static final String DIALOG_TAG_ASK_BIOMETRIC_AUTHENTICATION_ACTION = "ASK_BIOMETRIC_AUTHENTICATION_ACTION";

    // Dialog identfier for the received callback
    public static final String DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT = ConfirmMessageDialogFragment.class.getName();

    /**
     * Title and message get no initial value, so both stay null until assigned.
     */
    public String mTitle;
    public String mMessage;
    /**
     * Each button label defaults to null and stays unset until a text is assigned.
     */
    public String mPositiveButtonText = null;
    public String mNegativeButtonText = null;
    public String mNeutralButtonText = null;
    public String mDialogCallerId;
    /**
     * A plain String, so it can hold one of the tag constants above or any other value.
     */
    public String mDialogTagForListener;
    /**
     * Defaults to false, so a configuration is marked not closeable unless set.
     */
    public boolean mIsCloseable = false;

}
