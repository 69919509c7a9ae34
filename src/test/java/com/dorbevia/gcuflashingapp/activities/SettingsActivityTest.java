/*
 * Tests the category settings screen by driving an AppHost and checking the visible text, the
 * category table read through DatabaseHelper and which rows draw the tick icon together. Most
 * tests enter through openSettings; a test that must seed the database first builds its host by
 * hand, and tearDown stops whichever host was made.
 */
package com.dorbevia.gcuflashingapp.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.launcher.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.db.DatabaseHelper;
import unit.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/** Starts the app on the shipped data, taps YES on the first-run prompt and waits for the list. */
	private SettingsActivity openSettings() throws Exception {
		host = new AppHost();
		host.start();
		host.tap("YES");
		SettingsActivity settings = (SettingsActivity) host.current();
		// Waits up to 30 s for at least two categories, the GC and AM rows the later assertions
		// name.
		assertTrue(host.screen(), host.waitFor(() -> settings.categories.size() >= 2, 30000));
		return settings;
	}

	/** isselected of each category row, by code, then the ticks shown, e.g. "GC=1 AM=0 ticks 10". */
	private String selection() {
		StringBuilder text = new StringBuilder();
		RecyclerView list = host.current().findViewById(R.id.recycler_view);
		// Lays the list out at a fixed 480 by 2000 so the RecyclerView creates the row views the
		// loop reads.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		StringBuilder ticks = new StringBuilder("ticks ");
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView icon = list.getChildAt(i).findViewById(R.id.imageView);
			// The Robolectric shadow records the resource a drawable came from, so 1 means the row
			// shows ic_done_black_24dp.
			ticks.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_done_black_24dp ? 1 : 0);
		}
		// Ordering by id fixes the order of the codes, so the expected strings can list them by
		// position.
		try (Cursor c = new DatabaseHelper(host.app).getReadableDatabase().rawQuery("select categorytype, isselected from category order by id", null)) {
			while (c.moveToNext()) {
				text.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
			}
		}
		return text.append(ticks).toString();
	}

	@Test
	public void pickAndSaveCategoryStartsSync() throws Exception {
		SettingsActivity settings = openSettings();
		String screen = host.screen();
		assertTrue(screen, screen.contains("Genset Controllers (GC)") && screen.contains("Mains Failure Controllers (AM)"));
		// Taps on row 0 toggle GC: selected, cleared, then selected again before saving; AM is
		// never touched.
		host.row(0);
		assertEquals("GC=1 AM=0 ticks 10", selection());
		host.row(0);
		assertEquals("GC=0 AM=0 ticks 00", selection());
		host.row(0);
		host.menu("action_save");
		// Saving a selection stores POPUP_STATUS as true, finishes with RESULT_OK and returns to
		// the main screen, where the download must finish within 60 s.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(SettingsActivity.POPUP_STATUS, false));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertSame(host.main(), host.current());
		assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
	}

	@Test
	public void backAndSaveRules() throws Exception {
		openSettings();
		// With nothing selected, back asks for a save, and save refuses and stays on settings.
		host.back();
		assertTrue(host.screen().contains("SAVE at least one category"));
		host.menu("action_save");
		assertTrue(host.screen().contains("You have to select at least one category"));
		assertTrue(host.current() instanceof SettingsActivity);
		// After AM is selected, back warns about unsaved changes and Ok keeps the screen open.
		host.row(1);
		host.back();
		assertTrue(host.screen(), host.screen().contains("For applying new changes, tap on SAVE button."));
		host.tap("Ok");
		assertTrue(host.current() instanceof SettingsActivity);
		host.menu("action_save");
		assertTrue(host.waitForText("Data downloaded successfully", 60000));
		// Reopening settings and leaving without changes gives RESULT_CANCELED.
		host.click("imageViewSetting");
		SettingsActivity again = (SettingsActivity) host.current();
		assertTrue(host.waitFor(() -> again.categories.size() >= 2, 30000));
		host.back();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertSame(host.main(), host.current());
	}

	@Test
	public void selectAllTicksAndClearsAll() throws Exception {
		openSettings();
		host.row(1);
		// With only AM selected, select-all ticks both rows; a second tap, with all ticked, clears
		// both.
		host.click("imageViewSelectAll");
		assertEquals("GC=1 AM=1 ticks 11", selection());
		host.click("imageViewSelectAll");
		assertEquals("GC=0 AM=0 ticks 00", selection());
	}

	@Test
	public void categoryNoLongerOnServerIsDeleted() throws Exception {
		host = new AppHost();
		// The selected OC row goes in before start so it exists when categories load; afterwards
		// only unselected GC and AM remain.
		SQLiteDatabase db = new DatabaseHelper(host.app).getWritableDatabase();
		ContentValues old = new ContentValues();
		old.put("categoryname", "Old Controllers");
		old.put("categorytype", "OC");
		old.put("isselected", 1);
		db.insert("category", null, old);
		host.start();
		host.tap("YES");
		assertTrue(host.waitFor(() -> ((SettingsActivity) host.current()).categories.size() >= 2, 30000));
		assertEquals("GC=0 AM=0 ticks 00", selection());
		assertFalse(host.screen().contains("Old Controllers"));
	}

	@Test
	public void serverDownClosesScreen() throws Exception {
		host = new AppHost();
		host.start();
		// Stopping the server before YES makes the category load fail, which must be reported
		// before returning to the main activity.
		host.server.stop();
		host.tap("YES");
		assertTrue(host.screen(), host.waitForText("Can't load categories", 30000));
		assertSame(host.main(), host.current());
	}
}
