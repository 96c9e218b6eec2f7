package com.dranovio.attendee;

//TODO: this should be an interface and not a final class...
public final class AttendeeAppConstants {

    /**
     * Host name only, with no scheme or path, so anything that builds a URL from it must add both.
     * Only the string values below leave the app. Renaming a constant is harmless, but changing a
     * value breaks any request, stored entry or extra that still uses the old text.
     */
    public static final String PRODUCTION_URL = "www.attendee-host.example";

    //TODO: this should be a string resource
    public static final String SETTINGS_PLIST = "Settings";

    //TODO: this should be a string resource
    public static final String SETTINGS_TITLE = "Settings";

    //TODO: this should be a string resource
    public static final String SETTINGS_STATIC_MAPS_URL = "staticMapsURL";

    //TODO: this should be a string resource
    public static final String SETTINGS_MAPS_URL = "mapURL";

    //TODO: this should be a string resource
    public static final String SETTINGS_FEEDBACK_EMAIL = "feedbackEmail";

    //TODO: this should be a string resource
    public static final String SETTINGS_DO_NOT_SHOW_NO_CONNECTION_MESSAGE = "doNotShowNoConnectionMessage";

    //TODO: this should be a string resource
    public static final String SETTINGS_DO_NOT_SHOW_GUEST_MESSAGE = "doNotShowGuestMessage";

    //TODO: this should be a string resource
    public static final String SETTINGS_SHOW_CODES = "showCodes";

    //TODO: this should be a string resource
    public static final String SETTINGS_EVENT_IDS = "eventID";

    //TODO: this should be a string resource
    public static final String SETTINGS_ABOUT_SHOW_URL = "aboutShow";

    //TODO: this should be a string resource
    public static final String SETTINGS_TWITTER_URL = "twitterURL";

    //TODO: this should be a string resource
    public static final String SETTINGS_WEB_SERVICE_URL = "webServiceURL";

    //TODO: this should be a string resource
    public static final String SETTINGS_BACKGROUND_COLOR = "backgroundColor";

    //TODO: this should be a string resource
    public static final String SETTINGS_PRIMARY_FONT_COLOR = "primaryFontColor";

    /**
     * This is the only settings key named with SETTING_ rather than SETTINGS_, so search for both
     * prefixes when collecting settings keys.
     */
    public static final String SETTING_SECONDARY_FONT_COLOR = "secondaryFontColor";

    /**
     * This key and EXPRESS_REG are snake_case, unlike the camelCase settings keys around them.
     * Keys are compared by exact text, so keep the underscores.
     */
    public static final String NOTIFICATION_SETTINGS = "notification_settings";

    public static final String EXPRESS_REG = "express_reg";

    //TODO: this should be a string resource
    public static final String SETTINGS_TOOLBAR_BACKGROUND_COLOR = "toolbarBackgroundColor";

    //TODO: this should be a string resource
    public static final String SHOW_APP_URL = "showUrl";

    //TODO: this should be a string resource
    public static final String SHOW_TWITTER_URL = "twitterUrl";


    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PARENT_TYPE = "parentclass";
    public static final String COMMA_SEPERATOR  = ",";

    /**
     * "updateId" is also the value of EXHIBITOR_LIST_UPDATE_ID, EXHIBITOR_NOTES_UPDATE_ID,
     * BROADCAST_MESSAGES_UPDATE_ID, PRODUCT_UPDATE_ID and others. Each is a separate constant, so
     * changing one value leaves the rest on "updateId".
     */
    public static final String SPEAKER_LIST_UPDATE_ID = "updateId";

    /**
     * "uid" is shared the same way with EXHIBITOR_UID, UID, EXTRA__UID_KEY, BROADCAST_MESSAGES_UID
     * and others.
     */
    public static final String SPEAKER_LIST_UID = "uid";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_NAME = "name";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_BIO = "bio";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_SHOWCODE = "showCode";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_ADDS = "adds";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_DELETES = "deletes";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_UPDATES = "updates";

    //TODO: this should be a string resource
    public static final String SPEAKER_LIST_ACTION_NAME = "speakerList.jsp";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_ADDS = "adds";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_DELETES = "deletes";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_UPDATES = "updates";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_UID = "uid";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_NAME = "name";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_PHONE = "phone";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_WEBSITE = "website";

    public static final String EXHIBITOR_CONTENT_STATUS = "status";

