/*
 * Collects the app's fixed settings as static fields. These cover credentials and URLs for the
 * remote API, file names for saved state, and SQL that creates and alters the surgeries table.
 * They also hold the column names and positional indexes used to read that table, codes for source
 * screens, gesture and timing thresholds, and map zoom distances. Fields that are compile-time
 * constants are inlined into the classes that use them, so changing one means recompiling those
 * classes. TIMESTAMP_1970 and the URL fields are computed once, when the class is first loaded.
 */
package de.norritro.zahnarzt_app;

import java.sql.Timestamp;

public class Constants {

    // app-texts
    public static final boolean DEBUG = true;
    public static final String API_EMAIL = "user@mail.example";
    public static final String API_PASSWORD = "YOUR_API_PASSWORD";

    // ListFragment
    public static final int ARRAY_LIST_FRAGMENT = 0;

    // flipper
    public static final int FLIPPER_START = 0;
    /**
     * Shares the value 0 with FLIPPER_START, so a flipper index cannot tell the two apart.
     */
    public static final int FLIPPER_INTRO = 0;

    // database-management
    public static final String APP_NAME_DIRECTORY = "kzbv_app";
    public static final int NUMBER_OF_STEPS_ORDER_SURGERIES = 5;

    public static final String HISTORY_FILENAME = "historyKZBV";
    public static final String LAST_UPDATE_DATABASE_FILENAME = "lastupdateDatabaseKZBV";
    public static final String CITIES_AUTOCOMPLETE = "citiesAutocompleteKZBV";
    public static final int MAX_ITEMS_HISTORY = 20;
    /**
     * Equals FLING_HISTORY_ACTIVITY (2). ArrayListFragment writes this value to the "activity"
     * extra and StartActivity.lastActivity when hosted by HistoryActivity, so a reader comparing
     * against either constant matches.
     */
    public static final int HISTORY_ACTIVITY = 2;

    /**
     * Timestamp(0).toString() renders the epoch in the JVM's default time zone as "yyyy-mm-dd
     * hh:mm:ss.f". Cutting at the first "." drops the fraction, giving the seconds-precision
     * layout of INIT_DB_DATE. The text therefore depends on the device's time zone.
     */
    public static final String TIMESTAMP_1970 = new Timestamp(0).toString()
            .substring(0, new Timestamp(0).toString().indexOf("."));

    // erste 1.0.5-Ausgabe nur
    public static final String FIRST_1_0_5 = "first105";
    /**
     * Uses the same "yyyy-mm-dd hh:mm:ss" layout as TIMESTAMP_1970, so both strings compare
     * consistently as text.
     */
    public static final String INIT_DB_DATE = "2015-01-23 00:00:00";
    public static final boolean TEST_DATABASE_API = false;

    //gps
    public static final int GEO_SEARCH_MODE_CITY = 0;
    public static final int GEO_SEARCH_MODE_POSTCODE = 1;
    public static final String TEXT_TYPE_CITY = "500100000";
    public static final String TEXT_TYPE_POSTCODE = "500300000";

    public static final boolean START_WITH_DELIVERED_DATABASE = true;
    public static final int MIN_DISTANCE_TO_SEARCH_MAP = 300;// 300 Meter
    public static final boolean DO_SEARCH_IF_NEW_POSITION = false;
    public static final double START_NO_POS_LAT = 51.163375;
    public static final double START_NO_POS_LONG = 10.447683;

    // API
    public static final String API_UPDATE_FIELD = "date";
    /**
     * Holds the same key as API_UPDATE_FIELD, so both lookups use one parameter name.
     */
    public static final String API_DELETED_FIELD = "date";
    public static final String API_EMAIL_FIELD = "email";
    public static final String API_PASSWORD_FIELD = "password";
    public static final String API_TOKEN_FIELD = "token";
    public static final String API_ID_FIELD = "id";
    public static final int UPDATE_INTERVAL = 0;
    public static final String CSV_FILENAME_API = "surgeries.csv";

    /**
     * Lists 29 comma-joined column names, a subset of the table in the same relative order. The
     * second to fifth name groups, fax, mobile, email, website, service, service_email, language
     * and region_code are left out. A CSV row mapped onto this list needs its fields in exactly
     * this order, ending with latitude, longitude, focus_nine and imprint.
     */
    public static final String COLUMNS_CSV_IMPORT = "_id," +
            "practice_name," +
            "chief_title," +
            "chief_firstname," +
            "chief_lastname," +
            "street," +
            "street_number," +
            "postcode," +
            "city," +
            "phone," +
            "discipline_one," +
            "discipline_two," +
            "discipline_three," +
            "discipline_four," +
            "focus_one," +
            "focus_two," +
            "focus_three," +
            "focus_four," +
            "focus_five," +
            "focus_six," +
            "focus_seven," +
            "focus_eight," +
            "offer_one," +
            "offer_two," +
            "offer_three," +
            "latitude," +
            "longitude," +
            "focus_nine," +
            "imprint";



