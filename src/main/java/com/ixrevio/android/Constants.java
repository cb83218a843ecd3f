/*
 * Holds the fixed values that separate classes in the app must agree on: server addresses, request
 * and result codes, loader ids, bundle, intent and saved-state keys, shared-preference keys,
 * broadcast actions, back stack names, notification ids and a regex for protocol image tags. The
 * private constructor and all-static members mean values are read straight off the type and no
 * instance is ever made. Many strings here are written in one place and read in another, such as
 * an extra set by one screen and read by the next, or a preference stored on one run and loaded on
 * a later run, so both sides depend on identical text. Changing a value breaks such pairs without
 * any compile error and can leave data already saved on devices unreachable.
 */
package com.ixrevio.android;

/**
 * Global constants. Each constant is prefixed so it is easily grouped with others.
 * Formatting:
 * GROUPNAME_CONSTANT_NAME
 *
 */
public final class Constants {


    /** Not instantiable. */
    private Constants(){}


    /** Live server URL's. **/
    public static String EU_CLOUD_API_URL = "https://www.notebook-cloud.example/API/api.ashx";
    /**
     * The V1 base ends with a slash, unlike the single api.ashx endpoint above it, so path
     * segments can be appended to it directly.
     */
    public static String EU_CLOUD_API_V1_URL = "https://www.notebook-cloud.example/api/v1/";

    /** US-cloud domain name.*/
    public static final String US_DOMAIN ="us.notebook-cloud.example";


    /** US-cloud V1 API URL.*/
    public static final String US_CLOUD_NEW_URL = "https://us.notebook-cloud.example/api/v1/";


    /** US-cloud API URL. */
    public static final String US_CLOUD_URL     = "https://us.notebook-cloud.example/api.ashx";


    public static final int MAXIMUM_IMAGE_WIDTH  = 800;


    /** Mock server address and port.
     */
    public static final String MOCK_SERVER_URL = "http://localhost";
    /**
     * The mock URL above holds no port, so the port is kept here as a separate int; a full mock
     * address is that URL together with port 8462.
     */
    public static final int MOCK_SERVER_PORT   = 8462;

    /**
     * Activity request codes shared between different classes/activities.
     */

    public static final int ACTIVITY_REQUEST_MOVE = 10;
    /**
     * Request codes go to startActivityForResult and return in onActivityResult, where the
     * receiving activity tells results apart by code. With androidx FragmentActivity a request
     * code must fit in the lower 16 bits; every code in this class is below 65536.
     */
    public static final int ACTIVITY_REQUEST_SAMPLE_FROM_BOXVIEW = 11;
    public static final int ACTIVITY_REQUEST_UPDATE_REQUIRED = 12;

    public static final int ACTIVITY_CAPTURE_IMAGE = 30;
    public static final int ACTIVITY_PICK_IMAGE = 40;
    public static final int ACTIVITY_REQUEST_SAMPLE_QUANTITY = 30;


    /* Request id's for selecting/editing reservations */
    public static final int ACTIVITY_REQUEST_ADD_RESERVATION = 20;
    /**
     * Add and edit use different codes, 20 and 120, so a result handler can tell a newly created
     * reservation from a changed one.
     */
    public static final int ACTIVITY_REQUEST_EDIT_RESERVATION = 120;

    /** Specific result code for Update required*/
    public static final int ACTIVITY_RESULT_CODE_UPDATE_REQUIRED = 55;


    /** Request codes for scanned QR codes. The request codes are used
     * to identify which process is processing the result.
     */
    public static final int ACTIVITY_SCAN_AUTH_TOKEN = 60;
    public static final int ACTIVITY_SCAN_USER_TOKEN = 70;

    public static final String LOADER_PROJECTION = "projection";
    public static final String LOADER_SELECTION = "selection";
    public static final String LOADER_SELECTION_ARGS = "selectionArgs";

	/*UI RELATED*/

