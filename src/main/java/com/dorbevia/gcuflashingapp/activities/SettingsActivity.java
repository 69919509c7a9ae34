/*
 * Lets the user choose categories kept in a local SQLite "category" table, which is synced by name
 * with a list fetched from the server. onCreate opens the database, binds the categories list to
 * the adapter, and calls fetchCategories. Its Volley response inserts new categories and deletes
 * local rows the server no longer names. Its request-finished listener then reloads the list or
 * closes the screen on error. Item taps and the select-all image write isselected straight to the
 * table, and the select-all image's tag (1 or 0) records whether every row is selected. The static
 * database, dbHelper and context are set in onCreate and also serve the static findCategory.
 */
package com.dorbevia.gcuflashingapp.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.config.adapter.CategoryAdapter;
import app.config.db.DatabaseHelper;
import app.flash.model.Category;

import com.dorbevia.gcuflashingapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user picks categories. The list is synced from the server into the local SQLite
 * "category" table, and each row's isselected flag holds the choice. It finishes with RESULT_OK
 * after a save, or RESULT_CANCELED when leaving by back.
 */
public class SettingsActivity extends AppCompatActivity {
	private RecyclerView recyclerView;
	/**
	 * Preference key that a successful save sets to true; handleBack lets the user leave by back
	 * only once it is true.
	 */
	public static final String POPUP_STATUS = "POPUP_STATUS";
	public CategoryAdapter categoryAdapter;
	public List<Category> categories;
	/**
	 * Static so that the static findCategory can reach the same helper and database that onCreate
	 * opens.
	 */
	public static DatabaseHelper dbHelper;
	public static SQLiteDatabase database;
	public static Context context;
	ProgressDialog progressDialog;
	/**
	 * Counts failed fetch attempts, from a network error or a JSONException; any nonzero value
	 * makes the finish listener close the screen.
	 */
	int errorCount;
	private ImageView selectAllImage;
	/**
	 * Becomes true on the first item tap or select-all tap; from then on, back shows a warning
	 * instead of leaving.
	 */
	private boolean selectAllTouched;