    public static final String ENTER_BUTTON_TXT_MAP = "Los";

    /**
     * Codes for the source screen. ArrayListFragment puts FLING_SEARCH_ACTIVITY into the
     * "activity" extra when its host is SearchActivity.
     */
    public static final int FLING_SEARCH_ACTIVITY = 0;
    public static final int FLING_MAP_SEARCH_ACTIVITY = 1;
    public static final int FLING_HISTORY_ACTIVITY = 2;
    /**
     * Shares 1 with FLING_MAP_SEARCH_ACTIVITY, just as HISTORY_ACTIVITY shares 2 with
     * FLING_HISTORY_ACTIVITY.
     */
    public static final int MAP_SEARCH_ACTIVITY = 1;


    // time-management
    public static final int TIME_TO_WAIT_AFTER_INPUT = 2500;
    /**
     * wait at most {@code TIME_TO_WAIT_AFTER_BOTTOM_BAR_SHOWN} until the next search
     */
    public static final int TIME_TO_WAIT_AFTER_BOTTOM_BAR_SHOWN = 3000;
    /**
     * wait at most {@code TIME_TO_WAIT_AFTER_OPEN_FILTER} until the next search
     */
    public static final int TIME_TO_WAIT_AFTER_OPEN_FILTER = 4000;

    // FILTER:
    public static final String SEPARATOR_LANGUAGES = "[\\s,]";

    /**
     * For more and smoother swiping, we load
     * {@code FACTOR_MORE_LOADING_MAP_ITEMS} times more Surgeries than the view can show
     */
    public static final int FACTOR_MORE_LOADING_MAP_ITEMS = 4;

    public static final int MIN_DIST_X_FLING = 150, MAX_DIST_Y_FLING = 30;

    public static final String POSITION_MESSAGE = "positionAvailable";

    // UI
    public static final int ALPHA_OFFER_ACTIVE = 255;
    /**
     * On the 0 to 255 alpha scale, 80 is about 31 percent opaque against 255 for an active offer.
     */
    public static final int ALPHA_OFFER_INACTIVE = 80;

    public static final int START_ZOOM_LEVEL = 14;
    /**
     * From level 0 to 9 each value is half the one before, rounded to a whole number (20088000,
     * 10044000, and so on down to 78469 / 2 giving 39234). The halving resumes from level 13 to 19
     * (2452, 1226, 613, 307, 153, 77, 38).
     */
    public static final int DIST_ZOOM_LEVEL_0 = 20088000;
    public static final int DIST_ZOOM_LEVEL_1 = 10044000;
    public static final int DIST_ZOOM_LEVEL_2 = 5022000;
    public static final int DIST_ZOOM_LEVEL_3 = 2511000;
    public static final int DIST_ZOOM_LEVEL_4 = 1255500;
    public static final int DIST_ZOOM_LEVEL_5 = 627750;
    public static final int DIST_ZOOM_LEVEL_6 = 313875;
    public static final int DIST_ZOOM_LEVEL_7 = 156938;
    public static final int DIST_ZOOM_LEVEL_8 = 78469;
    public static final int DIST_ZOOM_LEVEL_9 = 39234;
    public static final int DIST_ZOOM_LEVEL_10 = 4909;
    public static final int DIST_ZOOM_LEVEL_11 = 4909;
    public static final int DIST_ZOOM_LEVEL_12 = 4909;
    public static final int DIST_ZOOM_LEVEL_13 = 2452;
    public static final int DIST_ZOOM_LEVEL_14 = 1226;
    public static final int DIST_ZOOM_LEVEL_15 = 613;
    public static final int DIST_ZOOM_LEVEL_16 = 307;
    public static final int DIST_ZOOM_LEVEL_17 = 153;
    public static final int DIST_ZOOM_LEVEL_18 = 77;
    public static final int DIST_ZOOM_LEVEL_19 = 38;
    public static final int DIST_ZOOM_LEVEL_20 = 1;
    public static final int MAX_ZOOM_LEVEL = 10;

    public static final String INFO_DISCLAIMER_INTENT = "info_disclaimer_intent";

    // regex
    public static final String REGEX_EMAIL =
            "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";