    public static final int NUMBER_OF_COLUMNS_TAB = 5;
    public static final int NUMBER_OF_COLUMNS_PHONE = 3;
    public static final int PICTURE_SPACING = 5;
    /**
     * 250000000 is below the int maximum of 2147483647, so the value would survive narrowing to
     * int.
     */
    public static final long PICASSO_CACHE_SIZE = 250000000;

    /** Loading dialog delays. */
    public static final int LOADING_DIALOG_DELAY = 500;
    public static final int LOADING_DIALOG_LONG_DELAY = 4000;

	/* LOADERS */

    public static final int LOADER_NOTE_LIST = 10;
    /**
     * Loader ids are unique only within one LoaderManager: initLoader with an id that already
     * exists reuses that loader instead of creating a new one. Two loaders in the same activity or
     * fragment therefore need different ids. The ids here run from 10 to 80 in steps of 10 and do
     * not repeat.
     */
    public static final int LOADER_NOTE_EDIT = 20;
    public static final int LOADER_PICTURE_LIST =30;
    public static final int LOADER_DISPLAY_PICTURE = 40;
    public static final int LOADER_SCAN_HISTORY = 50;
    public static final int LOADER_NOTIFICATIONS = 60;
    public static final int LOADER_RECENT_ACTIONS = 70;
    public static final int LOADER_PROTOCOLS = 80;

    /* INTENT PARAMETERS */

    public static final String BUNDLE_KEY_FULLSIZE_IMAGE_URI = "fullSizeImageUri";
    public static final String BUNDLE_KEY_FULLSIZE_IMAGE_WHITE_BACKGROUND = "fullSizeImageBackground";


    /**
     * Keys for passing model objects in serialized form between screens; the sender and the
     * receiver must use the same key, so the text cannot change on one side only.
     */
    public static final String BUNDLE_KEY_SERIALIZED_STORAGE = "storageLayerSerialized";
    public static final String BUNDLE_KEY_SERIALIZED_SERIES = "seriesSerialized";
    public static final String BUNDLE_KEY_SERIALIZED_SAMPLE = "sampleSerialized";

    public static final String BUNDLE_KEY_SERIALIZED_MOVABLE_OBJECT = "movableObject";
    public static final String BUNDLE_KEY_STORAGE_LAYER_VIEW_MODE = "storageLayerViewMode";
    public static final String BUNDLE_KEY_SAMPLE_ID = "sampleID";

    public static final String BUNDLE_KEY_STORAGELAYER_ID = "storageLayerID";

    public static final String BUNDLE_KEY_SAMPLE_SERIES_ID = "sampleSeriesID";


    public static final String BUNDLE_KEY_NOTE_IMAGE_LIST_LAUNCH_INTENT    = "launchIntentNoteImages";
    public static final String BUNDLE_KEY_PROTOCOL_VIEWER_LAUNCH_INTENT    = "launchIntentProtocolViewer";
    public static final String BUNDLE_KEY_INVENTORY_LIST_LAUNCH_INTENT     = "launchIntentInventoryList";
    public static final String BUNDLE_KEY_PROTOCOL_LIST_LAUNCH_INTENT      = "launchIntentProtocolList";

    public static final String BUNDLE_KEY_OBTAINED_VIA_BARCODE = "obtainedViaBarcode";


    public static final String BUNDLE_KEY_INSTRUCTIONS_TYPE = "instructionsType";

    public static final String BUNDLE_KEY_INSTRUCTION_STEP = "instructionStep";

    public static final String BUNDLE_KEY_SCANNER_LISTENER = "scannerListener";




    /**
     * PREFERENCES
     */

    public static final String PREF_USER_LOGGED_IN            = "pref_logged_in";

    /**
     * Preference keys are persisted on the device, so renaming one leaves the value stored under
     * the old name behind, and a later read under the new name no longer finds it.
     */
    public static final String PREF_UNREAD_NOTIFICATIONS      = "pref_unread_notifications";


