/*
 * Dispatches events addressed to a detail view fragment. Each enum constant has the same name as
 * an event class, and its handleEvent casts the incoming object to that class and then acts on the
 * given DetailViewLevelFragment. Most handlers first compare the event's fragment tag with the
 * fragment's own tag and drop events meant for other views. The handlers refresh the workspace's
 * current entry, rebind the mask through MaskDataInitCommand, set field values, or open new level
 * fragments through OpenEntityLevelCommand, numbering each one from the shared mFragmentTagIndex
 * counter. FocusChangedEvent and CheckFieldRuleEvent share state through mFocusFieldName, and the
 * lookup handler keeps its state in mLookupFieldName and mLookupResult.
 */
package de.velnerex.crm.module.entity;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.HorizontalGridView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.command.MaskDataInitCommand;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.entity.field.AbstractDescriptionView;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.ChangeInfoEvent;
import de.velnerex.crm.module.entity.field.CheckFieldRuleEvent;
import de.velnerex.crm.module.entity.field.CodeScanViewEvent;
import de.velnerex.crm.module.entity.field.DateSelectionEvent;
import de.velnerex.crm.module.entity.field.DateTimeSelectionEvent;
import de.velnerex.crm.module.entity.field.DescriptionViewEvent;
import de.velnerex.crm.module.entity.field.EntityBoardEvent;
import de.velnerex.crm.module.entity.field.FieldButtonView;
import de.velnerex.crm.module.entity.field.FieldChangeReason;
import de.velnerex.crm.module.entity.field.FieldHtmlView;
import de.velnerex.crm.module.entity.field.FieldImageView;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;
import de.velnerex.crm.module.entity.field.FocusChangedEvent;
import de.velnerex.crm.module.entity.field.ImageViewEvent;
import de.velnerex.crm.module.entity.field.LookupEvent;
import de.velnerex.crm.module.entity.field.MergeEntryEvent;
import de.velnerex.crm.module.entity.field.UpdateAttributePropertiesEvent;
import de.velnerex.crm.module.entity.field.UpdateWorkSpaceEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.VerifyEvent;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.entity.parcelable.DoubletsResultParcelable;
import de.velnerex.crm.module.lookup.LookupBrowserLevelFragment;
import de.velnerex.crm.module.lookup.command.LookupLuceneCommand;
import de.velnerex.crm.module.masklogic.entity.ContactPersonMaskLogicController;
import de.velnerex.crm.module.resolver.LinkedLookupWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.DependentLinkedLookupListLevelFragment;
import de.velnerex.crm.module.search.DoubletsLevelFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.view.dialog.DateDialogFragment;
import de.velnerex.crm.module.view.dialog.TimeDialogFragment;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.WebViewHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each constant overrides handleEvent and casts pEvent to the event class of the same name.
 * Passing an object of another class to a constant therefore fails with a ClassCastException.
 */
