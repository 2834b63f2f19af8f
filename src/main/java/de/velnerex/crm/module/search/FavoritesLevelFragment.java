/*
 * Shows the user's favorites of all entities in one fixed level. Favorite keys are reloaded
 * through LoadFavoritePksCommand when the view is created and on every refresh. The superclass
 * delivers the resulting workspace to handleUpdate, which also shows the element count, and to
 * updateListContent, which reorders it. The order groups favorites by the main-menu entities from
 * the stored app settings, sorted by entity display name, and within a group by display name with
 * date-aware comparison. A click opens the favorites workspace of the clicked item's entity,
 * positioned at that item.
 */
package de.velnerex.crm.module.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.LoadFavoritePksCommand;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.EntityFavoritesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.FavoritesWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observer;

public class FavoritesLevelFragment extends AbstractWorkSpaceLevelFragment implements Observer {
	private List<IButtonAction> mFabActions;

	public static FavoritesLevelFragment newInstance(int fragmentTagIndex) {
		final Bundle args = new Bundle();
		args.putString("fragmentTag", String.valueOf(fragmentTagIndex));
		FavoritesLevelFragment fragment = new FavoritesLevelFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View favoritesTemplate = super.onCreateView(inflater, container, savedInstanceState);
		TextView tvTitle = favoritesTemplate.findViewById(R.id.textView_static_title);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getString(R.string.favoritesCockpitView_title));
		return favoritesTemplate;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CommandLogicController cmd = CommandLogicController.getINSTANCE();
		RetainedVO retainedVO = getRetainedVO();
		// The favorite keys are loaded once the view exists; onRefreshRunning repeats the same
		// chain before its superclass step.
		cmd.createCommandChain(retainedVO.mRetainedFragment, new LoadFavoritePksCommand(false));
	}

	@Override
	public void onRefreshRunning() {
		CommandLogicController cmd = CommandLogicController.getINSTANCE();
		RetainedVO retainedVO = getRetainedVO();
		cmd.createCommandChain(retainedVO.mRetainedFragment, new LoadFavoritePksCommand(false));
		super.onRefreshRunning();
	}

	@Override
	public WorkSpaceResolverParcelable getWorkSpaceResolver() {
		// The resolver carries this fragment's tag so the loaded workspace can be matched back to
		// this fragment.
		FavoritesWorkSpaceResolverParcelable workSpaceResolver = new FavoritesWorkSpaceResolverParcelable();
		workSpaceResolver.mFragmentTag = getTag();
		return workSpaceResolver;
	}

	@Override
	void handleUpdate(WorkSpaceParcelable result) {
		super.handleUpdate(result);
		TextView totalCount = getView().findViewById(R.id.textView_static_count);
		totalCount.setText(String.valueOf(result.elements.size()));
	}

	@Override
	public void updateListContent(ArrayList<AttributeContainerParcelable> model, boolean needsDecorationService) {
		// Rebuilds the list in place: the superclass receives the same model object, now holding
		// only the reordered favorites, always with the decoration flag set to false.
		ArrayList<AttributeContainerParcelable> orderedFavorites = new ArrayList<>();
		AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(PersistenceLogicController.getString(getContext(), "AppSettings", ""), AppSettingsParcelable.class);
		// Items with a null display name compare as equal to anything, so they have no defined
		// place among named ones.
		model.sort((it0, it1) -> {
			// order by display name
			if((null == it0.displayName) || (null == it1.displayName)) {
				return 0;
			}
			// use same comparation mechanism for timespans
			return compareDisplayNameParts(it0.displayName, it1.displayName, 0);
		});
		List<String> ordered = appSettingsParcelable.mainMenuEntities;
		// Entity ids are sorted by their metadata display name, ignoring case; an id without
		// metadata makes requireNonNull throw.
		ordered.sort((lhs, rhs) -> Objects.requireNonNull(EntityMetaDataLogicController.resolveEntityMetaData(null, lhs)).displayName.compareToIgnoreCase(Objects.requireNonNull(EntityMetaDataLogicController.resolveEntityMetaData(null, rhs)).displayName));
		// The outer loop over entities sets the group order, and the inner loop over the sorted
		// model keeps name order inside a group. Favorites whose entity is not a main-menu entity
		// are dropped. Example: entities Account then Contact, with a model of [c1 Contact, a1
		// Account], give [a1, c1].
		for(String entity : ordered) {
			for (AttributeContainerParcelable fav : model) {
				if (fav.entity.equals(entity)) {
					orderedFavorites.add(fav);
				}
			}
		}
		model.clear();
		model.addAll(orderedFavorites);
		super.updateListContent(model, false);
	}

	/**
	 * Compares two display names part by part, starting at offset. When both parts exist they are
	 * first tried as dates, with time and then without. Otherwise they are compared as text
	 * ignoring case, moving on to the next part on a tie. Whenever a part is missing, or two dates
	 * are equal, the whole names decide, ignoring case.
	 */
	private int compareDisplayNameParts(String lhs, String rhs, int offset) {
		String lhsDisplayNamePart = Utilities.resolveDisplayNamePart(lhs, offset);
		String rhsDisplayNamePart = Utilities.resolveDisplayNamePart(rhs, offset);
		Integer comparison = null;
		// verify if the display name parts are dates
		if ((null == lhsDisplayNamePart) || (null == rhsDisplayNamePart)) {
			// lhs und rhs sind keine date in diesem verzeichnis;
		} else {
			// The date separator depends on the device language: German gives dd.MM.yyyy, any
			// other language gives dd/MM/yyyy.
			String formatPt0 = Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage()) ? "." : "/";
			String dateFormat = "dd" + formatPt0 + "MM" + formatPt0 + "yyyy";
			comparison = Utilities.compareDates(dateFormat + " HH:mm", lhsDisplayNamePart, rhsDisplayNamePart);
			// A null result means the parts did not parse with time, so the date-only format is
			// tried next.
			if (null == comparison) {
				comparison = Utilities.compareDates(dateFormat, lhsDisplayNamePart, rhsDisplayNamePart);
			}
		}

		if (null != comparison) {
			if (comparison != 0) {
				return comparison; // numeric results that indicate a equal date relation are ignored -> continue with comparision based on the complete display name
			}
		} else {
			if ((null != lhsDisplayNamePart) && (null != rhsDisplayNamePart)) {
				comparison = lhsDisplayNamePart.compareToIgnoreCase(rhsDisplayNamePart);
				if (0 == comparison) {
					return compareDisplayNameParts(lhs, rhs, offset + 1);
				}
				return comparison;
			}
		}
		return lhs.compareToIgnoreCase(rhs);
	}

	@Override
	protected boolean isMultiActionSupported() {
		// Multi-action support follows Utilities.isReachable for the current activity.
		return Utilities.isReachable(getActivity());
	}

	@Override
	protected int handleItemClicked(RecyclerView parent, int position, View view) {
		super.handleItemClicked(parent, position, view);
		// After the superclass handles the click, the stored selection is reset to 0.
		return mSelectedPos = 0;
	}

	@Override
	protected void openWorkSpaceAt(WorkSpaceParcelable workSpace, int pos, boolean notify) {
		RetainedVO retainedVO = getRetainedVO();
		AttributeContainerParcelable selected = workSpace.elements.get(pos);
		// favoritePos becomes the index of the selected key among its entity's favorite keys. For
		// example, keys p1, p2, p3 with p2 selected give 1, and a key that is not found gives the
		// number of keys.
		final Iterable<String> favorites = FavoriteLogicController.fetchFavoritePksForEntity(selected.entity);
		// the fav entry position
		int favoritePos = 0;
		for(String favorite : favorites) {
			if(favorite.equals(selected.pk)) {
				break;
			}
			favoritePos++;
		}

		EntityFavoritesWorkSpaceResolver resolver = new EntityFavoritesWorkSpaceResolver(selected.entity, favoritePos, selected.pk);
		// The title is built from the entity's metadata display name, so the selected entity must
		// resolve to metadata.
		String displayName = getString(R.string.entityFavoritesView_title, EntityMetaDataLogicController.resolveEntityMetaData(getRetainedVO().mRetainedFragment, selected.entity).displayName);
		OpenWorkSpaceListLevelContainerCommand favorite = new OpenWorkSpaceListLevelContainerCommand(selected.entity, displayName, favoritePos, true, resolver, null, retainedVO.mCursorMainFragment);
		executeCommand(favorite);
	}

	@Override
	public String getDisplayName(Context context) {
		return context.getResources().getString(R.string.favoritesCockpitView_title);
	}

	@Override
	public Drawable getLevelIcon(Context context) {
		return ContextCompat.getDrawable(context, R.drawable.ic_favorite);
	}

	@Override
	public LevelType getLevelType() {
		return LevelType.SINGLETON_FAVORITES;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(null != mFabActions) {
			for (IButtonAction action : mFabActions) {
				action.dispose();
			}
			mFabActions.clear();
			mFabActions = null;
		}
	}

	@Override
	public boolean beforeClose(AbstractCommand onRemove) {
		// Closing this level is never blocked.
		return true;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_level_static;
	}

	@Override
	protected int getListViewId() {
		return  R.id.listView_static;
	}

	@Override
	protected int getListContainerId() {
		return R.id.static_list_container_id;
	}

}