	/**
	 * Inserts only when no row has this name and type, so repeated fetches add no duplicates and
	 * an existing row keeps its stored isselected, even though fetched categories arrive with
	 * selected 0.
	 */
	private void saveCategory(Category category) {
		String myQuery = "select * from category where categoryname=? AND categorytype=?";
		String catName = category.getName();
		String catType = category.getType();
		String[] args = new String[] { catName, catType };
		Cursor cursor = database.rawQuery(myQuery, args);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("categoryname", category.getName());
				values.put("categorytype", category.getType());
				values.put("isselected", category.getSelected());
				database.insert("category", null, values);
				Log.v("TAG addRecordCatInfo", "Record added successfully");
				values.clear();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * Four outcomes: after any change the warning dialog shows and the screen stays; if nothing
	 * was ever saved a toast asks for a save; if something was saved and at least one row is
	 * selected the screen finishes with RESULT_CANCELED; otherwise a toast asks for a selection.
	 */
	private void handleBack() {
		String toastText;
		if (!selectAllTouched) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean popupStatus = prefs.getBoolean(SettingsActivity.POPUP_STATUS, false);
			if (popupStatus == false) {
				toastText = "SAVE at least one category";
			} else {
				if (noneSelected() == false) {
					Intent goBack = new Intent();
					setResult(RESULT_CANCELED, goBack);
					finish(); // close the activity
					return;
				} else {
					toastText = "Select at least ONE category";
				}
			}
			Toast.makeText(SettingsActivity.this, toastText, Toast.LENGTH_SHORT).show();
		} else {
			// Built on the static context, which onCreate sets to this activity; the dialog is not
			// cancelable, so only its Ok button dismisses it.
			final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.context).create();
			dialog.setTitle("Warning");
			dialog.setMessage("For applying new changes, tap on SAVE button.");
			dialog.setCancelable(false);
			dialog.setIcon(R.drawable.warning);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do
				}
			});
			dialog.show();
		}
	}

	/**
	 * The where clause matches on categorytype alone, so every row sharing that type gets the new
	 * isselected value, whatever its name.
	 */
	private void updateSelected(Category category, int isSelected) {

		ContentValues values = new ContentValues();
		values.put("isselected", isSelected);

		String myQuery = "categorytype=?";
		String[] args = new String[]{category.getType()};
		database.update("category", values, myQuery, args);
		Log.v("TAG Update Result", "Record Updated succesfully");
		values.clear();
	}

	/**
	 * An empty table returns false, so the select-all image is never marked when there are no
	 * categories; otherwise it counts unselected rows, e.g. flags 1, 1, 0 give nr 1 and return
	 * false.
	 */
	private boolean allCategoriesSelected() {
		Cursor c = database.query("category", new String[]{"id", "categoryname", "categorytype", "isselected"}, null, null, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			return false;
		}

		int nr = 0;
		if (c.moveToFirst()) {
			do {
				int sel = c.getInt(c.getColumnIndex("isselected"));
				if (sel == 0) {
					nr++;
				}
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		return nr == 0;
	}

	/**
	 * Counts rows with isselected 1; an empty table also gives nr 0 and returns true, so save is
	 * refused when no categories exist.
	 */
	private boolean noneSelected() {
		boolean none;
		Cursor c = database.query("category", new String[]{"id", "categoryname", "categorytype", "isselected"}, null, null, null, null, null);
		int nr = 0;
		if (c.moveToFirst()) {
			do {
				int sel = c.getInt(c.getColumnIndex("isselected"));
				if (sel == 1) {
					nr++;
				}
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		none = (nr == 0);
		return none;
	}


	/**
	 * Deletes a Category from the SQLite database, if it is stored there.
	 *
	 * @param name is the name of the Category to delete.
	 */
	private void deleteCategory(String name) {
		String myQuery = "select * from category where categoryname=?";
		String[] args = new String[]{name};
		Cursor cursor = database.rawQuery(myQuery, args);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				String whereClause = "categoryname=?";
				String[] whereArgs = new String[]{name};
				database.delete("category", whereClause, whereArgs);
				Log.v("TAG ** Delete Category", "Deleted: " + name);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Compares the list of categories from SQLite database with the list
	 * received from the server.
	 *
	 * @param serverNames is the list of category names received from the server.
	 * @return a list containing the names of the categories stored locally
	 * that are missing from the received list.
	 */
	private ArrayList<String> getCategoriesMissingFrom(ArrayList<String> serverNames) {
		// Gathers every local name first, then strikes out each name the server sent; e.g. local
		// A, B, C against server A, C leaves [B].
		Cursor c = database.query("category", new String[]{"id", "categoryname", "categorytype", "isselected"}, null, null, null, null, null);
		ArrayList<String> missing = new ArrayList<>();
		if (c.moveToFirst()) {
			do {
				String catName = c.getString(c.getColumnIndex("categoryname"));
				missing.add(catName);
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}

		if (missing.size() != 0) {
			for (int i = 0; i < missing.size(); i++) {
				for (int j = 0; j < serverNames.size(); j++) {
					if (missing.contains(serverNames.get(j))) {
						missing.remove(serverNames.get(j));
					}
				}
			}
		}
		System.out.println(missing.size());
		for (int i = 0; i < missing.size(); i++) {
			System.out.println(missing.get(i));
		}
		return missing;
	}

	/**
	 * Reads every row with the given type; when several rows share it, each pass overwrites the
	 * fields, so the last row read wins, and with no match the Category keeps its default fields.
	 */
	public static Category findCategory(String type) {
		Category category = null;
		// Opens the database through the static context when the helper has not been created yet.
		if (dbHelper == null) {
			// intra aici, cand creez aici baza de date

			dbHelper = new DatabaseHelper(SettingsActivity.context);
			database = dbHelper.getWritableDatabase();

			findCategory(type);

		} else {
			category = new Category();
			String selectQuery = "SELECT * FROM category WHERE categorytype=?";
			String[] args = new String[]{type};
			Cursor cursor = database.rawQuery(selectQuery, args);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						category.setName(cursor.getString(cursor.getColumnIndex("categoryname")));
						category.setSelected(cursor.getInt(cursor.getColumnIndex("isselected")));
						category.setType(cursor.getString(cursor.getColumnIndex("categorytype")));
					} while (cursor.moveToNext());
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return category;
	}

	/**
	 * Appends rows to the categories field, the same list the adapter was built with, so
	 * notifyDataSetChanged afterwards shows them; the list is not cleared first.
	 */
	private List<Category> loadCategories() {
		Cursor c = database.query("category", new String[]{"id", "categoryname", "categorytype", "isselected"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				Category category = new Category();
				category.setName(c.getString(c.getColumnIndex("categoryname")));
				category.setType(c.getString(c.getColumnIndex("categorytype")));
				category.setSelected(c.getInt(c.getColumnIndex("isselected")));
				categories.add(category);
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		return categories;
	}

	private void fetchCategories() {
		// spinning wheel cat venim aici

		progressDialog.setTitle("Please wait ...");
		progressDialog.setMessage("Fetching Categories");
		progressDialog.setCancelable(false);
		// Not cancelable, so it stays up until the request-finished listener or an error path
		// dismisses it.
		progressDialog.show();

		// The endpoint is appended to MainActivity.serverUrl.
		String url = MainActivity.serverUrl + "getCategoryName";
		Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					final ArrayList<String> serverCategories = new ArrayList<>();
					// Expects a JSON array of objects with categoryName and catCode; an empty
					// array returns at once, so the table is left as it was and nothing is
					// deleted.
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() == 0) return;
					Log.v("TAG getCategoryName:", " Response -->" + response);
					for (int arrayCounter = 0; arrayCounter < jsonArray.length(); arrayCounter++) {
						JSONObject obj = jsonArray.getJSONObject(arrayCounter);
						// creez o categorie
						Category category = new Category();
						String catName = obj.getString("categoryName");
						category.setName(catName);
						category.setType(obj.getString("catCode"));
						// New rows start unselected; saveCategory leaves rows that already exist
						// untouched.
						category.setSelected(0);
						saveCategory(category);
						serverCategories.add(obj.getString("categoryName"));
					}
					// Deletion runs only after all inserts and matches by name, so a local row is
					// removed only when its name is absent from the whole response.
					ArrayList<String> missing = getCategoriesMissingFrom(serverCategories);
					if (missing.size() == 0) return;
					for (int i = 0; i < missing.size(); i++) {
						deleteCategory(missing.get(i));
					}
				} catch (JSONException ex) {
					// A malformed response counts as an error, so the finish listener shows the
					// connection toast and closes the screen.
					errorCount++;
					if (progressDialog.isShowing()) progressDialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorCount++;
				if (progressDialog.isShowing()) progressDialog.dismiss();
			}
		});
		// 50000 ms timeout, one retry, backoff multiplier 1.0.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
		// A new queue is created for each fetch and stopped again by the finish listener.
		RequestQueue rq = Volley.newRequestQueue(SettingsActivity.this.getApplicationContext());
		rq.add(stringRequest);
		// Runs once the request is done, after success or error, and decides between loading the
		// list and finishing the screen.
		rq.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
			@Override
			public void onRequestFinished(Request<String> request) {
				// errorCount is reset only in onCreate.
				// The queue's only request is done, so its threads stop.
				rq.stop();
				if (errorCount == 0) {
					// The tag follows the table as the server left it.
					if (allCategoriesSelected() == true) {
						selectAllImage.setImageResource(R.drawable.ic_done_black_24dp);
						selectAllImage.setTag(1);
						Toast.makeText(SettingsActivity.this, "Previously you selected ALL categories", Toast.LENGTH_SHORT).show();
					} else {
						selectAllImage.setTag(0);
					}
					loadCategories();
					categoryAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(SettingsActivity.this, "Can't load categories\nPlease check Internet connection & try again.", Toast.LENGTH_LONG).show();
					SettingsActivity.this.finish();
				}
				if (progressDialog.isShowing()) progressDialog.dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = SettingsActivity.this;

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		selectAllImage = (ImageView) findViewById(R.id.imageViewSelectAll);

		// The database must be open before fetchCategories and allCategoriesSelected below query
		// it.
		dbHelper = new DatabaseHelper(this);
		database = dbHelper.getWritableDatabase();
		categories = new ArrayList<>();
		categoryAdapter = new CategoryAdapter(categories);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(categoryAdapter);
		// Reset on each opening so that select-all starts in its off state in the adapter.
		CategoryAdapter.selectAllFlag = false;

		progressDialog = new ProgressDialog(SettingsActivity.context);
		// Reset here so a failure from an earlier opening does not close this one.
		errorCount = 0;
		this.selectAllTouched = false;

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The fetch is asynchronous. The tag set below reflects the table as it was before the
		// server response arrives; the fetch sets it again when it is done.
		fetchCategories();

		if (allCategoriesSelected() == true) selectAllImage.setTag(1);
		else selectAllImage.setTag(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu2, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// POPUP_STATUS is written back only when it is already true, so this step never turns a
		// pending save into a done one.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean popupStatus = prefs.getBoolean(SettingsActivity.POPUP_STATUS, false);
		if (popupStatus == true) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(SettingsActivity.POPUP_STATUS, true);
			editor.apply();
		}

		SharedPreferences.Editor editor;
		// ALLCHECK records whether the tag is 1 when the screen goes away, whether by save, back,
		// or the finish after a failed fetch.
		if (selectAllImage.getTag().equals(1)) {
			editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("ALLCHECK", true);
		} else {
			editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("ALLCHECK", false);
		}
		editor.apply();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				handleBack();
				break;

			case R.id.action_save:
				// Saving is refused while no row is selected.
				if (noneSelected() == true) {
					Toast.makeText(SettingsActivity.this, "You have to select at least one category", Toast.LENGTH_LONG).show();
				} else {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					// Marks that a save has happened, which handleBack requires before letting the
					// user leave by back.
					editor.putBoolean(SettingsActivity.POPUP_STATUS, true);
					editor.apply();
					if (selectAllImage.getTag().equals(1)) {
						editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putBoolean("ALLCHECK", true);
					} else {
						editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putBoolean("ALLCHECK", false);
					}
					editor.apply();

					CategoryAdapter.useGlobalSelection = false;

					Intent goBack = new Intent();
					setResult(RESULT_OK, goBack);

					// The database and helper are closed before finish, once the result is set.
					if (database.isOpen()) {
						database.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}
					finish();
				}
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on each resume; the handler reads and writes the database directly rather than the
		// list items.
		categoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
			                                       @Override
			                                       public void onItemClick(final int position, View v) {
				                                       if (selectAllTouched == false) {
					                                       selectAllTouched = true;
				                                       }

				                                       Log.i("Clicked = ", " Clicked on Item " + position);

				                                       Category category = categories.get(position);

				                                       // The current state comes from the table, not from
				                                       // the list item, so the toggle follows what is
				                                       // stored: 0 becomes 1 with the black check, and 1
				                                       // becomes 0 with the white one.
				                                       Category cat = SettingsActivity.findCategory(category.getType());
				                                       if (cat.getSelected() == 0) {
					                                       ImageView image = (ImageView) v.findViewById(R.id.imageView);
					                                       image.setImageResource(R.drawable.ic_done_black_24dp);
					                                       updateSelected(category, 1);
				                                       } else if (cat.getSelected() == 1) {
					                                       ImageView image = (ImageView) v.findViewById(R.id.imageView);
					                                       image.setImageResource(R.drawable.ic_done_white_24dp);
					                                       updateSelected(category, 0);
				                                       }

				                                       // Recomputed after each tap, so tapping the last
				                                       // unselected row turns select-all on and unselecting
				                                       // any row turns it off.
				                                       if (allCategoriesSelected() == true) {
					                                       selectAllImage.setTag(1);
					                                       selectAllImage.setImageResource(R.drawable.ic_done_black_24dp);
				                                       } else {
					                                       selectAllImage.setTag(0);
					                                       selectAllImage.setImageResource(R.drawable.ic_done_white_24dp);
				                                       }
			                                       }
		                                       }
		);
	}

	/**
	 * Toggles on the tag: 1 clears every category, any other value selects every category, and
	 * each branch writes each list entry through updateSelected, which matches on type.
	 */
	public void selectAllClick(View v) {
		selectAllTouched = true;

		if (selectAllImage.getTag() == null) { // nu a fost niciodata atins
			selectAllImage.setImageResource(R.drawable.ic_done_black_24dp);
			selectAllImage.setTag(1);

			for (int i = 0; i < categories.size(); i++)
				updateSelected(categories.get(i), 1);

			// Static adapter flags are set for the adapter to read when rows are redrawn;
			// selectAllFlag matches the new tag.
			CategoryAdapter.useGlobalSelection = true;
			CategoryAdapter.selectAllFlag = true;
		} else {
			if (selectAllImage.getTag().equals(1)) {
				selectAllImage.setTag(0);
				selectAllImage.setImageResource(R.drawable.ic_done_white_24dp);

				for (int i = 0; i < categories.size(); i++)
					updateSelected(categories.get(i), 0);

				CategoryAdapter.useGlobalSelection = true;
				CategoryAdapter.selectAllFlag = false;
			} else {
				selectAllImage.setTag(1);
				selectAllImage.setImageResource(R.drawable.ic_done_black_24dp);

				for (int i = 0; i < categories.size(); i++)
					updateSelected(categories.get(i), 1);

				CategoryAdapter.useGlobalSelection = true;
				CategoryAdapter.selectAllFlag = true;
			}
		}

		// Rows are redrawn so their checks follow the new selection.
		categoryAdapter.notifyDataSetChanged();
	}
}