    // ONLY TABLE SURGERIES
    public static final String TABLE_NAME_SURGERIES = "surgeries";

    /**
     * DB_SURGERIES_CREATE is built from these names, so renaming one changes both the schema and
     * every lookup that uses the constant.
     */
    public static final String COLUMN_ID_SURGERIES = "_id";
    public static final String COLUMN_PRACTICE_NAME = "practice_name";
    public static final String COLUMN_CHIEF_TITLE = "chief_title";
    public static final String COLUMN_CHIEF_FIRSTNAME = "chief_firstname";
    public static final String COLUMN_CHIEF_LASTNAME = "chief_lastname";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_STREET_NUMBER = "street_number";
    public static final String COLUMN_POSTCODE = "postcode";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_FAX = "fax";
    public static final String COLUMN_WEBSITE = "website";
    public static final String COLUMN_DISCIPLINE_0 = "discipline_one";
    public static final String COLUMN_DISCIPLINE_1 = "discipline_two";
    public static final String COLUMN_DISCIPLINE_2 = "discipline_three";
    public static final String COLUMN_DISCIPLINE_3 = "discipline_four";
    public static final String COLUMN_FOCUS_0 ="focus_one";
    public static final String COLUMN_FOCUS_1 ="focus_two";
    public static final String COLUMN_FOCUS_2 ="focus_three";
    public static final String COLUMN_FOCUS_3 ="focus_four";
    public static final String COLUMN_FOCUS_4 ="focus_five";
    public static final String COLUMN_FOCUS_5 ="focus_six";
    public static final String COLUMN_FOCUS_6 ="focus_seven";
    public static final String COLUMN_FOCUS_7 ="focus_eight";
    public static final String COLUMN_FOCUS_8 ="focus_nine";
    public static final String COLUMN_LAT ="latitude";
    public static final String COLUMN_LONG ="longitude";
    public static final String COLUMN_LANGUAGE ="language";
    public static final String COLUMN_REGION_CODE ="region_code";
    public static final String COLUMN_IMPRINT ="imprint";


    /**
     * Each index is that column's position in DB_SURGERIES_CREATE, in table order. For example _id
     * is 0, practice_name and the chief's three fields are 1 to 4, and the four further
     * title/first/last groups fill 5 to 16. Inserting a column before latitude in the create
     * statement shifts every later index.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PRACTICE_NAME = 1;
    public static final int INDEX_CHIEF_TITLE = 2;
    public static final int INDEX_CHIEF_FIRSTNAME = 3;
    public static final int INDEX_CHIEF_LASTNAME = 4;
    public static final int INDEX_TITLE_TWO = 5;
    public static final int INDEX_FIRSTNAME_TWO = 6;
    public static final int INDEX_LASTNAME_TWO = 7;
    public static final int INDEX_TITLE_THREE = 8;
    public static final int INDEX_FIRSTNAME_THREE = 9;
    public static final int INDEX_LASTNAME_THREE = 10;
    public static final int INDEX_TITLE_FOUR = 11;
    public static final int INDEX_FIRSTNAME_FOUR = 12;
    public static final int INDEX_LASTNAME_FOUR = 13;
    public static final int INDEX_TITLE_FIVE = 14;
    public static final int INDEX_FIRSTNAME_FIVE = 15;
    public static final int INDEX_LASTNAME_FIVE = 16;
    public static final int INDEX_STREET = 17;
    public static final int INDEX_STREET_NUMBER = 18;
    public static final int INDEX_POSTCODE = 19;
    public static final int INDEX_CITY = 20;
    public static final int INDEX_PHONE = 21;
    public static final int INDEX_FAX = 22;
    public static final int INDEX_MOBILE = 23;
    public static final int INDEX_EMAIL = 24;
    public static final int INDEX_WEBSITE = 25;
    public static final int INDEX_SERVICE = 26;
    public static final int INDEX_SERVICE_EMAIL = 27;
    /**
     * The four discipline columns are consecutive at 28 to 31, so the discipline at zero-based n
     * sits at 28 + n.
     */
    public static final int INDEX_START_DISCIPLINES = 28;
    /**
     * Only focus_one to focus_eight are consecutive (32 to 39); focus_nine sits at position 47,
     * after longitude, so 32 + 8 lands on offer_one instead.
     */
    public static final int INDEX_START_FOCUSES = 32;
    /**
     * The three offer columns occupy 40 to 42.
     */
    public static final int INDEX_START_OFFERS = 40;
    public static final int INDEX_LANGUAGES = 43;
    public static final int INDEX_REGION_CODE = 44;
    public static final int INDEX_LATITUDE = 45;
    /**
     * Positions 47 (focus_nine) and 48 (imprint) have no INDEX constant.
     */
    public static final int INDEX_LONGITUDE = 46;


