/*
 * Exercises the fdrw content provider through Robolectric, reaching it by its authority URIs as
 * another app would. Helpers write the default config file, grant permissions, pose as
 * com.example.app by linking a calling pid to a process and a uid to a package, and flatten query
 * results into "priority path owner" strings for comparison. Each test expects to start from an
 * empty store, so the rows it sees come only from the config it writes, its own inserts and the
 * provider's own row.
 */
package com.amazon.platform.fdrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs each job as a client does: through the application's ContentResolver and the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Default config the provider reads on first start; its first line is a version header and
     * later lines are "priority path owner", with the owner optional.
     */
    private static final Path CONFIG = Paths.get("/system/etc/fdrw_default.conf");
    private static final Uri ALL = Uri.parse("content://com.amazon.platform.fdrw/v1/items");
    private static final Uri APP = Uri.withAppendedPath(ALL, "com.example.app");
    /**
     * Order matters: rows() joins columns 0, 1 and 2 in this order, and a null projection is
     * expected to yield exactly these names in this order.
     */
    private static final String[] COLUMNS = {"priority", "path", "owner"};
    /**
     * Row the provider keeps for its own data directory at priority 0; it appears in every full
     * listing and survives deleting all of a caller's items.
     */
    private static final String OWN_ROW = "0 /data/data/com.amazon.platform.fdrw com.amazon.platform.fdrw";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    /**
     * Runs after every test so a config written by one test is never read at the first start of
     * another.
     */
    @After
    public void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    private void writeConfig(String... lines) throws IOException {
        // Files.write does not create parent directories, so /system/etc is made on the host
        // filesystem first.
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, Arrays.asList(lines));
    }

    private void grant(String... permissions) {
        shadowOf(application).grantPermissions(permissions);
    }

    /** Makes com.example.app, running as pid 4242 and uid 10042, the caller. */
    private void callAsApp() {
        // The provider is expected to resolve the caller from pid 4242 to this process entry and
        // from uid 10042 to a package; the insert test breaks each link in turn.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.app";
        process.pid = 4242;
        process.uid = 10042;
        shadowOf(application.getPackageManager()).setPackagesForUid(10042, "com.example.app");
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        ShadowBinder.setCallingPid(4242);
    }

    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, COLUMNS, null, null, null)) {
            while (cursor.moveToNext()) {
                // Yields strings such as "10 /data/one com.example.app"; a config line without an
                // owner reads back with owner "unknown".
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    private void insert(String path, Integer priority) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // Leaving priority out lets the provider choose it, which the insert test shows to be 100.
        if (priority != null) {
            values.put("priority", priority);
        }
        resolver.insert(APP, values);
    }

    @Test
    public void firstStartFillsDatabaseFromDefaultConfigAndOwnRow() throws IOException {
        // The blank line and the single-field "lonely" line add no rows, "20 /data/two" is stored
        // with owner "unknown", and config rows come before the own row.
        writeConfig("fdrw.conf V1.1", "10 /data/one com.example.app", "", "20 /data/two", "lonely");
        grant("com.amazon.platform.fdrw.permission.READ_ALL");

        assertEquals(Arrays.asList("10 /data/one com.example.app", "20 /data/two unknown", OWN_ROW), rows(ALL));
    }

    @Test
    public void unknownConfigVersionLoadsNothing() throws IOException {
        // Headers V1.0 and V1.1 load; V2.0 skips the whole file, leaving just the own row.
        writeConfig("fdrw.conf V2.0", "10 /data/one com.example.app");
        grant("com.amazon.platform.fdrw.permission.READ_ALL");

        assertEquals(Collections.singletonList(OWN_ROW), rows(ALL));
    }

    @Test
    public void readingAllItemsNeedsMasterClearOrReadAll() {
        // With neither MASTER_CLEAR nor READ_ALL granted, the query is refused.
        assertThrows(SecurityException.class, () -> rows(ALL));

        grant("android.permission.MASTER_CLEAR");
        assertEquals(Collections.singletonList(OWN_ROW), rows(ALL));
        try (Cursor cursor = resolver.query(ALL, null, null, null, null)) {
            assertEquals(Arrays.asList(COLUMNS), Arrays.asList(cursor.getColumnNames()));
        }
    }

    @Test
    public void queryRefusesUnknownColumnsSelectionAndSortOrder() {
        grant("com.amazon.platform.fdrw.permission.READ_ALL");

        // Projection, selection and sort order are each refused on their own, and with different
        // exception types.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(ALL, new String[]{"rowid"}, null, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(ALL, COLUMNS, "priority = 0", null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(ALL, COLUMNS, null, null, "path"));
    }

    @Test
    public void readingOwnItemsReturnsOnlyCallersItems() throws IOException {
        writeConfig("fdrw.conf V1.0", "10 /data/one com.example.app", "20 /data/two com.example.other");
        callAsApp();
        // Posing as the app is not enough; RW_OWN is also needed.
        assertThrows(SecurityException.class, () -> rows(APP));

        grant("com.amazon.platform.fdrw.permission.RW_OWN");
        assertEquals(Collections.singletonList("10 /data/one com.example.app"), rows(APP));
        // RW_OWN only covers the URI naming the caller's own package.
        assertThrows(SecurityException.class, () -> rows(Uri.withAppendedPath(ALL, "com.example.other")));
    }

    @Test
    public void insertAddsCallersItemAndReplacesSamePath() {
        grant("com.amazon.platform.fdrw.permission.RW_OWN");
        callAsApp();

        insert("/data/one", null);
        assertEquals(Collections.singletonList("100 /data/one com.example.app"), rows(APP));

        // Inserting the same path again replaces the row instead of adding a second one.
        insert("/data/one", 5);
        assertEquals(Collections.singletonList("5 /data/one com.example.app"), rows(APP));
    }

    @Test
    public void insertRefusesBadValuesOtherPackagesAndAllItems() {
        callAsApp();

        // Accepted priorities lie from 1 to 100; 0 and 101 fall just outside.
        assertThrows(IllegalArgumentException.class, () -> insert("/data/one", 0));
        assertThrows(IllegalArgumentException.class, () -> insert("/data/one", 101));
        ContentValues noPath = new ContentValues();
        noPath.put("priority", 1);
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(APP, noPath));
        ContentValues owner = new ContentValues();
        owner.put("path", "/data/one");
        owner.put("owner", "com.example.app");
        // The owner comes from the caller's identity, so supplying it in the values is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(APP, owner));

        ContentValues values = new ContentValues();
        values.put("path", "/data/one");
        assertThrows(SecurityException.class,
                () -> resolver.insert(Uri.withAppendedPath(ALL, "com.example.other"), values));
        // Inserting needs a package in the URI; the bare items URI is unsupported.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(ALL, values));
        // The process name and the uid's package no longer agree, so the caller cannot be
        // identified.
        shadowOf(application.getPackageManager()).setPackagesForUid(10042, "com.example.other");
        assertThrows(IllegalStateException.class, () -> resolver.insert(APP, values));
        // Pid 1 matches no registered process, so again no caller can be resolved.
        ShadowBinder.setCallingPid(1);
        assertThrows(IllegalStateException.class, () -> resolver.insert(APP, values));
    }

    @Test
    public void deleteRemovesCallersSelectedThenAllItems() {
        grant("com.amazon.platform.fdrw.permission.READ_ALL");
        callAsApp();
        insert("/data/one", null);
        insert("/data/two", null);
        insert("/data/three", null);

        // The selection applies only within the caller's rows: one matches here, then a null
        // selection removes the remaining two.
        assertEquals(1, resolver.delete(APP, "path = ?", new String[]{"/data/two"}));
        assertEquals(2, resolver.delete(APP, null, null));
        assertEquals(Collections.singletonList(OWN_ROW), rows(ALL));
    }

    @Test
    public void deleteRefusesEscapingSelectionAndOtherPackages() {
        grant("com.amazon.platform.fdrw.permission.READ_ALL");
        callAsApp();
        insert("/data/one", null);

        // A selection that closes and reopens a parenthesis is expected to fail to parse instead
        // of widening the delete; the listing below confirms nothing was removed.
        assertThrows(SQLiteException.class, () -> resolver.delete(APP, "1) OR (1", null));
        // Deleting under the provider's own package is refused even with READ_ALL, so the own row
        // stays.
        assertThrows(SecurityException.class,
                () -> resolver.delete(Uri.withAppendedPath(ALL, "com.amazon.platform.fdrw"), null, null));
        assertEquals(Arrays.asList(OWN_ROW, "100 /data/one com.example.app"), rows(ALL));
    }

    @Test
    public void dumpPrintsEveryItem() throws IOException {
        writeConfig("fdrw.conf V1.0", "10 /data/one com.example.app");
        StringWriter out = new StringWriter();
        // Calls dump on the provider object itself, bypassing the resolver, so no permission is
        // granted first.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(ALL)) {
            client.getLocalContentProvider().dump(new FileDescriptor(), new PrintWriter(out, true), new String[0]);
        }

        // One line per row, each ending in a newline, with config rows before the own row.
        assertEquals("10 /data/one com.example.app\n" + OWN_ROW + "\n", out.toString());
    }
}