    public static final String HOTELS = "hotels";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_ACTION_NAME = "exhibitorList_content.jsp";
    /**
     * The videos, press items (136) and documents (164) lists all use the member keys "id",
     * "title", "url" and "order". Each list has its own constants, so a key change must be made
     * once per list.
     */
    public static final String EXHIBITOR_LIST_VIDEO = "videos";
    public static final String EXHIBITOR_VIDEO_ID = "id";
    public static final String EXHIBITOR_VIDEO_TITLE = "title";
    public static final String EXHIBITOR_VIDEO_URL = "url";
    public static final String EXHIBITOR_VIDEO_ORDER = "order";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_UPDATE_ID = "updateId";
    public static final String SHOW_EXHIBITOR_MATCHING = "exhibitorMatch";
    public static final String SHOW_EXHIBITOR_SEARCHING = "exhibitorSearch";
    public static final String SURVEY = "survey";
    public static final String EXHIBITOR_LIST_PRESS = "press";
    public static final String EXHIBITOR_PRESS_ID = "id";
    public static final String EXHIBITOR_PRESS_TITLE = "title";
    public static final String EXHIBITOR_PRESS_URL = "url";
    public static final String EXHIBITOR_PRESS_ORDER = "order";

    //TODO: this should be a string resource
    public static final String MESSAGE_LIST_CONTROLLER_CACHE_NAME = "Message";

    //TODO: this should be a string resource
    public static final String SCHEDULE_LIST_CONTROLLER_CACHE_NAME = "Schedule";

    //TODO: this should be a string resource
    public static final String MY_SCHEDULE_LIST_CONTROLLER_CACHE_NAME = "MySchedule";

    //TODO: this should be a string resource
    public static final String ALL_SCHEDULE_LIST_CONTROLLER_CACHE_NAME = "AllSchedule";

    //TODO: this should be a string resource
    public static final String ALL_EXHIBITOR_LIST_CONTROLLER_CACHE_NAME = "AllExhibitor";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_LIST_CONTROLLER_CACHE_NAME = "Exhibitor";
    /**
     * The cache names are all distinct: "Exhibitor", "MyExhibitor", "AllExhibitor", and likewise
     * for the schedule names. Reusing one value for two controllers would give them the same name.
     */
    public static final String MY_EXHIBITOR_LIST_CONTROLLER_CACHE_NAME = "MyExhibitor";
    public static final String SHOW_LITERATURE_ENABLED = "literatureEnabled";
    public static final String SHOW_LITERATURE_TITLE = "literatureTitle";
    public static final String SHOW_VIDEO_ENABLED = "videosEnabled";
    public static final String SHOW_PRESS_RELEASE_ENABLED = "pressReleaseEnabled";
    /**
     * The literature items travel under "documents", while the feature flag above uses
     * "literatureEnabled".
     */
    public static final String EXHIBITOR_LIST_LITERATURE = "documents";
    public static final String EXHIBITOR_LITERATURE_ID = "id";
    public static final String EXHIBITOR_LITERATURE_ORDER = "order";
    public static final String EXHIBITOR_LITERATURE_URL = "url";
    public static final String EXHIBITOR_LITERATURE_TITLE = "title";
    public static final String EXHIBITOR_NOTES_ACTION_NAME = "exhibitorNotes.jsp";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_NOTES_UPDATE_ID = "updateId";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_NOTES_UID = "uid";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_NOTES_CHANGES = "changes";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_NOTES_CONTENT = "content";

    /**
     * These hold the same values as the EXHIBITOR_NOTES_ keys above. The one exception is the id
     * list, which uses "ids" rather than "uid".
     */
    public static final String SET_EXHIBITOR_NOTES_CHANGES = "changes";
    public static final String SET_EXHIBITOR_NOTES_CONTENT = "content";
    public static final String SET_EXHIBITOR_NOTES_UID = "uid";
    public static final String SET_EXHIBITOR_NOTES_UIDS = "ids";

    //TODO: this should be a string resource
    public static final String SHOW_MYSCHEDULE_ENABLED = "myAgenda";

    //TODO: this should be a string resource
    public static final String SHOW_NEW_PRODUCTS_ENABLED = "newProductShowcaseEnabled";

    /**
     * This differs from SHOW_NEW_PRODUCTS_ENABLED ("newProductShowcaseEnabled") only by the final
     * "d". The two are separate keys and cannot stand in for each other.
     */
    public static final String NPS_ENABLE = "newProductShowcaseEnable";

