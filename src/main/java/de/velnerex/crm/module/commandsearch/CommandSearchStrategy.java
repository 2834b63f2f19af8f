/*
 * Maps each kind of command item to the action run when it is chosen and to the icons drawn for
 * it. Each constant supplies doAction and may override the overlay and source icons; getDrawable
 * is shared by all constants. Four of the six actions open a level by starting a command chain
 * with an OpenWorkSpaceListLevelContainerCommand, using the retained fragment and cursor main
 * fragment from the RetainedVO. CRM_ENTITY goes through DefaultObservable instead, and
 * LUCENE_SEARCH reruns a query in the open command search panel. LUCENE_ENTRY and CRM_BOOKMARK
 * share openEntry, which opens one record by its primary key.
 */
package de.velnerex.crm.module.commandsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.LuceneQueryParcelable;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.infoboard.ClientUpdateTaskHandler;
import de.velnerex.crm.module.resolver.ExtendedSearchWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * What a command item does, by its actionType (the constant name). Items come from the command
 * search, MyCRM, links and the map search.
 */
public enum CommandSearchStrategy {

    /**
     * A record found by the full text search: opens it.
     */
    LUCENE_ENTRY {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            openEntry(item, retainedVO);
        }
    },
    /**
     * Runs the full text search for the item's entity in the open command search panel, which
     * then lists the LUCENE_ENTRY results.
     */
    LUCENE_SEARCH {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            // The panel is looked up by the tag "CommandSearchFragment" in the activity's fragment
            // manager, not in a child manager of the level.
            CommandSearchLevelFragment fragment = (CommandSearchLevelFragment) retainedVO.mCursorMainFragment.requireActivity()
                    .getSupportFragmentManager().findFragmentByTag("CommandSearchFragment");
            // Without an open panel, or without a query already run in it, there is nothing to
            // narrow, so choosing the item does nothing.
            if (fragment == null || fragment.mLuceneQuery == null) {
                return;
            }
            // Builds a new query and leaves the panel's stored query untouched. The new query
            // keeps the same text but is limited to one entity, for example the text just searched
            // across all entities, now run only in item.entity.
            LuceneQueryParcelable query = new LuceneQueryParcelable();
            query.query = fragment.mLuceneQuery.query;
            query.selectedEntities = new ArrayList<>();
            query.selectedEntities.add(item.entity);
            fragment.doSearch(query, 0, true);
        }

        @Override
        public Drawable getOverlayDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_search_12_4);
        }
    },
    /**
     * Opens the entity's area (its cockpit of searches).
     */
    CRM_ENTITY {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            // The whole item is handed to the observable, which opens the entity's level; no
            // command chain is started here.
            DefaultObservable.getInstance().handleOpenEntityLevelContainer(item);
        }
    },
    /**
     * A link to one record (MyCRM bookmark, CRM link, map marker): opens it.
     */
    CRM_BOOKMARK {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            openEntry(item, retainedVO);
        }

        @Override
        public Drawable getSourceDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_mycrm);
        }
    },
    /**
     * A saved search (its plainkey in id) or a search link (metaInfo "searchLink"): runs it in a
     * new result list.
     */
    CRM_SEARCH {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            WorkSpaceResolverParcelable resolver;
            // A non-empty searchLink in metaInfo takes precedence over the saved search. With no
            // metaInfo, no link, or a link whose text is empty, item.id is used as the saved
            // search's plainkey.
            Object link = item.metaInfo != null ? item.metaInfo.get("searchLink") : null;
            if (link != null && !Utilities.isEmpty(link.toString())) {
                resolver = new SearchLinkWorkSpaceResolverParcelable(link.toString(), item.entity, item.displayName);
            } else {
                // Builds a search from the item's fields only; nothing else of the saved search is
                // loaded here.
                SearchParcelable search = new SearchParcelable();
                search.id = item.id;
                search.entity = item.entity;
                search.displayName = item.displayName;
                resolver = new ExtendedSearchWorkSpaceResolverParcelable(search, true);
            }
            RetainedFragment rf = retainedVO.mRetainedFragment;
            // Opens a result list titled with the item's display name and filled by whichever
            // resolver was chosen above.
            rf.getCommandLogicController().createCommandChain(rf,
                    new OpenWorkSpaceListLevelContainerCommand(item.entity, item.displayName, 0, false, resolver, null, retainedVO.mCursorMainFragment));
        }

        @Override
        public Drawable getOverlayDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_search_12_4);
        }

        @Override
        public Drawable getSourceDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_mycrm);
        }
    },
    /**
     * A MyCRM entry mask: opens a new entry of the item's entity.
     */
    CRM_MASK {
        @Override
        public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
            RetainedFragment rf = retainedVO.mRetainedFragment;
            // The entity's display name is used for both the message and the list title; if no
            // metadata is found, the raw entity name is used instead.
            EntityMetaDataParcelable metaData = EntityMetaDataLogicController.resolveEntityMetaData(rf, item.entity);
            String displayName = metaData != null ? metaData.displayName : item.entity;
            // For an entity that cannot be created, an info message is shown under the cursor
            // fragment's tag and no level is opened.
            if (!EntityMetaDataLogicController.isEmdCreatable(item.entity)) {
                ClientUpdateTaskHandler.showInfoMessage(rf.getString(R.string.entity_notCreateable, displayName),
                        retainedVO.mCursorMainFragment.getTag());
                return;
            }
            // A single work space for a new record of the entity is created first; its context
            // resolver then feeds the list that is opened.
            WorkSpaceTableModelParcelable workSpace = WorkSpaceLogicController.createSingleWorkSpace(item.entity, null, retainedVO, rf);
            rf.getCommandLogicController().createCommandChain(rf,
                    new OpenWorkSpaceListLevelContainerCommand(item.entity, displayName, 0, true, workSpace.mContextWorkSpaceResolver, null, retainedVO.mCursorMainFragment));
        }

        @Override
        public Drawable getOverlayDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_add);
        }

        @Override
        public Drawable getSourceDrawable(Context context, CommandItemParcelable item) {
            return ContextCompat.getDrawable(context, R.drawable.ic_mycrm);
        }
    };

    /**
     * Every constant must supply this action; the three methods below are defaults that only some
     * constants override.
     */
    public abstract void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO);

    /**
     * The icon of the item's entity, or none.
     */
    public Drawable getDrawable(Context context, CommandItemParcelable item) {
        // An item without an entity gets no icon; otherwise the icon is resolved from the entity
        // name.
        return Utilities.isEmpty(item.entity) ? null : Utilities.resolveDrawable(context, item.entity);
    }

    /**
     * No overlay by default; LUCENE_SEARCH and CRM_SEARCH return ic_search_12_4 and CRM_MASK
     * returns ic_add.
     */
    public Drawable getOverlayDrawable(Context context, CommandItemParcelable item) {
        return null;
    }

    /**
     * No source icon by default; CRM_BOOKMARK, CRM_SEARCH and CRM_MASK return ic_mycrm.
     */
    public Drawable getSourceDrawable(Context context, CommandItemParcelable item) {
        return null;
    }

    /**
     * Opens the record item.entity/item.id in a new level container, straight in its detail view.
     */
    private static void openEntry(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
        RetainedFragment rf = retainedVO.mRetainedFragment;
        // The resolver holds exactly one primary key, item.id, so the opened list contains only
        // that record.
        SingleEntryWorkSpaceResolverParcelable resolver = new SingleEntryWorkSpaceResolverParcelable();
        resolver.mEntity = item.entity;
        resolver.mPks = new ArrayList<>();
        resolver.mPks.add(item.id);

        // The list title is the entity's display name when metadata is found, otherwise the raw
        // entity name.
        EntityMetaDataParcelable metaData = EntityMetaDataLogicController.resolveEntityMetaData(rf, item.entity);
        rf.getCommandLogicController().createCommandChain(rf,
                new OpenWorkSpaceListLevelContainerCommand(item.entity, metaData != null ? metaData.displayName : item.entity, 0, true, resolver, null, retainedVO.mCursorMainFragment));
    }
}