    // disciplines
    public static final String[] DISCIPLINES = {"Zahnarzt", "Kieferorthop\u00e4de", "Oralchirurg", "MKG-Chirurg"};

    // foci
    public static final String[] FOCUSES = {"Alterszahnheilkunde",
            "\u00c4sthetische Zahnmedizin",
            "Implantologie",
            "Kiefergelenkserkrankungen",
            "Kinderzahnheilkunde",
            "Parodontalerkrankungen",
            "Wurzelbehandlung",
            "Zahnersatz/Prothetik",
            "Kieferorthop\u00e4die"};

    // offers
    public static final String[] OFFERS = {"Angstpatient",
            "Haus-/Heimbesuche",
            "Barrierefrei/-arm"};

    // languages
    public static final String[] LANGUAGES = {"Arabisch",
            "Bulgarisch",
            "Englisch",
            "Franz\u00f6sisch",
            "Griechisch",
            "Italienisch",

            "Kroatisch",
            "Polnisch",
            "Portugiesisch",
            "Rum\u00e4nisch",
            "Russisch",
            "Spanisch",
            "Tschechisch",
            "T\u00fcrkisch",
            "Ungarisch",
            "Persisch",
            "Serbisch",
            "Slowenisch",
            "Slowakisch",
            "Albanisch",
            "D\u00e4nisch",
            "Niederl\u00e4ndisch"};
    // distances
    public static final String[] DISTANCES = {"1 km", "3 km", "5 km", "10 km", "20 km", "50 km"};

    public static final String COLUMN_SERVICE = "service";
    public static final String COLUMN_SERVICE_EMAIL = "service_email";

    /**
     * Creates 49 columns, indexes 0 to 48. IF NOT EXISTS makes running it on an existing table a
     * no-op, so it never adds columns to an older table. Constants.COLUMN_OFFER_0 to _2 are
     * declared further down. The qualified forward reference compiles, and because they are
     * constant variables their text is inlined, not read as null. The second to fifth name groups
     * and mobile are literal text here, and must stay in step with COLUMN_TITLE_TWO to
     * COLUMN_LASTNAME_FIVE and COLUMN_MOBILE by hand.
     */
    public static final String DB_SURGERIES_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SURGERIES
            + "(" + COLUMN_ID_SURGERIES + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_PRACTICE_NAME
            + " TEXT, " + COLUMN_CHIEF_TITLE + " TEXT, " + COLUMN_CHIEF_FIRSTNAME + " TEXT, "
            + COLUMN_CHIEF_LASTNAME + " TEXT, " +
            "title_two TEXT, "+
            "firstname_two TEXT, lastname_two TEXT, title_three TEXT, firstname_three TEXT, lastname_three TEXT, title_four TEXT, firstname_four TEXT, lastname_four TEXT, title_five TEXT, firstname_five TEXT, lastname_five TEXT, " +
            COLUMN_STREET + " TEXT, " + COLUMN_STREET_NUMBER
            + " TEXT, " + COLUMN_POSTCODE + " TEXT, " + COLUMN_CITY + " TEXT, "+ COLUMN_PHONE + " TEXT, " + COLUMN_FAX + " TEXT, mobile TEXT, " + COLUMN_EMAIL
            + " TEXT, " + COLUMN_WEBSITE + " TEXT, "+ COLUMN_SERVICE + " TEXT, " + COLUMN_SERVICE_EMAIL + " TEXT, " +

            COLUMN_DISCIPLINE_0 + " INTEGER, "
            + COLUMN_DISCIPLINE_1 + " INTEGER, " + COLUMN_DISCIPLINE_2 + " INTEGER, " + COLUMN_DISCIPLINE_3
            + " INTEGER, " + COLUMN_FOCUS_0 + " INTEGER, " + COLUMN_FOCUS_1 + " INTEGER, "
            + COLUMN_FOCUS_2 + " INTEGER, " + COLUMN_FOCUS_3 + " INTEGER, " + COLUMN_FOCUS_4
            + " INTEGER, " + COLUMN_FOCUS_5 + " INTEGER, " + COLUMN_FOCUS_6 + " INTEGER, " + COLUMN_FOCUS_7
            + " INTEGER, " + Constants.COLUMN_OFFER_0 + " INTEGER, " + Constants.COLUMN_OFFER_1 + " INTEGER, " + Constants.COLUMN_OFFER_2
            + " INTEGER, " + COLUMN_LANGUAGE + " TEXT, "
            + COLUMN_REGION_CODE + " TEXT, "+ COLUMN_LAT + " REAL, " + COLUMN_LONG + " REAL, "+
            COLUMN_FOCUS_8 + " INTEGER, " +
            COLUMN_IMPRINT + " TEXT" +
            ");";

