/*
 * Keeps one process-wide SQLite connection behind a singleton and sends create, read, update and
 * delete calls to a per-type strategy. initializeInstance must run first, and CursorApplication
 * calls it in onCreate; getInstance throws otherwise. Each CRUD method opens the shared database
 * and picks the strategy from the parcelable's simple class name. Write methods can wrap the
 * strategy call in BEGIN and COMMIT, with ROLLBACK on a runtime exception. Callers that batch
 * several writes use openTransaction and closeTransaction around calls made with useTransaction
 * false, and the nested helper creates every table and rebuilds them on a version change.
 */
package de.velnerex.crm.core.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.core.persistence.contract.ColumnContractInfo;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.core.persistence.contract.RelationMetaDataContract;
import de.velnerex.crm.core.persistence.strategy.AttributeContainerDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.AttributeContainerDisplayNameDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.AttributeMetaDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.DefaultDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.DraftDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.EntityMetaDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.HistoryDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.MetaDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.core.persistence.strategy.RelationMetaDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.RelationWspAcDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.SearchDataBaseStrategy;
import de.velnerex.crm.core.persistence.strategy.WorkSpaceDataBaseStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diese Klasse verwaltet die Datenbank mit allen Anfragen für CRUD
 */
public class DatabaseManager {

    public static final String TEXT_TYPE = "TEXT";
    public static final String INTEGER_TYPE = "INTEGER";
    public static final String NUMERIC_TYPE = "NUMERIC";

    /**
     * Counts opens of the shared handle; the database is closed only when closeDatabase brings it
     * back to zero.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private static DatabaseManager instance;
    /**
     * Static because it is built once in initializeInstance; every instance method reaches the
     * file through this single helper.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Later calls are ignored once the instance exists, so the first Context passed decides which
     * helper is used.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = new DatabaseLogicController(context);
        }
    }

    /**
     * Throws IllegalStateException rather than returning null, so a missing initializeInstance
     * call fails at the first database access.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, run initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized boolean isOpen() {
        return mOpenCounter.intValue()>0;
    }

    /**
     * The counter is raised only when it is zero, so the first call opens the writable database
     * and later calls return the same handle while the counter stays at one.
     */
    public synchronized SQLiteDatabase openDatabase() throws SQLiteException {
        if (!isOpen()) {
            if (mOpenCounter.incrementAndGet() == 1) {
                // Opening new database
                mDatabase = mDatabaseHelper.getWritableDatabase();
            }
        }
        return mDatabase;
    }

    /**
     * At zero the handle is closed, and the next openDatabase opens a new one through the helper.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Matches on getSimpleName, so the package is ignored, and a subclass with a different simple
     * name matches nothing. EntityMetaDataParcelable, MasksParcelable and EntityIconsParcelable
     * all share EntityMetaDataBaseStrategy.
     */
    public static DefaultDataBaseStrategy setDatabaseStrategy(Class<? extends Parcelable> clazz){
        if( clazz.getSimpleName().equals("AttributeMetaDataParcelable") ){
            return AttributeMetaDataBaseStrategy.getInstance();
        }else if (clazz.getSimpleName().equals("EntityMetaDataParcelable")){
            return EntityMetaDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("RelationMetaDataParcelable")){
            return RelationMetaDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("MasksParcelable")){
            return EntityMetaDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("EntityIconsParcelable")){
            return EntityMetaDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("MetaDataParcelable")){
            return MetaDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("AttributeContainerParcelable")){
            return AttributeContainerDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("DraftParcelable")){
            return DraftDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("WorkSpaceParcelable")){
            return WorkSpaceDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("RelationWspAcParcelable")){
            return RelationWspAcDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("SearchParcelable")){
            return SearchDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("AttributeContainerDisplayNameParcelable")){
            return AttributeContainerDisplayNameDataBaseStrategy.getInstance();
        }else if(clazz.getSimpleName().equals("SearchHistoryParcelable")){
            return HistoryDataBaseStrategy.getInstance();
        }
        // Any other type gets null, and the CRUD methods below then fail when they call a method
        // on it.
        return null;
    }

    /**
     *     transactions
     */

    public SQLiteDatabase openTransaction(){
        // Starts a transaction on the shared handle for a batch of writes; the caller passes
        // useTransaction false to the write methods so they run inside it.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("BEGIN");
        return db;
    }

    public void closeTransaction(SQLiteDatabase db){
        // Commits but does not call closeDatabase, so the shared handle stays open after the
        // batch.
        db.execSQL("COMMIT");
    }

    /**
     * Ends the transaction of a write that threw, so the connection is not held by this thread,
     * and returns the exception for the caller to rethrow.
     */
    private static RuntimeException rollBack(SQLiteDatabase db, boolean useTransaction, RuntimeException e) {
        // When the caller owns the transaction (useTransaction false), nothing is rolled back here
        // and the caller decides what happens to it.
        if(useTransaction) {
            db.execSQL("ROLLBACK");
        }
        // Returning the exception rather than throwing lets each caller write throw rollBack(...),
        // so the compiler sees the catch block always exits; deleteEntry relies on this for lastID
        // being definitely assigned.
        return e;
    }



