/*
 * Static helpers that read, save and delete attribute containers and drafts through the
 * DatabaseManager singleton, and derive flags about them. Reads build a Predicate either from
 * Condition objects chained with AND operators or from plain SQL. Writes and deletes wrap several
 * DatabaseManager calls between openTransaction and closeTransaction, so the container row, its
 * workspace relation and its per-workspace display name change together. A container is linked to
 * a workspace by a RelationWspAcParcelable row and an AttributeContainerDisplayNameParcelable row,
 * both keyed by the same acPK and wspID pair; persist creates them and delete removes them. The
 * draft, new-entry and quick-entry checks build on each other and decide which attribute list
 * createOfflineDefaultValues fetches from AttributeMetaDataLogicController.
 */
package de.velnerex.crm.core.persistence.controller;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Operator;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBigDecimalParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBooleanParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusMessageParcelable;
import de.velnerex.crm.module.entity.parcelable.UpdateConflictMessageParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerDisplayNameParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.RelationWspAcParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeContainerLogicController
{
	/**
	 * Prefix that marks a primary key as a draft; resolveAttributeContainer reads such keys as
	 * DraftParcelable instead of AttributeContainerParcelable.
	 */
	public static final String DRAFT_PK = "Draft_";

	/**
	 * Returns every stored container whose AC_VALUES column holds data, so rows without a value
	 * payload are left out.
	 */
	public static ArrayList<AttributeContainerParcelable> resolveAllFullAttributeContainer()
	{
		Predicate predicate = new Predicate();
		predicate.setPlainSql("AC_VALUES IS NOT NULL");
		return DatabaseManager.getInstance().readEntries(AttributeContainerParcelable.class, predicate);
	}

	/**
	 * The row class is picked from the key prefix: "Draft_42" reads a DraftParcelable and "42"
	 * reads a plain container, so pk must not be null. When a workspace id is given and a row is
	 * found, displayName is overwritten by the name stored for that workspace, which is null if
	 * none was saved.
	 */
	public static AttributeContainerParcelable resolveAttributeContainer( String pk, String wspID )
	{
		Predicate predicate = new Predicate(new Condition("PK", pk));
		Class<? extends AttributeContainerParcelable> entityClass = pk.startsWith(DRAFT_PK) ? DraftParcelable.class : AttributeContainerParcelable.class;
		AttributeContainerParcelable attributeContainer = DatabaseManager.getInstance().readSingleEntry(entityClass, predicate);
		if(wspID != null && attributeContainer != null)
			attributeContainer.displayName = resolveAttributeContainerDisplayName(pk, wspID);
		return attributeContainer;
	}

	/**
	 * Tries the name stored under the Favorite workspace id first and falls back to BrowseHistory,
	 * returning null if neither holds one.
	 */
	public static String resolveOfflineAttributeContainerDisplayName( String pk )
	{
		String displayName = resolveAttributeContainerDisplayName(pk, "Favorite");
		if(displayName == null)
			displayName = resolveAttributeContainerDisplayName(pk, "BrowseHistory");
		return displayName;
	}

	/**
	 * Reads the single display-name row that matches both acPK and wspID; returns null when no row
	 * matches.
	 */
	public static String resolveAttributeContainerDisplayName( String acPK, String wspID )
	{
		Condition condition = new Condition("acPK", acPK);
		condition.addOperator(new Operator(Operator.Op.AND, new Condition("wspID", wspID)));
		AttributeContainerDisplayNameParcelable container = DatabaseManager.getInstance().readSingleEntry(AttributeContainerDisplayNameParcelable.class, new Predicate(condition));
		return container != null ? container.displayName : null;
	}

	public static ArrayList<RelationWspAcParcelable> resolveWspIDsFor( String acPK )
	{
		Predicate predicate = new Predicate(new Condition("acPK", acPK));
		return DatabaseManager.getInstance().readEntries(RelationWspAcParcelable.class, predicate);
	}

	/**
	 * Writes the container and, when a workspace id is given, its workspace relation and
	 * display-name row, all inside one transaction. A relation that already exists keeps its
	 * stored order; only a relation that did not exist yet is passed to
	 * WorkSpaceLogicController.updateRelationOrder.
	 */
	public static void persistAttributeContainer( final Activity context, AttributeContainerParcelable attributeContainer, String wspID, String createParentPK )
	{
		SQLiteDatabase database = DatabaseManager.getInstance().openTransaction();
		DatabaseManager.getInstance().create(attributeContainer, false);

		// speichere AC und WSP Relation
		if(wspID != null)
		{
			RelationWspAcParcelable relation = new RelationWspAcParcelable();
			relation.acPk = attributeContainer.pk;
			relation.wspId = wspID;

			Condition condition = new Condition("acPK", attributeContainer.pk);
			condition.addOperator(new Operator(Operator.Op.AND, new Condition("wspID", wspID)));

			// The existing relation is read before the new one is written, so its order value can
			// be carried over.
			RelationWspAcParcelable presentRelation = DatabaseManager.getInstance().readSingleEntry(RelationWspAcParcelable.class, new Predicate(condition));
			if(presentRelation != null)
				relation.order = presentRelation.order;
			DatabaseManager.getInstance().create(relation, false);

			if(presentRelation == null)
				WorkSpaceLogicController.updateRelationOrder(relation);
			// The name saved here is what resolveAttributeContainerDisplayName later returns for
			// this container and workspace pair.
			AttributeContainerDisplayNameParcelable acDisplayName = new AttributeContainerDisplayNameParcelable();
			acDisplayName.acPk = attributeContainer.pk;
			acDisplayName.wspId = wspID;
			acDisplayName.displayName = attributeContainer.displayName;
			DatabaseManager.getInstance().create(acDisplayName, false);
		}
		DatabaseManager.getInstance().closeTransaction(database);
	}

	/**
	 * Builds one empty typed value per attribute of the entity's mask, keyed by attribute name,
	 * inside a transaction that the finally block closes even if a lookup throws. Quick entry is
	 * decided from the draft, so a new ContactPerson or Customer draft uses the quick-entry mask.
	 * An empty mask yields an empty map.
	 */
	public static Map<String, AbstractAttributeValueParcelable> createOfflineDefaultValues( String entity, AttributeContainerParcelable draft )
	{
		Map<String, AbstractAttributeValueParcelable> values = new HashMap<>();
		SQLiteDatabase tx = DatabaseManager.getInstance().openTransaction();
		try
		{

		List<String> attributeNames = AttributeMetaDataLogicController.resolveAttributeNamesFor(entity, isQuickEntry(draft));
		for(String attrName : attributeNames)
		{
			AttributeMetaDataParcelable attrMetaData = AttributeMetaDataLogicController.resolveAttributeMetaData(attrName);

			AbstractAttributeValueParcelable attrValue;
			// The metadata type string must name an AttributeType constant, or valueOf throws; any
			// type not listed below falls back to a string value.
			switch(AttributeType.valueOf(attrMetaData._type))
			{
				case IMAGE_SELECTION_FIELD:
					attrValue = new AttributeValueDataDimensionParcelable();
					break;
				case LONG_TEXT_FIELD:
					attrValue = new AttributeValueLongParcelable();
					break;
				case DATE_TEXT_FIELD:
				case SPLITTED_DATE_TIME_FIELD:
					attrValue = new AttributeValueTimeStampParcelable();
					break;
				case DECIMAL_FIELD:
					attrValue = new AttributeValueDoubleParcelable();
					break;
				case BIGDECIMAL_FIELD:
					attrValue = new AttributeValueBigDecimalParcelable();
					break;
				case INTEGER_TEXT_FIELD:
					attrValue = new AttributeValueIntegerParcelable();
					break;
				case JRADIO_BUTTON:
				case JCHECK_BOX:
					attrValue = new AttributeValueBooleanParcelable();
					break;
				case LOOKUP_FIELD:
					AttributeValueLookupVOParcelable lookupAttribute = new AttributeValueLookupVOParcelable();
					// A lookup value starts with the key from handleLookupPk and empty strings for
					// its other two fields.
					lookupAttribute.value = new LookupVOParcelable(handleLookupPk(attrMetaData), "", "");
					attrValue = lookupAttribute;
					break;
				default:
					attrValue = new AttributeValueStringParcelable();
					break;
			}
			// Writability is the inverse of the metadata read-only check made with false;
			// readability is copied unchanged.
			attrValue.writable = !attrMetaData.isReadOnly(false);
			attrValue.readable = attrMetaData.readable;

			values.put(attrName, attrValue);
		}
		}
		finally
		{
			DatabaseManager.getInstance().closeTransaction(tx);
		}
		return values;
	}

	public static boolean isDraft( AttributeContainerParcelable attributeContainer )
	{
		return attributeContainer instanceof DraftParcelable;
	}

	/**
	 * This method checks if the status (if any and status collector if available) is negative.
	 *
	 * @param container the container bag to check
	 * @return <code>true</code> if it has no invalid flag,<br><code>false</code> if the container is invalid
	 */
	public static boolean isValid( AttributeContainerParcelable container )
	{
		if(container != null && container.status != null &&	// only if any status is available and there is any result
				!container.status.isValid())
			return false;
		// Besides the container's own status, any single value whose status reports invalid makes
		// the whole container invalid; null values and null statuses count as valid.
		if(container != null && container.values != null)
		{
			for(Map.Entry<String, AbstractAttributeValueParcelable> entry : container.values.entrySet())
			{
				AbstractAttributeValueParcelable value = entry.getValue();
				if(value != null && value.status != null &&	!value.status.isValid())
					return false;
			}
		}
		return true;
	}

	/**
	 * A draft is new when it has no baseAC and is not both dated and valid. For example, a
	 * creation draft with a draftDate and only valid statuses is not new, while the same draft
	 * with one invalid value is new. A non-draft is new when its display name is empty and it has
	 * no values; null yields false.
	 */
	public static boolean isNewEntry( AttributeContainerParcelable attributeContainer )
	{
		if(isDraft(attributeContainer))
		{
			DraftParcelable draft = (DraftParcelable) attributeContainer;
			boolean isCreationDraft = draft.baseAC == null;
			boolean hasDraftDate = !Utilities.isEmpty(draft.draftDate);
			return isCreationDraft && !(hasDraftDate && isValid(draft));
		}
		else
		{
			return attributeContainer != null && Utilities.isEmpty(attributeContainer.displayName) && attributeContainer.values.isEmpty();
		}
	}

	/**
	 * Uses the container's own entity; a null container gives a null entity and therefore false.
	 */
	public static boolean isQuickEntry( AttributeContainerParcelable attributeContainer )
	{
		return isQuickEntry(attributeContainer, attributeContainer != null ? attributeContainer.entity : null);
	}

	/**
	 * True only for a null or new container whose entity name is ContactPerson or Customer.
	 */
	public static boolean isQuickEntry( AttributeContainerParcelable attributeContainer, String entityName )
	{
		return (attributeContainer == null || isNewEntry(attributeContainer)) && entityName != null && isQuickEntryEntity(entityName);
	}

	public static boolean isQuickEntryEntity( String entityName )
	{
		return entityName.equals("ContactPerson") || entityName.equals("Customer");
	}

	/**
	 * Removes the draft's display-name rows and workspace relations for every workspace, then the
	 * draft row itself, all in one transaction; unlike deleteAttributeContainer it does not filter
	 * by workspace.
	 */
	public static void deleteDraft( String draftPK )
	{
		SQLiteDatabase database = DatabaseManager.getInstance().openTransaction();

		// lösche Relation der Draft zu WSPs
		Predicate wspRelationPredicate = new Predicate(new Condition("acPK", draftPK));
		DatabaseManager.getInstance().deleteEntry(new AttributeContainerDisplayNameParcelable(), wspRelationPredicate, false);

		wspRelationPredicate = new Predicate(new Condition("acPK", draftPK));
		DatabaseManager.getInstance().deleteEntry(new RelationWspAcParcelable(), wspRelationPredicate, false);

		// lösche Draft
		wspRelationPredicate = new Predicate(new Condition("PK", draftPK));
		DatabaseManager.getInstance().deleteEntry(new DraftParcelable(), wspRelationPredicate, false);

		DatabaseManager.getInstance().closeTransaction(database);
	}

	/**
	 * Deletes the display name and relation for one workspace only, then the container row by PK,
	 * and returns the result of that last delete. Pass false for openCloseTransaction when the
	 * caller already holds a transaction, so none is opened or closed here.
	 */
	public static int deleteAttributeContainer( AttributeContainerParcelable attributeContainer, String wspID, boolean openCloseTransaction )
	{
		SQLiteDatabase database = null;
		if(openCloseTransaction)
			database = DatabaseManager.getInstance().openTransaction();

		// lösche Relation der AC zu WSP
		Condition condition = new Condition("acPK", attributeContainer.pk);
		condition.addOperator(new Operator(Operator.Op.AND, new Condition("wspID", wspID)));
		DatabaseManager.getInstance().deleteEntry(new AttributeContainerDisplayNameParcelable(), new Predicate(condition), false);

		condition = new Condition("acPK", attributeContainer.pk);
		condition.addOperator(new Operator(Operator.Op.AND, new Condition("wspID", wspID)));
		DatabaseManager.getInstance().deleteEntry(new RelationWspAcParcelable(), new Predicate(condition), false);

		int result = DatabaseManager.getInstance().deleteEntry(attributeContainer, new Predicate(new Condition("PK", attributeContainer.pk)), false);

		if(openCloseTransaction && database != null)
			DatabaseManager.getInstance().closeTransaction(database);
		return result;
	}

	/**
	 * Gives the starting key for a lookup value. The empty-key marker is used only when empty keys
	 * are allowed and the field is not a picklist, with the numeric variant for numeric lookups.
	 * Otherwise the key is an empty string, as it also is for null metadata.
	 */
	public static String handleLookupPk( AttributeMetaDataParcelable fieldMetadata )
	{
		String result = "";
		if(fieldMetadata == null)
			return result;

		if(fieldMetadata.emptyKeyAllowed && !fieldMetadata.picklist)
			result = fieldMetadata.numericLookup ? "#EMPTY-KEY-NUM#" : "#EMPTY-KEY#";
		return result;
	}

	/**
	 * True as soon as any status message is an UpdateConflictMessageParcelable; a missing status
	 * or message list gives false.
	 */
	public static boolean hasUpdateConflict( AttributeContainerParcelable attributeContainer )
	{
		boolean hasUpdateConflict = false;
		if(attributeContainer != null && attributeContainer.status != null && attributeContainer.status.messages != null)
			for(StatusMessageParcelable msg : attributeContainer.status.messages)
				if(msg instanceof UpdateConflictMessageParcelable)
				{
					hasUpdateConflict = true;
					break;
				}
		return hasUpdateConflict;
	}

	/**
	 * This method using the given app mask to validate the given <code>AttributeContainer</code> to detect if any rules will change the given workspace table model.<br>
	 * 
	 * @param appMask the app mask as string to inflate as {@link AppMaskParcelable}
	 * @param model the workspace table model which will be changes on any rule changes
	 * @param container the attribute container as validation source
	 * @param wspID work space ID of currently used workspace; useful for rules using calculations
	 * @return <code>true</code> if any field changed rules otherwise <code>false</code>
	 */
	public static boolean checkMaskRuleChanges( final Context context, final String appMask, final WorkSpaceTableModelParcelable model, final AttributeContainerParcelable container, final String wspID ) 
	{ 
		boolean rulesChanged = false;
		AppMaskParcelable mask = ObjectMapperHelper.INSTANCE.getMappedParcelable(appMask, AppMaskParcelable.class);
		if(mask.rules != null)
		{
			// validate returns, for each field name, the property flags the rules now require;
			// each flag that differs from the model's current value is written into the model and
			// counts as a change.
			Map<String, Map<AppMaskRulesParcelable.AppPropertyType, Boolean>> changed = mask.rules.validate(context, container, wspID);
			for(Map.Entry<String, Map<AppMaskRulesParcelable.AppPropertyType, Boolean>> entry : changed.entrySet())
			{
				for(Map.Entry<AppMaskRulesParcelable.AppPropertyType, Boolean> rules : entry.getValue().entrySet())
				{
					boolean newRule = rules.getValue().booleanValue();
					switch(rules.getKey())
					{
						case VISIBLE:
							if(newRule != PropertyType.VISIBLE.get(model, entry.getKey()).booleanValue())
							{
								PropertyType.VISIBLE.put(model, entry.getKey(), rules.getValue());
								rulesChanged = true;
							}
							break;
						case READONLY:
							if(newRule != PropertyType.READONLY.get(model, entry.getKey()).booleanValue())
							{
								PropertyType.READONLY.put(model, entry.getKey(), rules.getValue());
								rulesChanged = true;
							}
							break;
						case REQUIRED:
							if(newRule != PropertyType.REQUIRED.get(model, entry.getKey()).booleanValue())
							{
								PropertyType.REQUIRED.put(model, entry.getKey(), rules.getValue());
								rulesChanged = true;
							}
							break;
						case VALIDATE:
							if(newRule != PropertyType.VALIDATE.get(model, entry.getKey()).booleanValue())
							{
								PropertyType.VALIDATE.put(model, entry.getKey(), rules.getValue());
								rulesChanged = true;
							}
							break;
						// Property types other than the four handled above leave the model
						// unchanged.
						default:
							break;
					}
				}
			}
		}
		return rulesChanged;
	}
}
