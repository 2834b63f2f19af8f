/*
 * Shows a list from which the user picks a lookup value for one field. newInstance stores the
 * field id, lookup kind, workspace id and current entry index as arguments, and every later method
 * resolves the metadata and workspace again from those arguments. Typing either filters through
 * the superclass or, for entity lookups while online, starts a delay timer that posts a VALIDATION
 * LookupEvent through the shared DefaultObservable. update reacts only to events carrying this
 * fragment's tag: VALIDATION runs a Lucene lookup on the filter text, and LOOKUP_RESULT replaces
 * the list. Clicking an item sends a LOOKUP_RESULT to the source tag.
 */
package de.velnerex.crm.module.lookup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.LevelContainerTabSelectionCommand;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.entity.field.LookupEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.lookup.command.HandleLookupSelectionCommand;
import de.velnerex.crm.module.lookup.command.LookupLuceneCommand;
import de.velnerex.crm.module.lookup.command.LookupPreselectionCommand;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

public class LookupBrowserLevelFragment extends AbstractListLevelFragment<LookupSelectItemParcelable> implements Observer {
    private AppCompatEditText mFilterView;

    /**
     * This holds the pending delay timer. startDelayTimer replaces it, so at most one validation
     * is pending at a time.
     */
    private DelayTimer mValidationDelayTimer;
    /**
     * onTextChanged sets this flag and afterTextChanged consumes it, so the timer starts only
     * after the superclass has finished handling the edit.
     */
    private boolean mStartTimer;

    public LookupBrowserLevelFragment() {
    }

    public static LookupBrowserLevelFragment newInstance(WorkSpaceParcelable workSpace, AttributeMetaDataParcelable fieldMetaData, String lookupKind,
                                                         int levelFragmentTabPos,
                                                         String sourceTag) {
        Bundle args = new Bundle();

        // The tab position becomes the fragment tag as a string, for example 2 becomes "2".
        args.putString("fragmentTag", String.valueOf(levelFragmentTabPos));
        args.putString("sourceTag", sourceTag);

        args.putString("fieldName", fieldMetaData.id);
        args.putString("lookupKind", lookupKind);
        // The workspace id and index are stored only when the workspace has metadata. Otherwise
        // getWorkSpace returns null.
        if (workSpace != null && workSpace.metaData != null) {
            args.putString("workSpace", workSpace.metaData.id);
            final int size = workSpace.elements.size();
            for (int i = 0; i < size; ++i) {
                // This stores the index of the first element whose pk equals the current entry's
                // pk. For pks A, B, C with B current, selectedListIndex becomes 1. If nothing
                // matches, the key is absent, and Bundle.getInt later returns 0.
                if (workSpace.elements.get(i).pk.equals(workSpace.mCurrentEntry.pk)) {
                    args.putInt("selectedListIndex", i);
                    break;
                }
            }
        }

        final LookupBrowserLevelFragment FRAGMENT = new LookupBrowserLevelFragment();
        FRAGMENT.setArguments(args);
        return FRAGMENT;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_search;
    }

    @Override
    protected int getListContainerId() {
        return R.id.sliding_content_view_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View FRAGMENT_VIEW = super.onCreateView(inflater, container, savedInstanceState);

        // mListContainerView is set up by super.onCreateView, so this lookup must come after that
        // call.
        final View FILTER_CONTAINER_VIEW = mListContainerView.findViewById(R.id.listView_filter_container);
        mFilterView = FILTER_CONTAINER_VIEW.findViewById(R.id.listView_filter);

        final AttributeMetaDataParcelable FIELD_META_DATA = AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName"));
        TextInputLayout mInputNone = FILTER_CONTAINER_VIEW.findViewById(R.id.listView_filter_input);
        mInputNone.setHint(FIELD_META_DATA.displayName);

        // The preselection command fills the initial list for this field, addressed by this
        // fragment's tag.
        executeCommand(new LookupPreselectionCommand(getWorkSpace(), FIELD_META_DATA.id, getTag()));

        // Pull-to-refresh is switched off because the list content comes only from lookup commands
        // and events.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(false);
        }

