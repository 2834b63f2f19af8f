/*
 * Stores a workspace as one WORKSPACE row plus its entries in other tables, and rebuilds the whole
 * object when reading. insertOrUpdateEntry writes the row through the base class, clears the
 * workspace's rWSPAC and DISPLAYNAMES rows, then saves each element with its index and display
 * name. createDataBaseObject reads the row and calls readElements, which walks the rWSPAC rows in
 * order and loads each container through readElement. deleteEntries clears the same two link
 * tables by workspace id.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerDisplayNameParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.RelationWspAcParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkspaceDependencyParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;

/**
 * Rows of WORKSPACE. The entries of a workspace are stored with it: each container in
 * ATTRIBUTECONTAINER (a draft in DRAFT), its place in rWSPAC (orderCol is its index) and its
 * display name in DISPLAYNAMES. A workspace is read back with its entries in that order.
 */
public class WorkSpaceDataBaseStrategy extends DefaultDataBaseStrategy<WorkSpaceParcelable> {

	/**
	 * Created eagerly when the class loads. The strategy has no fields, so all callers share this
	 * one instance.
	 */
	private static final WorkSpaceDataBaseStrategy INSTANCE = new WorkSpaceDataBaseStrategy();

	public static WorkSpaceDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(WorkSpaceParcelable workSpace) {
		ContentValues cv = new ContentValues();
		cv.put("ID", workSpace.metaData.id);
		cv.put("ENTITYNAME", workSpace.metaData.entity);
		// The boolean flags go in as column values, and createDataBaseObject turns them back into
		// booleans by comparing with 1.
		cv.put("INSERT_ALLOWED", workSpace.metaData.insertAllowed);
		cv.put("REMOVE_ALLOWED", workSpace.metaData.removeAllowed);
		// Config, status and parent are stored as JSON text built by ObjectMapperHelper. A null
		// object is stored as a NULL column and is never serialized.
		cv.put("RESULT_CONFIG", workSpace.config != null ? ObjectMapperHelper.INSTANCE.getMappedJson(workSpace.config) : null);
		cv.put("STATUS", workSpace.status != null ? ObjectMapperHelper.INSTANCE.getMappedJson(workSpace.status) : null);
		cv.put("PARENT", workSpace.metaData.parent != null ? ObjectMapperHelper.INSTANCE.getMappedJson(workSpace.metaData.parent) : null);
		cv.put("LINKABLE", workSpace.metaData.linkable);
		cv.put("ROLE_WORKSPACE", workSpace.metaData.roleWorkSpace);
		cv.put("LOOKUP_PARENT_PK", workSpace.lookupParentPk);
		cv.put("LOOKUP_RELATION", workSpace.lookupRelation);
		return cv;
	}