    public static final String PREF_PIN_LOCK                  = "pref_pin_lock";

    public static final String PREF_TWO_FACTOR_AUTH           = "pref_two_factor_auth";



    public static final String PREF_UNREAD_NOTIFICATION_COUNTER = "unread_notification_counter";

    public static final String PREF_FIRST_START               = "pref_first_start";

    public static final String PREF_PROTOCOL_VIEW_MODE        = "protocol_viewmode";

    public static final String PREF_PROTOCOLS                 = "pref_protocols";

    public static final String PREF_NOTIFICATION_SETTINGS     = "pref_notifications";


    public static final String PREF_MEASUREMENT_UNITS_RETRIEVED = "pref_measurement_units_retrieved";

    /** GCM & firebase */
    public static final String PREF_FCM_TOKEN_REGISTRATION_FINISHED = "gcm_token_sent";
    public static final String PREF_FIREBASE_INSTANCEID       = "firebase_instanceid";



    /** GCM token preference key. */
    public static final String GCM_TOKEN                      = "gcm_token";


    public static final String SENDER_ID_IXREVIO          = "YOUR_FCM_SENDER_ID_1";
    public static final String SENDER_ID_ELABINVENTORY        = "YOUR_FCM_SENDER_ID_2";
    public static final String FCM_TOPIC_PUBLIC_PROTOCOL_UPDATES = "publicProtocolUpdates";
    /**
     * Ends with an underscore, so unlike the public topic above it reads as the first part of a
     * topic name rather than a whole one.
     */
    public static final String FCM_TOPIC_PROTOCOL_UPDATES        = "protocolUpdates_";
    public static final String PREF_FIREBASE_TOPICS           = "pref_firebase_topics";




    /**
     *  Account preferences.
     */

    public static final String PREF_ACCOUNT_NAME       = "pref_account_name";
    public static final String PREF_AUTH_TOKEN         = "pref_auth_token";
    public static final String PREF_INSTANCE_ID        = "pref_instance_ID";


    /* User settings. */
    public static final String PREF_USER_TIME_FORMAT   = "timeFormat";
    public static final String PREF_USER_DATE_FORMAT   = "dateFormat";
    public static final String PREF_USER_GROUPID       = "primaryGroupID";
    public static final String PREF_USER_SUBGROUPID    = "primarySubGroupID";

    public static final String PREF_USER_FULLNAME      = "fullName";
    public static final String PREF_USER_EMAIL         = "email";
    public static final String PREF_USERID             = "userID";


    public static final String PREF_TOKENS             = "pref_tokens";

    /** Current API endpoint selected by the user. */
    public static final String PREF_API_ENDPOINT       = "pref_API_endpoint";
    /** Previously selected API endpoint. */
    public static final String PREF_ORIGINAL_API_ENDPOINT   = "pref_original_API_endpoint";
    /** Cloud endpoint twin preferences for the V1-api. */
    public static final String PREF_API_ENDPOINT_V1       = "pref_API_endpoint_v1";
    /**
     * The endpoint keys come as current and original values, each with a V1 twin, giving four
     * separate keys. Because current and original are stored under different keys, writing a new
     * current endpoint does not overwrite the previous one.
     */
    public static final String PREF_ORIGINAL_API_ENDPOINT_V1   = "pref_original_API_endpoint_v1";

    /** Bool to indicate a change in the API cloud. */
    public static final String PREF_API_ENDPOINT_CHANGED   = "pref_API_endpoint_changed";

    public static final String PREF_CURRENT_TIME_MILLIS = "pref_current_time_in_millis";

    /** API requests that must be sent to the server.
     */
    public static final String PREF_SYNC_REQUESTS  = "pref_sync_requests";

