/*
 * Shows the desktop infoboard in a WebView as a level that cannot be closed, and tracks
 * connectivity while resumed. It observes DefaultObservable between resume and pause. Each update
 * rechecks reachability, shows an offline toast when the state goes from connected to unreachable,
 * and stores the new state. handleWebView either loads an offline message page (and disables the
 * infoboard menu entry) or loads the board with session parameters. The touch listener swallows
 * touches while the state is disconnected.
 */
package de.velnerex.crm.module.cockpit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.module.entity.AbstractWebViewLevelFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.infoboard.InfoboardUtils;
import de.velnerex.crm.module.session.parcelable.board.BoardParamsParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;

import java.util.Observable;
import java.util.Observer;

public class CockpitInfoboardLevelFragment extends AbstractWebViewLevelFragment implements Observer, View.OnTouchListener
{
	/**
	 * Starts as true, so the first update that finds the device unreachable reports the switch to
	 * offline.
	 */
	private boolean connected = true;

	public static CockpitInfoboardLevelFragment newInstance(int tag) {

		CockpitInfoboardLevelFragment cockpit = new CockpitInfoboardLevelFragment();
		Bundle args = new Bundle();
		args.putString("fragmentTag", String.valueOf(tag));
		cockpit.setArguments(args);
		return cockpit;
	}

	@Override
	protected void onPauseFragment() {

		super.onPauseFragment();
		// Removing the observer again in onDestroy does no harm, because java.util.Observable
		// ignores observers it does not hold.
		DefaultObservable.getInstance().deleteObserver(this);
	}

	@Override
	protected void onResumeFragment() {

		super.onResumeFragment();
		DefaultObservable.getInstance().addObserver(this);
	}

    @Override
    public void onDestroy() {

		DefaultObservable.getInstance().deleteObserver(this);
		super.onDestroy();
	}

    @Override
    public String getDisplayName(Context context) {

		return context.getResources().getString(R.string.infoboardCockpitView_title);
	}

	@Override
	public Drawable getLevelIcon(Context context) {

		return ContextCompat.getDrawable(context, R.drawable.ic_infoboard_cockpit);
	}

	@Override
	public LevelType getLevelType() {
		return LevelType.CLASSIC_COCKPIT;
	}

	@Override
	protected void resolveActionStrategy(View view)
	{

	}

    @Override
    protected int getLayoutResourceId() {

        return R.layout.fragment_level_infoboard;
    }

	@Override
	protected void handleWebView(final boolean serverDown) {

		final AbstractLevelFragment.RetainedVO vo = getRetainedVO();
		final MenuItem item = vo.mCursorMainFragment.mNavigationView.getMenu().findItem(R.id.infoboard);
		// The menu item may be absent. When it is present, it is enabled only while the server is
		// up.
		if (item != null) {
			item.setEnabled(!serverDown);
		}

		// The listener is attached on every call so that onTouch can block input while the device
		// is offline.
		mWebView.setOnTouchListener(this);

		if (serverDown)
		{
			mWebViewUrl = ConnectionSettings.getInfoboardOfflineMessage(getResources());
			// The offline HTML is loaded with the asset base URL, so its relative references
			// resolve against the app's assets.
			mWebView.loadDataWithBaseURL("file:///android_asset/",mWebViewUrl,"text/html", "UTF-8", null);
		}
		else {

			// The board is requested with the "DESKTOP" and "DESKTOP_BOARD" pair plus the current
			// session parameters.
			final BoardParamsParcelable paramsObject = new BoardParamsParcelable("DESKTOP", "DESKTOP_BOARD", RestUtilities.getSessionParams(getContext()));
			InfoboardUtils.loadInfoboard(getContext(), paramsObject, mWebView, vo.mRetainedFragment);
		}
	}

	@Override
	public int getWebViewResourceID() {
		return R.id.webview_board;
	}

	@Override
	public boolean isClosable()
	{
		return false;
	}

	@Override
	public void update(Observable o, Object arg)
	{
		super.update(o, arg);

		boolean current = Utilities.isReachable(getActivity());
		// Acts only when the state changes. A toast appears only on the change from connected to
		// unreachable, and coming back online updates the flag silently.
		if (connected != current) {

			if (connected) {

				Toast.makeText(getContext(), getString(R.string.switchToOffline_message), Toast.LENGTH_SHORT).show();
			}

			connected = current;
		}
	}

	@Override
	public void onDestroyView() {

		// The "InfoboardMessage" JavaScript interface is removed before the view is torn down.
		mWebView.removeJavascriptInterface("InfoboardMessage");
		super.onDestroyView();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Returning true consumes the event, so the WebView ignores touches while disconnected.
		// When connected it returns false and the WebView handles them.
		return !connected;
	}
}