    //TODO: this should be a string resource
    public static final String SESSION_DETAILS_ENABLED = "sessionDetailsEnabled";

    //TODO: this should be a string resource
    public static final String SPEAKER_DETAILS_ENABLED = "speakerDetailsEnabled";

    //TODO: this should be a string resource
    public static final String SCHEDULE_EXPORT_ENABLED = "scheduleExportEnabled";

    //TODO: this should be a string resource
    public static final String APPOINTMENTS_ENABLED = "appointmentsEnabled";

    //TODO: this should be a string resource
    public static final String MY_EXHIBITORS_ENABLED = "myExhibitorsEnabled";

    //TODO: this should be a string resource
    public static final String CONTACT_ME_ENABLED = "contactMeEnabled";

    //TODO: this should be a string resource
    public static final String DOWNLOAD_PDF_ENABLED = "downloadPdfEnabled";

    //TODO: this should be a string resource
    public static final String SECURE_LOGIN_ENABLED = "secureLogin";

    //TODO: this should be a string resource
    public static final String GAMIFICATION = "gamification";

    public static final String SOCIAL_MEDIA = "socialmedia";
    public static final String NEW_PRODUCT_SHOWCASE = "newproduct";
    public static final String WHWC = "whwc";
    /**
     * Declared as Object, not String or char. Code that needs a String or char must convert it,
     * for example with String.valueOf.
     */
    public static final Object MASK_CHAR = "x";
    public static final String CHANGES = "changes";

    //TODO: this should be a string resource
    public static final String BADGENUM_PARAMETER = "token";

    //TODO: this should be a string resource
    public static final String EMAIL_PARAMETER = "email";

    //TODO: this should be a string resource
    public static final String NAME_PARAMETER = "name";

    //TODO: this should be a string resource
    public static final String FIRSTNAME_PARAMETER = "firstName";

    //TODO: this should be a string resource
    public static final String LASTNAME_PARAMETER = "lastName";

    //TODO: this should be a string resource
    public static final String ZIPCODE_PARAMETER = "zipCode";

    //TODO: this should be a string resource
    public static final String PHONE_PARAMETER = "phone";

    //TODO: this should be a string resource
    public static final String PASSWORD_PARAMETER = "password";

    //TODO: this should be a string resource
    public static final String ERROR_PARAMETER = "error";

    public static final String EXHIBITOR_PRODUCT_CATEGORIES = "exh";

    public static final String HAS_ACK_VERIFICATION = "hasAckVerification";


    //TODO: this should be a string resource
    public static final String UID = "uid";

    /**
     * "eventId" differs only in case from SETTINGS_EVENT_IDS ("eventID"). String keys are
     * case-sensitive, so the two name different entries.
     */
    public static final String EVENT_ID = "eventId";

    public static final String ATTENDEE_EVENTID = "attendeeEventId";

    public static final String ATTENDEE_NAME = "attendeeName";

    //TODO: this should be a string resource
    public static final String DEVICE_PARAMETER = "uniqueDeviceId";

    //TODO: this should be a string resource
    public static final String USERNAME_PARAMETER = "user";

    //TODO: this should be a string resource
    public static final String TOKEN_PARAMETER = "token";

    public static final String IS_SHOW_MAPS = "IS_SHOW_MAPS";

    //TODO: this should be a string resource
    public static final String TEMP_TOKEN_PARAMETER = "tempToken";

    //TODO: this should be a string resource
    public static final String VERIFICATION_CODE_PARAMETER = "verificationCode";

    //TODO: this should be a string resource
    public static final String SEND_EMAIL_TO_PARAMETER = "sendEmailTo";

    //TODO: this should be a string resource
    public static final String SEND_TEXT_TO_PARAMETER = "sendSmsMsgTo";

    //TODO: this should be a string resource
    public static final String RESET_CODE_PARAMETER = "resetCode";

    //TODO: this should be a string resource
    public static final String PROTOCOL_VERSION = "protocolVersion";

    //TODO: this should be a string resource
    public static final String SET_EXHIBITOR_CONTACT_ME_ACTION_NAME = "setExhContactME.jsp";

