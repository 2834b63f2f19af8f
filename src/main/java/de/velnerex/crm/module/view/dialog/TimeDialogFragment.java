package de.velnerex.crm.module.view.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

/**
 * Time picker whose result goes to the level fragment named by the "fragmentCallerTag" argument.
 * HOUR, MINUTE and CLOSEABLE_ON_TOUCH_OUTSIDE are the other argument keys.
 */
public class TimeDialogFragment extends DialogFragment {
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String CLOSEABLE_ON_TOUCH_OUTSIDE = "closeable";

    /*
    * The level fragment whose tag is passed as "fragmentCallerTag" must
    * implement this interface in order to receive the picked time.
    */
    TimePickerDialog.OnTimeSetListener mListener;

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the reference to the caller fragment so the detached dialog no longer holds it.
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Specify the listener
        try {
            if (getActivity() instanceof CursorMainActivity) {
                CursorMainFragment main = (CursorMainFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());

                // The break only leaves the inner loop, so the remaining containers are still
                // searched. If nothing matches, or the activity is not a CursorMainActivity,
                // mListener stays null and the picked time goes nowhere.
                for (LevelContainerFragment containerFragment : main.mLevelContainerPagerAdapter.mFragments) {
                    for (AbstractLevelFragment frag : containerFragment.mLevelPagerAdapter.mFragments) {
                        if (frag.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                            mListener = (TimePickerDialog.OnTimeSetListener) frag;
                            break;
                        }
                    }
                }
            }
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement TimePickerDialog.OnTimeSetListener");
        }

        // Use the entered date & time as the default date with the time picker
        int minute = getArguments().getInt(MINUTE);
        // Hour runs from 0 to 23 whatever the display format; the 12 or 24 hour display follows
        // the device setting. Missing keys read as 0, which is midnight.
        int hour = getArguments().getInt(HOUR);
        //Closeable or not
        boolean isDialogCloseable = getArguments().containsKey(CLOSEABLE_ON_TOUCH_OUTSIDE) && (getArguments().getBoolean(CLOSEABLE_ON_TOUCH_OUTSIDE));

        //Instead of just defining the listener, creator and handler of callbacks for a component (e.g onClick()),
        // we also override methods that handle the lifecycle of the component (e.g onStop()).
        TimePickerDialog picker = new TimePickerDialog(getActivity(), 0, mListener, hour, minute, DateFormat.is24HourFormat(getActivity())) {
            // The empty body keeps the superclass onStop from running.
            @Override
            protected void onStop() {
                //Don't do anything here
            }
        };
        // An absent key means false, so touching outside does not cancel the dialog.
        picker.setCanceledOnTouchOutside(isDialogCloseable);

        return picker;
    }
}
