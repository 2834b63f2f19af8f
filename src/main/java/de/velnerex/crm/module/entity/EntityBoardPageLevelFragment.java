/*
 * Shows an infoboard for a single entity entry inside the base WebView level fragment. newInstance
 * puts the board id, entry pk, entity name, workspace id and display name into the arguments.
 * handleWebView reads them back: offline, it loads an HTML message from resources; online, it
 * builds infoboard parameters with the current session parameters and leaves loading to
 * InfoboardUtils with the retained fragment. The fragment adds no FAB actions, and it removes its
 * JavaScript interface when the view is destroyed.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.module.infoboard.InfoboardUtils;
import de.velnerex.crm.module.session.parcelable.metadata.ClientStateParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityBoardParamsParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;

import java.util.Arrays;
import java.util.Objects;

public class EntityBoardPageLevelFragment extends AbstractWebViewLevelFragment {
    public static final String ENTRY_PK = "entryPk";
    public static final String ENTITY_NAME = "entityName";
    public static final String WORKSPACE_ID = "workspaceId";
    private static final String BOARD_ID = "boardId";
    private static final String DISPLAY_NAME = "displayName";

    /**
     * index and fragmentTag are stored next to the board arguments; fragmentTag is saved as a
     * string.
     */
    public static EntityBoardPageLevelFragment newInstance(int pIndex, String pDisplayName, String pEntryPk, String pEntityName, String pWorkspaceId, String pBoardId, int pFragmentTag) {
        EntityBoardPageLevelFragment fragment = new EntityBoardPageLevelFragment();
        Bundle args = new Bundle();
        args.putInt("index", pIndex);
        args.putString("fragmentTag", String.valueOf(pFragmentTag));
        args.putString(ENTRY_PK, pEntryPk);
        args.putString(ENTITY_NAME, pEntityName);
        args.putString(WORKSPACE_ID, pWorkspaceId);
        args.putString(BOARD_ID, pBoardId);
        args.putString(DISPLAY_NAME, pDisplayName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getWebViewResourceID() {
        return R.id.webview_board;
    }

    /**
     * Resolve offline/online handling on webview.
     *
     * @param pIsOffline Boolean parameter indicating whether to load the webview initially in
     *                   offline or online mode.
     */
    @Override
    protected void handleWebView(boolean pIsOffline) {
        if (pIsOffline) {
            // show offline message
            mWebViewUrl = ConnectionSettings.getInfoboardOfflineMessage(getResources());
            // The asset base URL lets the offline HTML refer to files bundled in the app's assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", mWebViewUrl, "text/html", "UTF-8", null);
        } else {
            // The client state carries just this entry's pk, as a single-element list.
            EntityBoardParamsParcelable infoboardParams = new EntityBoardParamsParcelable(
                    getArguments().getString(BOARD_ID),
                    new ClientStateParcelable(Arrays.asList(getArguments().getString(ENTRY_PK))),
                    getArguments().getString(ENTITY_NAME),
                    getArguments().getString(WORKSPACE_ID),
                    RestUtilities.getSessionParams(getContext()));
            InfoboardUtils.loadInfoboard(getContext(), infoboardParams, mWebView, getRetainedVO().mRetainedFragment);
        }
    }

    /**
     * Sets no action strategy, so this level gets no FAB actions from here.
     */
    @Override
    protected void resolveActionStrategy(View pView) {
    }

    @Override
    public Drawable getLevelIcon(@NonNull Context pContext) {
        return ContextCompat.getDrawable(pContext, R.drawable.ic_infoboard_cockpit);
    }

    @Override
    public String getDisplayName(@NonNull Context pContext) {
        // Throws a NullPointerException when the display name argument is missing.
        return Utilities.text2Html(Objects.requireNonNull(Objects.requireNonNull(getArguments().getString(DISPLAY_NAME))));
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }

    @Override
    public void onDestroyView() {
        // Removes the "InfoboardMessage" JavaScript interface before the base class tears down the
        // view.
        mWebView.removeJavascriptInterface("InfoboardMessage");
        super.onDestroyView();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_infoboard;
    }

}