    //TODO: this should be a string resource
    public static final String SET_EXHIBITOR_CONTACT_ME_UIDS = "contactME";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_CONTACT_ME_ACTION_NAME = "exhContactME.jsp";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_CONTACT_ME_UIDS = "contactMEs";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_CONTACT_ME_UPDATE_ID = "updateId";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_CONTACT_ME_ID = "id";

    //TODO: this should be a string resource
    public static final String SET_EXHIBITOR_CONTACT_ME_SUCCESS_UIDS = "ids";

    //TODO: this should be a string resource
    public static final String EXHIBITOR_PREMATCHED = "prematched";

    public static final String EXHIBITOR_MATCH_TYPE = "matchType";

    //TODO: this should be a string resource
    public static final String UNKNOWN_TYPE_STRING = "Unkown Type";

    public static final String SET_SESSION_FLAGS_ACTION_NAME = "setSessionFlags.jsp";
    public static final String EXHIBITOR_FLAGS_ACTION_NAME = "exhibitorFlags.jsp";
    public static final String SET_EXHIBITOR_FLAGS_ACTION_NAME = "setExhibitorFlags.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String SESSION_FLAGS_ACTION_NAME = "sessionFlags.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String EXHIBITOR_PDF = "pdf";

    //TODO: we should have a static strings strings for some of these
    public static final String EXHIBITOR_MINE = "mine";

    //TODO: we should have a static strings strings for some of these
    public static final String SESSION_LIST_ACTION_NAME = "new_sessionList.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String SESSION_FILTER_ACTION_NAME = "sessionFilters.jsp";
    /**
     * These share their values with the broadcast message and notes constants ("updateId",
     * "changes", "ids"), but each is a separate constant.
     */
    public static final String EXHIBITOR_FLAGS_UPDATE_ID = "updateId";
    public static final String EXHIBITOR_FLAGS_CHANGES = "changes";
    public static final String EXHIBITOR_FLAGS_UIDS = "ids";

    //TODO: we should have a static strings strings for some of these
    public static final String SET_EXHIBITOR_FLAGS_VISITED = "visited";

    //TODO: this should be a string resource
    public static final String UNKNOWN_LOCATION_STRING = "Unknown Location";

    //TODO: we should be able to get these from resource in some way
    public static final String AUTH_TOKEN_NAME = "authToken";
    /**
     * The type codes use 1 for NPS and 2 for trended, for exhibitors, categories and products
     * alike. A code alone therefore does not say which kind of item it refers to. Among the
     * category codes, 1 to 4 (including 3 and 4 below) are all distinct.
     */
    public static final int TRENDED_EXHIBITORS = 2;
    public static final int NPS_EXHIBITORS = 1;
    public static final int TRENDED_PRODUCT_CATEGORIES = 2;
    public static final int NPS_PRODUCT_CATEGORIES = 1;
    public static final int TRENDED_PRODUCTS = 2;
    public static final int NPS_PRODUCTS = 1;
    public static final int TRENDED_PRODUCT_CATEGORIES_LOCATE_BOOTH = 3;
    public static final int EXHIBITOR_EXH_CATEGORIES = 4;

    /**
     * Ends in "_" so that a suffix can be appended to form the full name. For example,
     * "showCodeDesc_" + "A" gives "showCodeDesc_A".
     */
    public static final String SHOW_CODE_DESC = "showCodeDesc_";

    public static final String EXHIBITOR_CATEGORIES = "categories";
    public static final String EXHIBITOR_CATEGORIES_ACTION_NAME = "exhibitorCategories.jsp";
    /**
     * Only the booth label ends in a space, so "Booth# : " + "12" gives "Booth# : 12". The other
     * two labels need a separator added before a value.
     */
    public static final String EXHIBITOR_CATEGORIES_EXHIBITOR_LABEL = "Exhibitors :";
    public static final String PRODUCT_CATEGORIES_PRODUCTS_LABEL = "Products :";
    public static final String TRENDED_CATEGORIES_BOOTH_LABEL = "Booth# : ";

    //TODO: we should have a static strings strings for some of these
    public static final String SHOW_INFO_ACTION_NAME = "showInfo.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGES_DATETIME = "datetime";

    //TODO: this should be a string resource
    public static final String BROADCAST_MESSAGES_MESSAGES = "messages";

    //TODO: this should be a string resource
    public static final String BROADCAST_MESSAGES_SUBJECT = "subject";

    //TODO: this should be a string resource
    public static final String BROADCAST_MESSAGES_BODY = "body";