    /** Sync preferences. */
    public static final String PREF_AUTO_SYNC      = "pref_auto_sync";
    public static final String PREF_SYNC_FREQ      = "pref_sync_freq";
    public static final String PREF_SYNC_WIFI_ONLY = "pref_sync_wifi_only";



    /**
     * Intent extras.
     * Used to send info between activities and fragments.
     */


    /** Key used in arguments bundle to identify the active protocol filter. */
    public static final String KEY_ARGUMENTS_ACTIVE_PROTOCOL_FILTER = "activeProtocolFilter";
    public static final String BUNDLE_KEY_SAVED_SECTIONS_LIST = "sectionsInList";
    public static final String BUNDLE_KEY_SAVED_SECTIONS_CONTAINER ="sectionsInList";

    public static final String BUNDLE_KEY_PASSED_SECTIONS_TO_FRAGS_FLAG = "passedSectionsToFrags";

    public static final String BUNDLE_KEY_SECTION_CONTAINER_SCROLL_POSITION = "sectionContainerScrollPos";

    public static final String BUNDLE_KEY_EXPJOURNALID                      = "expJournalID";
    public static final String BUNDLE_KEY_EXPERIMENT_ID                     = "experimentID";
    public static final String BUNDLE_KEY_EXPERIMENT_NAME                   = "experimentName";
    public static final String BUNDLE_KEY_EXPERIMENT_SECTION                = "experimentSection";
    public static final String BUNDLE_KEY_PROTOCOL_ID                       = "protocolID";

    public static final String BUNDLE_KEY_PROTOCOL_VERSION_ID               = "protocolVersionID";

    /* Protocol has a scope*/
    public static final String BUNDLE_KEY_PROTOCOL_SCOPE                    = "protocolScope";

    /* Keys for retrieved protocol. */
    public static final String BUNDLE_KEY_PROTOCOL_HTML                     = "protHTML";

    public static final String BUNDLE_KEY_PROTOCOL_VARIABLES                = "protVars";
    public static final String BUNDLE_KEY_CURRENT_ACTIVE_NAVIGATIONBUTTON   = "currentActiveNavigationButton";

    /* BUNDLE KEYS ONLY USED FOR RESERVATION PROCEDURES. */
    public static final String BUNDLE_KEY_RESERVATION_ID                    = "storageLayerReservationID";
    /**
     * The text is the generic "description", unlike the reservation-specific names around it; keys
     * in one Bundle share a single namespace, so any other extra put under description in the same
     * Bundle replaces this value.
     */
    public static final String BUNDLE_KEY_RESERVATION_DESCRIPTION           = "description";
    public static final String BUNDLE_KEY_RESERVATION_EDIT_FLAG             = "editFlag";


    public static final String BUNDLE_KEY_SELECTED_DATE = "selectedDate";
    public static final String BUNDLE_KEY_DEVICE_NAME = "deviceName";


    public static final String BUNDLE_KEY_SELECT_SAMPLE_FLAG = "intentSelectSample";


    /**
     * Request codes are compared only inside the activity that started the request, so this code
     * needs to differ only from the other codes that same activity handles.
     */
    public static final int ACTIVITY_NOTE_EDIT = 20;

    /* Constants for intent extras. */
    public static final String BUNDLE_KEY_2FA_SETUP_INSTRUCTIONS     = "2faSetupInstructions";
    public static final String BUNDLE_KEY_BARCODE_LOGIN_INSTRUCTIONS = "barcodeLoginInstructions";
    public static final String BUNDLE_KEY_ACTIVITY_LAUNCHED_FROM_ROOT = "activityLaunchedFromRoot";


    /**
     * Reservation requests.
     */

    public static final String BUNDLE_KEY_RESERVATION_START_DATETIME    = "startDateTimeString";
    public static final String BUNDLE_KEY_RESERVATION_END_DATETIME      = "endDateTimeString";
    public static final String BUNDLE_KEY_ADDED_RESERVATION             = "addedReservationStartDate";
    public static final String BUNDLE_KEY_EDITED_RESERVATION            = "editedReservationStartDate";

