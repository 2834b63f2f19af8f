package de.velnerex.crm.module.view.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

/**
 * Date picker whose result goes to the level fragment named by the "fragmentCallerTag" argument.
 * YEAR, MONTH, DAY and CLOSEABLE_ON_TOUCH_OUTSIDE are the other argument keys.
 */
public class DateDialogFragment extends DialogFragment {
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String CLOSEABLE_ON_TOUCH_OUTSIDE = "closeable";

    /*
    * The level fragment whose tag is passed as "fragmentCallerTag" must
    * implement this interface in order to receive the picked date.
    */
    DatePickerDialog.OnDateSetListener mListener;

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
                // mListener stays null and the picked date goes nowhere.
                for (LevelContainerFragment containerFragment : main.mLevelContainerPagerAdapter.mFragments) {
                    for (AbstractLevelFragment frag : containerFragment.mLevelPagerAdapter.mFragments) {
                        if (frag.getTag().equals(getArguments().getString("fragmentCallerTag"))) {
                            mListener = (DatePickerDialog.OnDateSetListener) frag;
                            break;
                        }
                    }
                }
            }
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement DatePickerDialog.OnDateSetListener");
        }

        // Use the entered date as the default date in the picker
        int year = getArguments().getInt(YEAR);
        // Month is zero-based as in Calendar, so 0 is January. A missing key reads as 0.
        int month = getArguments().getInt(MONTH);
        int day = getArguments().getInt(DAY);
        //Closeable or not
        boolean isDialogCloseable = getArguments().containsKey(CLOSEABLE_ON_TOUCH_OUTSIDE) && (getArguments().getBoolean(CLOSEABLE_ON_TOUCH_OUTSIDE));

        //Instead of just defining the listener, creator and handler of callbacks for a component (e.g onClick()),
        // we also override methods that handle the lifecycle of the component (e.g onStop()).
        DatePickerDialog picker = new DatePickerDialog(getActivity(), 0, mListener, year, month, day) {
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