    //TODO: this should be a string resource
    public static final String BROADCAST_MESSAGES_IS_READ = "isRead";

    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGES_UID = "uid";

    //TODO: this should be a string resource
    public static final String SHOW_CODES = "showCodes";
    public static final String FIRST_AUTHENTICATED_SESSION_CALL = "firstAuthSessionCall";

    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGES_IDS = "ids";

    /**
     * This is another "changes" value, the same text as CHANGES, EXHIBITOR_FLAGS_CHANGES and the
     * notes keys.
     */
    public static final String BROADCAST_MESSAGES_CHANGES = "changes";

    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGES_UPDATE_ID = "updateId";


    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGE_FLAGS_ACTION_NAME = "broadcastMsgFlags.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String BROADCAST_MESSAGE_LIST_ACTION_NAME = "broadcastMsgFromShow.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String SET_BROADCAST_MESSAGE_FLAGS_ACTION_NAME = "setBroadcastMsgFlags.jsp";

    //TODO: this should be a string resource
    public static final String EXTRA_IDENTIFIER = "IDENTIFIER";

    public static final String EXTRA_HOME_TITLE = "HOME_TITLE";

    public static final String EXTRA_ADDRESS = "address";

    public static final String EXTRA_ADDRESSLIST = "addresslist";

    //TODO: this should be a string resource
    public static final String ERROR_DESCRIPTION_PARAMETER = "description";

    //TODO: this should be a string resource
    public static final String ERROR_CODE_PARAMETER = "code";

    //TODO: we should be able to get these from resource in some way
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    /**
     * Each filter type has its own value, so a receiver of the "filterType" extra can tell them
     * apart and all can be case labels in one switch.
     */
    public static final int EXTRA_EXHIBITOR_FILTER_TYPE_BY_CATEGORY = 0;
    public static final int EXTRA_EXHIBITOR_FILTER_TYPE_RECOMMENDED = 1;
    public static final int EXTRA_EXHIBITOR_FILTER_TYPE_BY_ALL_EXHIBITORS = 2;
    public static final int EXTRA_EXHIBITOR_FILTER_TYPE_BY_MYEXHIBITOR = 3;
    /**
     * This extra carries one of the int values just above: 0, 1, 2 or 3.
     */
    public static final String EXTRA_EXHIBITOR_FILTER_TYPE_KEY = "filterType";

    //TODO: we should have a static strings strings for some of these
    public static final String PRODUCT_LIST_ACTION_NAME = "npsList_nafem.jsp";

    //TODO: we should have a static strings strings for some of these
    public static final String MESSAGES = "messages";
    public static final String SESSIONS = "sessions";
    public static final String SPEAKERS = "speakers";
    /**
     * "Exhibitors" is capitalised, unlike the other section names here. Any exact-text comparison
     * must keep the capital.
     */
    public static final String EXHIBITORS = "Exhibitors";
    public static final String MAPS = "maps";
    public static final String ABOUTAPP = "aboutapp";
    public static final String ABOUTSHOW = "aboutshow";
    public static final String MYSCHEDULE = "myschedule";
    public static final String MYEXHIBITORS = "myexhibitors";

    //Events
    public static final String EVENT_STARTTIME = "startTime";
    public static final String EVENT_ENDTIME = "endTime";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_DESC = "desc";

    //TODO: we should be able to get these from resource in some way
    public static final long DEBUG_TIMEOUT = 3000;
    public static final int ERROR_INVALID_JSON = 1;

    public static final String SHOW_LOCATION = "location";

    //Default time zone of a show
    public static final String DEFAULT_SHOW_TIME_ZONE = "US/Central";

    public static final String TIME_ZONE = "timeZone";
    public static final String SHOW_TITLE = "showTitle";
    public static final String SHOW_START_DATE = "showStartDate";
    public static final String SHOW_END_DATE = "showEndDate";

    //Key of the flag telling whether the user has verified his/her email address
    public static final String HAS_VERIFIED_ACCOUNT = "hasVerified";

    /**
     * "verified" is a different key from HAS_VERIFIED_ACCOUNT ("hasVerified").
     */
    public static final String VERIFIED = "verified";

    //To track the last Updated Ids of all the Broadcast messages.
    public static final String LAST_UPDATE_ID = "lastUpdateId";
    //TODO: this should be a string resource
    public static final String APPOINTMENT_START_DATE = "appointmentStartDate";