        return FRAGMENT_VIEW;
    }

    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        // The observer is registered only while the fragment is resumed, so background fragments
        // ignore lookup events.
        DefaultObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        DefaultObservable.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        // The observer is removed again here in case the fragment is destroyed without passing
        // through onPauseFragment. Removing it twice does nothing under java.util.Observable.
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
        // Unlike stopDelayTimer, this path also disposes the timer.
        if (mValidationDelayTimer != null) {
            mValidationDelayTimer.stopDelayClickTimer();
            mValidationDelayTimer.dispose();
            mValidationDelayTimer = null;
        }
        mFilterView = null;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The activity must be a ConnectionChangeReceiverActivity, or the cast below throws a
        // ClassCastException.
        final String LOOKUP_KIND = getArguments().getString("lookupKind");
        if ((LookupEvent.Kind.LOOKUP_ENTITY.name().equals(LOOKUP_KIND))
                && ((ConnectionChangeReceiverActivity) getActivity()).isConnected()) {
            // Entity lookups that are online skip the superclass's local filtering and defer to
            // the delayed server-side validation instead.
            mStartTimer = true;
        } else {
            super.onTextChanged(charSequence, i, i1, i2);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);
        if (mStartTimer) {
            startDelayTimer();
            mStartTimer = false;
        }
    }

    /**
     * Any earlier timer is stopped first, so a burst of typing leads to a single validation after
     * the last change. The event carries this fragment's tag with fieldFocusLost false, which
     * update then picks up as a VALIDATION event.
     */
    void startDelayTimer() {
        stopDelayTimer();

        final AttributeMetaDataParcelable amd = AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName"));

        mValidationDelayTimer = new DelayTimer(getContext());
        mValidationDelayTimer.startDelayTimer(amd.id, new TimerTask() {
            @Override
            public void run() {
                DefaultObservable.getInstance().handleLookup(new LookupEvent(amd.id, LookupEvent.Kind.VALIDATION, false, LookupBrowserLevelFragment.this.getTag()));
            }
        });
    }

    /**
     * This only stops and drops the timer reference. Disposal happens in onDestroy.
     */
    public void stopDelayTimer() {
        if (mValidationDelayTimer != null) {
            mValidationDelayTimer.stopDelayClickTimer();
            mValidationDelayTimer = null;
        }
    }

    @Override
    public String getDisplayName(Context context) {
        final AttributeMetaDataParcelable FIELD_META_DATA = AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName"));
        // The display name is converted to HTML before it is shown as the level title.
        return Utilities.text2Html(FIELD_META_DATA.displayName);
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_12_4);
    }

    @Override
    public Drawable getExtendedLevelIcon(Context context) {
        final AttributeMetaDataParcelable FIELD_META_DATA = AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName"));
        // The icon comes from the lookup entity when isLookupEntity accepts it, and from the
        // field's own entity otherwise.
        String source = AttributeValueLookupVOParcelable.isLookupEntity(FIELD_META_DATA.lookupEntity) ? FIELD_META_DATA.lookupEntity : FIELD_META_DATA.entityName;
        return Utilities.resolveDrawable(context, source);
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }

    @Override
    public String getEntityName() {
        final AttributeMetaDataParcelable FIELD_META_DATA = AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName"));
        return FIELD_META_DATA.lookupEntity;
    }

    @Override
    public AbstractLevelFragment getDelegateContext() {
        // This level has no delegate context and no multi-selection, so both getters return null.
        return null;
    }

    @Override
    public List<LookupSelectItemParcelable> getSelectedEntries() {
        return null;
    }

    @Override
    public WorkSpaceParcelable getWorkSpace() {
        // A workspace is resolved again on every call, and its mCurrentEntry is reset to the
        // element at the stored index. Without a stored workspace id, null is returned.
        WorkSpaceParcelable workSpaceParcelable = null;
        if (!Utilities.isEmpty(getArguments().getString("workSpace"))) {
            workSpaceParcelable = WorkSpaceLogicController.resolveWorkSpace(getArguments().getString("workSpace"));
            workSpaceParcelable.mCurrentEntry = workSpaceParcelable.elements.get(getArguments().getInt("selectedListIndex"));
        }
        return workSpaceParcelable;
    }

    @Override
    protected int handleItemClicked(RecyclerView recyclerView, int position, View view) {
        // The item is fetched before super.handleItemClicked runs, so the superclass's handling of
        // the click cannot change which item is used.
        final LookupSelectItemParcelable SELECTED_ITEM = (LookupSelectItemParcelable) ((DefaultSelectableListAdapter) mRecyclerView.getAdapter()).getItem(position);
        final int RV = super.handleItemClicked(recyclerView, position, view);
        // Disabled items still get the superclass's click handling, but nothing is selected.
        if (SELECTED_ITEM.disabled) {
            return RV;
        }
        // The single chosen item is wrapped in a result container, because LookupEvent carries
        // results in that form.
        LookupResultContainerParcelable lookupResult = new LookupResultContainerParcelable();
        lookupResult.items = new ArrayList<>();
        lookupResult.items.add(SELECTED_ITEM);

        final AbstractLevelFragment.RetainedVO R_VO = getRetainedVO();

        ArrayList<AbstractCommand> commands = new ArrayList<>();
        commands.add(new LevelContainerTabSelectionCommand(this, R_VO.mLevelContainerFragment));
        // The event is addressed to sourceTag, the fragment that opened this browser, so that
        // fragment's field receives the value and not this list. It is sent together with a tab
        // selection command for the retained level container.
        commands.add(new HandleLookupSelectionCommand(
                new LookupEvent(AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName")).id,
                        lookupResult, LookupEvent.Kind.LOOKUP_RESULT, true, getArguments().getString("sourceTag"))
        ));
        executeCommand(commands);
        return RV;
    }

    @Override
    public void update(Observable observable, Object event) {
        // The superclass sees every event before the filtering below.
        super.update(observable, event);
        if (!(event instanceof LookupEvent)) {
            return;
        }
        final LookupEvent LOOKUP_EVENT = (LookupEvent) event;
        // Events addressed to other fragments, including other browsers, are ignored.
        if (!getTag().equals(LOOKUP_EVENT.getFragmentTag())) {
            return;
        }

        if (LOOKUP_EVENT.getKind().equals(LookupEvent.Kind.VALIDATION)) {
            final WorkSpaceParcelable WORK_SPACE = getWorkSpace();

            // The query uses the current filter text and the field's picklist, and passes on the
            // event's focus-lost flag.
            executeCommand(new LookupLuceneCommand(WORK_SPACE,
                    LOOKUP_EVENT.getFieldName(),
                    mFilterView.getText().toString(),
                    LOOKUP_EVENT.isFieldFocusLost(),
                    AttributeMetaDataLogicController.resolveAttributeMetaData(getArguments().getString("fieldName")).picklist,
                    getTag()
            ));
        } else if (LOOKUP_EVENT.getKind().equals(LookupEvent.Kind.LOOKUP_RESULT)) {
            final LookupResultContainerParcelable LOOKUP_VO = LOOKUP_EVENT.getLookupResult();
            // A result without items leaves the list unchanged. Otherwise the selection resets to
            // the first row and the list is replaced.
            if (LOOKUP_VO.items != null) {
                mSelectedPos = 0;
                updateListContent(LOOKUP_VO.items, false, false);
            }
        }
    }
}
