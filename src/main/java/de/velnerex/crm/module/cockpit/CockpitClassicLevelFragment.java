/*
 * Shows the default cockpit search from the app settings as a workspace list level. The settings
 * come from two places. onCreateView and getWorkSpaceResolver map the persisted "AppSettings"
 * string through ObjectMapperHelper. openWorkSpaceAt and isClosable read the AppSettingsParcelable
 * that newInstance puts into the arguments, so the fragment must be created with those arguments
 * before either is called.
 */
package de.velnerex.crm.module.cockpit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.ExtendedSearchWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.AbstractWorkSpaceLevelFragment;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

public class CockpitClassicLevelFragment extends AbstractWorkSpaceLevelFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView tvTitldeListView = view.findViewById(R.id.tv_title_list);
		// The inherited layout's title view is made visible here and labelled with the default
		// cockpit search's display text.
		tvTitldeListView.setVisibility(View.VISIBLE);

		// The settings are parsed again from the persisted string on each call. The title
		// therefore reflects the stored copy, not the argument bundle.
		AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(PersistenceLogicController.getString(getContext(), "AppSettings", ""), AppSettingsParcelable.class);
		tvTitldeListView.setText(appSettings.defaultCockpitSearch.getDisplay());

		return view;
	}

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment_level_cockpit;
    }

	@Override
	protected boolean useSpecialOfflineHandling() {
		return false;
	}

    @Override
    protected void openWorkSpaceAt(WorkSpaceParcelable workSpace, int position, boolean force)
    {
    	// vo supplies the main fragment that the command acts on.
    	final AbstractLevelFragment.RetainedVO vo = getRetainedVO();
		final SearchParcelable cockpitSearch = ((AppSettingsParcelable) getArguments().getParcelable("appSettings")).defaultCockpitSearch;
        // Opens the list for the cockpit search's entity and display name at the tapped position.
        // It passes the current connectivity and a newly built resolver. The cast requires the
        // host activity to be a CursorMainActivity.
        final OpenWorkSpaceListLevelContainerCommand cmd = new OpenWorkSpaceListLevelContainerCommand(cockpitSearch.entity, cockpitSearch.displayName, position, ((CursorMainActivity)getActivity()).isConnected(), getWorkSpaceResolver(), null, vo.mCursorMainFragment);
        executeCommand(cmd);
    }

	@Override
	public WorkSpaceResolverParcelable getWorkSpaceResolver() {

		AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(PersistenceLogicController.getString(getContext(), "AppSettings", ""), AppSettingsParcelable.class);
		// Each call builds a new extended-search resolver from the persisted default cockpit
		// search and stamps it with this fragment's tag.
		ExtendedSearchWorkSpaceResolverParcelable resolver = new ExtendedSearchWorkSpaceResolverParcelable(appSettings.defaultCockpitSearch, true);
		resolver.mFragmentTag = getTag();
		return resolver;
	}

	@Override
	public LevelType getLevelType() {
		return LevelType.DEFAULT_COCKPIT;
	}

	@Override
	public Drawable getLevelIcon(Context context) {

		return ContextCompat.getDrawable(context, R.drawable.ic_cockpit);
	}

	@Override
	public String getDisplayName(Context context) {

		return context.getResources().getString(R.string.defaultCockpitView_title);
	}

	@Override
	public boolean isClosable()
	{
		// The level can be closed only when showInfoboardDesktop is set in the argument settings.
		AppSettingsParcelable appSettings = getArguments().getParcelable("appSettings");
		return appSettings.showInfoboardDesktop;
	}

	/**
	 * Stores the entity id, the settings and the tag as a string in the arguments, so tag 3
	 * becomes "3". Later reads of "appSettings" depend on this bundle.
	 */
	public static CockpitClassicLevelFragment newInstance(int tag, EntityMetaDataParcelable entityMeta, AppSettingsParcelable appSettings) {
		CockpitClassicLevelFragment cockpit = new CockpitClassicLevelFragment();
		Bundle args = new Bundle();
		args.putString("entityName", entityMeta.id);
		args.putParcelable("appSettings", appSettings);
		args.putString("fragmentTag", String.valueOf(tag));
		cockpit.setArguments(args);
		return cockpit;
	}
}