    /**
     * Camera permission asked.
     */
    public static final String BUNDLE_KEY_CAMERA_PERMISSION_ASKED        = "saveInstanceCameraPermissionAsked";


    /** Request codes when working with activity results. */
    public static final int REQUEST_EDIT_TEXT_SECTION = 2;
    public static final int REQUEST_SELECT_SECTION_SAMPLE = 126;


    public static final int ACTIVITY_REQUEST_SELECT_PROTOCOL_FOR_SECTION = 130;
    public static final int ACTIVITY_REQUEST_VIEW_NOTE_IMAGE = 140;
    /**
     * Result code 2 has the same number as the text-section request code above, but result and
     * request codes arrive in separate parameters of onActivityResult, so they do not clash.
     * Custom result codes should be at least Activity.RESULT_FIRST_USER (1), which keeps them
     * apart from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_TEXT_SECTION_MODIFIED = 2;
    /**
     * 200 is also above RESULT_FIRST_USER, so it cannot be mistaken for the framework's OK or
     * cancel results.
     */
    public static final int ACTIVITY_RESULT_CODE_SUCCESS = 200;

    public static final String BUNDLE_KEY_SELECTED_SECTION_SAMPLE          =  "resultIntentSelectedSample";
    public static final String BUNDLE_KEY_SELECTED_SECTION_SERIES          =  "resultIntentSelectedSeries";

    /* Result when deleting a reservation. */
    public static final int ACTIVITY_RESULT_DELETE_RESERVATION      = 125;

    /**
     * Keys for saved instance states.
     */

    /* Sample info*/
    public static final String KEY_SAMPLE_SAVED_INSTANCE           = "sampleInstance";
    /**
     * Keys for the onSaveInstanceState bundle; restoring must use the same key as saving, or the
     * restored value is simply absent.
     */
    public static final String KEY_SAMPLE_SERIES_SAVED_INSTANCE    = "sampleSeries";

    /**
     * Notification preferences based on application and/or filters.
     */

    public static final String NOTIFICATION_FILTER_PROTOCOL = "Protocol";
    /**
     * Filter names are capitalized, while the scope names further down are lower case and partly
     * different words, for example "Supplies" against "supplies" and "Devices" against "device".
     * String.equals is case-sensitive, so a filter and a scope never match without an explicit
     * mapping.
     */
    public static final String NOTIFICATION_FILTER_JOURNAL = "Journal";
    public static final String NOTIFICATION_FILTER_INVENTORY = "Inventory";
    public static final String NOTIFICATION_FILTER_SUPPLY = "Supplies";
    public static final String NOTIFICATION_FILTER_DEVICE = "Devices";
    public static final String NOTIFICATION_FILTER_SYSTEM = "System";


    public static final String PREF_JOURNAL_NOTIFICATION_FILTER = "application_journal_filter_preference";
    public static final String PREF_INVENTORY_NOTIFICATION_FILTER = "application_inventory_filter_preference";
    public static final String PREF_SUPPLIES_NOTIFICATION_FILTER = "supplies_notification_filter_preference";
    public static final String PREF_DEVICE_NOTIFICATION_FILTER = "device_notification_filter_preference";
    public static final String PREF_SYSTEM_NOTIFICATION_FILTER = "system_notification_filter_preference";

    public static final String DEVICE_STATUS_AVAILABLE = "Available";

    /**
     * Notification scopes.
     **/

    public static final String NOTIFICATION_SCOPE_JOURNAL = "journal";
    public static final String NOTIFICATION_SCOPE_INVENTORY = "inventory";
    public static final String NOTIFICATION_SCOPE_SUPPLY = "supplies";
    public static final String NOTIFICATION_SCOPE_DEVICE = "device";
    public static final String NOTIFICATION_SCOPE_PROTOCOL = "protocol";
    public static final String NOTIFICATION_SCOPE_AUTH = "auth";
    public static final String NOTIFICATION_SCOPE_SYSTEM = "system";

