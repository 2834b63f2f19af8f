/*
 * Collects the string keys and names the app shares between classes, plus a few int request codes,
 * as public static final constants. The code that stores a value and the code that reads it
 * therefore use one literal. The class holds no state and no methods. LinkHandler.applySettings,
 * for one, writes the user name from a settings link under PREF_KEY_ENTERED_USERNAME.
 */
package de.velnerex.crm.util;

public class StringConstants
{
	public static final String CAMERA_IMAGE_TMP = "CameraImageTmp";
	/**
	 * Name of cache for downloaded pictures
	 */
	public static final String IMAGE_CACHE_ID = "crmImages";
	/**
	 * Name of managed cache for downloaded pictures
	 */
	public static final String MANAGED_IMAGE_CACHE_ID = "picture";
	/**
	 * Name of cache for downloaded documents
	 */
	public static final String DOCUMENT_CACHE_ID = "crmDocs";
	/**
	 * Name of managed cache for downloaded documents
	 */
	public static final String MANAGED_DOCUMENT_CACHE_ID = "document";

	public static final String CHILDREN_LIST = "children_list";
	/**
	 * The PREF_KEY_ values are storage keys: changing a value orphans anything already saved under
	 * the old string, whereas renaming only the field leaves stored data reachable.
	 */
	public static final String PREF_KEY_PREFERENCES_FILENAME = "preferencesFileName";
	public static final String PREF_KEY_USERNAME = "Username";
	public static final String PREF_KEY_PASSWORD = "Password";
	/**
	 * applySettings writes the name from a settings link here, or an empty string when the link
	 * carries none, so an empty value stands for no name rather than a missing key.
	 */
	public static final String PREF_KEY_ENTERED_USERNAME = "EnteredUsername";
	public static final String PREF_KEY_AUTOLOGIN = "AutoLogin";
	public static final String PREF_KEY_GLOBAL_NOTIFICATIONS_ENABLED = "GlobalNotificationsEnabled";
	public static final String PREF_KEY_SERVICE_REQUEST_MAIL = "serviceRequestMail";
	public static final String PREF_KEY_APP_IN_LOGIN_MODE = "appIsInLoginMode";
	public static final String PREF_KEY_SESSIONPARAMS = "sessionParams";
	public static final String PREF_KEY_SERVER_VERSION = "serverVersion";
	public static final String WORKSPACE ="workSpace";
	public static final String DISPLAY_NAME = "displayName";
	public static final String CURRENT_CIRCUM_VALUE = "circumValue";
	public static final String CURRENT_CIRCUM_SEARCH = "circumSearch";
	public static final String ATTRIBUTE_METADATA = "attributeMetadata";
	public static final String ENTITY_METADATA = "entityMetaData";
	public static final String SYSTEMINFORMATION = "systemInformation";
	public static final String APPSETTINGS = "appSettings";
	public static final String ENTITY = "entityName";
	public static final String CALLER_TAG = "fragmentCallerTag";
	public static final String SELECTED_COMMAND_ENTITIES = "selectedCommandEntities";
	public static final String INFOBOARD_V2_CALLBACK = "InfoboardMessage";

	public static final String VERSION_NAME = "crmVersionName";
	public static final String SELECTED_LIST_ITEMS = "selectedListItems";

	/** The separator between the different entities */
	public static final String DELIMITER = ";;";
	/**
	 * DOT, MINUS and COMMA are single characters, while DELIMITER above is the two-character ';;',
	 * so splitting on one of these does not separate entities joined with DELIMITER.
	 */
	public static final String DOT = ".";
	public static final String MINUS = "-";
	public static final String COMMA = ",";

	public static final String CURSOR_VERSION = "CURSOR";
	public static final String HELVIS_VERSION = "HelVIS";

	/**
	 * Only true if the logout action was intended => do not auto login again
	 */
	public static final String INTEND_LOGOUT = "intended_logout";
    /**
     * Only true if the close application action was intended => close app
     */
    public static final String CLOSE_APP = "EXIT";
	public static final String WEBVIEW_URL = "webview_url";
	public static final String WEBVIEW_VALUE = "webview_value";
	public static final String SIGNATURE_LICENSE_KEY = "signatureLicenseKey";

	public static final String LAST_SYNC_DATE = "lastSyncDate";


	public static final String BACKGROUND_PICTURE_CHECKSUM = "background_picture_checksum";
	public static final String COMMAND_EXECUTION_TIMER = "COMMANDExecutionTimer";

	public static final String IS_ACTION_MODE_ENABLED = "isActionModeEnabled";
	public static final String SELECTED_LIST_INDEX = "selectedListIndex";

	public static final String DO_SORT_LIST = "doSortList";

	public static final String IS_OFFLINE_MODE_ENABLED = "isOfflineModeEnabled";
	public static final String DOCUMENT_UPLOAD_IN_PROGRESS = "document_upload_in_progress";

	public static final String BROWSE_HISTORY_MISSING_ENTRIES = "missingEntries";

	public static final String WSP_TABLE_MODEL = "wspTableModel";
	public static final String VIEW_ID = "viewId";

	public static final String FRAGMENT_CONTAINER_TAB_POSITION = "fragmentContainerTabPosition";

	public static final String USE_COMPACT_TABS = "useCompactTabs";

	public static final String EDITABLE = "editable";
	public static final String FIREBASE_DEVICE_TOKEN = "firebaseDeviceToken";

	/**
	 * The int request codes 2, 3 (PASSCODE_AUTHENTICATE), 42, 43, 44 and 113
	 * (NOTIFICATION_PERMISSION_REQUEST) are all distinct, so a handler comparing request codes can
	 * tell their results apart. A new code should not reuse any of them.
	 */
	public static final int OPEN_CROP_VIEW_REQUEST = 2;
	public static final int OPEN_CAMERA_REQUEST  = 42;
	public static final int OPEN_GALLERY_REQUEST = 43;
	public static final int OPEN_FILE_PICKER_REQUEST = 44;

	/**
	 * Intent request for notification permissions.
	 */
	public static final int NOTIFICATION_PERMISSION_REQUEST = 113;

	public static final String FILE_UPLOAD_ID = "uploadFiles";
	public static final String CREATED_DOCUMENT_PKS = "created_document_pks";
	public static final String ROOT_FOLDER_DISPLAYNAME = "root_folder_displayname";

	/**
	 * ENTITY_NAME holds the same string as ENTITY, 'entityName', so a value stored under one field
	 * is read back under the other.
	 */
	public static final String ENTITY_NAME = "entityName";
	public static final String ENTITY_PK = "pk";

	public static final int PASSCODE_AUTHENTICATE = 3;
	public static final String AVOID_BIOMETRIC_REQUEST = "avoid_biometric_request";
	public static final String BIOMETRIC_LOGIN_ENABLED = "biometric_login_enabled";
	public static final String GROUPWARE_CONFIG_EXISTS = "groupwareConfigExists";
	public static final String OFFLINE_OPTION_TYPE = "offline_option_type";
	public static final String SYNC_OFFLINE_DATA_OPTION_TYPE = "sync_offline_data_option_type";
	public static final String CREDENTIAL_OPTION_TYPE = "credential_option_type";

	public static final String DEPENDENT_CONTEXT = "dependentContext";
	public static final String DEPENDENT_WSP_COUNT = "dependentWspCount";

	public static final String SIMULATE_OFFLINE_MODE = "simulateOfflineMode";
}