    /**
     *     CRUD
     */
    public <T extends Parcelable> void createBulk(SQLiteDatabase db, List<T> data, ColumnContractInfo colInfo) throws SQLiteException {
        // The strategy comes from the first element's class, so the list must be non-empty and all
        // of one type; an empty list throws IndexOutOfBoundsException. The caller supplies the
        // database and any transaction.
        setDatabaseStrategy(data.get(0).getClass()).insertBulk(db, data, colInfo);
    }

    /**
     * Delegates to the strategy's insertOrUpdateEntry, so writing an existing record updates it
     * rather than failing.
     */
    public <T extends Parcelable> void create(T data, boolean useTransaction) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(useTransaction) {
            db.execSQL("BEGIN");
        }
        try {
            setDatabaseStrategy(data.getClass()).insertOrUpdateEntry(db, data);
        } catch (RuntimeException e) {
            throw rollBack(db, useTransaction, e);
        }
        // Reached only when the strategy call returned normally, so a failed write is never
        // committed.
        if(useTransaction) {
            db.execSQL("COMMIT");
        }
    }

    /**
     * Which rows change and how is decided by the strategy from the Predicate; this method only
     * supplies the transaction.
     */
    public <T extends Parcelable> void update(Class<T> clazz, Predicate predicate, boolean useTransaction) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(useTransaction) {
            db.execSQL("BEGIN");
        }
        try {
            setDatabaseStrategy(clazz).update(db, predicate);
        } catch (RuntimeException e) {
            throw rollBack(db, useTransaction, e);
        }
        if(useTransaction) {
            db.execSQL("COMMIT");
        }
    }


    public <T extends Parcelable> T readSingleEntry(Class<T> clazz, Predicate predicate) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Unchecked cast: the strategy returns its own record type, and a strategy built for a
        // different class would only fail where the result is used.
        return (T)setDatabaseStrategy(clazz).readSingleEntry(db, predicate);
    }

    /**
     * Reads run without BEGIN, so they see uncommitted writes of a transaction already open on the
     * shared handle.
     */
    public <T extends Parcelable> ArrayList<T> readEntries(Class<T> clazz, Predicate predicate) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        return setDatabaseStrategy(clazz).readEntries(db, predicate);
    }

    public <T extends Parcelable> int deleteEntry(T parcelable, Predicate predicate, boolean useTransaction ) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(useTransaction) {
            db.execSQL("BEGIN");
        }
        int lastID;
        try {
            // The returned int comes from the strategy's deleteEntries and is handed back
            // unchanged.
            lastID = setDatabaseStrategy(parcelable.getClass()).deleteEntries(db, parcelable, predicate);
        } catch (RuntimeException e) {
            throw rollBack(db, useTransaction, e);
        }
        if(useTransaction) {
            db.execSQL("COMMIT");
        }
        return lastID;
    }

    /**
     * Always runs in its own transaction, so it must not be called while openTransaction is active
     * on the handle.
     */
    public <T extends Parcelable> int deleteAllEntries(Class<T> clazz) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("BEGIN");
        int result;
        try {
            result = setDatabaseStrategy(clazz).deleteAllEntries(db);
        } catch (RuntimeException e) {
            throw rollBack(db, true, e);
        }
        db.execSQL("COMMIT");
        return result;
    }

    /**
     * Drops and recreates the given table
     */
    public void truncateTable(String table,SQLiteDatabase db) {

        // Table names must match exactly in upper case; an unknown name drops and creates nothing.
        if("ENTITYMETADATA".equals(table)){
            db.execSQL(EntityMetadataContract.createDropTable());
            db.execSQL(EntityMetadataContract.createTable());
        }else if("RELATIONMETADATA".equals(table)){
            db.execSQL(RelationMetaDataContract.createDropTable());
            db.execSQL(RelationMetaDataContract.createTable());
        }else if("ATTRIBUTEMETADATA".equals(table)){
            db.execSQL(AttributeMetaDataContract.createDropTable());
            db.execSQL(AttributeMetaDataContract.createTable());
        }else if("METADATA".equals(table)){
            db.execSQL("DROP TABLE IF EXISTS METADATA");
            // Must stay identical to the METADATA schema in onCreate, or a truncated table differs
            // from a freshly created one. The same holds for SEARCH below.
            db.execSQL("CREATE TABLE METADATA (NAME TEXT, VALUE TEXT, UNIQUE (NAME) ON CONFLICT REPLACE)");
        }else if("SEARCH".equals(table)){
            db.execSQL("DROP TABLE IF EXISTS SEARCH");
            db.execSQL("CREATE TABLE SEARCH (DISPLAYNAME TEXT, ENTITYNAME TEXT, PLAINKEY TEXT, UNIQUE (PLAINKEY) ON CONFLICT REPLACE)");
        }

    }

    /**
     *  Clears the internal database
     *  DANGER ZONE
     *
     */

    public static void clearDatabase(){
        // Empties METADATA, ATTRIBUTEMETADATA, ENTITYMETADATA, SEARCH and HISTORY only;
        // ATTRIBUTECONTAINER, DRAFT, WORKSPACE, rWSPAC, DISPLAYNAMES and RELATIONMETADATA keep
        // their rows.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("BEGIN");
        db.execSQL("DELETE FROM METADATA");
        db.execSQL("DELETE FROM ATTRIBUTEMETADATA");
        db.execSQL("DELETE FROM ENTITYMETADATA");
        db.execSQL("DELETE FROM SEARCH");
        db.execSQL("DELETE FROM HISTORY");
        // There is no catch, so a failing DELETE leaves the BEGIN open on the shared handle.
        db.execSQL("COMMIT");
    }

    /**
     *
     *     DatabaseLogic Controlleren wie onCreate und onUpgrade wird hier ausgeführt
     */
    private static class DatabaseLogicController extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "OfflineData.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
         * drops and recreates every table.
         */
        private static final int DATABASE_VERSION = 2;

        public DatabaseLogicController(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ON CONFLICT REPLACE on the unique key means inserting an existing NAME replaces the
            // old row, so writes behave as upserts. The other tables declared with it below behave
            // the same way for their keys.
            db.execSQL("CREATE TABLE METADATA (NAME TEXT, VALUE TEXT, UNIQUE (NAME) ON CONFLICT REPLACE)");
            db.execSQL(AttributeMetaDataContract.createTable());
            db.execSQL(EntityMetadataContract.createTable());
            db.execSQL(RelationMetaDataContract.createTable());
            db.execSQL("CREATE TABLE SEARCH (DISPLAYNAME TEXT, ENTITYNAME TEXT, PLAINKEY TEXT, UNIQUE (PLAINKEY) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE ATTRIBUTECONTAINER (PK TEXT PRIMARY KEY, RIGHT_PK TEXT, ENTITYNAME TEXT, WRITABLE NUMERIC, FAVORITE NUMERIC, " +
                    "IS_OBSERVED NUMERIC, UPDATE_DATE TEXT, DOWNLOAD_DATE TEXT, AC_VALUES TEXT, " +
                    "STATUS TEXT, LUCENEDESCRIPTION TEXT, IDENTIFYINGDISPLAYNAME TEXT)");
            // DRAFT keys rows by PK but also keeps AC unique, so a second draft for the same AC
            // replaces the first one.
            db.execSQL("CREATE TABLE DRAFT (PK TEXT PRIMARY KEY, AC TEXT, WSP_ID TEXT, ENTITYNAME TEXT, " +
                    "WRITABLE NUMERIC, DRAFT_DATE TEXT, UPDATE_DATE TEXT, FAILURE_DATE TEXT, DOWNLOAD_DATE TEXT, AC_VALUES TEXT, " +
                    "CONFIG TEXT, STATUS TEXT, LOCKED INTEGER, UNIQUE (AC) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE WORKSPACE (ID TEXT, ENTITYNAME TEXT, INSERT_ALLOWED NUMERIC, " +
                    "REMOVE_ALLOWED NUMERIC, RESULT_CONFIG TEXT, STATUS TEXT, " +
                    "PARENT TEXT, LINKABLE NUMERIC, ROLE_WORKSPACE NUMERIC, LOOKUP_PARENT_PK TEXT, LOOKUP_RELATION TEXT, UNIQUE (ID) ON CONFLICT REPLACE)");
            // Links workspaces to containers; the composite unique key lets a container appear in
            // many workspaces but only once in each, with orderCol giving its position.
            db.execSQL("CREATE TABLE rWSPAC(wspID TEXT" + "," + "acPK TEXT" + ", " +
                    "orderCol INTEGER" +
                    ", UNIQUE (wspID,acPK) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE DISPLAYNAMES(DISLAYNAME TEXT" + "," + "wspID TEXT"
                    + ", " +
                    "acPK TEXT" +
                    ", UNIQUE (wspID,acPK) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE HISTORY(pk TEXT, data TEXT, UNIQUE (pk) ON CONFLICT REPLACE)");
        }

        /**
         * Ignores oldVersion and newVersion and drops every table that onCreate makes, so all
         * offline data is lost on any version change. The drop list must grow whenever onCreate
         * gains a table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS METADATA");
            db.execSQL(AttributeMetaDataContract.createDropTable());
            db.execSQL(EntityMetadataContract.createDropTable());
            db.execSQL(RelationMetaDataContract.createDropTable());
            db.execSQL("DROP TABLE IF EXISTS SEARCH");
            db.execSQL("DROP TABLE IF EXISTS ATTRIBUTECONTAINER");
            db.execSQL("DROP TABLE IF EXISTS DRAFT");
            db.execSQL("DROP TABLE IF EXISTS WORKSPACE");
            db.execSQL("DROP TABLE IF EXISTS rWSPAC");
            db.execSQL("DROP TABLE IF EXISTS DISPLAYNAMES");
            db.execSQL("DROP TABLE IF EXISTS HISTORY");
            // Rebuilds the schema on the same handle so that the upgraded database has exactly the
            // tables a fresh install gets.
            onCreate(db);
        }
    }
}