    /**
     * Rows already in the table get 0 for focus_nine. DB_SURGERIES_CREATE already declares that
     * column, and SQLite rejects adding a duplicate column, so this only succeeds on a table that
     * lacks it.
     */
    public static final String DB_SURGERIES_UPDATE_01 =
            "ALTER TABLE " + TABLE_NAME_SURGERIES + " ADD COLUMN " + COLUMN_FOCUS_8 + " INTEGER DEFAULT 0";

    /**
     * Adds imprint without a default, so existing rows read NULL there. Like the statement above,
     * it fails on a table that already has the column.
     */
    public static final String DB_SURGERIES_UPDATE_02 =
            "ALTER TABLE " + TABLE_NAME_SURGERIES + " ADD COLUMN " + COLUMN_IMPRINT + " TEXT";

    public static final String TABLE_NAME_COORDINATES = "geodb_coordinates";
    public static final String TABLE_NAME_LOCATIONS = "geodb_locations";
    public static final String TABLE_NAME_TEXTDATA = "geodb_textdata";

    /**
     * Same text as TABLE_NAME_SURGERIES, one naming the database and the other the table.
     */
    public static final String DB_NAME_SURGERIES = "surgeries";

    public static final String COLUMN_ID_GEO_ALL = "_id";
    public static final String COLUMN_LAT_GEO = "lat";
    public static final String COLUMN_LON_GEO = "lon";
    public static final String COLUMN_TYPE_LOCATION = "loc_type";
    public static final String COLUMN_TEXT_DATA = "text_val";
    public static final String COLUMN_TEXT_TYPE = "text_type";

    public static final String DB_NAME_GEO = "geo_full";
    public static final String SEPARATOR_CSV_IMPORT = ",";


    /**
     * Must match the literal names written into DB_SURGERIES_CREATE, since that statement does not
     * use these constants.
     */
    public static final String COLUMN_TITLE_TWO = "title_two";
    public static final String COLUMN_FIRSTNAME_TWO = "firstname_two";
    public static final String COLUMN_LASTNAME_TWO = "lastname_two";
    public static final String COLUMN_TITLE_THREE = "title_three";
    public static final String COLUMN_FIRSTNAME_THREE = "firstname_three";
    public static final String COLUMN_LASTNAME_THREE = "lastname_three";
    public static final String COLUMN_TITLE_FOUR = "title_four";
    public static final String COLUMN_FIRSTNAME_FOUR = "firstname_four";
    public static final String COLUMN_LASTNAME_FOUR = "lastname_four";
    public static final String COLUMN_TITLE_FIVE = "title_five";
    public static final String COLUMN_FIRSTNAME_FIVE = "firstname_five";
    public static final String COLUMN_LASTNAME_FIVE = "lastname_five";

    public static final String COLUMN_OFFER_0 = "offer_one";
    public static final String COLUMN_OFFER_1 = "offer_two";
    public static final String COLUMN_OFFER_2 = "offer_three";
    public static final String COLUMN_MOBILE = "mobile";

    public static final String UPDATE_DATE = "update_date";

    public static final String START_ID = "9";



    /**
     * The system property is read once, when the class loads; setting it afterwards does not
     * change DOMAIN or the URLs built from it. DOMAIN must end with "/" because API_EXTENSION has
     * no leading slash.
     */
    public static final String DOMAIN = System.getProperty("zahnarzt_app.domain", "https://api.example/");
    public static final String API_EXTENSION = "api/v1/";
    public static final String URL_API_LOGIN = DOMAIN + API_EXTENSION + "session/create";
    public static final String URL_API_LOGOUT = DOMAIN + API_EXTENSION + "session/destroy";
    public static final String URL_API_GET_DENTIST = DOMAIN + API_EXTENSION + "dentist";
    public static final String URL_API_DELETED = DOMAIN + API_EXTENSION + "deleted";
    public static final String URL_API_UPDATE = DOMAIN + API_EXTENSION + "update";
    /**
     * Omits API_EXTENSION, so this URL is DOMAIN followed directly by "report".
     */
    public static final String URL_FAILURE_MAIL = DOMAIN + "report";


}