    //TODO: this should be a string resource
    public static final String APPOINTMENT_END_DATE = "appointmentEndDate";

    public static final String DATA_SERVICE_RUNNING = "dataServiceRunning";
    /**
     * The stored text is "MAPS_LOCATE_ORG_ID", not the constant's name. Anything reading the entry
     * by text must use that value.
     */
    public static final String LOCATE_ORG_ID = "MAPS_LOCATE_ORG_ID";
    public static final String MAPS_COUNT = "MAPS_COUNT";
    public static final String MAP_ETAG = "MAP_ETAG";

    public static final int SHOW_MESSAGE_PREVIEW_LENGTH = 100;

    /**
     * A prefix like SHOW_CODE_DESC: "showDescription_" plus a suffix forms the full name.
     */
    public static final String SHOW_DESCRIPTION_NAME = "showDescription_";
    /**
     * Ends with "/" but has no leading slash. The *_RELATIVE_PATH values below both start and end
     * with "/".
     */
    public static final String PLATFORM_PATH = "android/";
    public static final String SOCIAL_MEDIA_JSON = "socialmedia.json";
    /**
     * Because this starts and ends with "/", a base without a trailing slash joins as base +
     * "/socialmedia/" + "socialmedia.json", giving ".../socialmedia/socialmedia.json".
     */
    public static final String SOCIAL_MEDIA_URL_RELATIVE_PATH = "/socialmedia/";
    public static final String SPONSORS_JSON = "sponsors.json";
    public static final String SPONSORS_URL_RELATIVE_PATH = "/sponsors/";
    public static final String DASHBOARD_RELATIVE_PATH = "/dashboard/";
    public static final String DASHBOARD_JSON = "dashboard.json";
    public static final String DASHBOARD_EXTRAS_ACTION_NAME = "dashboardextras.jsp";

    public static final String PERSONAL_APT_EXHIBITOR = "OTHER";

    public static final String DASHBOARD_ICONS_RELATIVE_PATH = "icons/";

    /**
     * An icon name is built as "icon_dash_" + "maps" + ".png", giving "icon_dash_maps.png". Unlike
     * the other relative paths, "icons/" has no leading slash.
     */
    public static final String DASHBOARD_ICON_PREFIX = "icon_dash_";

    public static final String DASHBOARD_ICON_EXN = ".png";

    public static final String VERIFY_EMAIL_CHECK_ACTION_NAME = "verifyEmailCheck.jsp";

    public static final String LOGIN_ACTION_NAME = "login.jsp";

    public static final String PASSWORD_HELP_STEP1_ACTION_NAME = "passwordHelpStep1.jsp";

    public static final String PASSWORD_HELP_STEP2_ACTION_NAME = "passwordHelpStep2.jsp";

    public static final String PASSWORD_HELP_STEP3_ACTION_NAME = "passwordHelpStep3.jsp";

    public static final String PASSWORD_HELP_STEP4_ACTION_NAME = "passwordHelpStep4.jsp";

    /**
     * Unlike the other action names, this one starts with a capital letter. Keep the case exactly
     * as it is.
     */
    public static final String EXPRESS_BARCODE_ACTION_NAME = "ExpressBarCode.jsp";

    public static final String EXPRS_BAR_CODE = "exprsBarCode";

    public static final String APPOINTMENTS_ACTION_NAME = "appointmentsList.jsp";

    public static final String SET_APPOINTMENTS_ACTION_NAME = "setAppointments.jsp";

    public static final String SCAN_EXHIBITORS = "scan_exhibitor";

    public static final String SET_EXHIBITOR_NOTES_ACTION_NAME = "setExhibitorNotes.jsp";

    public static final String SET_EXHIBITOR_URL_TRACKING_ACTION_NAME = "setExhUrlTracking.jsp";

