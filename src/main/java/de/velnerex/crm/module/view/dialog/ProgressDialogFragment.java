/*
 * Shows a non-cancelable horizontal progress dialog that advances as Integer increments arrive
 * from the shared DefaultObservable singleton. The fragment registers as an observer in onResume
 * and unregisters only in onDestroy, and update dismisses the dialog at the maximum. Progress
 * survives recreation through the saved "progress" value.
 */
package de.velnerex.crm.module.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.module.entity.field.DefaultObservable;

import java.util.Observable;
import java.util.Observer;

public class ProgressDialogFragment extends DialogFragment implements Observer {

	private ProgressDialog mDialog;
	
	public static ProgressDialogFragment newInstance(String title, String message) {
		
		ProgressDialogFragment f = new ProgressDialogFragment();

        // Supply title and message as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        
        // Title and message are kept in the arguments so that onCreateDialog can read them back
        // after the fragment is recreated.
        f.setArguments(args);

        return f;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mDialog = new ProgressDialog(getActivity());
		mDialog.setTitle(getArguments().getString("title"));
		mDialog.setMessage(getArguments().getString("message"));
		mDialog.setMax(100);
		// Without saved state the dialog starts at 0; otherwise it resumes from the value written
		// in onSaveInstanceState.
		mDialog.setProgress(savedInstanceState != null ? savedInstanceState.getInt("progress") : 0);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);
        return mDialog;
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The dialog keeps observing while paused, so increments posted while paused are still
	    // counted.
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("progress", mDialog.getProgress());
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // java.util.Observable skips an observer that is already registered, so repeated resumes
	    // register this fragment once.
	    DefaultObservable.getInstance().addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		DefaultObservable.getInstance().deleteObserver(this);
	    super.onDestroy();
	}
	
	@Override
	public void update(Observable observable, final Object data) {
		if (data instanceof Integer) {
			
			// Any non-Integer notification is ignored. Example: progress 90 plus 10 reaches the
			// maximum of 100 and dismisses the dialog.
			mDialog.incrementProgressBy((Integer)data);
			//Close the dialog once the maximum progress is reached
			if (mDialog.getProgress() >= mDialog.getMax()) {
			
				mDialog.dismiss();
			}
		}
	}
}
