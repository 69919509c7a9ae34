/*
 * Runs the app end to end on a private copy of the release server's data and checks what a
 * category sync leaves behind: database rows, downloaded files, the status banner and the stored
 * sync date. Each test first calls saved(), which copies the data, builds the AppHost and seeds
 * the selected categories, and only then starts the host. Later steps edit the copied server data
 * with serverData() and sync again. Between steps the tests read results through rows(), files()
 * and banner().
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.launcher.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import app.config.db.DatabaseHelper;
import releaseserver.ReleaseServer;
import unit.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    /**
     * A fresh folder per test, deleted afterwards, so edits made through serverData() never reach
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private File data;

    /**
     * Relies on saved() having set host; every test here calls it before anything else.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    /** The app with the given categories saved in Settings, on a copy of the shipped server data. */
    private void saved(String... catCodes) throws Exception {
        // Files.walk yields each directory before its contents, so createDirectories always runs
        // before a file is copied into it. For example, from/releases.csv lands at
        // data/releases.csv.
        data = tmp.newFolder("data");
        Path from = ReleaseServer.DEFAULT_DATA_DIR.toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        // The host must exist before db(), because the database helper needs host.app as its
        // context.
        host = new AppHost(data, new Unit());
        SQLiteDatabase db = db();
        for (String code : catCodes) {
            ContentValues category = new ContentValues();
            category.put("categoryname", code + " category");
            category.put("categorytype", code);
            // Marks the category as chosen; for code "GC" the row is ("GC category", "GC", 1), and
            // the sync tests expect only these categories' products to be fetched.
            category.put("isselected", 1);
            db.insert("category", null, category);
        }
        // commit() writes synchronously, so the value is stored before host.start() runs.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("POPUP_STATUS", true).commit();
    }

    /**
     * Opens a new helper on each call; all reads and writes in the tests go through it.
     */
    private SQLiteDatabase db() {
        return new DatabaseHelper(host.app).getWritableDatabase();
    }

    /** Rows of a query, one "a,b,c" line each. */
    private String rows(String sql) {
        // Joins the columns with commas and ends each row with a newline, e.g. "GC510,1\n"; an
        // empty result gives "", and a null cell appends as "null".
        StringBuilder text = new StringBuilder();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    text.append(i > 0 ? "," : "").append(c.getString(i));
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Resolves against the app's internal files directory, where the assertions expect downloaded
     * release files.
     */
    private File files(String path) {
        return new File(host.app.getFilesDir(), path);
    }

    /** Edits a data file of the server copy: replaceAll(regex, replacement). */
    private void serverData(String file, String from, String to) throws Exception {
        // Reads the whole file as UTF-8, applies String.replaceAll, and writes it back. The
        // replacement may use group references such as $1.
        Path path = new File(data, file).toPath();
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Combines the label text with the background colour; Integer.toHexString of an ARGB int with
     * a nonzero alpha gives eight digits, as in ff43a047.
     */
    private String banner() {
        return ((TextView) host.main().findViewById(R.id.releaseStatuslable)).getText() + " "
                + Integer.toHexString(((ColorDrawable) host.main().findViewById(R.id.relativeLayoutDownloadStatusView).getBackground()).getColor());
    }

    @Test
    public void syncStoresSelectedCategoryData() throws Exception {
        saved("GC");
        host.start();
        assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
        assertEquals("GC510,GC510-P01,3,01000203,CUST01\n", rows("select prod_id, pcb_id, prod_revision, pcbp_byte_info, customer_code from sgut_pcbpid_info"));
        assertEquals("GC510_GC510-P01_CUST01,GC510 Genset Controller\n", rows("select * from sgut_alternative_name"));
        assertTrue(rows("select file_type_name, file_type_sequence, file_type_extension from sgut_filetype_info").contains("FIRMWARE,1,HEX\n"));
        assertTrue(rows("select customer_name, customer_code from sgut_customer").contains("fieldtech,CUST01\n"));
        assertEquals("GC510,GC510-P01,DEVICE MAP,1\nGC510,GC510-P01,FIRMWARE,1\n",
                rows("select prod_id, pcb_id, file_type_name, release_file_revision from sgut_release where file_type_name in ('FIRMWARE','DEVICE MAP') order by file_type_name"));
        assertTrue(files("GC510/GC510-P01/CUST01/FIRMWARE/GC510_R3.hex").isFile());
        assertTrue(files("GC510/GC510-P01/CUST01/DEVICE MAP/GC510_DeviceMap.xml").isFile());
        // Only GC was selected, so no AM320 folder may appear.
        assertFalse(files("AM320").exists());
        assertNull(host.dialog());
        assertEquals("Release data is up to date ff43a047", banner());
        // Compares with today's date in dd-MMM-yyyy, the format the app stores under "Date".
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()),
                host.app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getString("Date", null));
    }

    @Test
    public void laterSyncsUpdateAddAndDeleteReleases() throws Exception {
        // Two categories are synced, yet only one success toast may be shown.
        saved("GC", "AM");
        host.start();
        assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
        // Two products downloaded, one message.
        assertEquals(1, shadowOf(host.app).getShownToasts().stream()
                .filter(toast -> "Data downloaded successfully".equals(ReflectionHelpers.getField(shadowOf(toast), "text"))).count());
        assertTrue(files("AM320/AM320-P01/CUST01/FIRMWARE").list().length > 0);
        // Another customer's release of the same PCB, which this sync does not know.
        Files.createDirectories(files("AM320/AM320-P01/CUST02/FIRMWARE").toPath());
        Files.write(files("AM320/AM320-P01/CUST02/FIRMWARE/AM320_R1.hex").toPath(), "x".getBytes());
        // Sets the GC510 firmware revision to 99 and inserts a new EXTRA release line right after
        // it, e.g. "GC510,GC510-P01,FIRMWARE,3" becomes "...FIRMWARE,99\nGC510,GC510-P01,EXTRA,1".
        serverData("releases.csv", "(GC510,GC510-P01,FIRMWARE),\\d+", "$1,99\nGC510,GC510-P01,EXTRA,1");
        Files.createDirectories(new File(data, "releases/GC510/GC510-P01/CUST01/EXTRA").toPath());
        Files.write(new File(data, "releases/GC510/GC510-P01/CUST01/EXTRA/extra.txt").toPath(), "x".getBytes());
        // With (?m), ^ and $ match each line, so every AM320 line is blanked.
        serverData("releases.csv", "(?m)^AM320,.*$", "");
        resync();
        // Expects the AM320 rows to be gone, the firmware revision to be updated and EXTRA to be
        // added.
        assertEquals("GC510,DEVICE MAP,1\nGC510,EXTRA,1\nGC510,FIRMWARE,99\n",
                rows("select prod_id, file_type_name, release_file_revision from sgut_release where file_type_name in ('FIRMWARE','DEVICE MAP','EXTRA') or prod_id='AM320' order by file_type_name"));
        assertTrue(files("GC510/GC510-P01/CUST01/EXTRA/extra.txt").isFile());
        // The CUST01 files of the removed product are deleted, but the CUST02 file written above
        // survives.
        assertFalse(files("AM320/AM320-P01/CUST01").exists());
        assertTrue(files("AM320/AM320-P01/CUST02/FIRMWARE/AM320_R1.hex").isFile());
    }

    private void resync() {
        // Clears the toasts from the first sync before waiting again for the same text.
        ShadowToast.reset();
        host.main().fetchCategories();
        assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
    }

    @Test
    public void failingCallOffersRetry() throws Exception {
        saved("GC");
        // Turns the firmware revision into a non-numeric value, e.g. ",3" becomes ",x3", so the
        // fetch fails and no date is stored.
        serverData("releases.csv", "(GC510,GC510-P01,FIRMWARE),(\\d+)", "$1,x$2");
        host.start();
        assertTrue(host.screen(), host.waitForText("Data not fetched", 30000));
        assertTrue(banner(), banner().startsWith("Release data not fetched."));
        assertNull(host.app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getString("Date", null));
        // Strips only the inserted x, restoring the original number before RETRY.
        serverData("releases.csv", ",x(\\d)", ",$1");
        host.tap("RETRY");
        assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
        assertEquals("Release data is up to date ff43a047", banner());
    }

    @Test
    public void bannerFollowsDataDateOnOfflineStart() throws Exception {
        saved("GC");
        // A release row must exist, or the banner reports that there is no release data instead of
        // following the date.
        ContentValues release = new ContentValues();
        release.put("prod_id", "GC510");
        release.put("pcb_id", "GC510-P01");
        release.put("file_type_name", "FIRMWARE");
        release.put("release_file_revision", 1);
        db().insert("sgut_release", null, release);
        String[] dates = {"01-Jan-2020", new SimpleDateFormat("dd-MMM-yyyy").format(new Date()), "01-Jan-2999"};
        String[] banners = {"Release data is old. Please sync to get the latest data. fffb8c00", "Release data is up to date ff43a047", "Release data is up to date ff43a047"};
        // No active network means the app works offline, so the banner depends only on the stored
        // date.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < dates.length; i++) {
            host.app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).edit().putString("Date", dates[i]).commit();
            // The first date is checked at launch; each later date is checked by fetching
            // categories again. A date in the future still counts as up to date.
            if (i == 0) {
                host.start();
            } else {
                host.main().fetchCategories();
            }
            assertEquals(dates[i], banners[i], banner());
        }
        // With no releases left, the offline banner changes to "No release data." and the
        // no-connection message shows.
        db().delete("sgut_release", null, null);
        host.main().fetchCategories();
        assertTrue(banner(), banner().startsWith("No release data.") && host.screen().contains("No Internet Connection"));
    }
}
