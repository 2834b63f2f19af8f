/*
 * Shows one level of a MyCrm folder tree as a RecyclerView list. The root level is built from app
 * settings, and a subfolder level is built from a list of child items passed in. Tapping a folder
 * pushes a new instance of this fragment, holding that folder's children, through the command
 * chain. Tapping any other item converts it to a command item and runs it through a search
 * controller. The fragment listens to DefaultObservable only while resumed, and it rebuilds the
 * root list from stored metadata once a MyCrm update reports it is finished. The shown list
 * survives recreation through a retained cache that onSaveInstanceState writes and onCreateView
 * reads once.
 */
package de.velnerex.crm.module.mycrm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.SaveListStateCache;
import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.mycrm.parcelable.AbstractMyCrmParcelable;
import de.velnerex.crm.module.mycrm.parcelable.MyCrmContainerParcelable;
import de.velnerex.crm.module.mycrm.parcelable.MyCrmFolderParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyCrmLevelFragment extends AbstractLevelFragment implements ItemClickSupport.OnItemClickListener, Observer {

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;
    private MyCrmRecyclerViewAdapter mAdapter;

    /**
     * Root-level factory. It stores children_list as null, so the list comes from the cache or
     * stays empty until an update arrives. The presence of appSettings is what getLevelIcon and
     * update use to recognise the root level.
     */
    public static MyCrmLevelFragment newInstance(int fragementTagIndex, AppSettingsParcelable settings) {
        MyCrmLevelFragment instance = new MyCrmLevelFragment();
        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(fragementTagIndex));
        args.putParcelableArrayList("children_list", null);
        args.putString("root_folder_displayname", settings.myCrmTitle);
        args.putParcelable("appSettings", settings);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Subfolder factory. It sets no appSettings argument, so this level shows the folder icon and
     * ignores MyCrm update notifications.
     */
    public static MyCrmLevelFragment newInstance(int fragementTagIndex, String displayName, ArrayList<AbstractMyCrmParcelable> children) {
        MyCrmLevelFragment instance = new MyCrmLevelFragment();
        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(fragementTagIndex));
        args.putParcelableArrayList("children_list", children);
        args.putString("root_folder_displayname", displayName);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_level_mycrm, container, false);

        mRecyclerView = view.findViewById(R.id.mycrmlist);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // A cached list takes precedence over the arguments. The entry is cleared right after
        // reading, so a saved list is used by one recreation only.
        SaveListStateCache fragmentCache = new SaveListStateParcelableCacheAccessor(getRetainedVO().mRetainedFragment).getCache();
        ArrayList<AbstractMyCrmParcelable> list = fragmentCache.get("children_list");
        fragmentCache.clearCacheEntry("children_list");

        // An empty cached list is treated like a missing one and falls back to the arguments list,
        // which is null on root levels. The adapter then reports 0 rows.
        if (list == null || list.size() == 0) {
            list = getArguments().getParcelableArrayList("children_list");
        }

        // The offline flag is the inverse of reachability at creation time. Later changes come in
        // through setOfflineEnabled.
        mAdapter = new MyCrmRecyclerViewAdapter(list, !Utilities.isReachable(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        // Set the OnItemClickListener for item clicks.
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Im Level sollte die Tastatur verschwinden.
        Utilities.hideKeyBoardFrom(getContext(), getView());
        super.onDestroyView();
    }

    @Override
    public String getDisplayName(Context context) {
        return getArguments().getString("root_folder_displayname");
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        // Root levels, which are created with settings, show the MyCrm icon; subfolder levels show
        // the folder icon.
        return getArguments().getParcelable("appSettings") != null ?
                ContextCompat.getDrawable(context, R.drawable.ic_mycrm) : ContextCompat.getDrawable(context, R.drawable.ic_mycrmfolder);
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.SINGLETON_MYCRM;
    }

    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        // Detaching the observer and the click listener while paused keeps updates and taps from
        // reaching a hidden level. onResumeFragment reattaches both.
        DefaultObservable.getInstance().deleteObserver(this);
        // The view may not have been created yet, so the listener is only touched when the
        // RecyclerView exists.
        if (mRecyclerView != null) {
            ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(null);
        }
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        if (mRecyclerView != null) {
            ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this);
        }
        DefaultObservable.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        // Unregister observer
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
        // The view references are dropped after super.onDestroy.
        mRecyclerView = null;
        mLinearLayoutManager = null;
        mAdapter = null;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // The position indexes the same mItems list that the adapter binds, so it matches the
        // tapped row.
        final AbstractMyCrmParcelable object = mAdapter.mItems.get(position);

        // In offline state only folders respond. Other items return without any action, which
        // matches the disabled rows the adapter draws.
        if (mAdapter.mOfflineState && !(object instanceof MyCrmFolderParcelable)) {
            return; // disable list item selection on offline state;
        }

        if (object instanceof MyCrmFolderParcelable) {
            final RetainedVO retainedVO = getRetainedVO();
            // The tag index is post-incremented: the new level receives the current value and the
            // counter advances. For example, the child gets 3 and the next level will get 4.
            retainedVO.mRetainedFragment.getCommandLogicController().createCommandChain(retainedVO.mRetainedFragment,
                    new OpenEntityLevelCommand(MyCrmLevelFragment.newInstance(
                            retainedVO.mCursorMainFragment.mFragmentTagIndex++,
                            object.displayName, ((MyCrmFolderParcelable) object).children),
                            retainedVO.mLevelContainerFragment));
            // Offline-Status evtl. nachziehen
            mAdapter.setOfflineStateEnabled(!Utilities.isReachable(retainedVO.mCursorMainFragment.getActivity()));
        } else {
            // If convertTo returns null, the tap does nothing. Otherwise actionType must name a
            // CommandSearchStrategy constant, because valueOf throws for any other string.
            CommandItemParcelable command = object.convertTo();
            if (command != null) {
                CommandSearchController controller = new CommandSearchController(CommandSearchStrategy.valueOf(command.actionType));
                controller.doAction(command, getRetainedVO());
            }
        }
    }

    /**
     * Forwarding the flag to the adapter rebinds every row, so enabled states and grayed icons
     * follow the new mode.
     */
    @Override
    protected void setOfflineEnabled(boolean offlineEnabled) {
        // Offlinemodus einschalten
        super.setOfflineEnabled(offlineEnabled);
        // Adapter aktualisieren
        mAdapter.setOfflineStateEnabled(offlineEnabled);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MyCrmStatus) {
            // Only root levels react, and only to a finished update. The list is replaced with the
            // root children stored under the "MyCrm" metadata key, and the new adapter recomputes
            // the offline flag.
            if (((MyCrmStatus) data).isUpdateFinished() && getArguments().getParcelable("appSettings") != null) {
                MyCrmContainerParcelable container = MetaDataLogicController.resolve("MyCrm", MyCrmContainerParcelable.class);
                mAdapter = new MyCrmRecyclerViewAdapter(container.root.children, !Utilities.isReachable(getActivity()));
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the currently shown items so that onCreateView can restore them after recreation.
        SaveListStateCache fragmentCache = new SaveListStateParcelableCacheAccessor(getRetainedVO().mRetainedFragment).getCache();
        //noinspection unchecked
        fragmentCache.put("children_list", mAdapter.mItems);
    }
}