    public static final String EXHIBITOR_LEAD_RETRIEVAL_ACTION_NAME = "exhLeadRetrievalTracking.jsp";
    public static final String ACCOUNT_VERIFY_ACTION_NAME = "sendEmailVerification.jsp";
    public static final String EXHIBITOR_LEAD_RETRIEVAL_ORDERS = "orderHolders";
    public static final String SET_EXHIBITOR_URL_TRACKING_UIDS = "urlId";
    public static final String EXHIBITOR_VISITS_ACTION_NAME = "exhibitorVisits.jsp";
    public static final String EXHIBITOR_LEAD_RETRIEVAL_UPDATE_ID = "updateId";
    public static final String EXHIBITOR_VISITS_UPDATE_ID = "updateId";
    public static final String EXHIBITOR_VISITS_VISITS = "visits";
    public static final String EXHIBITOR_VISITS_DATE = "date";
    public static final String EXHIBITOR_VISITS_EXHIBITOR_ID = "id";
    /**
     * These two differ only by the "Flag" suffix and are separate keys.
     */
    public static final String REGISTERED_ON_SERVER_FLAG = "isRegisteredOnServerFlag";
    public static final String REGISTERED_ON_SERVER = "isRegisteredOnServer";

    public static final String DISMISS_UNAUTH_TYPE_2 = "unauthType2";
    public static final String DISMISS_UNAUTH_TIMESTAMP = "dismissTimeStamp";

    /**
     * Same text "mine" as EXHIBITOR_MINE.
     */
    public static final String MINE = "mine";

    public static final String PRODUCT_CATEGORIES_TRENDED = "trd";
    public static final String PRODUCT_CATEGORIES_NPS = "nps";

    public static final String MAPIMAGE_URL_RELATIVE_PATH = "/maps/";

    public static final String STATIC_MAPS_JSON = "static_maps.json";

    public static final String APP_LAUNCH_COUNT = "launchCount";

    public static final String SHOW_DATE_STRING = "showDateString";

    /**
     * Same text "aboutShow" as SETTINGS_ABOUT_SHOW_URL, so both address the same entry wherever
     * they share a store.
     */
    public static final String ABOUT_SHOW = "aboutShow";


    /**
     * The extensions include the leading dot, so name + ".json" needs no dot of its own.
     */
    public static final String DASHBOARD_ADDITONAL_JSON_EXN = ".json";

    public static final String DASHBOARD_ADDITONAL_PDF_EXN = ".pdf";

    public static final String DASHBOARD_ADDITIONAL_RELATIVE_PATH = "/additional_items/";
   public static final String ALL_SHOWS = "All";
    public static final String NOTE_ID = "noteID";

    /**
     * One-letter codes. "e" and "p" must stay distinct for the two appointment kinds to be told
     * apart.
     */
    public static final String APT_TYPE_EXHIBITOR = "e";
    public static final String APT_TYPE_PERSONAL = "p";


    //The string to pass notification value for Data Update Success
    public static final String NOTIFY_DATA_UPDATE_SUCCESS = "dataUpdateSuccess";

    //The string to pass notification value for Data Update Failure
    public static final String NOTIFY_DATA_UPDATE_FAILURE = "dataUpdateFailure";

    public static final String EXTRA_CONTENT_URL = "URL";
    public static final String EXTRA_CONTENT_TITLE = "TITLE";

    public static final String HAS_DISPLAYED_DEMO = "hasDisplayedDemo";

    /**
     * This address carries its own full host instead of building on PRODUCTION_URL, so changing
     * that constant leaves this one unchanged.
     */
    public static final String GAMIFICATION_URL = "https://www.attendee-host.example/jsp/mobile/templates/gamesRule.html";

    public static final String PAGE_TYPE = "page_type";

    public static final String EXTRA__UID_KEY = "uid";

    public static final String EXTRA_PERSONAL_APPOINTMENT_ID = "personal_appointment_id";

    public static final String EXTRA_APPOINTMENT_ID = "appointment_id";

    public static final String PRODUCT_LIST_TITLE = "product_title";

    public static final String PRODUCT_TYPE = "product_type";

    public static final String PRODUCT_UPDATE_ID = "updateId";

    /**
     * These three are not final, so any code can reassign them at run time. Because they are not
     * compile-time constants, they cannot be used as switch case labels.
     */
    public static String PRODUCT_UID = "product_uid";

    public static String PRODUCT_CATEGORY_UID = "product_category_uid";

    public static String EXHIBITOR_CATEGORY_UID = "exhibitor_category_uid";

    /**
     * "Full" and "Thumb" are capitalised; keep the case when comparing.
     */
    public static final String PRODUCT_FULL_IMAGE = "Full";

    public static final String PRODUCT_THUMB_IMAGE = "Thumb";

    public static final String PRODUCT_MORE_INFORMATION = "productMoreInformation";

    public static final String EXTRA_SESSION_UID = "session_uid";
}
