/*
 * Static helpers that keep workspaces, their relations, drafts and attribute containers in step
 * with the local database, all reached through the DatabaseManager singleton. Update-style calls
 * build a Condition chain that carries the new column value and then a WHERE or AND operator that
 * picks the rows. Offline workspaces get ids that start with the shared prefix, and isLocal relies
 * on that prefix. createWriteParameter uses isLocal to drop such ids before a write. The last two
 * methods move data between form views and an entry: one reports the changed fields, the other
 * copies view values into the entry.
 */
package de.velnerex.crm.core.persistence.controller;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Operator;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.circumSearch.LocationUtilities;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.FieldChangeReason;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.resolver.CreateNewEntryInWorkSpaceResolver;
import de.velnerex.crm.module.search.parcelable.AttributeContainerDisplayNameParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataEntryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.RelationResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.RelationWspAcParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.module.search.parcelable.WorkspaceDependencyParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkSpaceLogicController {

  /**
   * Shared prefix for every offline workspace id made here, both timestamped and '#'-joined ids.
   * isLocal recognises offline ids only through it, so changing it leaves ids already stored
   * unrecognised.
   */
  private static String OFFLINE_WS_PREFIX = "OfflineWS";

  /**
   * Fixed workspace ids with no server counterpart. A null id is not static, because equals on a
   * constant never matches null.
   */
  public static boolean isStaticWorkSpaceId(String pWorkSpaceId) {
    return "Drafts_WorkSpace".equals(pWorkSpaceId)
        || "Favorite".equals(pWorkSpaceId)
        || "BrowseHistory".equals(pWorkSpaceId);
  }


  /**
   * Updates the ID of the SourceWorkSpace.
   */
  public static void updateWspId(String pWorkSpaceIdOld, String pWorkSpaceIdNew) {
    updateWspId(WorkSpaceParcelable.class, "ID", pWorkSpaceIdNew,
        pWorkSpaceIdOld);
  }

  /**
   * updates the ID of a SourceWorkSpace of a Relation
   */
  public static void updateRelationWspId(String pSourceWspIdOld, String pSourceWspIdNew) {
    updateWspId(RelationWspAcParcelable.class, "wspID", pSourceWspIdNew,
        pSourceWspIdOld);
  }

  public static void updateDisplayNameWspId(String pSourceWspIdOld, String pSourceWspIdNew) {
    updateWspId(AttributeContainerDisplayNameParcelable.class,
        "wspID", pSourceWspIdNew, pSourceWspIdOld);
  }

  public static void updateDraftWspId(String pDraftWspIdOld, String pDraftWspIdNew) {
    updateWspId(DraftParcelable.class, "WSP_ID", pDraftWspIdNew,
        pDraftWspIdOld);
  }

  /**
   * The first Condition holds the new value, and the WHERE operator holds the old value that
   * selects the rows to rewrite. Every row whose column equals pValueOld is renamed, so duplicates
   * are all changed together.
   */
  @SuppressWarnings("rawtypes")
  private static void updateWspId(Class pParcelableClazz, String pColumnKey, String pValue,
      String pValueOld) {
    Condition condition = new Condition(pColumnKey, pValue);
    condition.addOperator(new Operator(Operator.Op.WHERE,
        new Condition(pColumnKey, pValueOld)));

    DatabaseManager.getInstance().update(pParcelableClazz, new Predicate(condition), true);
  }

  /**
   * Resolves the linked lookup workspace for the given parent pk and lookup relation.
   */
  public static WorkSpaceParcelable resolveLinkedLookupWorkSpaces(String pParentPk,
      String lookupRelation) {
    // Both the parent pk and the relation name must match. persistOfflineWorkSpace fills
    // lookupParentPk and lookupRelation on the workspaces it stores. Other callers in this class
    // treat a null from readSingleEntry as no match.
    Condition condition = new Condition("LOOKUP_PARENT_PK", pParentPk);
    condition.addOperator(new Operator(Operator.Op.AND,
        new Condition("LOOKUP_RELATION", lookupRelation)));

    Predicate predicate = new Predicate(condition);

    WorkSpaceParcelable workSpace =
        DatabaseManager.getInstance().readSingleEntry(WorkSpaceParcelable.class, predicate);
    return workSpace;
  }

  public static void updateDraftLockState(String draftPk, boolean pIsLocked) {
    // The flag is written as the string "1" or "0", not as a boolean. The PK condition limits the
    // update to one draft.
    Condition condition = new Condition("LOCKED", pIsLocked ? "1" : "0");
    condition.addOperator(new Operator(Operator.Op.WHERE, new Condition("PK", draftPk)));

    DatabaseManager.getInstance().update(DraftParcelable.class, new Predicate(condition), true);

  }

  public static void updateAcFavoriteState(String pAcPk, boolean pIsFavorit) {
    // Same "1"/"0" encoding as the draft lock, applied to the attribute container with the
    // matching PK.
    Condition condition =
        new Condition("FAVORITE", pIsFavorit ? "1" : "0");
    condition.addOperator(
        new Operator(Operator.Op.WHERE, new Condition("PK", pAcPk)));

    DatabaseManager.getInstance().update(AttributeContainerParcelable.class,
        new Predicate(condition), false);
  }

  public static WorkSpaceParcelable resolveWorkSpace(String pWorkSpaceId) {
    Predicate predicate = new Predicate(new Condition("ID", pWorkSpaceId));
    WorkSpaceParcelable workSpace =
        DatabaseManager.getInstance().readSingleEntry(WorkSpaceParcelable.class, predicate);
    return workSpace;
  }

  public static int deleteWorkSpace(WorkSpaceParcelable pWorkSpace) {
    // A null pWorkSpace or null metaData throws here, before the database is touched.
    Condition condition = new Condition("ID", pWorkSpace.metaData.id);
    Predicate predicate = new Predicate(condition);
    // Folds the delete count into 0 or 1. For example, 3 deleted rows gives 1, and no match gives
    // 0.
    return DatabaseManager.getInstance().deleteEntry(pWorkSpace, predicate, true) == 0 ? 0 : 1;
  }

  public static void updateRelationOrder(RelationWspAcParcelable pRelation) {

    // Moves the relation to the end of the ordering by giving it one more than the current highest
    // orderCol in the whole table. For example, a maximum of 7 gives this row 8. Both values are
    // quoted after escaping because the statement is passed as plain SQL.
    String sql =
        "UPDATE rWSPAC SET orderCol = (SELECT max(orderCol) FROM rWSPAC) + 1 WHERE "
            + "acPK = '" + escapeSqlLiteral(pRelation.acPk) + "' AND "
            + "wspID = '" + escapeSqlLiteral(pRelation.wspId) + "'";
    Predicate predicate = new Predicate();
    predicate.setPlainSql(sql);

    DatabaseManager.getInstance().update(RelationWspAcParcelable.class, predicate, false);
  }

  // Doubles single quotes so the value can be embedded in a SQL string literal
  private static String escapeSqlLiteral(Object pValue) {
    // Example: O'Neil becomes O''Neil. A null value becomes the text "null" through
    // String.valueOf.
    return String.valueOf(pValue).replace("'", "''");
  }

  public static String getOfflineWorkSpaceIdFor(String pEntity) {
    // Example: entity Person at millisecond 12345 yields "OfflineWSPerson12345". Two calls for the
    // same entity within one millisecond produce the same id.
    return OFFLINE_WS_PREFIX + pEntity + System.currentTimeMillis();
  }

  public static boolean isLocal(String pWorkSpaceId) {
    // True for all three offline id forms built in this class, because each starts with the
    // prefix. Null is never local.
    return pWorkSpaceId != null && pWorkSpaceId.startsWith(OFFLINE_WS_PREFIX);
  }

  public static ArrayList<String> resolvePks(WorkSpaceParcelable pWorkSpace) {
    // Returns null, not an empty list, when there are no elements. A null pWorkSpace throws.
    if (pWorkSpace.elements != null && pWorkSpace.elements.size() != 0) {
      ArrayList<String> pks = new ArrayList<>();
      for (AttributeContainerParcelable ac : pWorkSpace.elements) {
        pks.add(ac.pk);
      }
      return pks;
    }
    return null;
  }

  /**
   * Updates all properties which come from workSpaceMetadata and only from
   * delta.
   */
  public static WorkSpaceParcelable updateWspMetadata(WorkSpaceParcelable pTargetWsp,
      WorkSpaceParcelable pDeltaWsp) {
    // Assigns references. The target and the delta then share one metadata object and one config
    // object, so later edits through either workspace show in both.
    pTargetWsp.metaData = pDeltaWsp.metaData;
    pTargetWsp.config = pDeltaWsp.config;
    return pTargetWsp;
  }

  private static WorkSpaceMetaDataParcelable copyWorkSpaceMetaData(
      WorkSpaceMetaDataParcelable pWsMetaData) {
    // Only these seven fields are carried over. parent is the same object as in the source, not a
    // copy, so changing the copy's parent chain changes the original.
    WorkSpaceMetaDataParcelable copy = new WorkSpaceMetaDataParcelable();
    copy.id = pWsMetaData.id;
    copy.entity = pWsMetaData.entity;
    copy.insertAllowed = pWsMetaData.insertAllowed;
    copy.removeAllowed = pWsMetaData.removeAllowed;
    copy.linkable = pWsMetaData.linkable;
    copy.roleWorkSpace = pWsMetaData.roleWorkSpace;
    copy.parent = pWsMetaData.parent;
    return copy;
  }

  public static WorkSpaceWriteParameterParcelable createWriteParameter(
      WorkSpaceParcelable pWorkSpace, AttributeContainerParcelable pNewEntry) {
    AttributeContainerParcelable cAc = null;

    // With no workspace the result holds an empty config, empty metadata and no entry.
    if (pWorkSpace == null) {
      return new WorkSpaceWriteParameterParcelable(new ResultConfigParcelable(),
          new WorkSpaceMetaDataParcelable(), null);
    }

    // For non-draft paths these stay the workspace's own objects, so later changes to them affect
    // pWorkSpace.
    ResultConfigParcelable cConfig = pWorkSpace.config;
    WorkSpaceMetaDataParcelable cMetaData = pWorkSpace.metaData;

    if (pNewEntry != null) {
      // The entry is wrapped in a new container. For a draft, the pk is then pointed at the base
      // entry, so the write targets that stored entry, or has no pk for a new one.
      cAc = new AttributeContainerParcelable(pNewEntry);

      // isDraft must imply the object really is a DraftParcelable, or the cast below throws.
      if (AttributeContainerLogicController.isDraft(pNewEntry)) {
        DraftParcelable cDraft = (DraftParcelable) pNewEntry;
        cAc.pk = cDraft.baseAC;
        cAc.updateDate = cDraft.updateDate;
        // The config is rebuilt from the draft's entity instead of reusing the workspace's config.
        cConfig = AttributeMetaDataLogicController.createConfigForEntity(cDraft.entity,
            AttributeContainerLogicController.isQuickEntry(cDraft));

        // Only a server-side base workspace that is stored here supplies its metadata. Static and
        // offline ids have no server counterpart, and a base workspace no longer stored is missing,
        // so the id is cleared and the write is treated as a new entry.
        WorkSpaceParcelable cBaseWorkSpace = cDraft.baseWspId != null && !isStaticWorkSpaceId(cDraft.baseWspId)
            && !isLocal(cDraft.baseWspId) ? resolveWorkSpace(cDraft.baseWspId) : null;
        if (cBaseWorkSpace != null) {
          cMetaData = copyWorkSpaceMetaData(cBaseWorkSpace.metaData);
        } else {
          // inserting a new entry -> reset id for update
          cMetaData = copyWorkSpaceMetaData(pWorkSpace.metaData);
          // Clearing the id makes the write create the entry; the draft's entity replaces the
          // workspace's entity.
          cMetaData.id = null;
          cMetaData.entity = cDraft.entity;
        }
      }

    } else if (isLocal(cMetaData.id)) {
      // A write from an offline workspace sends metadata without its local id, which the server
      // side cannot know. The copy keeps pWorkSpace.metaData itself unchanged.
      cMetaData = copyWorkSpaceMetaData(pWorkSpace.metaData);
      cMetaData.id = null;
    }

    // passt die config an um quickEntry-Einträge zu editieren
    if (AttributeContainerLogicController.isQuickEntryEntity(pWorkSpace.metaData.entity)) {
      cConfig.additionalFields.add("PersonPk." + pWorkSpace.metaData.entity);
    }

    return new WorkSpaceWriteParameterParcelable(cConfig, cMetaData, cAc);
  }

  /**
   * Stores every non-empty script result of the dependent data as an offline workspace.
   */
  public static void persistOfflineWorkSpace(DependentDataResultContainerParcelable pOffLineWsp) {
    if (pOffLineWsp == null) {
      return;
    }

    // All inserts run in one transaction. The finally block closes it even if mapping or creating
    // throws partway.
    SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
    try {
    for (Map.Entry<String, DependentDataEntryContainerParcelable> entry : pOffLineWsp.entries.entrySet()) {
      String cParentPk = entry.getKey();
      for (Map.Entry<String, RelationResultContainerParcelable> relationEntry : entry
          .getValue().relations.entrySet()) {
        // Only results that arrived as a LinkedHashMap with a scriptResultContainer key are
        // handled. They are turned into JSON text and then mapped back into a typed result
        // container.
        if (relationEntry.getValue().result instanceof LinkedHashMap<?, ?> &&
            ((LinkedHashMap<?, ?>) relationEntry.getValue().result)
                .containsKey("scriptResultContainer")) {
          String cRelationResult =
              new JSONObject((LinkedHashMap<?, ?>) relationEntry.getValue().result).toString();
          WorkSpaceResultContainerParcelable cMappedEntity =
              ObjectMapperHelper.INSTANCE.getMappedParcelable(cRelationResult,
                  WorkSpaceResultContainerParcelable.class);
          // Empty or unmapped results are skipped, so no workspace is stored for a relation
          // without rows.
          if (cMappedEntity != null && cMappedEntity.data.rows != null && cMappedEntity.data.rows.size() != 0) {
            String cRelationName = relationEntry.getKey();
            // Example: parent P1 and relation contacts give "OfflineWS#P1#contacts", one workspace
            // per parent and relation pair.
            cMappedEntity.metaData.id =
                OFFLINE_WS_PREFIX + "#" + cParentPk + "#" + cRelationName;
            WorkSpaceParcelable cWorkSpace = new WorkSpaceParcelable(cMappedEntity);
            cWorkSpace.lookupParentPk = cParentPk;
            cWorkSpace.lookupRelation = cRelationName;
            // The new workspace is removed from the DefaultObservable observer set before it is
            // stored.
            DefaultObservable.getInstance().deleteObserver(cWorkSpace);
            DatabaseManager.getInstance().create(cWorkSpace, false);
          }
        }
      }
    }
    } finally {
      DatabaseManager.getInstance().closeTransaction(db);
    }
  }

  public static WorkSpaceParcelable createOfflineWorkSpace(String pEntity) {
    String offlineWorkSpaceID = getOfflineWorkSpaceIdFor(pEntity);

    WorkSpaceParcelable workSpace = new WorkSpaceParcelable();
    // Besides the timestamped id, the workspace gets a fresh non-quick-entry config. Insert is
    // allowed only when the entity is creatable. It is stored right away.
    workSpace.config = AttributeMetaDataLogicController.createConfigForEntity(pEntity,false);
    workSpace.metaData = new WorkSpaceMetaDataParcelable(pEntity);
    workSpace.metaData.id = offlineWorkSpaceID;
    workSpace.metaData.insertAllowed = EntityMetaDataLogicController.isCreatable(pEntity);

    DatabaseManager.getInstance().create(workSpace, true);

    return workSpace;
  }

  public static WorkSpaceParcelable createOfflineDependentWorkSpace(
      WorkSpaceParcelable pParentWorkSpace, RelationMetaDataParcelable pRelation) {
    // The parent workspace must have a current entry; its entity and pk define the dependency.
    String cParentEntity = pParentWorkSpace.mCurrentEntry.entity;
    String cParentPk = pParentWorkSpace.mCurrentEntry.pk;

    String cChildEntity = pRelation.getEntityName();
    // Deterministic id, for example "OfflineWS#Contact#contacts#Company#42". Repeated calls for
    // the same parent entry and relation therefore reach the same stored workspace.
    String cWorkSpaceId = OFFLINE_WS_PREFIX + "#" + cChildEntity + "#" + pRelation.name + "#"
        + cParentEntity + "#" + cParentPk;

    WorkSpaceParcelable cWorkSpace = resolveWorkSpace(cWorkSpaceId);
    // A stored workspace keeps its elements. Only a new one starts with an empty list, while
    // metadata and config below are rebuilt on every call.
    if (cWorkSpace == null) {
      cWorkSpace = new WorkSpaceParcelable();
      cWorkSpace.elements = new ArrayList<>();
    }
    DefaultObservable.getInstance().deleteObserver(cWorkSpace);
    cWorkSpace.metaData = new WorkSpaceMetaDataParcelable();
    cWorkSpace.metaData.id = cWorkSpaceId;
    cWorkSpace.metaData.entity = cChildEntity;
    cWorkSpace.metaData.insertAllowed = EntityMetaDataLogicController.isCreatable(cChildEntity);
    cWorkSpace.config = AttributeMetaDataLogicController.createConfigForEntity(cChildEntity, false);
    cWorkSpace.metaData.parent = new WorkspaceDependencyParcelable();
    cWorkSpace.metaData.parent.id = pParentWorkSpace.metaData.id;
    cWorkSpace.metaData.parent.entity = cParentEntity;
    cWorkSpace.metaData.parent.pk = cParentPk;
    cWorkSpace.metaData.parent.relation = pRelation.name;
    // Links to the parent's own parent, so dependencies nest into a chain back to the root
    // workspace.
    cWorkSpace.metaData.parent.parent = pParentWorkSpace.metaData.parent;

    DatabaseManager.getInstance().create(cWorkSpace, true);

    return cWorkSpace;
  }

  public static boolean hasEqualWorkSpaceIDs(WorkSpaceParcelable pWorkSpaceA,
      WorkSpaceParcelable pWorkSpaceB) {
    // Both workspaces and both metadata objects must be non-null. Two null ids count as equal. An
    // id on only one side, or two different ids, is unequal.
    return pWorkSpaceB != null && pWorkSpaceB.metaData != null &&
        (pWorkSpaceA != null && pWorkSpaceA.metaData != null) && (
            (pWorkSpaceA.metaData.id == null && pWorkSpaceB.metaData.id == null) || (
                pWorkSpaceB.metaData.id != null && pWorkSpaceB.metaData.id
                    .equals(pWorkSpaceA.metaData.id)));
  }

  public static void clearStatusMessages(AttributeContainerParcelable ac) {
    // Replaces the container status and drops the status of each value that carries a message
    // list. Values whose status has a null message list keep that status. ac.values must be
    // non-null.
    ac.status = new StatusParcelable();
    for (Map.Entry<String, AbstractAttributeValueParcelable> entry : ac.values.entrySet()) {
      AbstractAttributeValueParcelable cValue = entry.getValue();
      if (cValue != null && cValue.status != null && cValue.status.messages != null) {
        cValue.status.messages.clear();
        cValue.status = null;
      }
    }

    // Lookup symbols are removed last. That call also replaces the container status with a fresh
    // object a second time.
    clearLookupSymbols(ac);
  }

  /**
   * Resets the status and removes the symbols of all lookup values.
   */
  private static void clearLookupSymbols(AttributeContainerParcelable ac) {
    ac.status = new StatusParcelable();
    for (Map.Entry<String, AbstractAttributeValueParcelable> entry : ac.values.entrySet()) {
      AbstractAttributeValueParcelable cValue = entry.getValue();
      // Only lookup values carry a symbol. Other value types, and lookups with a null value, are
      // left alone.
      if (cValue instanceof AttributeValueLookupVOParcelable) {
        LookupVOParcelable lookupValue = ((AttributeValueLookupVOParcelable) cValue).value;
        if (lookupValue != null) {
          lookupValue.symbol = null;
        }
      }
    }
  }

  public static boolean containsDraft(WorkSpaceParcelable pWsp) {
    if (pWsp != null && pWsp.elements != null) {
      for (AttributeContainerParcelable ac : pWsp.elements) {
        // The search stops at the first hit, either an element that is itself a draft or a stored
        // draft whose AC column holds the element's pk. Each non-draft element costs one database
        // read. Null or empty elements give false.
        if (ac instanceof DraftParcelable) {
          return true;
        }

        DraftParcelable draft = DatabaseManager.getInstance()
            .readSingleEntry(DraftParcelable.class,
                new Predicate(new Condition("AC", ac.pk)));
        if (draft != null) {
          return true;
        }
      }
    }
    return false;
  }

  public static DraftParcelable resolveDraft(AttributeContainerParcelable pAc) {
    if (AttributeContainerLogicController.isDraft(pAc)) {
      // An entry that is already a draft is returned as the same object, not a copy.
      return (DraftParcelable) pAc;
    }
    DraftParcelable result = new DraftParcelable();

    DraftParcelable tmpDraft = DatabaseManager.getInstance().readSingleEntry(DraftParcelable.class,
        new Predicate(new Condition("AC", pAc.pk)));

    // A stored draft for this entry lends its pk, so saving the result targets that draft.
    // Otherwise a new pk such as "Draft_Person_12345" is generated. The draft is not stored here.
    if (tmpDraft != null) {
      result.pk = tmpDraft.pk;
    } else {
      result.pk = "Draft_" + pAc.entity + "_" + System.currentTimeMillis();
    }


    // A new entry has no stored base, so baseAC stays null. This is the null base that
    // createWriteParameter later turns into an insert.
    result.baseAC = AttributeContainerLogicController.isNewEntry(pAc) ? null : pAc.pk;
    result.entity = pAc.entity;
    result.writable = pAc.writable;
    result.displayName = pAc.displayName;
    result.status = pAc.status;
    result.updateDate = pAc.updateDate;

    if (pAc.values != null) {
      for (Map.Entry<String, AbstractAttributeValueParcelable> me : pAc.values.entrySet()) {
        // Each value is cloned, so editing the draft leaves the source entry's values untouched.
        // status is shared, not cloned.
        result.values.put(me.getKey(), me.getValue().clone());
      }
    }

    return result;
  }

  public static DraftParcelable updateDraft(DraftParcelable pDraft,
      AttributeContainerParcelable pNewEntity) {
    // Unlike resolveDraft, the values map is shared with pNewEntity, not cloned. The draft's own
    // pk is kept.
    pDraft.baseAC = pNewEntity.pk;
    pDraft.entity = pNewEntity.entity;
    pDraft.values = pNewEntity.values;
    pDraft.displayName = pNewEntity.displayName;
    pDraft.updateDate = pNewEntity.updateDate;
    pDraft.writable = pNewEntity.writable;
    pDraft.status = pNewEntity.status;

    return pDraft;
  }

  public static WorkSpaceTableModelParcelable createSingleWorkSpace(String entity,
      AttributeContainerParcelable pCurrentEntry, AbstractLevelFragment.RetainedVO mRetainedVO,
      RetainedFragment mRetainedFragment) {
    WorkSpaceTableModelParcelable cWorkSpace = new WorkSpaceTableModelParcelable();
    cWorkSpace.entity = entity;
    cWorkSpace.drawableId = entity;

    EntityMetaDataParcelable cEntryMetaData =
        EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, entity);
    // Missing entity metadata gives an empty display name instead of null.
    cWorkSpace.displayName = cEntryMetaData != null ? cEntryMetaData.displayName : "";
    cWorkSpace.selectedIndex = 0;
    cWorkSpace.isAutoOpen = true;
    // Post-increment: a counter at 3 gives the tag "3" and leaves the counter at 4, so each new
    // table model gets its own fragment tag.
    cWorkSpace.fragmentTag =
        String.valueOf(mRetainedVO.mCursorMainFragment.mFragmentTagIndex++);

    // The resolver writes into a fresh empty config with entity-only metadata, and inserts the new
    // entry at index 0.
    WorkSpaceWriteParameterParcelable cWriteParameter = new WorkSpaceWriteParameterParcelable(
        new ResultConfigParcelable(), new WorkSpaceMetaDataParcelable(entity), null);

    CreateNewEntryInWorkSpaceResolver resolver = new CreateNewEntryInWorkSpaceResolver();
    resolver.mWorkSpaceWriteParam = cWriteParameter;
    resolver.mIndexOfNewEntry = 0;
    if (pCurrentEntry != null) {
      // unsaved entry for current context wsp
      cWriteParameter.entry = pCurrentEntry;
    }
    cWorkSpace.mContextWorkSpaceResolver = resolver;

    return cWorkSpace;
  }

  public static HashMap<String, String> getChangedValuesFromView(
      AttributeContainerParcelable pContainer, View pForm) {
    HashMap<String, String> cChangedValues = new HashMap<String,String>();

    String cChangedValue = "";

    for (String cAttribute : AttributeMetaDataLogicController
            .resolveAttributeNamesFor(pContainer.entity, AttributeContainerLogicController.isQuickEntry(pContainer))) {
      // Form fields are found by a view tag equal to the attribute name. The keyboard is hidden
      // for each one found.
      View cView = pForm.findViewWithTag(cAttribute);
      if (cView != null) {
        Utilities.hideKeyBoardFrom(cView.getContext(),cView);
      }

      if (cView instanceof IFieldView) {
        IFieldView cFieldView = (IFieldView) cView;

        // Check if value was changed
        if (cFieldView.isChangedFromBaseValue()) {

          cChangedValue = "BaseValue [" + ((IFieldView) cView).getBaseValue() + "] Value: [" +
                  ((IFieldView) cView).getValue() + "]";

          cChangedValues.put(((IFieldView) cView).getAttributeProperties().displayName, cChangedValue);

          Log.e(LocationUtilities.class.getName(), "[" + ((IFieldView) cView).getAttributeProperties().displayName + "] = " +
                  cChangedValues.get(((IFieldView) cView).getAttributeProperties().displayName));
        }
      }

      // Check if location view contains changed values
      View cLocationView = pForm.findViewWithTag(cAttribute + "_location");
      if (cLocationView instanceof FieldMarkLocationView) {

        // Check if value was changed
        FieldMarkLocationView cFieldMarkLocationView = (FieldMarkLocationView) cLocationView;
        if (cFieldMarkLocationView.isChangedFromBaseValue()) {

          cChangedValue =
                  "BaseValue [" + cFieldMarkLocationView.getBaseValue() + "] Value: [" +
                          cFieldMarkLocationView.getValue() + "]";

          cChangedValues.put(cFieldMarkLocationView.mLatField,cChangedValue);
          cChangedValues.put(cFieldMarkLocationView.mLngField,cChangedValue);

          if (cFieldMarkLocationView.mHgtField != null) {
            cChangedValues.put(cFieldMarkLocationView.mHgtField,cChangedValue);
            Log.e(LocationUtilities.class.getName(), "[" + cFieldMarkLocationView.mHgtField + "] = " +
                    cChangedValues.get(cFieldMarkLocationView.mHgtField));
          }

          Log.e(LocationUtilities.class.getName(), "[" + cFieldMarkLocationView.mLatField + "] = " +
                    cChangedValues.get(cFieldMarkLocationView.mLatField));
          Log.e(LocationUtilities.class.getName(), "[" + cFieldMarkLocationView.mLngField + "] = " +
                    cChangedValues.get(cFieldMarkLocationView.mLngField));
          // Only the location view resets its base value to the current one, so it is not reported
          // again on the next call. Plain fields keep their base values.
          cFieldMarkLocationView.setBaseValue((AttributeValueStringParcelable) cFieldMarkLocationView.getValue(),FieldChangeReason.USER_CHANGE);
        }
      }
    }

    return cChangedValues;
  }

  public static void updateCurrentEntry(AbstractLevelFragment pLevel,
      AttributeContainerParcelable entry) {
    for (String cAttribute : AttributeMetaDataLogicController
            .resolveAttributeNamesFor(entry.entity, AttributeContainerLogicController.isQuickEntry(entry))) {
      // The view values overwrite the entry's values in place, keyed by attribute name. A field
      // view with a null value still replaces the stored one.
      View cView = pLevel.getView().findViewWithTag(cAttribute);
      AbstractAttributeValueParcelable val = null;

      if (cView instanceof IFieldView) {
        val = ((IFieldView) cView).getValue();
        entry.values.put(cAttribute, val);
      }

      // Nur LocationView kann zu einem Attribute mehrere Values speichern, da dort Lng, Lat und Hgt
      // in verschiednen Feldern stecken
      View cLocationView = pLevel.getView().findViewWithTag(cAttribute + "_location");
      if (cLocationView instanceof FieldMarkLocationView) {

        val = ((FieldMarkLocationView) cLocationView).getValue();
        // The location value is a "lat,lng[,hgt]" string. For example, "52.5,13.4,34.0" yields
        // three doubles, and "52.5,13.4" leaves the height unset.
        String cLatLngHgt = (val == null) ? "" : ((AttributeValueStringParcelable) val).value;

        AttributeValueDoubleParcelable cLatVal = new AttributeValueDoubleParcelable();
        AttributeValueDoubleParcelable cLngVal = new AttributeValueDoubleParcelable();
        AttributeValueDoubleParcelable cHgtVal = new AttributeValueDoubleParcelable();

        // Text without a comma, or containing "null", leaves all three values unset, yet they are
        // still put below, replacing earlier values. Non-numeric parts make Double.valueOf throw
        // NumberFormatException.
        if (cLatLngHgt.contains(",") && !cLatLngHgt.contains("null")) {
          String cValues[] = cLatLngHgt.split(",");
          cLatVal.value = Double.valueOf(cValues[0]);
          cLngVal.value = Double.valueOf(cValues[1]);

          // optional HgtVal
          if (cValues.length == 3) {
            cHgtVal.value = Double.valueOf(cValues[2]);
          }
        }

        // The coordinates go under the view's latitude and longitude field names rather than under
        // the attribute name used to find it.
        entry.values.put(((FieldMarkLocationView) cLocationView).mLatField, cLatVal);
        entry.values.put(((FieldMarkLocationView) cLocationView).mLngField, cLngVal);
        
        if(((FieldMarkLocationView) cLocationView).mHgtField != null){
          // only set mHgtField if it is not null. If mHgtField is null there is no
          // Field for hgt!
          entry.values.put(((FieldMarkLocationView) cLocationView).mHgtField, cHgtVal);
        }
      }
    }
  }

}
