/*
 * Stores a table of prioritized paths, each tied to an owning package, in a local SQLite database
 * and exposes it through two URIs: the whole list, readable by callers holding either of two
 * permissions, and one package's items, which that package alone may read, add to or delete from.
 * On first open the table is seeded from a system configuration file, plus one row for the
 * provider's own data directory. Each public entry point matches the URI, resolves the calling
 * package from the Binder pid, checks ownership, and then calls a synchronized helper that opens
 * the database, does one operation and closes it. Updates and type lookups are refused, and the
 * dump output lists every row.
 */
package com.amazon.platform.fdrw;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Content provider based implementation of FDRW.
 */
@SuppressWarnings("CanBeFinal")
public class Provider extends ContentProvider {
    private static final String TAG = Provider.class.getName();
    private static final String PACKAGE = Provider.class.getPackage().getName();
    /**
     * The authority is the provider's own package name, so client URIs must start with that
     * package followed by the paths registered below.
     */
    private static final String AUTHORITY = PACKAGE;

    // Supported paths sections
    private static final int ALL_ITEMS = 0;
    /**
     * Codes returned by the matcher: the collection path versus a path whose last segment names
     * the owning package.
     */
    private static final int MY_ITEMS = 1;

    /**
     * "*" matches any single segment, so "v1/items/pkg" maps to MY_ITEMS with "pkg" as the last
     * path segment, while deeper or unknown paths give NO_MATCH and fall to the default branches.
     */
    static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "v1/items", ALL_ITEMS);
        uriMatcher.addURI(AUTHORITY, "v1/items/*", MY_ITEMS);
        return uriMatcher;
    }

    private static UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Creates the items table on first open, seeding it from the default configuration file; only
     * schema version 1 exists.
     */
    private static class DatabaseOpener extends SQLiteOpenHelper {

        // Versions of the default configuration file that can be read
        private static final List<String> SUPPORTED_DEFAULT_CONFIG_VERSIONS =
                Arrays.asList(
                        "fdrw.conf V1.0",
                        "fdrw.conf V1.1"
                );
        private static final String DATABASE_NAME = "items.db";
        /**
         * Changing this number makes the helper call onUpgrade, which always throws.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DEFAULT_CONFIG_PATH = "/system/etc/fdrw_default.conf";

        public static final String PRIORITY = "priority";
        public static final String PATH = "path";
        public static final String OWNER = "owner";

        public static final String TABLE = "items";

        /**
         * The composite key on owner and path with ON CONFLICT REPLACE means a second insert of
         * the same owner and path replaces the earlier row instead of failing, so a caller can
         * re-insert a path to change its priority; priority falls back to 100 when omitted.
         */
        public static final String CREATE_STATEMENT = String.format("CREATE TABLE %s ", TABLE)
                + "("
                + String.format("%s INT NOT NULL DEFAULT(%d),", PRIORITY, 100)
                + String.format("%s STRING NOT NULL,", PATH)
                + String.format("%s STRING NOT NULL,", OWNER)
                + String.format("PRIMARY KEY (%s, %s) ON CONFLICT REPLACE)", OWNER, PATH);

        public DatabaseOpener(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            Log.i(TAG, "Generating new database");
            try {
                // Table creation, seeding and the self entry share one transaction, so an
                // exception before setTransactionSuccessful rolls back all of them.
                database.beginTransaction();
                try {
                    database.execSQL(CREATE_STATEMENT);
                    // Failures while reading the file are logged inside populatePredefinedItems
                    // rather than thrown, so a missing or malformed file still leaves an empty but
                    // usable table.
                    populatePredefinedItems(database);
                    // Adds the provider's own data directory with priority 0; insert only accepts
                    // 1 to 100, so no caller can create a row at this priority.
                    ContentValues values = new ContentValues();
                    values.put(OWNER, PACKAGE);
                    values.put(PRIORITY, 0);
                    values.put(PATH, "/data/data/" + PACKAGE);
                    database.insertOrThrow(TABLE, null, values);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch(SQLiteException e) {
                // Turns any SQLite failure during creation into an unchecked exception, so the
                // helper never hands back a half-built database.
                throw new IllegalStateException("FDRW provider failed to initialize", e);
            }
        }

        /**
         * Reads a version line and then one item per line as space-separated "priority path
         * [owner]"; bad lines are logged and skipped rather than aborting the load.
         */
        private void populatePredefinedItems(final SQLiteDatabase database) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(DEFAULT_CONFIG_PATH));
                try {
                    String version = bufferedReader.readLine();
                    // The version line must equal one of the supported strings exactly; an empty
                    // file gives null, which never matches, and the message then shows "<not
                    // available>".
                    if (!SUPPORTED_DEFAULT_CONFIG_VERSIONS.contains(version)) {
                        String msg = String.format("Unknown default configuration version: <%s>",
                                TextUtils.isEmpty(version) ? "<not available>" : version);
                        Log.e(TAG, msg);
                        return;
                    }

                    String line = bufferedReader.readLine();
                    while (line != null) {
                        if (!line.isEmpty()) {
                            // Splitting on a single space means "50 /some/path com.example" gives
                            // priority "50", the path and the owner; doubled spaces produce empty
                            // tokens that shift the fields.
                            String[] lineItems = line.split(" ");
                            if (lineItems.length < 2) {
                                Log.e(TAG, String.format("Unexpected format of default config item <%s>. Ignoring.",
                                        line));
                            } else {
                                ContentValues values = new ContentValues();
                                values.put(PRIORITY, lineItems[0]);
                                values.put(PATH, lineItems[1]);
                                // Only exactly three tokens supply an owner; two tokens, or four
                                // or more, store "unknown" as the owner.
                                if (lineItems.length == 3) {
                                    values.put(OWNER, lineItems[2]);
                                } else {
                                    values.put(OWNER, "unknown");
                                }
                                // insert returns -1 on failure instead of throwing, so a rejected
                                // row is logged and loading continues with the next line.
                                if (0L > database.insert(TABLE, null, values)) {
                                    Log.e(TAG, String.format("Failed to persists default configuration for <%s>. Ignoring.", line));
                                }
                            }
                        }
                        line = bufferedReader.readLine();
                    }
                } catch(IOException e) {
                    Log.e(TAG, "Failed to populate DB with default configuration", e);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch(IOException e) {
                        Log.e(TAG, "Failed to close buffered reader", e);
                    }
                }
            } catch(FileNotFoundException e) {
                Log.w(TAG, String.format("Default configuration file %s not found", DEFAULT_CONFIG_PATH));
            }
        }

        /**
         * Unreachable while DATABASE_VERSION stays 1; raising the version requires migration code
         * here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            throw new IllegalStateException("There is only one version so far");
        }
    }

    /**
     * Created in onCreate; the database itself is opened again on every operation and closed when
     * it finishes.
     */
    private DatabaseOpener mOpener;

    @Override
    public boolean onCreate() {
        mOpener = new DatabaseOpener(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        // A null projection means all columns and passes validation; any column other than
        // priority, path and owner is rejected before the URI is examined.
        validateColumns(null == projection ? Collections.<String>emptyList() : Arrays.asList(projection),
                Arrays.asList(DatabaseOpener.PRIORITY, DatabaseOpener.PATH, DatabaseOpener.OWNER));

        // Only whole-table or whole-package reads are offered, so filtering and ordering requests
        // are refused outright rather than ignored.
        if(null != selection || null != selectionArgs) {
            throw new UnsupportedOperationException("selection is not supported");
        }

        if(null != sortOrder) {
            throw new UnsupportedOperationException("sorting is not supported");
        }

        Cursor result;
        switch(URI_MATCHER.match(uri)) {
            case ALL_ITEMS:
                // Holding either permission is enough for the full list.
                verifyCallerHasAnyPermission("android.permission.MASTER_CLEAR",
                        "com.amazon.platform.fdrw.permission.READ_ALL");
                result = getItems(projection);
                break;

            case MY_ITEMS:
                verifyCallerHasPermission("com.amazon.platform.fdrw.permission.RW_OWN");
                // If the pid cannot be tied to a package, caller is null, which never equals the
                // path segment, so the read is refused with a SecurityException.
                String caller = getCallerPackage(Binder.getCallingPid());
                if(!uri.getLastPathSegment().equals(caller)) {
                    throw new SecurityException(String.format("%s cannot read items belonging to %s", caller, uri.getLastPathSegment()));
                }
                result = getItemsForPackage(projection, uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException(String.format("Unsupported Uri: %s", uri.toString()));
        }

        return result;
    }

    private void verifyCallerHasPermission(final String permission) {
        verifyCallerHasAnyPermission(permission);
    }

    /**
     * Returns on the first permission the caller holds; with none granted it throws, listing all
     * the permissions it tried.
     */
    private void verifyCallerHasAnyPermission(final String ... permissions) {
        for(String permission: permissions) {
            if (PackageManager.PERMISSION_GRANTED == getContext().checkCallingPermission(permission)) {
                return;
            }
        }

        String msg = String.format("Caller should have at least one of the following permissions: %s",
                TextUtils.join(", ", permissions));
        throw new SecurityException(msg);
    }

    /**
     * Takes the set difference requested minus supported; an empty request always passes.
     */
    private void validateColumns(final Collection<String> requestedColumns,
                                 final Collection<String> supportedColumns) {
        List<String> unsupportedColumns = new ArrayList<>(requestedColumns);
        unsupportedColumns.removeAll(supportedColumns);
        if(!unsupportedColumns.isEmpty()) {
            throw new IllegalArgumentException(String.format("Columns [%s] are unsupported.",
                    TextUtils.join(", ", unsupportedColumns)));
        }
    }

    /**
     * Synchronized with the other helpers so only one operation at a time uses the opener's
     * connection, which each of them closes when done.
     */
    private synchronized Cursor getItems(final String[] projection) {
        Cursor result;
        SQLiteDatabase database = mOpener.getReadableDatabase();
        try {
            result = database.query(DatabaseOpener.TABLE,
                    projection,
                    /*selection*/ null,
                    /*selectionArgs*/ null,
                    /*groupBy*/ null,
                    /*having*/ null,
                    /*orderBy*/ null);
            // Walking every row fills the cursor before the finally block closes the database, so
            // the returned cursor can still be read by the caller.
            fetchCursorData(result);
        } finally {
            database.close();
        }

        return result;
    }

    /**
     * Same as getItems but limited to rows whose owner equals the given package, bound as a
     * selection argument.
     */
    private synchronized Cursor getItemsForPackage(final String[] projection, final String callingPackage) {
        Cursor result;
        SQLiteDatabase database = mOpener.getReadableDatabase();
        try {
            result = database.query(DatabaseOpener.TABLE,
                    projection,
                    String.format("%s = ?", DatabaseOpener.OWNER),
                    new String[]{callingPackage},
                    /*groupBy*/ null,
                    /*having*/ null,
                    /*orderBy*/ null);
            fetchCursorData(result);
        } finally {
            database.close();
        }

        return result;
    }

    /**
     * Moves the cursor through all of its rows and then resets it to its initial position.
     */
    private void fetchCursorData(final Cursor cursor) {
        while(!cursor.isAfterLast()) cursor.moveToNext();
        // Puts the cursor back before the first row so a reader starting with moveToNext sees row
        // 0.
        cursor.moveToPosition(-1);
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans the running processes for the given pid and returns its process name only when that
     * name is one of the packages sharing the process's uid; otherwise, or if the pid is not
     * listed, returns null.
     */
    private String getCallerPackage(final int pid) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for(final ActivityManager.RunningAppProcessInfo processInfo: manager.getRunningAppProcesses()) {
            if(processInfo.pid == pid) {
                String[] packages = getContext().getPackageManager().getPackagesForUid(processInfo.uid);
                // This works only for processes named after their package; a process with a
                // ":suffix" name or a shared-uid process named after a different package resolves
                // to null.
                return null != packages && Arrays.asList(packages).contains(processInfo.processName)
                        ? processInfo.processName : null;
            }
        }

        return null;
    }

    @Override
    public Uri insert(final Uri uri,
                      final ContentValues contentValues) {
        // Resolved before matching so both ownership checks below can use it; a null result is
        // rejected explicitly rather than through a failed comparison.
        String caller = getCallerPackage(Binder.getCallingPid());
        long rowId;
        switch(URI_MATCHER.match(uri)) {
            case MY_ITEMS:
                if(null == caller) {
                    throw new IllegalStateException(String.format("Cannot detect package for pid = %d",
                            Binder.getCallingPid()));
                }
                String itemsOwner = uri.getLastPathSegment();
                if(!caller.equals(itemsOwner)) {
                    throw new SecurityException(String.format("%s cannot insert items for %s", caller, uri.getLastPathSegment()));
                }
                // The owner is taken from the resolved caller rather than from the values, which
                // may not contain an owner key at all.
                rowId = insertItemForPackage(contentValues, caller);
                break;

            case ALL_ITEMS:
                throw new UnsupportedOperationException("Caller can insert values for its package only");

            default:
                throw new IllegalArgumentException(String.format("Unsupported Uri: %s", uri));
        }

        // Returns the request URI with the new row id appended, so row id 5 on "v1/items/pkg"
        // gives "v1/items/pkg/5".
        return ContentUris.withAppendedId(uri, rowId);
    }

    private synchronized long insertItemForPackage(final ContentValues contentValues, final String owner) {
        // Owner is deliberately not accepted here, since it is always set from the caller below.
        validateColumns(contentValues.keySet(),
                Arrays.asList(DatabaseOpener.PRIORITY, DatabaseOpener.PATH));

        if(!contentValues.containsKey(DatabaseOpener.PATH)) {
            throw new IllegalArgumentException(String.format("%s value should be provided", DatabaseOpener.PATH));
        }

        // Priority is optional and must parse as an integer from 1 to 100; a non-numeric value
        // makes getAsInteger return null and is rejected, and the message echoes the raw string.
        if(contentValues.containsKey(DatabaseOpener.PRIORITY)) {
            Integer priority = contentValues.getAsInteger(DatabaseOpener.PRIORITY);
            if (null == priority
                    || priority < 1
                    || priority > 100) {
                throw new IllegalArgumentException(
                        String.format("Priority should be integer value between %d and %d. Provided value: %s",
                                1, 100,
                                contentValues.getAsString(DatabaseOpener.PRIORITY)));
            }
        }

        // The copy leaves the caller's ContentValues unchanged while adding the owner column.
        ContentValues valueToInsert = new ContentValues(contentValues);
        valueToInsert.put(DatabaseOpener.OWNER, owner);

        long result;
        SQLiteDatabase database = mOpener.getWritableDatabase();
        try {
            // Because the key resolves conflicts by replacement, inserting an existing path for
            // the same owner replaces that row instead of throwing.
            result = database.insertOrThrow(DatabaseOpener.TABLE, null, valueToInsert);
        } finally {
            database.close();
        }

        return result;
    }

    @Override
    public int delete(final Uri uri,
                      final String selection,
                      final String[] selectionArgs) {
        // Like insert, the caller must resolve to the package named in the URI; the provided
        // selection is then narrowed to that owner.
        String caller = getCallerPackage(Binder.getCallingPid());
        int itemsDeleted;
        switch(URI_MATCHER.match(uri)) {
            case MY_ITEMS:
                String itemsOwner = uri.getLastPathSegment();
                if(null == caller) {
                    throw new IllegalStateException(String.format("Cannot detect package for pid = %d",
                            Binder.getCallingPid()));
                }
                if(!caller.equals(itemsOwner)) {
                    throw new SecurityException(String.format("%s cannot delete items belonging to %s", caller, itemsOwner));
                }

                itemsDeleted = deleteItemsForPackage(selection, selectionArgs, caller);
                break;

            case ALL_ITEMS:
                throw new UnsupportedOperationException("Only values belonging to the caller can be deleted");

            default:
                throw new IllegalArgumentException(String.format("Unsupported Uri: %s", uri));
        }

        return itemsDeleted;
    }

    /**
     * With no selection, deletes all of the caller's rows; otherwise only the caller's rows that
     * also match the selection.
     */
    private synchronized int deleteItemsForPackage(final String selection,
                                                   final String[] selectionArgs,
                                                   final String caller) {
        int itemsDeleted;
        SQLiteDatabase database = mOpener.getWritableDatabase();
        try {
            if(TextUtils.isEmpty(selection)) {
                itemsDeleted = database.delete(DatabaseOpener.TABLE,
                        String.format("%s = \"%s\"", DatabaseOpener.OWNER, caller), null);
            } else {
                validateSelection(database, selection);
                // The selection is wrapped in parentheses and ANDed with the owner test, so it
                // only narrows which of the caller's rows are removed; selectionArgs bind its
                // placeholders.
                itemsDeleted = database.delete(DatabaseOpener.TABLE,
                        String.format("(%s = \"%s\") AND (%s)", DatabaseOpener.OWNER, caller, selection),
                        selectionArgs);
            }
        } finally {
            database.close();
        }
        return itemsDeleted;
    }

    /**
     * Ensures the selection is a single, self-contained expression so that it cannot
     * extend beyond the parentheses it is placed in.
     */
    private void validateSelection(final SQLiteDatabase database, final String selection) {
        // compileStatement parses the SQL and throws SQLiteException when it is invalid, so a
        // selection that fails to form a valid WHERE clause stops the delete before anything runs;
        // the statement is never executed.
        SQLiteStatement statement = database.compileStatement(
                String.format("SELECT COUNT(*) FROM %s WHERE %s", DatabaseOpener.TABLE, selection));
        statement.close();
    }

    @Override
    public int update(final Uri uri,
                      final ContentValues contentValues,
                      final String selection,
                      final String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

    /**
     * Override system dump call and write priority, path and owner of every item tracked by FDRW.
     *
     * @param fd     channel used by OS shell dump command
     * @param writer format and write data to the channel
     * @param args   not used here
     */
    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Reuses getItems, so the dump reads one snapshot with all three columns in a fixed order
        // that matches the indices used below.
        Cursor cursor = getItems(new String[]{DatabaseOpener.PRIORITY, DatabaseOpener.PATH, DatabaseOpener.OWNER});
        try {
            // The cursor starts before the first row; on an empty table this step already goes
            // past the end, so the loop writes nothing.
            cursor.moveToNext();
            while(!cursor.isAfterLast()) {
                writer.format("%s %s %s\n", cursor.getString(0), cursor.getString(1), cursor.getString(2));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

}