    // For the usersettings.The new usersettings are retrieved from the JSON
    public static final String USERSETTINGS_KEY = "userSettingsKey";
    public static final String USERSETTINGS_VALUE = "newValue";

    /**
     * Are used to translate JSON response with the usersettings.
     */
    public static final String NOTIFICATION_SCOPE_USERSETTINGS = "usersettings";
    public static final String USERSETTINGS_KEY_TIME_FORMAT = "TimeFormat";
    public static final String USERSETTINGS_KEY_DATE_FORMAT = "DateFormat";

    /**
     * These two JSON keys have the same text as PREF_USER_GROUPID and PREF_USER_SUBGROUPID. The
     * format keys above differ only in case from their preference keys, "TimeFormat" against
     * "timeFormat", so they cannot be reused as preference keys.
     */
    public static final String USERSETTINGS_KEY_SUB_GROUP_ID = "primarySubGroupID";
    public static final String USERSETTINGS_KEY_GROUP_ID = "primaryGroupID";


    /**
     * Broadcasts posted by services, which should get received by Activities etc.
     */

    public static final String BROADCAST_GCM_NOTIFICATION_RECEIVED = "broadcast_gcm_notification_received";
    /**
     * An IntentFilter matches broadcast actions by exact text, so a sender and its receiver must
     * use the same constant.
     */
    public static final String BROADCAST_ELAB_SYNC_FINISHED = "broadcast_elab_sync_finished";
    public static final String BROADCAST_GCM_NOTIFICATION_COUNTER_NEEDS_UPDATE = "broadcast_gcm_notification_counter_needs_update";
    public static final String BROADCAST_GCM_TOKEN_REGISTRATION_FINISHED = "broadcast_gcm_token_registration_finished";

    /**
     * Backstack names.
     */

    public static final String BACKSTACK_SAMPLE_SELECTION = "selectSample";
    /**
     * popBackStack with a name pops back to the entry added under that name, so addToBackStack and
     * the matching pop must share these strings.
     */
    public static final String BACKSTACK_SELECT_PROTOCOL_FOR_SECTION = "selectProtForSection";
    public static final String BACKSTACK_SELECT_IMAGES_FOR_SECTION = "selectImagesForSection";


    /**
     * Notifications channel id's
     */

    /* Combines the notifications of both applications. */
    public static final String NOTIFICATION_CHANNEL_ID_ELAB = "notification_channel_elab";

    /* Notification channel for file downloads.*/
    public static final String NOTIFICATION_CHNL_ID_FILE_DOWNLOAD = "not_chnl_file_dl";


    /** Notification group keys.
     * */
    public static final String NOTIFICATION_GROUP_IXREVIO = "ixrevio";

    /**
     * Notifications posted with the same group key are bundled together, so these two keys keep
     * each application's notifications in its own group.
     */
    public static final String NOTIFICATION_GROUP_ELABINVENTORY = "elabinventory";



    /* Error constants. */
    public static final String UNSUPPORTED_CONTENT = "Unsupported content";


    /** Name of group in SharedPrefs.*/
    static final String UNUSED_NAVIGATION_BUTTONS = "unused_navigation_buttons";

    /** Define/retrieve navigation button types. */
    public static final int NAVIGATION_BUTTON_TYPE_ACTIVITY     =   1;
    /**
     * The type codes run from 1 to 8 with no repeats, so a stored int maps back to exactly one
     * button type.
     */
    public static final int NAVIGATION_BUTTON_TYPE_EXPERIMENT   = 2;
    public static final int NAVIGATION_BUTTON_TYPE_INVENTORY    = 3;
    public static final int NAVIGATION_BUTTON_TYPE_PROTOCOLS    = 4;
    public static final int NAVIGATION_BUTTON_TYPE_NOTES        = 5;
    public static final int NAVIGATION_BUTTON_TYPE_IMAGES       = 6;