public enum DetailViewEventStrategy {
    /**
     * Copies the fields of a merged entry into the current draft and into the first new entry of
     * the workspace, then rebinds the mask so the merged values appear.
     */
    MergeEntryEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // The tag check keeps a merge result aimed at another detail view from changing this
            // fragment's workspace.
            MergeEntryEvent mergeEntryEvent = (MergeEntryEvent) pEvent;
            if (pDetailViewLevelFragment.getTag().equals(mergeEntryEvent.mFragmentTag)) {
                // set merge entry into workspace
                AttributeContainerParcelable mergeEntry = mergeEntryEvent.mWsp.elements.get(0);
                // The merge entry is taken as the first element of the event's workspace. The
                // current entry is cast to DraftParcelable, so a merge only works while a draft is
                // being edited.
                WorkSpaceParcelable targetWsp = pDetailViewLevelFragment.getWorkSpace();
                AttributeContainerParcelable beforeMergeEntry = targetWsp.mCurrentEntry;
                // map fields of merge entry to current entry
                WorkSpaceLogicController.updateDraft((DraftParcelable) beforeMergeEntry, mergeEntry);
                // also update first new entry if available
                for (AttributeContainerParcelable element : targetWsp.elements) {
                    // The break stops after the first element that isNewEntry accepts, so any
                    // further new entries keep their old values.
                    if (AttributeContainerLogicController.isNewEntry(element)) {
                        WorkSpaceLogicController.updateDraft((DraftParcelable) element, mergeEntry);
                        break;
                    }
                }
                // Runs after both drafts are updated, so the read-only state of the customer key
                // reflects the merged values.
                ContactPersonMaskLogicController.handleCustomerKeyReadOnlyState(pDetailViewLevelFragment.getWorkSpace(), pDetailViewLevelFragment.mWorkSpaceTableModel);
                // update current entry to trigger databinding
                pDetailViewLevelFragment.mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry = beforeMergeEntry;
                // Passing a null focus field name to MaskDataInitCommand rebinds the mask without
                // moving focus to a particular field. PROGRAMMATIC_CHANGE marks the values as set
                // by code rather than typed by the user.
                pDetailViewLevelFragment.executeCommand(new MaskDataInitCommand(pDetailViewLevelFragment, beforeMergeEntry, FieldChangeReason.PROGRAMMATIC_CHANGE, pDetailViewLevelFragment.mMask, null));
            }
        }
    },
    /**
     * Handles a duplicate-check result by opening a list of possible duplicates for the entry
     * being edited.
     */
    DoubletsResultParcelable {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            DoubletsResultParcelable doubletsResultParcelable = (DoubletsResultParcelable) pEvent;
            if (pDetailViewLevelFragment.getTag().equals(doubletsResultParcelable.mFragmentTag)) {
                // update current entry from changes in attribute views
                pDetailViewLevelFragment.getWorkSpace().updateCurrentEntry(pDetailViewLevelFragment);
                // The command chain runs on the retained fragment held in RetainedVO rather than
                // on the detail fragment.
                final AbstractLevelFragment.RetainedVO retainedVO = pDetailViewLevelFragment.getRetainedVO();
                // open doublets list
                retainedVO.mRetainedFragment.getCommandLogicController().createCommandChain(retainedVO.mRetainedFragment, new OpenEntityLevelCommand(
                        DoubletsLevelFragment.newInstance(pDetailViewLevelFragment.mWorkSpaceTableModel, WorkSpaceLogicController.createWriteParameter(pDetailViewLevelFragment.getWorkSpace(), pDetailViewLevelFragment.getWorkSpace().mCurrentEntry), doubletsResultParcelable.mCount, retainedVO.mCursorMainFragment.mFragmentTagIndex++, pDetailViewLevelFragment.getTag()),
                        retainedVO.mLevelContainerFragment));
            }
        }
    },
    /**
     * Replaces the displayed workspace with an updated one when the update concerns this screen.
     */
    UpdateWorkSpaceEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // A match on any one of the three conditions is enough. A workspace with a static ID
            // is refreshed on every update event, whatever its tag or ID.
            UpdateWorkSpaceEvent updateWorkSpaceEvent = (UpdateWorkSpaceEvent) pEvent;
            /* Update if tag is equal or
             * Update if work space IDs of screen are equal or
             * Update if work space ID of screen is static
             */
            if (pDetailViewLevelFragment.getTag().equals(updateWorkSpaceEvent.getWorkSpace().mFragmentTag)
                    || WorkSpaceLogicController.hasEqualWorkSpaceIDs(updateWorkSpaceEvent.getWorkSpace(), pDetailViewLevelFragment.getWorkSpace())
                    || (pDetailViewLevelFragment.getWorkSpace().metaData != null && WorkSpaceLogicController.isStaticWorkSpaceId(pDetailViewLevelFragment.getWorkSpace().metaData.id))) {
                // Resolve draft workspace for static ID
                WorkSpaceParcelable newWorkSpace;
                // For a static workspace ID the event's own workspace is not used; the drafts
                // workspace is resolved again instead.
                if (pDetailViewLevelFragment.getWorkSpace().metaData != null
                        && WorkSpaceLogicController.isStaticWorkSpaceId(pDetailViewLevelFragment.getWorkSpace().metaData.id)) {
                    newWorkSpace = DraftsLogicController.resolveDraftsWorkSpace();
                    // The loop does not break, so when several drafts are locked, the last locked
                    // one in element order becomes the current entry.
                    for (AttributeContainerParcelable entry : newWorkSpace.elements) {
                        if (entry instanceof DraftParcelable && ((DraftParcelable) entry).isLocked) {
                            // set locked entry as current entry
                            newWorkSpace.mCurrentEntry = entry;
                        }
                    }
                    // if no locked entry has been found then assure that topmost entry will be set
                    if (newWorkSpace.mCurrentEntry == null && newWorkSpace.elements.size() > 0) {
                        // This applies only if the current entry is still null after the loop. An
                        // empty drafts workspace leaves it null.
                        newWorkSpace.mCurrentEntry = newWorkSpace.elements.get(0);
                    }
                } else {
                    newWorkSpace = updateWorkSpaceEvent.getWorkSpace();
                }
                // Cleared so that closing this view after the update goes through verification
                // again.
                pDetailViewLevelFragment.mCloseWithoutVerify = false;
                //Do not enable pull down refresh for drafts
                if(pDetailViewLevelFragment.mSwipeRefreshLayout != null) {
                    // A null current entry is not a DraftParcelable, so refresh stays enabled when
                    // the drafts workspace is empty.
                    pDetailViewLevelFragment.mSwipeRefreshLayout.setEnabled(!(newWorkSpace.mCurrentEntry instanceof DraftParcelable));
                }
                // handleUpdate receives the chosen workspace together with the retained state.
                pDetailViewLevelFragment.handleUpdate(pDetailViewLevelFragment.getRetainedVO(), newWorkSpace);
            }
        }
    },
    /**
     * Refreshes the view when another part of the app changed the workspace shown here.
     */
    ChangeInfoEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            ChangeInfoEvent changeInfoEvent = (ChangeInfoEvent) pEvent;
            // There is no tag check; matching workspace IDs are enough. Every detail view showing
            // that workspace is updated, and the event's flag for disabling list selection is
            // passed along.
            if (WorkSpaceLogicController.hasEqualWorkSpaceIDs(changeInfoEvent.getWorkSpace(), pDetailViewLevelFragment.getWorkSpace())) {
                pDetailViewLevelFragment.handleUpdate(pDetailViewLevelFragment.getRetainedVO(), changeInfoEvent.getWorkSpace(), changeInfoEvent.isDisableListSelection());
            }
        }
    },
    /**
     * Updates the relation counts shown in the horizontal strip of sub-views.
     */
    CountResultParcelable {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            CountResultParcelable countResultPP = (CountResultParcelable) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(countResultPP.mFragmentTag)) {
                return;
            }
            // The grid is looked up by its layout ID and its adapter is cast to
            // SubViewImageAdapter, so the detail layout must provide that grid with that adapter.
            HorizontalGridView horizontalGridView = (HorizontalGridView) pDetailViewLevelFragment.getView().findViewById(R.id.subview_container);
            SubViewImageAdapter relationTypeAdapter = (SubViewImageAdapter) horizontalGridView.getAdapter();
            relationTypeAdapter.updateRelation(countResultPP);
            // Stores the updated adapter items on the fragment so it keeps the latest counts
            // alongside the grid.
            pDetailViewLevelFragment.mDepCountsParcelable = relationTypeAdapter.getItems();
        }
    },
    /**
     * Opens a time picker for a date-time field and remembers which field asked for it.
     */
    DateTimeSelectionEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            DateTimeSelectionEvent dateTimeSelectionEvent = (DateTimeSelectionEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(dateTimeSelectionEvent.getFragmentTag())) {
                return;
            }
            // save field tag to DetailViewLevelFragment for retrieval when the dialog returns
            pDetailViewLevelFragment.mDateTimeFieldTag = (String) dateTimeSelectionEvent.getField().getTag();
            // show time picker dialog
            Bundle args = new Bundle();
            // set closeable button
            args.putBoolean("closeable", true);
            // initialize hour and minute in TimeDialogFragment
            args.putInt("hour", dateTimeSelectionEvent.getCalendar().get(Calendar.HOUR_OF_DAY));
            // HOUR_OF_DAY uses the 24-hour range 0 to 23, so 3 pm is passed as 15 and minute stays
            // 0 to 59.
            args.putInt("minute", dateTimeSelectionEvent.getCalendar().get(Calendar.MINUTE));
            // set caller tag for TimeDialogFragment
            args.putString("fragmentCallerTag", pDetailViewLevelFragment.getTag());
            // The caller tag in the arguments lets the dialog's result be matched to this
            // fragment.
            TimeDialogFragment timeDialogFragment = new TimeDialogFragment();
            timeDialogFragment.setArguments(args);
            timeDialogFragment.setCancelable(true);
            // Shown through getFragmentManager, the manager that hosts the detail fragment,
            // whereas the date dialog below uses the child fragment manager.
            timeDialogFragment.show(pDetailViewLevelFragment.getFragmentManager(), "TimeDialogFragment");
        }
    },
    /**
     * Opens a date picker for a date field and remembers which field asked for it.
     */
    DateSelectionEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            DateSelectionEvent dateSelectionEvent = (DateSelectionEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(dateSelectionEvent.getFragmentTag())) {
                return;
            }

            // save field tag to DetailViewLevelFragment for retrieval when the dialog returns
            pDetailViewLevelFragment.mDateTimeFieldTag = (String) dateSelectionEvent.getField().getTag();
            // show date picker dialog
            Bundle args = new Bundle();
            // set closeable button
            args.putBoolean("closeable", true);
            // initialize year, month and day in DateDialogFragment
            args.putInt("year", dateSelectionEvent.getCalendar().get(Calendar.YEAR));
            // Calendar.MONTH counts from zero, so 15 March is passed as year, month 2 and day 15;
            // the dialog must read month on the same basis.
            args.putInt("month", dateSelectionEvent.getCalendar().get(Calendar.MONTH));
            args.putInt("day", dateSelectionEvent.getCalendar().get(Calendar.DAY_OF_MONTH));
            // set caller tag for DateDialogFragment
            args.putString("fragmentCallerTag", pDetailViewLevelFragment.getTag());
            DateDialogFragment dateDialogFragment = new DateDialogFragment();
            dateDialogFragment.setArguments(args);
            dateDialogFragment.setCancelable(true);
            // Shown on the detail fragment's child fragment manager, so the dialog is nested under
            // this fragment.
            dateDialogFragment.show(pDetailViewLevelFragment.getChildFragmentManager(), "DateDialogFragment");
        }
    },
    /**
     * Handles every stage of a lookup field: opening linked entities, making the field editable,
     * browsing values, validating typed text and applying search results.
     */
    LookupEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            LookupEvent lookupEvent = (LookupEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(lookupEvent.getFragmentTag())) {
                return;
            }
            // The field name is stored before the view check below, so it stays set even when the
            // view is not a FieldSplittedLookupView and the handler returns.
            pDetailViewLevelFragment.mLookupFieldName = lookupEvent.getFieldName();
            // Field views are found by a tag equal to the field name.
            View fieldView = pDetailViewLevelFragment.getView().findViewWithTag(pDetailViewLevelFragment.mLookupFieldName);
            if (!(fieldView instanceof FieldSplittedLookupView)) {
                return;
            }
            FieldSplittedLookupView field = (FieldSplittedLookupView) fieldView;
            // Inside this enum, a bare LookupEvent in an expression names the enum constant, which
            // obscures the class of the same name. That is why the nested Kind enum is reached by
            // its full package name in every comparison here.
            if (lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.LOOKUP_LINKED_ENTITY)) {
                // Builds the context for a list of entities linked through the lookup. The list
                // title comes from the attribute's display name.
                AttributeMetaDataParcelable lookupAttributeProperties = field.getAttributeProperties();
                DependentContextListParcelable lookupWorkSpace = new DependentContextListParcelable();
                lookupWorkSpace.contextTitle = lookupAttributeProperties.displayName;
                lookupWorkSpace.contextFragmentName = DependentLinkedLookupListLevelFragment.class.getCanonicalName();
                lookupWorkSpace.contextCallerFragmentTag = pDetailViewLevelFragment.mWorkSpaceTableModel.fragmentTag;

                // persist lookup result items; relation name is fragmentCallerTag_fragmentName
                AbstractLevelFragment.persistLocalContent(pDetailViewLevelFragment, lookupWorkSpace.contextCallerFragmentTag + "_" + lookupWorkSpace.contextFragmentName, lookupEvent.getLookupResult().items);

                // The resolver depends on reachability. When online, the linked entities are
                // resolved from the lookup key and the parent entry's key; when offline, only the
                // single entry with the lookup key is listed. Both branches read the first result
                // item, so the lookup result must hold at least one item.
                WorkSpaceResolverParcelable lookupLinkedEntityWorkSpaceResolver = null;
                if (Utilities.isReachable(pDetailViewLevelFragment.getActivity())) {
                    lookupLinkedEntityWorkSpaceResolver = new LinkedLookupWorkSpaceResolverParcelable();
                    ((LinkedLookupWorkSpaceResolverParcelable) lookupLinkedEntityWorkSpaceResolver).mAttributeMetaDataParcelable = lookupAttributeProperties;
                    // read lookup pk from lookup result
                    ((LinkedLookupWorkSpaceResolverParcelable) lookupLinkedEntityWorkSpaceResolver).mLookupPk = lookupEvent.getLookupResult().items.get(0).lookupValue.getPk();
                    ((LinkedLookupWorkSpaceResolverParcelable) lookupLinkedEntityWorkSpaceResolver).mLookupParentPk = pDetailViewLevelFragment.getWorkSpace().mCurrentEntry.pk;
                } else {
                    // The offline resolver gets the lookup entity name and a list holding exactly
                    // one primary key.
                    lookupLinkedEntityWorkSpaceResolver = new SingleEntryWorkSpaceResolverParcelable();
                    // initialize returned lookup result
                    ((SingleEntryWorkSpaceResolverParcelable) lookupLinkedEntityWorkSpaceResolver).mEntityName = lookupAttributeProperties.lookupEntity;
                    // A one-element list is built because the resolver takes a list of keys.
                    ArrayList<String> pks = new ArrayList<String>();
                    pks.add(lookupEvent.getLookupResult().items.get(0).lookupValue.getPk());
                    ((SingleEntryWorkSpaceResolverParcelable) lookupLinkedEntityWorkSpaceResolver).mPks = pks;
                }

                // open entityName list
                OpenWorkSpaceListLevelContainerCommand openListCommand = new OpenWorkSpaceListLevelContainerCommand(lookupAttributeProperties.lookupEntity, lookupAttributeProperties.displayName, 0, true, lookupLinkedEntityWorkSpaceResolver, lookupWorkSpace, pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment);
                // The list command receives the lookup entity, its display name, the chosen
                // resolver and the dependent context built above.
                pDetailViewLevelFragment.executeCommand(openListCommand);

            } else if (lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.RESOLVE_LINKED_ENTITY)) {
                // set editable text view for entering a new linked lookupValue
                field.setSplittedFieldEditable(true);
            } else if (lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.LOOKUP) || lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.LOOKUP_ENTITY)) {
                // if the event was thrown in a different fragment, ignore it here
                if (!pDetailViewLevelFragment.getTag().equals(lookupEvent.getFragmentTag())) {
                    // Stops browsing requests from another fragment. The same check at the top of
                    // the method has already passed by this point.
                    return;
                }
                // hide the suggestion list
                pDetailViewLevelFragment.closeLookupSuggestionList();
                // open the fragment for picking a lookupValue from a browsable list of all possible values.
                LookupBrowserLevelFragment lookupBrowserLevelFragment = LookupBrowserLevelFragment.newInstance(pDetailViewLevelFragment.getWorkSpace(), field.getAttributeProperties(), lookupEvent.getKind().name(), pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++, pDetailViewLevelFragment.getTag());
                // The browser receives the kind name, so it can tell LOOKUP from LOOKUP_ENTITY. It
                // also gets a fresh tag index and this fragment's tag as the caller.
                pDetailViewLevelFragment.executeCommand(new OpenEntityLevelCommand(lookupBrowserLevelFragment, pDetailViewLevelFragment.getRetainedVO().mLevelContainerFragment));
            } else if (lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.VALIDATION)) {
                // perform a Lucene query to validate the input.
                String query = field.getFieldTextView().mEditText.getText().toString();
                // Non-empty text is validated by a Lucene query against the attribute's picklist.
                // The focus-lost flag travels with the query so its result can be handled as a
                // focus change. Empty text clears the field as a user change instead of running a
                // query.
                if (!Utilities.isEmpty(query)) {
                    // The query runs asynchronously through a command; its outcome comes back to
                    // this handler later as a LOOKUP_RESULT event.
                    LookupLuceneCommand command = new LookupLuceneCommand(pDetailViewLevelFragment.getWorkSpace(), lookupEvent.getFieldName(), query, lookupEvent.isFieldFocusLost(), field.getAttributeProperties().picklist, pDetailViewLevelFragment.getTag());
                    pDetailViewLevelFragment.executeCommand(command);
                } else {
                    // clear the value
                    field.setValue(null, FieldChangeReason.USER_CHANGE);
                }
            } else if (lookupEvent.getKind().equals(de.velnerex.crm.module.entity.field.LookupEvent.Kind.LOOKUP_RESULT)) {
                // keep the lookup result in the fragment
                pDetailViewLevelFragment.mLookupResult = lookupEvent.getLookupResult();
                // If the lookup only produces one entry that entry shall directly be inserted without further interaction
                if (pDetailViewLevelFragment.mLookupResult.items.size() == 1 && !"nonSelectable".equals(pDetailViewLevelFragment.mLookupResult.items.get(0).id)) {
                    // insert into field's value using the LookupValue for SplittedLookupView
                    field.setValue(pDetailViewLevelFragment.mLookupResult.items.get(0).lookupValue, FieldChangeReason.USER_CHANGE);
                    // move cursor to last position
                    field.getFieldTextView().mEditText.setSelection(field.getFieldTextView().mEditText.getText().length());
                    // A single selectable hit is inserted directly and the caret moves to the end
                    // of the text. For example, one item with an ordinary ID fills the field
                    // without a list. A single item whose ID is "nonSelectable" falls through to
                    // the next branch and is shown as a suggestion instead.
                    pDetailViewLevelFragment.closeLookupSuggestionList();
                } else if (pDetailViewLevelFragment.mLookupResult.items.size() > 1 || (pDetailViewLevelFragment.mLookupResult.items.size() == 1 && "nonSelectable".equals(pDetailViewLevelFragment.mLookupResult.items.get(0).id))) {
                    // show the suggestions for selection
                    pDetailViewLevelFragment.openLookupSuggestionList(field, pDetailViewLevelFragment.mLookupResult);
                } else {
                    // With no hits, nothing changes while the field keeps focus. Once focus is
                    // lost, the suggestion list closes and the field's current value is set again
                    // as a user change.
                    if (lookupEvent.isFieldFocusLost()) {
                        // Closing the suggestion list here ensures it does not stay open after the
                        // user has left the field.
                        pDetailViewLevelFragment.closeLookupSuggestionList();
                        field.setValue(field.getValue(), FieldChangeReason.USER_CHANGE);
                    }
                }
            }
        }
    },
    /**
     * Opens a viewer for an image field, using the signature viewer for signature fields.
     */
    ImageViewEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // The tag check ignores image events from other detail views.
            ImageViewEvent imageViewEvent = (ImageViewEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(imageViewEvent.getFragmentTag())) {
                return;
            }
            // The current entry's primary key is passed so the viewer can fetch content for that
            // entry.
            FieldImageView field = imageViewEvent.getField();
            // open an ImageViewLevelFragment for fetching content
            String entry = pDetailViewLevelFragment.getWorkSpace().mCurrentEntry.pk;
            AbstractImageViewLevelFragment imageViewLevelFragment = null;

            // One tag index is taken before the branch, so exactly one number is used whichever
            // viewer is chosen.
            int fragmentTagIndex = pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++;
            // Only the signature viewer receives the include-timestamp flag. Both viewers get the
            // event's fragment tag as their caller.
            if (imageViewEvent.isSignatureField()) {
                imageViewLevelFragment =
                        SignatureViewLevelFragment.newInstance(field.getValue()
                                , field.getAttributeProperties()
                                , entry
                                , imageViewEvent.isIncludeTimestamp()
                                , fragmentTagIndex
                                , imageViewEvent.getFragmentTag());
            } else {
                imageViewLevelFragment =
                        ImageViewLevelFragment.newInstance(field.getValue(),
                                field.getAttributeProperties(),
                                entry,
                                fragmentTagIndex
                                , imageViewEvent.getFragmentTag());
            }
            // The chosen viewer is opened in the level container held by the retained state.
            pDetailViewLevelFragment.executeCommand(new OpenEntityLevelCommand(imageViewLevelFragment, pDetailViewLevelFragment.getRetainedVO().mLevelContainerFragment));
        }
    },
    /**
     * Opens a board page for the current entry.
     */
    EntityBoardEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // open an EntityBoardPageLevelFragment for fetching content
            EntityBoardEvent entityBoardEvent = (EntityBoardEvent) pEvent;
            // The tag check ignores board events from other detail views.
            if (!pDetailViewLevelFragment.getTag().equals(entityBoardEvent.getFragmentTag())) {
                return;
            }
            // The same tag index is passed as both the first and the last argument of newInstance.
            int fragmentTagIndex = pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++;
            // Only the first board ID in the event is used, cast to String. The event must
            // therefore carry at least one board ID, and the workspace must have metadata for its
            // ID.
            EntityBoardPageLevelFragment entityBoardPageLevelFragment = EntityBoardPageLevelFragment.newInstance(
                    fragmentTagIndex,
                    entityBoardEvent.getDisplayName(),
                    pDetailViewLevelFragment.getWorkSpace().mCurrentEntry.pk,
                    pDetailViewLevelFragment.getEntityName(),
                    pDetailViewLevelFragment.getWorkSpace().metaData.id,
                    (String) entityBoardEvent.getBoardIds().get(0),
                    fragmentTagIndex
            );
            pDetailViewLevelFragment.executeCommand(new OpenEntityLevelCommand(entityBoardPageLevelFragment, pDetailViewLevelFragment.getRetainedVO().mLevelContainerFragment));
        }
    },
    /**
     * Opens a code-scan screen for a field, passing along the scan type and whether the field is a
     * button.
     */
    CodeScanViewEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // The tag check ignores scan events from other detail views.
            CodeScanViewEvent codeScanViewEvent = (CodeScanViewEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(codeScanViewEvent.getFragmentTag())) {
                return;
            }
            // The scan screen gets its own tag index from the shared counter.
            int index = pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++;
            // open a CodeScanViewLevelFragment for fetching content
            CodeScanViewLevelFragment codeScanViewLevelFragment = CodeScanViewLevelFragment.newInstance(codeScanViewEvent.getAmd(), codeScanViewEvent.getFragmentTag(), index, codeScanViewEvent.isButtonField(), codeScanViewEvent.getCodeScanType());
            // The event's fragment tag is the caller, so the scan result can be routed back to
            // this view.
            pDetailViewLevelFragment.executeCommand(new OpenEntityLevelCommand(codeScanViewLevelFragment, pDetailViewLevelFragment.getRetainedVO().mLevelContainerFragment));
        }
    },
    /**
     * Opens a description field either in a memo editor or in an HTML viewer, depending on the
     * kind and content.
     */
    DescriptionViewEvent {
        @Override
        public void handleEvent(DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // open a MemoViewLevelFragment or HtmlViewLevelFragment for the description
            DescriptionViewEvent descriptionViewEvent = (DescriptionViewEvent) pEvent;
            // The tag check ignores description events from other detail views.
            if (!pDetailViewLevelFragment.getTag().equals(descriptionViewEvent.getFragmentTag())) {
                return;
            }
            AbstractDescriptionView field = (AbstractDescriptionView) descriptionViewEvent.getField();
            // Emptiness is judged from the field's base value, and the memo content below is read
            // from the current value. Text counts as new when it is empty or is HTML with no
            // content.
            String text = ((AttributeValueStringParcelable) field.getBaseValue()).value;
            boolean isNew = Utilities.isEmpty(text) || Utilities.isEmptyHtml(text);
            // isNewEntry tells whether the entry itself has not been saved yet.
            boolean isNewEntry = AttributeContainerLogicController.isNewEntry(pDetailViewLevelFragment.getWorkSpace().mCurrentEntry);
            AbstractFabLevelFragment fabLevelFragment = null;
            // The memo editor is used for the MEMO kind, for an unsaved entry, or for empty text.
            // Only an existing entry with non-empty text of another kind reaches the HTML viewer.
            // For example, saved text of a non-MEMO kind opens in the HTML viewer, and the same
            // text on a new entry opens in the memo editor.
            if (descriptionViewEvent.getKind().equals(de.velnerex.crm.module.entity.field.DescriptionViewEvent.Kind.MEMO) || isNewEntry || isNew) {
                String content = "";
                // For non-MEMO kinds, the memo shows the field's plain text when the text is
                // empty, or when a new entry holds text that WebViewHelper reports as HTML.
                // Otherwise, the memo shows the raw string value. The cast to FieldHtmlView
                // assumes non-MEMO description fields are of that type.
                if (!descriptionViewEvent.getKind().equals(de.velnerex.crm.module.entity.field.DescriptionViewEvent.Kind.MEMO) && (isNew || (isNewEntry && WebViewHelper.isHtml(text)))) {
                    content = ((FieldHtmlView) field).getPlainText();
                } else {
                    content = ((AttributeValueStringParcelable) field.getValue()).value;
                }
                fabLevelFragment = MemoViewLevelFragment.newInstance(field.getAttributeProperties(),
                        content,
                        field.isEditable(),
                        pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++,
                        descriptionViewEvent.getFragmentTag());

            } else if (!descriptionViewEvent.getKind().equals(de.velnerex.crm.module.entity.field.DescriptionViewEvent.Kind.MEMO)) {
                // The HTML viewer receives the field's URL instead of its text, along with whether
                // the field may be edited.
                HtmlViewLevelFragment htmlViewLevelFragment = HtmlViewLevelFragment.newInstance(field.getAttributeProperties(),
                        ((FieldHtmlView) field).getUrl(),
                        field.isEditable(),
                        pDetailViewLevelFragment.getRetainedVO().mCursorMainFragment.mFragmentTagIndex++,
                        descriptionViewEvent.getFragmentTag());

                fabLevelFragment = htmlViewLevelFragment;
            }
            // The viewer chosen above is opened as a new level in the retained level container.
            if (fabLevelFragment != null) {
                pDetailViewLevelFragment.executeCommand(new OpenEntityLevelCommand(fabLevelFragment, pDetailViewLevelFragment.getRetainedVO().mLevelContainerFragment));
            }
        }
    },
    /**
     * Applies a value produced elsewhere, such as by a scan or editor screen, to the matching
     * field of this view.
     */
    ValueChangeEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // prepare the field for the new value
            ValueChangeEvent valueChangeEvent = (ValueChangeEvent) pEvent;
            // Matching uses the event's source tag rather than a fragment tag.
            if (!pDetailViewLevelFragment.getTag().equals(valueChangeEvent.getSourceTag())) {
                return;
            }
            AbstractFieldView field = null;
            // Fields are found by a tag equal to the attribute ID. Button fields wrap their field
            // view, so the inner view is taken from the button.
            if (valueChangeEvent.isButton()) {
                field = ((FieldButtonView) pDetailViewLevelFragment.getView().findViewWithTag(valueChangeEvent.getAttributeMetaData().id)).getFieldView();
            } else {
                field = (AbstractFieldView) pDetailViewLevelFragment.getView().findViewWithTag(valueChangeEvent.getAttributeMetaData().id);
            }
            // Without a matching field view the value is dropped.
            if (field != null) {
                AbstractAttributeValueParcelable avp = valueChangeEvent.getValue();
                // A null mask type and the CODE_FIELD mask type both skip the file check, so a
                // scanned code ending in .html stays as typed.
                if (valueChangeEvent.getAttributeMetaData().fieldMaskType != null && !valueChangeEvent.getAttributeMetaData().fieldMaskType.equals(AttributeType.CODE_FIELD.name())) {
                    // replace a reference to an html file by its content
                    if (avp.value instanceof String && ((String) avp.value).endsWith(".html")) {
                        try {
                            avp.value = Utilities.readFile(new File(new URI((String) avp.value)), "UTF-8");
                        } catch (IOException e) {
                            // On a read or parse failure the stack trace is printed and the value
                            // keeps the original file reference.
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The value is set as a user change, so it is handled like typed input.
                field.setValue(avp, FieldChangeReason.USER_CHANGE);
            }
        }
    },
    /**
     * Shows the result of a field check as a status icon on the field.
     */
    VerifyEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // The tag check ignores verify results meant for other detail views.
            final VerifyEvent verifyEvent = (VerifyEvent) pEvent;
            if (pDetailViewLevelFragment.getTag().equals(verifyEvent.getFragmentTag())) {
                // Nothing is drawn unless the fragment has a swipe refresh layout; the status icon
                // is updated only inside that branch.
                if(pDetailViewLevelFragment.mSwipeRefreshLayout != null) {
                    // The work is posted to the UI thread because it changes views.
                    pDetailViewLevelFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ValidVO validVO = verifyEvent.getValidVO();
                            // The user-change flag is copied into the ValidVO before the icon is
                            // drawn, so the drawable can tell user edits from programmatic ones.
                            validVO.mIsUserChange = verifyEvent.isIsUserChange();
                            AbstractFieldView fieldView = verifyEvent.getView();
                            // The status drawable is set on the exact field view that raised the
                            // check.
                            fieldView.setFieldStatusDrawable(validVO);
                            //Do not enable pull down refresh for drafts
                            pDetailViewLevelFragment.mSwipeRefreshLayout.setEnabled(!(pDetailViewLevelFragment.getWorkSpace().mCurrentEntry instanceof DraftParcelable));
                        }
                    });
                }
            }
        }
    },
    /**
     * Re-applies the mask after a field rule check and decides which field receives focus next.
     */
    CheckFieldRuleEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            final CheckFieldRuleEvent checkFieldRuleEvent = (CheckFieldRuleEvent) pEvent;
            // Works on a clone of the current entry. A null clone skips the update and the
            // rebinding entirely.
            if (pDetailViewLevelFragment.getTag().equals(checkFieldRuleEvent.getFragmentTag())) {
                AttributeContainerParcelable clone = pDetailViewLevelFragment.getWorkSpace().mCurrentEntry.clone();
                if (clone != null) {
                    // The order of attribute names decides focus movement, and quick-entry mode
                    // can yield a different list.
                    List<String> attributeNameList = AttributeMetaDataLogicController.resolveAttributeNamesFor(
                            clone.entity, pDetailViewLevelFragment.mIsQuickEntryMaskActivated);
                    int nextFieldIndex = 0;
                    //If field name has been set by clicking on a different field by user the next field name is explicitely set
                    if (pDetailViewLevelFragment.mFocusFieldName != null && attributeNameList.contains(pDetailViewLevelFragment.mFocusFieldName)) {
                        nextFieldIndex = attributeNameList.indexOf(pDetailViewLevelFragment.mFocusFieldName);
                        pDetailViewLevelFragment.mFocusFieldName = null;
                    } else {
                        // If the view's name is not in the list, indexOf returns -1, and an ENTER
                        // or LOOKUP change then moves focus to index 0.
                        int currentIndex = attributeNameList.indexOf(checkFieldRuleEvent.getView().getName());
                        nextFieldIndex = currentIndex;
                        // ENTER and LOOKUP advance one field unless the current one is last. For
                        // example, with names a, b and c and the view at b, ENTER moves to c. At
                        // c, ENTER stays on c, and any other change type stays on b.
                        if ((checkFieldRuleEvent.getChangeType().equals(de.velnerex.crm.module.entity.field.CheckFieldRuleEvent.ChangeType.ENTER)
                                || checkFieldRuleEvent.getChangeType().equals(de.velnerex.crm.module.entity.field.CheckFieldRuleEvent.ChangeType.LOOKUP)) && currentIndex != attributeNameList.size()-1) {
                            nextFieldIndex = currentIndex + 1;
                        }
                    }
                    // Each index maps to its attribute name. For example, with four attribute
                    // names, index 3 gives the fourth name and index 2 gives the third name.
                    // The focus target is chosen before the clone replaces the current entry, and
                    // it is then passed to MaskDataInitCommand.
                    String nextFieldNameOfList = attributeNameList.isEmpty() ? null : attributeNameList.get(nextFieldIndex);

                    // update current entry in view model to process the result or the change
                    WorkSpaceLogicController.updateCurrentEntry(pDetailViewLevelFragment, clone);
                    // trigger the data binding update to redisplay the current values
                    CommandLogicController.getINSTANCE().createCommandChain(pDetailViewLevelFragment.getRetainedVO().mRetainedFragment, new MaskDataInitCommand(pDetailViewLevelFragment, clone, FieldChangeReason.PROGRAMMATIC_CHANGE, pDetailViewLevelFragment.mMask, nextFieldNameOfList));

                }
            }
        }
    },
    /**
     * Pushes changed attribute metadata, such as editability, into the matching field view.
     */
    UpdateAttributePropertiesEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // set attribute properties in field view
            final UpdateAttributePropertiesEvent updateAttributePropertiesEvent = (UpdateAttributePropertiesEvent) pEvent;
            // The tag check ignores property updates meant for other detail views.
            if (!pDetailViewLevelFragment.getTag().equals(updateAttributePropertiesEvent.getFragmentTag())) {
                return;
            }
            // A plain field view is updated directly, while a button field forwards the update to
            // its inner field view. A missing view, or a view of any other type, is ignored.
            View field = pDetailViewLevelFragment.getView().findViewWithTag(updateAttributePropertiesEvent.getFieldName());
            if (field instanceof AbstractFieldView) {
                ((AbstractFieldView) field).updateAttributeProperties(updateAttributePropertiesEvent.getAttributeProperties());
            } else if (field instanceof FieldButtonView) {
                ((FieldButtonView) field).getFieldView().updateAttributeProperties(updateAttributePropertiesEvent.getAttributeProperties());
            }
        }
    },
    /**
     * Records which field the user moved focus to, without changing any view.
     */
    FocusChangedEvent {
        @Override
        public void handleEvent(final DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
            // The tag check ignores focus events from other detail views.
            final FocusChangedEvent focusChangedEvent = (FocusChangedEvent) pEvent;
            if (!pDetailViewLevelFragment.getTag().equals(focusChangedEvent.getFragmentTag())) {
                return;
            }
            // The stored name is read and cleared by the CheckFieldRuleEvent handler, which gives
            // it priority when choosing the next focus.
            pDetailViewLevelFragment.mFocusFieldName = focusChangedEvent.getFieldName();
        }
    };

    /**
     * The base method does nothing; every constant above overrides it.
     */
    public void handleEvent(DetailViewLevelFragment pDetailViewLevelFragment, Object pEvent) {
    }
}
