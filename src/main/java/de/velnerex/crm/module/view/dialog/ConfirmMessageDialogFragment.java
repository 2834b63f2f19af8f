/*
 * Shows a confirmation AlertDialog with up to three buttons, built from a DialogConfigurationVO.
 * newInstance copies the non-empty settings into the arguments. onCreateDialog then searches the
 * host activity's fragments for the one whose tag matches the stored caller tag and makes it the
 * listener. Each button reports to that listener, or just dismisses the dialog when none was
 * found.
 */
package de.velnerex.crm.module.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.session.LoginFragment;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Standard dialog which prompts a user for confirmation. Delegates
 * the result to a callback interface in the invoking fragment.
 */
public class ConfirmMessageDialogFragment extends DialogFragment {

    /**
     * Argument keys; a value that was empty in the configuration is never stored, so getString
     * returns null for it.
     */
    public static final String TITLE = "confirmTitle";
    public static final String MESSAGE = "confirmMessage";
    public static final String POSITIVE_BUTTON_TEXT = "confirmPositiveButtonText";
    public static final String NEGATIVE_BUTTON_TEXT = "confirmNegativeButtonText";
    public static final String NEUTRAL_BUTTON_TEXT = "confirmNeutralButtonText";
    public static final String CLOSEABLE_ON_TOUCH_OUTSIDE = "closeable";

    /**
     * Delegate for callback operations of this DialogFragment
     */
    ConfirmMessageDialogFragmentListener mListener;

    public static ConfirmMessageDialogFragment newInstance(DialogConfigurationVO dialogConfig)
    {
        ConfirmMessageDialogFragment frag = new ConfirmMessageDialogFragment();
        Bundle args = new Bundle();

        // The closeable flag is always stored, while each text and the caller tag are stored only
        // when not empty.
        args.putBoolean(CLOSEABLE_ON_TOUCH_OUTSIDE, dialogConfig.mIsCloseable);
        if (!Utilities.isEmpty(dialogConfig.mDialogTagForListener))
            args.putString("fragmentCallerTag", dialogConfig.mDialogTagForListener);
        if (!Utilities.isEmpty(dialogConfig.mTitle))
            args.putString(TITLE, dialogConfig.mTitle);
        if (!Utilities.isEmpty(dialogConfig.mMessage))
            args.putString(MESSAGE, dialogConfig.mMessage);
        if (!Utilities.isEmpty(dialogConfig.mPositiveButtonText))
            args.putString(POSITIVE_BUTTON_TEXT, dialogConfig.mPositiveButtonText);
        if (!Utilities.isEmpty(dialogConfig.mNegativeButtonText))
            args.putString(NEGATIVE_BUTTON_TEXT, dialogConfig.mNegativeButtonText);
        if (!Utilities.isEmpty(dialogConfig.mNeutralButtonText))
            args.putString(NEUTRAL_BUTTON_TEXT, dialogConfig.mNeutralButtonText);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Find the caller fragment that receives the button callbacks
        try {
            // Under CursorMainActivity the main fragment is found by its class-name tag and
            // checked first. If its tag does not match, each level container is checked in pager
            // order, and then each of that container's level fragments.
            if(getActivity() instanceof CursorMainActivity) {
                CursorMainFragment cursorMainFragment = (CursorMainFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());
                if(!cursorMainFragment.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                    boolean found = false;
                    for(LevelContainerFragment levelContainerFragment : cursorMainFragment.mLevelContainerPagerAdapter.mFragments) {
                        if(!found) {
                            if(levelContainerFragment.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                                found = true;
                                mListener = levelContainerFragment;
                                // This break only leaves the loop over containers after a
                                // container matches; a match among the level fragments only sets
                                // found, and the next outer iteration then stops at the else
                                // branch.
                                break;
                            } else {
                                for(AbstractLevelFragment abstractLevelFragment :  levelContainerFragment.mLevelPagerAdapter.mFragments) {
                                    if(abstractLevelFragment.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                                        found = true;
                                        mListener = abstractLevelFragment;
                                        break;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    mListener = cursorMainFragment;
                }
            }else if(getActivity() instanceof LoginActivity) {
               // Under LoginActivity only the login fragment can become the listener, and only
               // when its tag equals the caller tag.
               LoginFragment loginFragment = (LoginFragment) getActivity().getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
               if(loginFragment.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                   mListener = loginFragment;
               }
            }
        } catch (ClassCastException e) {
            // The caller does not implement the callback interface
            throw new ClassCastException(getActivity().toString()
                    + " must implement ConfirmMessageDialogFragmentListener");
        }
        
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String positiveButtonText = getArguments().getString(POSITIVE_BUTTON_TEXT);
        String negativeButtonText = getArguments().getString(NEGATIVE_BUTTON_TEXT);
        String neutralButtonText = getArguments().getString(NEUTRAL_BUTTON_TEXT);
        
        
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A button with null text, from a missing argument, is left hidden by AlertDialog.
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // With a listener the callback receives this fragment so the caller can act on
                    // the result; the dialog is dismissed here only when there is no listener.
                    if (null != mListener)
                        // Send the positive button event back to the caller
                        mListener.onDialogPositiveClick(ConfirmMessageDialogFragment.this);
                    else
                        dialog.dismiss();
                }
            })
            .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (null != mListener)
                        // Send the negative button event back to the caller
                        mListener.onDialogNegativeClick(ConfirmMessageDialogFragment.this);
                    else
                        dialog.dismiss();
                }
            }).setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (null != mListener)
                        // Send the neutral button event back to the caller
                        mListener.onDialogNeutralClick(ConfirmMessageDialogFragment.this);
                    else
                        dialog.dismiss();
                }
            });

        // True only when the key is present and set to true; a missing key or false keeps
        // touch-outside cancelling off.
        boolean closeable = false;

        if(!getArguments().containsKey(CLOSEABLE_ON_TOUCH_OUTSIDE) || !getArguments().getBoolean(CLOSEABLE_ON_TOUCH_OUTSIDE)) {
        } else {
            closeable = true;
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(closeable);

        return dialog;
    }
    
    
    /**
     * The fragment that requests this dialog must implement this
     * interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the caller needs to query it.
     */
    public interface ConfirmMessageDialogFragmentListener {
        /**
         * Invoked only on the fragment that onCreateDialog resolved as the listener.
         */
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
        public void onDialogNeutralClick(DialogFragment dialog);
    }
}