    public static final int NAVIGATION_BUTTON_TYPE_AUTH         = 7;
    public static final int NAVIGATION_BUTTON_TYPE_MORE         = 8;


    /** Directory names for protocol attachments and temporary files.*/
    public static final String DIRECTORY_PROTOCOL_FILES     = "protAttachments";
    /**
     * Plain names with no path separators, so they are resolved relative to whatever parent
     * directory a caller supplies.
     */
    public static final String DIRECTORY_TEMPORARY_FILES   = "temporary_files";

    /** Network client connect timeout. */
    public static final int NETWORK_CLIENT_CONNECT_TIMEOUT = 10;



    /* Onboarding preference keys. */
    public static final String PREF_ONBOARDING                          = "pref_onboarding";
    public static final String PREF_ONBOARDING_SAW_WELCOME              = "pref_onboarding_saw_welcome";
    public static final String PREF_ONBOARDING_SAW_NOTIFICATIONS        = "pref_onboarding_saw_notifications";
    public static final String PREF_ONBOARDING_SAW_NOTES                = "pref_onboarding_saw_notes";
    public static final String PREF_ONBOARDING_SAW_INVENTORY            = "pref_onboarding_saw_inventory";
    public static final String PREF_ONBOARDING_SAW_PROTOCOLS            = "pref_onboarding_saw_protocols";
    public static final String PREF_ONBOARDING_SAW_SCAN                 = "pref_onboarding_saw_scan";
    public static final String PREF_ONBOARDING_SAW_EDIT_EXPERIMENTS     = "pref_onboarding_saw_edit_experiments";

    /**
     * Misc
     */

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;
    /**
     * Permission results return through onRequestPermissionsResult, a different callback from
     * activity results, so 1000 and 1001 need only differ from each other there.
     */
    public static final int REQUEST_CAMERA_PERMISSION                 = 1000;

    /**
     * Scan mode - Inventory has 2 scan mode 'listener' and 'move' objects.
     * The scan mode is retrieved from shared preferences, and
     * determines how inventory objects must be handled.
     */

    public static final String PREF_SCAN_MODE = "pref_scan_mode";

    /**
     * The mode is stored as an int under PREF_SCAN_MODE; any value other than 1 or 2 matches
     * neither mode.
     */
    public static final int PREF_SCAN_MODE_MOVE = 1;
    public static final int PREF_SCAN_MODE_LISTENER = 2;
    public static final String PREF_SCAN_HISTORY_LIMIT = "pref_barcode_history_limit";

    public static final String PREF_CLEAR_SCAN_HISTORY = "pref_clear_scan_history";



    public static final int PROTOCOL_IMAGE_WIDTH_LARGE_DISPLAY = 500;
    /**
     * The large-display width is twice the small-display width, 500 against 250.
     */
    public static final int PROTOCOL_IMAGE_WIDTH_SMALL_DISPLAY = 250;


    /**
     * Matches a figure tag in text where quotes appear as backslash-quote and slashes as
     * backslash-slash, as in JSON-escaped HTML. Each escaped quote sequence in the Java literal
     * becomes a regex for a backslash followed by a quote. Group 1 is the trailing digits of the
     * id, group 2 the src value and group 3 the figcaption text. For an id of image_42, the
     * non-digit run takes image_ and group 1 captures 42. Exactly one whitespace character must
     * separate the id and src attributes.
     */
    public static final String PROTOCOL_IMAGE_TAG_REGEX = "<figure class=\\\\\"image\\\\\".+?id=\\\\\".+?\\D+(\\d+?)\\\\\"\\ssrc=\\\\\"(.+?)\\\\\">.+?<figcaption>(.+?)<\\\\/figcaption>.+?<\\\\/figure>";

}
