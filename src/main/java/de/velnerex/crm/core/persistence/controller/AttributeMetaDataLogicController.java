/*
 * Static lookups over stored attribute metadata and over the app masks that select which
 * attributes an entity shows. Metadata rows are read through DatabaseManager with predicates whose
 * column names come from the contract classes, given either as conditions or as plain SQL.
 * Attribute name lists come from the entity's mask, which EntityMetaDataLogicController resolves
 * and which is mapped into an AppMaskParcelable. These lists fill ResultConfigParcelable objects,
 * and createDependentRelationsData builds one such config for each lookup attribute.
 */
package de.velnerex.crm.core.persistence.controller;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataQueryParcelable;
import de.velnerex.crm.module.search.parcelable.RelationConfigParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;

public class AttributeMetaDataLogicController
{

	public static AttributeMetaDataParcelable resolveAttributeMetaData( String name )
	{
		Predicate predicate = new Predicate(new Condition(AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_ID"), name));
		return DatabaseManager.getInstance().readSingleEntry(AttributeMetaDataParcelable.class, predicate);
	}

	public static ArrayList<AttributeMetaDataParcelable> resolveAttributeMetaDataListFor( String entityName )
	{
		return DatabaseManager.getInstance().readEntries(AttributeMetaDataParcelable.class, new Predicate(new Condition(AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_ENTITYNAME"), entityName)));
	}

	/**
	 * Selects the entity's lookup attributes whose lookup entity also exists as an id in
	 * ENTITYMETADATA, using a plain SQL subquery.
	 */
	public static ArrayList<AttributeMetaDataParcelable> resolveLinkedLookupAttributeMetaData( String entityName )
	{
		Predicate predicate = new Predicate();
		// single quotes are doubled so the name stays inside the SQL string literal
		String escapedEntityName = entityName != null ? entityName.replace("'", "''") : null;
		String sql = AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_ENTITYNAME") + " = '" + escapedEntityName + "'"
				+ " AND " + AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_TYPE") + " = '" + AttributeType.LOOKUP_FIELD.name() + "'"
				+ " AND " + AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_LOOKUP_ENTITY") + " IN (SELECT " + EntityMetadataContract.columnInfo.getColumnName("COLUMN_NAME_ID") + " FROM ENTITYMETADATA)";
		predicate.setPlainSql(sql);
		return DatabaseManager.getInstance().readEntries(AttributeMetaDataParcelable.class, predicate);
	}

	/**
	 * Returns attributes whose lookup entity name contains Keytab anywhere, matched with SQL LIKE.
	 */
	public static ArrayList<AttributeMetaDataParcelable> resolveLookupKeyRanges()
	{
		Predicate predicate = new Predicate();
		String sql = AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_LOOKUP_ENTITY") + " like '%Keytab%'";
		predicate.setPlainSql(sql);
		return DatabaseManager.getInstance().readEntries(AttributeMetaDataParcelable.class, predicate);
	}

	public static List<String> resolveAttributeNamesFor( String entityName, boolean isQuickEntry )
	{
		return resolveAttributeNamesFor(entityName, isQuickEntry, false);
	}
	
	/**
	 * An empty mask gives an empty list rather than null; deep is passed through to the mask's
	 * getAttributeNames.
	 */
	public static List<String> resolveAttributeNamesFor( String entityName, boolean isQuickEntry, boolean deep )
	{
		String appMask = EntityMetaDataLogicController.resolveMask(isQuickEntry, EntityMetaDataLogicController.resolveEntityMetaData(null, entityName));
		if(Utilities.isEmpty(appMask))
			return new ArrayList<>();
		AppMaskParcelable mappedParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(appMask, AppMaskParcelable.class);
		return mappedParcelable.getAttributeNames(deep);
	}

	/**
	 * By default additionalFields is filled with the mask's attribute names.
	 */
	public static ResultConfigParcelable createConfigForEntity( String entityName, boolean isQuickEntry )
	{
		return createConfigForEntity(entityName, isQuickEntry, true);
	}

	/**
	 * With additionalFields false, the config keeps whatever additionalFields the
	 * ResultConfigParcelable constructor sets.
	 */
	public static ResultConfigParcelable createConfigForEntity( String entityName, boolean isQuickEntry, boolean additionalFields )
	{
		ResultConfigParcelable resultConfig = new ResultConfigParcelable();
		if(additionalFields)
			resultConfig.additionalFields = resolveAttributeNamesFor(entityName, isQuickEntry);
		return resultConfig;
	}

	/**
	 * True as soon as any attribute of the entity is not read-only; an entity with no metadata
	 * gives false.
	 */
	public static boolean hasEditableFields( String entityName )
	{
		boolean result = false;
		for(AttributeMetaDataParcelable metaData : resolveAttributeMetaDataListFor(entityName))
			if(!metaData.isReadOnly(false))
			{
				result = true;
				break;
			}
		return result;
	}

	/**
	 * Compares fieldName with each attribute id; returns false if the field is not found or is
	 * read-only. fieldName must not be null.
	 */
	public static boolean isFieldEditable( String entityName, String fieldName )
	{
		List<AttributeMetaDataParcelable> meta = resolveAttributeMetaDataListFor(entityName);

		boolean result = false;
		for(AttributeMetaDataParcelable data : meta)
			if(fieldName.equals(data.id) && !data.isReadOnly(false))
			{
				result = true;
				break;
			}
		return result;
	}

	/**
	 * Checks if the given attribute container itself is writable and has at least one writable field.
	 *
	 * @param container the container bag to check
	 * @return <code>true</code> if the container is writable and has a writable field, otherwise <code>false</code>
	 */
	public static boolean checkAllFieldsWriteable( AttributeContainerParcelable container )
	{
		if(container == null)
			return false;
		boolean hasWriteableFields = false;
		boolean result = false;
		// Stops at the first writable value; a null map, or one with no writable value, keeps the
		// result false whatever the container's own flag is.
		if(container.values != null)
		{
			for(String key : container.values.keySet())
			{
				if(container.values.get(key).writable)
				{
					hasWriteableFields = true;
					break;
				}
			}
		}
		result = container.writable && hasWriteableFields;
		return result;
	}

	public static boolean shouldDisplayLookupSymbol( String lookup )
	{
		AttributeMetaDataParcelable lookupMetaData = AttributeMetaDataLogicController.resolveAttributeMetaData(lookup);
		return lookupMetaData.displayLookupSymbol;
	}

	
	/**
	 * Builds one relation entry per attribute, named by the attribute's lookup relation, with
	 * topCount set to 1 and the lookup entity's non-quick-entry config, which includes its mask
	 * attribute names.
	 */
	public static DependentDataQueryParcelable createDependentRelationsData( ArrayList<AttributeMetaDataParcelable> attributes )
	{		
		ArrayList<RelationConfigParcelable> relations = new ArrayList<RelationConfigParcelable>();
		for(AttributeMetaDataParcelable attr : attributes)
		{
			RelationConfigParcelable relation = new RelationConfigParcelable();
			relation.topCount = 1;
			relation.relationName = attr.lookupRelation;
			relation.config = createConfigForEntity(attr.lookupEntity, false);
			relations.add(relation);
		}
		DependentDataQueryParcelable dependentData = new DependentDataQueryParcelable();
		dependentData.relations = relations;
		return dependentData;
	}
}