	/**
	 * Writes the workspace row and replaces the stored entries of the workspace by its elements.
	 */
	@Override
	public long insertOrUpdateEntry(SQLiteDatabase database, WorkSpaceParcelable workSpace, int conflictAlgoritm) {
		// The workspace row is written first. Its row id is what this method returns, whatever the
		// entry writes below do.
		long rowId = super.insertOrUpdateEntry(database, workSpace, conflictAlgoritm);
		String[] wspId = {workSpace.metaData.id};
		// Old links are dropped before the new ones are written, so an entry removed from elements
		// is no longer read back. These deletes also run when elements is null, which leaves the
		// workspace with no stored entries.
		database.delete("rWSPAC", "wspID = ?", wspId);
		database.delete("DISPLAYNAMES", "wspID = ?", wspId);
		if (workSpace.elements != null) {
			// The loop index becomes orderCol. For elements [A, B, C], the rows get 0, 1 and 2,
			// and readElements sorts by that column to restore the list.
			for (int i = 0; i < workSpace.elements.size(); i++) {
				AttributeContainerParcelable element = workSpace.elements.get(i);
				// Drafts are saved through the draft strategy, and readElements finds them again
				// by the draft prefix of their pk.
				if (element instanceof DraftParcelable) {
					DraftDataBaseStrategy.getInstance().insertOrUpdateEntry(database, (DraftParcelable) element);
				} else {
					// a list's copy has no values: it does not replace a copy stored with them
					AttributeContainerDataBaseStrategy.getInstance().insertOrUpdateEntry(database, element, element.values == null
							|| element.values.isEmpty() ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
				}

				// One relation row is written per element, keyed by the workspace id and the
				// element's pk.
				RelationWspAcParcelable relation = new RelationWspAcParcelable();
				relation.wspId = workSpace.metaData.id;
				relation.acPk = element.pk;
				relation.order = i;
				RelationWspAcDataBaseStrategy.getInstance().insertOrUpdateEntry(database, relation);

				// The display name is stored per workspace and pk, so the same container can carry
				// a different name in each workspace that holds it.
				AttributeContainerDisplayNameParcelable displayName = new AttributeContainerDisplayNameParcelable();
				displayName.wspId = workSpace.metaData.id;
				displayName.acPk = element.pk;
				displayName.displayName = element.displayName;
				AttributeContainerDisplayNameDataBaseStrategy.getInstance().insertOrUpdateEntry(database, displayName);
			}
		}
		return rowId;
	}

	@Override
	public WorkSpaceParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		WorkSpaceParcelable workSpace = new WorkSpaceParcelable();
		workSpace.metaData = new WorkSpaceMetaDataParcelable();
		workSpace.metaData.id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
		workSpace.metaData.entity = cursor.getString(cursor.getColumnIndexOrThrow("ENTITYNAME"));
		// Only a stored 1 reads as true. Any other value, including 0, gives false.
		workSpace.metaData.insertAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("INSERT_ALLOWED")) == 1;
		workSpace.metaData.removeAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("REMOVE_ALLOWED")) == 1;
		workSpace.metaData.linkable = cursor.getInt(cursor.getColumnIndexOrThrow("LINKABLE")) == 1;
		workSpace.metaData.roleWorkSpace = cursor.getInt(cursor.getColumnIndexOrThrow("ROLE_WORKSPACE")) == 1;
		String parent = cursor.getString(cursor.getColumnIndexOrThrow("PARENT"));
		// Parent and config are parsed back from JSON only when the column holds text. A NULL
		// column leaves the field null, matching how getContentValues wrote it.
		workSpace.metaData.parent = parent != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(parent, WorkspaceDependencyParcelable.class) : null;
		String config = cursor.getString(cursor.getColumnIndexOrThrow("RESULT_CONFIG"));
		workSpace.config = config != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(config, ResultConfigParcelable.class) : null;
		// The status text, written as JSON by getContentValues, is parsed by
		// AttributeContainerDataBaseStrategy.readStatus.
		workSpace.status = AttributeContainerDataBaseStrategy.readStatus(cursor.getString(cursor.getColumnIndexOrThrow("STATUS")));
		workSpace.lookupParentPk = cursor.getString(cursor.getColumnIndexOrThrow("LOOKUP_PARENT_PK"));
		workSpace.lookupRelation = cursor.getString(cursor.getColumnIndexOrThrow("LOOKUP_RELATION"));
		// Entries are loaded with the same database handle. Reading one workspace therefore runs
		// further queries for each of its entries.
		workSpace.elements = readElements(database, workSpace.metaData.id);
		return workSpace;
	}

	/**
	 * The stored entries of the workspace in their order, each with its display name in this
	 * workspace. A relation whose container is gone is skipped.
	 */
	private ArrayList<AttributeContainerParcelable> readElements(SQLiteDatabase database, String wspId) {
		ArrayList<AttributeContainerParcelable> elements = new ArrayList<>();
		// Sorting by orderCol restores the saved list order. Where two rows share an orderCol
		// value, rowid orders them by insertion.
		Cursor relations = database.query("rWSPAC", null, "wspID = ?", new String[]{wspId}, null, null, "orderCol, rowid");
		while (relations.moveToNext()) {
			RelationWspAcParcelable relation = RelationWspAcDataBaseStrategy.getInstance().createDataBaseObject(database, relations);
			// A pk that starts with AttributeContainerLogicController.DRAFT_PK is looked up in the
			// draft table. Any other pk is looked up in the container table.
			AttributeContainerParcelable element = relation.acPk != null && relation.acPk.startsWith(AttributeContainerLogicController.DRAFT_PK)
					? readElement(database, DraftDataBaseStrategy.getInstance(), relation.acPk)
					: readElement(database, AttributeContainerDataBaseStrategy.getInstance(), relation.acPk);
			// A relation whose container row is gone gives null and is dropped. The returned list
			// can therefore be shorter than the number of rWSPAC rows.
			if (element == null) {
				continue;
			}
			Cursor displayName = database.query("DISPLAYNAMES", new String[]{"DISLAYNAME"}, "wspID = ? AND acPK = ?",
					new String[]{wspId, relation.acPk}, null, null, null);
			// Without a stored name row, the element keeps the display name its container row gave
			// it. If there are several rows, only the first is used.
			if (displayName.moveToFirst()) {
				element.displayName = displayName.getString(0);
			}
			displayName.close();
			elements.add(element);
		}
		// The relations cursor is closed only after the loop, because each loop step reads its
		// current row.
		relations.close();
		return elements;
	}

	/**
	 * Generic over the strategy, so one method reads both drafts and plain containers. It queries
	 * the strategy's table by PK and builds the first matching row, or returns null when no row
	 * matches.
	 */
	private <T extends AttributeContainerParcelable> T readElement(SQLiteDatabase database, DefaultDataBaseStrategy<T> strategy, String pk) {
		T element = null;
		Cursor cursor = database.query(strategy.getTableName(), null, "PK = ?", new String[]{pk}, null, null, null);
		if (cursor.moveToFirst()) {
			element = strategy.createDataBaseObject(database, cursor);
		}
		cursor.close();
		return element;
	}

	/**
	 * Deletes the selected workspace rows and the entry relations and display names of the given
	 * workspace. The containers stay; the clean-up removes those no workspace holds.
	 */
	@Override
	public int deleteEntries(SQLiteDatabase database, WorkSpaceParcelable workSpace, Predicate predicate) {
		// The base class deletes the workspace rows the predicate selects. The link rows below are
		// then deleted by the given workspace's id, whatever the predicate matched.
		int deleted = super.deleteEntries(database, workSpace, predicate);
		String[] wspId = {workSpace.metaData.id};
		database.delete("rWSPAC", "wspID = ?", wspId);
		database.delete("DISPLAYNAMES", "wspID = ?", wspId);
		return deleted;
	}

	@Override
	public String getTableName() {
		return "WORKSPACE";
	}
}
