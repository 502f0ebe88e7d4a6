/*
 * Gives the app read and write access to a local SQLite table of dental surgeries. On first start,
 * createDatabase copies a prebuilt database, joined from up to three asset parts, into the app's
 * database path. The CSV methods either replace the whole table or merge rows into it by _id. The
 * query methods build SELECT statements from ids, a bounding box or a postcode, append filter
 * clauses taken from static flag arrays of the search activities, and turn each cursor row into a
 * Surgery through SurgeryAdapter. The methods that query or write open a handle through the helper
 * and close it before returning.
 */
package de.norritro.zahnarzt_app.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.MapSearchActivity;
import de.norritro.zahnarzt_app.SearchActivity;
import de.norritro.zahnarzt_app.adapters.SurgeryAdapter;
import de.norritro.zahnarzt_app.helpers.CSVReader;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @brief Database helper for the surgeries table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "KZBV DATABASE";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade with the stored
     * version as oldVersion, so each increase needs a matching case there.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Static and set by every constructor call; checkDataBase, copyDataBase and openDataBase all
     * read it, so a helper must be constructed before any of them is used.
     */
    private static String DB_PATH = "";
    private static String CSV_PATH = "surgeries.csv";
    /**
     * Read-only handle opened by openDataBase and released in close; the query methods use the
     * helper's own handles instead.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Kept to reach the assets and the database path, and checked by type in
     * getClosestSurgeriesFor to choose whose filter flags apply.
     */
    private final Context myContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DatabaseHelper(Context context) {

        // The name and version let SQLiteOpenHelper create or upgrade the file, and DB_PATH is the
        // absolute path of that same file, so the manual copy and the helper's handles work on one
        // database.
        super(context, Constants.DB_NAME_SURGERIES, null, DATABASE_VERSION);
        this.myContext = context;
        DB_PATH = myContext.getDatabasePath(Constants.DB_NAME_SURGERIES).getAbsolutePath();
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void createDatabase() throws IOException {
        // A file that opens read-only counts as present and is left untouched, so the asset copy
        // happens only once per install.
        boolean dbExist = checkDataBase();

        if(!dbExist) {
            // Opening through the helper creates the database file and its directory first,
            // running onCreate on the empty file; copyDataBase then overwrites that file with the
            // asset content.
            this.getReadableDatabase();

            try {
                copyDataBase();

            } catch (IOException e) {
                // The IOException is rethrown as an unchecked Error, so callers that catch
                // IOException from this method do not see a failed copy.
                throw new Error("Error copying database: " + e.getMessage());
            }
        }
    }

    /**
     * Check if the asset exists to not create the asset every time the app opens.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase() {
        // Any SQLiteException, such as for a missing file, is taken to mean the database does not
        // exist; a successful open is closed at once because only the outcome matters.
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException e) {
            //database does't exist yet.
        }

        if(checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies the asset file from the assets folder to the system.
     */
    private void copyDataBase() throws IOException {
        // Opening the stream truncates the file the helper just created, so the parts are written
        // from the start of the file.
        AssetManager am = myContext.getAssets();
        OutputStream myOutput = new FileOutputStream(DB_PATH);

        //buffer
        byte[] buffer = new byte[1024];

        // the database asset is split into the parts surgeries.001 to surgeries.003. Here
        // we're getting a list of assets and then we loop through the parts, open their streams, copy
        // them to the buffer and write them to the destination database.
        String[] files = am.list("");
        // Arrays.binarySearch below only gives correct results on a sorted array.
        Arrays.sort(files);
        // Parts are appended in order 001, 002, 003 and the loop stops at the first missing one:
        // with only 001 and 002 present two parts are joined, and without 001 nothing is written
        // and the file stays empty.
        for (int i = 1; i <= 3; i++) {
            String fn = String.format("surgeries.00%d", i);
            if (Arrays.binarySearch(files, fn) < 0) break;
            InputStream is = am.open(fn);
            int r;
            // read fills up to 1024 bytes; writing only the r bytes actually read keeps the last,
            // shorter chunk from adding stale buffer content.
            while ((r = is.read(buffer)) != -1) {
                myOutput.write(buffer, 0, r);
            }
            is.close();
        }

        // Flushing and closing after the last part puts the whole joined database on disk before
        // the helper opens it.
        myOutput.flush();
        myOutput.close();
    }

    /**
     * Open database
     */
    public void openDataBase() throws SQLException {
        // Opened read-only, so this handle cannot serve the CSV imports, which get their own
        // writable handles.
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Close database
     */
    @Override
    public synchronized void close() {

        // myDataBase stays null unless openDataBase ran; super.close then releases the handle the
        // helper itself opened.
        if(myDataBase != null) {
            myDataBase.close();
        }

        super.close();
    }


    /**
     * Runs only when the helper finds no database file. The schema already holds focus_nine and
     * imprint, so a freshly created table matches version 3 and needs no upgrade. The CSV imports
     * fill 29 of these columns; the rest stay NULL on insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS surgeries(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "practice_name TEXT, " +
                "chief_title TEXT, " +
                "chief_firstname TEXT, " +
                "chief_lastname TEXT, " +
                "title_two TEXT, " +
                "firstname_two TEXT, " +
                "lastname_two TEXT, " +
                "title_three TEXT, " +
                "firstname_three TEXT, " +
                "lastname_three TEXT, " +
                "title_four TEXT, " +
                "firstname_four TEXT, " +
                "lastname_four TEXT, " +
                "title_five TEXT, " +
                "firstname_five TEXT, " +
                "lastname_five TEXT, " +
                "street TEXT, " +
                "street_number TEXT, " +
                "postcode TEXT, " +
                "city TEXT, " +
                "phone TEXT, " +
                "fax TEXT, " +
                "mobile TEXT, " +
                "email TEXT, " +
                "website TEXT, " +
                "service TEXT, " +
                "service_email TEXT, " +
                "discipline_one INTEGER, " +
                "discipline_two INTEGER, " +
                "discipline_three INTEGER, " +
                "discipline_four INTEGER, " +
                "focus_one INTEGER, " +
                "focus_two INTEGER, " +
                "focus_three INTEGER, " +
                "focus_four INTEGER, " +
                "focus_five INTEGER, " +
                "focus_six INTEGER, " +
                "focus_seven INTEGER, " +
                "focus_eight INTEGER, " +
                "offer_one INTEGER, " +
                "offer_two INTEGER, " +
                "offer_three INTEGER, " +
                "language TEXT, " +
                "region_code TEXT, " +
                "latitude REAL, " +
                "longitude REAL, "+
                "focus_nine INTEGER, " +
                "imprint TEXT" + ");");
    }

    /**
     * The cases have no break, so each upgrade step also runs every later one: from version 1 both
     * ALTER statements run, adding focus_nine and then imprint, and from version 2 only imprint is
     * added. Existing rows get 0 in focus_nine and NULL in imprint; version 3 or higher matches no
     * case.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        System.out.print("DATENBANKVERGLEICH");
        System.out.print("old: " + oldVersion + " new: " + newVersion);
        Log.d(LOG_TAG, "old: " + oldVersion + " new: " + newVersion);

        switch(oldVersion) {
            case 1:
                // upgrade to database version 2
                db.execSQL("ALTER TABLE surgeries ADD COLUMN focus_nine INTEGER DEFAULT 0");
                System.out.print("UPDATE 1 DURCHGEFÜHRT");
            case 2:
                // upgrade to database version 3
                db.execSQL("ALTER TABLE surgeries ADD COLUMN imprint TEXT");
                System.out.print("UPDATE 2 DURCHGEFÜHRT");
            default:
                // NO DATABASE UPDATE
                break;
        }

    }


    /**
     * Replaces the whole table with the CSV content. The delete commits only together with the
     * import, so if the file cannot be read the table keeps its rows and the error is thrown.
     */
    public void createSurgeriesTableFromCSV(String path, String filename) throws IOException {
        // The file is read from path/filename on the device; each CSV row must hold 29 fields in
        // the order of the INSERT column list below, starting with _id.
        SQLiteDatabase db = getWritableDatabase();
        Log.d(LOG_TAG, "################## from csv #################");

        File csvFile = new File(path, filename);
        Log.d(LOG_TAG, "inputstream");
        // DELETE ALL SURGERY ENTRIES FROM DB
        String deleteStatement = "DELETE FROM surgeries";
        // the outer transaction, ended below: it commits the delete and the import together
        db.beginTransaction();
        try {
            // The delete runs in a transaction nested inside the outer one; ending it with success
            // here still leaves the removal uncommitted until the outer transaction ends.
            db.beginTransaction();
            db.execSQL(deleteStatement);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException sqle) {
            Log.e(LOG_TAG, "Delete failed: " + sqle.toString());
        }

        Log.d(LOG_TAG, "delete Finished");

        FileReader fr = null;
        try {
            fr = new FileReader(csvFile);
            BufferedReader br = new BufferedReader(fr);

            // IMPORT INTO DB
            String insertString1 = "INSERT INTO surgeries (_id,practice_name,chief_title,chief_firstname,chief_lastname,street,street_number,postcode,city,phone,discipline_one,discipline_two,discipline_three,discipline_four,focus_one,focus_two,focus_three,focus_four,focus_five,focus_six,focus_seven,focus_eight,offer_one,offer_two,offer_three,latitude,longitude,focus_nine,imprint)" + " " + "VALUES(";
            String insertString2 = ");";

            // A further nested transaction wraps all inserts, so one failing row leaves none of
            // the new rows committed.
            db.beginTransaction();
            CSVReader csvReader = new CSVReader(br);
            String[] data;

            String border_string = "'";
            String separator = ",";

            while ((data = csvReader.readNext()) != null) {
                StringBuilder sb = new StringBuilder(insertString1);
                // Every field, numbers included, becomes a quoted SQL string with surrounding
                // whitespace trimmed and each single quote doubled, so a'b becomes 'a''b'; only
                // the last field omits the comma. SQLite's column affinity stores numeric text in
                // the INTEGER and REAL columns as numbers.
                for (int i = 0; i < data.length; i++) {
                    String act_string = data[i];
                    if (i < (data.length -1)) {
                        sb.append(border_string + act_string.trim().replace("'", "''") + border_string + separator);
                    }
                    else {
                        sb.append(border_string + act_string.trim().replace("'", "''") + border_string);
                    }
                }
                sb.append(insertString2);
                // A row whose field count does not match the 29 listed columns makes execSQL throw
                // an SQLException; it is not caught here, so the finally block ends the
                // transactions without committing the delete or any insert.
                db.execSQL(sb.toString());
            }

            csvReader.close();
            // Marks and ends the import transaction; the next call marks the outer transaction,
            // which the finally block then ends, committing the delete and the inserts together.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.setTransactionSuccessful();
        } catch (FileNotFoundException fnfe) {
            Log.e(LOG_TAG, "Import CSV File wrong: " + fnfe.toString());
            throw fnfe;
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "Import CSV IO failure: " + ioe.toString());
            throw ioe;
        } finally {
            // Ends the import's transaction where it failed, then the outer one, which commits
            // only after the whole file was imported.
            while (db.inTransaction()) {
                db.endTransaction();
            }
            // The writable handle is closed after every import, so each call opens a new one.
            db.close();
            // closes the file also when reading or inserting a row failed
            if (fr != null) {
                fr.close();
            }
        }
        Log.d(LOG_TAG, "import finished");
    }


    /**
     * Merges the CSV into the table without deleting: each row, laid out as for
     * createSurgeriesTableFromCSV with _id first, updates the stored row with the same _id, or is
     * inserted when no such row exists. All rows share one transaction.
     */
    public void updateSurgeriesFromCSV(String path, String filename) throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        Log.d(LOG_TAG, "################## update from csv #################");



        File csvFile = new File(path, filename);


        FileReader fr = null;
        try {
            fr = new FileReader(csvFile);
            BufferedReader br = new BufferedReader(fr);

            // IMPORT INTO DB
            String insertString1 = "INSERT INTO surgeries (_id,practice_name,chief_title,chief_firstname,chief_lastname,street,street_number,postcode,city,phone,discipline_one,discipline_two,discipline_three,discipline_four,focus_one,focus_two,focus_three,focus_four,focus_five,focus_six,focus_seven,focus_eight,offer_one,offer_two,offer_three,latitude,longitude,focus_nine,imprint)" + " " + "VALUES(";
            String insertString2 = ");";

            String updateString1 = "UPDATE surgeries SET practice_name=";
            String updateString2 = "chief_title=";
            String updateString3 = "chief_firstname=";
            String updateString4 = "chief_lastname=";
            String updateString5 = "street=";
            String updateString6 = "street_number=";
            String updateString7 = "postcode=";
            String updateString8 = "city=";
            String updateString9 = "phone=";
            String updateString10 = "discipline_one=";
            String updateString11 = "discipline_two=";
            String updateString12 = "discipline_three=";
            String updateString13 = "discipline_four=";
            String updateString14 = "focus_one=";
            String updateString15 = "focus_two=";
            String updateString16 = "focus_three=";
            String updateString17 = "focus_four=";
            String updateString18 = "focus_five=";
            String updateString19 = "focus_six=";
            String updateString20 = "focus_seven=";
            String updateString21 = "focus_eight=";
            String updateString22 = "offer_one=";
            String updateString23 = "offer_two=";
            String updateString24 = "offer_three=";
            String updateString25 =  "latitude=";
            String updateString26 = "longitude=";
            String updateString27 = "focus_nine=";
            String updateString28 = "imprint=";
            String updateStringEnd = " WHERE _id=";

            // Field i of a CSV row, for i from 1 to 28, is written with updateStrings[i-1], and
            // the last entry opens the WHERE clause; the order must match the INSERT column list
            // above.
            String [] updateStrings = new String[]{updateString1,updateString2,updateString3,updateString4,updateString5,
                    updateString6,updateString7,updateString8,updateString9,updateString10,
                    updateString11,updateString12,updateString13,updateString14,updateString15,
                    updateString16,updateString17,updateString18,updateString19,updateString20,
                    updateString21,updateString22,updateString23,updateString24,updateString25,
                    updateString26,updateString27,updateString28,updateStringEnd};

            db.beginTransaction();
            CSVReader csvReader = new CSVReader(br);
            String[] data;

            String border_string = "'";
            String separator = ",";

            while ((data = csvReader.readNext()) != null) {
                // The id is bound as an argument both in this lookup and in the WHERE clause of
                // the update, rather than quoted into the text.
                String id = data[0].trim();
                String statement = "SELECT * FROM surgeries WHERE ";
                statement = statement + "_id == ?";
                System.out.println("SELECT BEDINGUNG");
                System.out.println(statement);

                Cursor cursor = db.rawQuery(statement, new String[]{id});
                boolean isInDB = false;
                // Any row at all means the id exists; the cursor is closed before the next
                // statement runs on the same handle.
                if (cursor.moveToFirst()) {
                    isInDB = true;
                }
                cursor.close();
                if(isInDB) {
                    //UPDATE
                    System.out.println("ZAHNARZT IST IN DB");
                    // The first entry carries the UPDATE prefix, so field 1 is appended straight
                    // after it as the practice_name value.
                    StringBuilder sb = new StringBuilder(updateStrings[0]);

                    // the id is appended last, in the WHERE clause
                    sb.append(border_string + data[1].trim().replace("'", "''") + border_string);
                    sb.append(separator);
                    for (int i = 2; i < data.length; i++) {
                        String act_string = data[i];

                        // For i = 2 this appends chief_title='value' and for i = 28
                        // imprint='value'; a comma follows every pair except the last, giving SET
                        // practice_name='x',chief_title='y',...,imprint='z' WHERE _id=?.
                        sb.append(updateStrings[i-1] + border_string +  act_string.trim().replace("'", "''") + border_string);

                        if (i < (data.length - 1)) {
                            sb.append(separator);
                        }
                    }
                    sb.append(updateStrings[updateStrings.length-1]);  // WHERE _id=
                    sb.append("?");
                    sb.append(";");

                    System.out.println("DER UPDATE STRING LAUTET SO: ");
                    System.out.println(sb);

                    // Only the id is bound here; the field values are already quoted into the
                    // statement text.
                    db.execSQL(sb.toString(), new Object[]{id});

                } else {
                    System.out.println("ZAHNARZT IST NICHT IN DB");
                    //INSERT
                    StringBuilder sb = new StringBuilder(insertString1);
                    // Same statement layout as the full import, keeping the row's own _id so later
                    // updates find it.
                    for (int i = 0; i < data.length; i++) {
                        String act_string = data[i];

                        sb.append(border_string + act_string.trim().replace("'", "''") + border_string);

                        if (i < (data.length - 1)) {
                            sb.append(separator);
                        }
                    }
                    sb.append(insertString2);
                    db.execSQL(sb.toString());

                }



            }

            csvReader.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (FileNotFoundException fnfe) {
            Log.e(LOG_TAG, "Import CSV File wrong: " + fnfe.toString());
            throw fnfe;
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "Import CSV IO failure: " + ioe.toString());
            throw ioe;
        } finally {
            // A failed update ends its transaction without committing any of its rows.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
            // closes the file also when reading or writing a row failed
            if (fr != null) {
                fr.close();
            }
        }
        Log.d(LOG_TAG, "import finished");
    }


    /**
     * The list must hold at least one id, because an empty list leaves a bare WHERE. The rows come
     * back in list order, so a restored history stays newest first.
     */
    public List<Surgery> getSurgeriesWithIds(List<Integer> ids) {
        // For ids [7, 3, 5] the query becomes WHERE _id == 7 OR _id == 3 OR _id == 5; SQLite
        // returns the rows in its own order and the sort below restores 7, 3, 5. An id given twice
        // still yields one row, and ids without a row are simply absent.
        ArrayList<Surgery> surgeries = new ArrayList<>();

        String statement = "SELECT * FROM surgeries WHERE ";
        int j = 0;
        for(int i : ids) {
            if(j == 0) {
                statement = statement + "_id == " + i;
            }
            else {
                statement = statement + " OR _id == " + i;
            }
            j++;
        }

        Log.d(LOG_TAG, statement);
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            do {
                Surgery surgery = SurgeryAdapter.createSurgeryFromRecord(cursor);

                surgeries.add(surgery);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        Collections.sort(surgeries, new Comparator<Surgery>() {
            @Override
            public int compare(Surgery lhs, Surgery rhs) {
                // Ranks each surgery by the position of its id in the list; both positions exist
                // because every returned row matched one of the ids.
                return ids.indexOf(lhs.getId()) - ids.indexOf(rhs.getId());
            }
        });
        return surgeries;
    }


    /**
     * Returns null when no row has the id; _id is the primary key, so at most one row matches and
     * only the first is read.
     */
    public Surgery getSurgeriesWithId(int id) {
        Surgery surgery = null;

        String statement = "SELECT * FROM surgeries WHERE ";
        statement = statement + "_id == " + id;

        Log.d(LOG_TAG, statement);
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            surgery = SurgeryAdapter.createSurgeryFromRecord(cursor);
        }
        cursor.close();
        db.close();

        return surgery;
    }


    /**
     * boundingBox holds latitude and longitude of one corner followed by those of the opposite
     * corner; the result holds surgeries inside that box that also meet every selected filter
     * flag.
     */
    public List<Surgery> getClosestSurgeriesFor(double[] boundingBox, int distance) {
        double lat_from = boundingBox[0];
        double long_from = boundingBox[1];
        double lat_to = boundingBox[2];
        double long_to = boundingBox[3];
        // when bounding_box are in the wrong order swap them in the correct!!
        if (lat_from > lat_to || long_from > long_to) {
            if (lat_from > lat_to) {
                double tmp = lat_to;
                lat_to = lat_from;
                lat_from = tmp;
            }
            if (long_from > long_to) {
                double tmp = long_to;
                long_to = long_from;
                long_from = tmp;
            }
            Log.w("Database", "getClosestSurgeriesFor(): values swapped, submit them in the correct order!!");
        }

        List<Surgery> surgeries = new ArrayList<>();

        String statement = "SELECT * FROM surgeries WHERE ";
        String add_statement = "";
        Boolean[] focusesToSearch = new Boolean[1];
        Boolean[] offersToSearch = new Boolean[1];
        Boolean[] disciplinesToSerach = new Boolean[1];

        // proof which activity is visible -> map or list
        if (myContext instanceof SearchActivity)
        {
            // The flags are static arrays on the activity class matching myContext, so they
            // reflect that screen's selection at the time of the call.
            focusesToSearch = SearchActivity.focusesToSearch;
            offersToSearch = SearchActivity.offersToSearch;
            disciplinesToSerach = SearchActivity.disciplinesToSearch;
        } else if (myContext instanceof MapSearchActivity)
        {
            focusesToSearch = MapSearchActivity.focusesToSearch;
            offersToSearch = MapSearchActivity.offersToSearch;
            disciplinesToSerach = MapSearchActivity.disciplinesToSearch;
        }

        // Bounds are inclusive and the doubles are written into the SQL as decimal text; the
        // filter clauses follow, each starting with AND.
        add_statement += "latitude" + " >= " + lat_from + " AND " + "latitude" + " <= " + lat_to + " AND " + "longitude" + " >= " + long_from + " AND " + "longitude" + " <= " + long_to;
        add_statement += getAddStatementForFilter(disciplinesToSerach, focusesToSearch, offersToSearch );

        statement += add_statement;

        Log.d(LOG_TAG, statement);
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(statement, null);

        int i = 0;
        if (cursor.moveToFirst()) {
            // On the map every row inside the box is returned; in any other context a row is kept
            // only if the distance its Surgery reports is at most the distance argument, so the
            // box narrows the rows before that check.
            if (myContext instanceof MapSearchActivity) {
                do
                {
                    Surgery surgery = SurgeryAdapter.createSurgeryFromRecord(cursor);
                    surgeries.add(surgery);
                    i++;
                } while (cursor.moveToNext());

            } else {
                do {
                    Surgery surgery = SurgeryAdapter.createSurgeryFromRecord(cursor);

                    // only add surgeries that are within the given distance around the location
                    if (surgery.getDistance() <= distance) {
                        surgeries.add(surgery);
                    }
                    i++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();

        return surgeries;
    }

    /**
     * Turns the three flag arrays into SQL conditions: each true flag at index i adds AND on the
     * i-th column of its group equal to 1, so all selected options must hold at once. For
     * disciplines [false, true], focuses [true] and no offers the result is " AND discipline_two
     * == 1 AND focus_one == 1"; all flags false or empty arrays give an empty string.
     */
    private String getAddStatementForFilter(Boolean[] disciplinesToSerach, Boolean[] focusesToSearch, Boolean[] offersToSearch) {
        String add_statement = "";
        for(int i = 0; i < disciplinesToSerach.length; i++) {
            if (disciplinesToSerach[i]) {
                add_statement += " AND ";
                if (i == 0) {
                    add_statement += "discipline_one" + " == 1";
                } else if (i == 1) {
                    add_statement += "discipline_two" + " == 1";
                } else if (i == 2) {
                    add_statement += "discipline_three" + " == 1";
                } else if (i == 3) {
                    add_statement += "discipline_four" + " == 1";
                }
            }
        }

        for(int i = 0; i < focusesToSearch.length; i++) {
            if (focusesToSearch[i]) {
                add_statement += " AND ";
                if (i == 0) {
                    add_statement += "focus_one" + " == 1";
                } else if (i == 1) {
                    add_statement += "focus_two" + " == 1";
                } else if (i == 2) {
                    add_statement += "focus_three" + " == 1";
                } else if (i == 3) {
                    add_statement += "focus_four" + " == 1";
                } else if (i == 4) {
                    add_statement += "focus_five" + " == 1";
                } else if (i == 5) {
                    add_statement += "focus_six" + " == 1";
                } else if (i == 6) {
                    add_statement += "focus_seven" + " == 1";
                } else if (i == 7) {
                    add_statement += "focus_eight" + " == 1";
                } else if (i == 8) {
                    // Index 8 maps to focus_nine, the column added by the upgrade from version 1.
                    add_statement += "focus_nine" + " == 1";
                }
            }
        }
        for(int i = 0; i < offersToSearch.length; i++) {
            if (offersToSearch[i]) {
                add_statement += " AND ";
                if (i == 0) {
                    add_statement += "offer_one" + " == 1";
                } else if (i == 1) {
                    add_statement += "offer_two" + " == 1";
                } else if (i == 2) {
                    add_statement += "offer_three" + " == 1";
                }
            }
        }
        return add_statement;
    }

    /**
     * Matches the postcode by equality only, so there is no prefix or range search, and always
     * applies the filter flags of SearchActivity, whatever context the helper was built with.
     */
    public List<Surgery> getSurgeriesForPostcode(String postcode) {

        ArrayList<Surgery> surgeries = new ArrayList<>();

        String statement = "SELECT * FROM surgeries WHERE ";
        // the postcode is bound as a text argument
        statement = statement + "postcode == ?";

        Boolean[] focusesToSearch = SearchActivity.focusesToSearch;
        Boolean[] offersToSearch = SearchActivity.offersToSearch;
        Boolean[] disciplinesToSerach = SearchActivity.disciplinesToSearch;

       statement += getAddStatementForFilter(disciplinesToSerach, focusesToSearch, offersToSearch );

        Log.d(LOG_TAG, statement);
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(statement, new String[]{String.valueOf(postcode)});
        if (cursor.moveToFirst()) {
            do {
                Surgery surgery = SurgeryAdapter.createSurgeryFromRecord(cursor);

                surgeries.add(surgery);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return surgeries;
    }

    /**
     * Removes the row with the given _id inside a transaction. A failure is logged and not
     * rethrown; setTransactionSuccessful is then not reached, so endTransaction rolls the delete
     * back. An id with no row deletes nothing and raises no error.
     */
    public void deleteSurgery(int id_int) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                db.delete("surgeries", "_id=?", new String[]{String.valueOf(id_int)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "deleting surgery with id: " + id_int + " failed: " + e.getMessage());
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }



}
