/*
 * Keeps a local SQLite copy of PCB, file-type, customer and release metadata in step with a
 * server, and downloads and unpacks release archives into per-product folders under a base path. A
 * sync starts at fetchProductPcbs and runs as a chain of Volley callbacks: PCB info, then
 * file-type sequences, then customer details, then the release comparison, each stage started from
 * the previous stage's success handler. The release stage sends the locally stored releases and
 * the selected category codes, applies the server's delta lists or full list to the release table,
 * and gathers product ids whose archives are then fetched on a separate queue and extracted. Every
 * failure goes through handleError, which deletes the release rows written during the sync, raises
 * a shared error count that the finished listeners read, and shows a retry dialog.
 * getAlternativeName, getProductValue and loadReleases read the same tables back for callers.
 */
package app.sync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.flash.model.Category;
import app.flash.model.FileInfo;
import app.flash.model.ProductInfo;
import app.flash.model.Revision;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.ByteArrayRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync state lives in instance fields, so one instance drives one sync at a time. fetchProductPcbs
 * must run before anything can reach handleError, because it creates the three rollback lists that
 * handleError walks.
 */
public class DataSyncManager {

    private static final int BUFFER_SIZE = 4096;
    private MainActivity activity;
    /**
     * Carries the three metadata GETs (PCB info, file-type sequence, customer details). Each is
     * enqueued only from the previous one's success handler, so they run one after another rather
     * than in parallel.
     */
    private RequestQueue metadataQueue;
    /**
     * Carries only archive downloads, so the finished listener registered in downloadRelease is
     * notified once per download request.
     */
    private RequestQueue downloadQueue;
    /**
     * Carries the getAllRelease request. Its finished listener starts the downloads, so that stage
     * cannot begin until the release comparison has completed or failed.
     */
    private RequestQueue releaseListQueue;
    /**
     * Incremented by handleError and read by both finished listeners to pick between the success
     * ending and the error ending. Only the constructor sets it to zero.
     */
    private int errorCount;
    /**
     * Built once and reused for every error; handleError checks isShowing so repeated errors in
     * one sync do not stack several dialogs.
     */
    private AlertDialog retryDialog;
    private SQLiteDatabase database;

    /**
     * Snapshot of sgut_release taken when the release request is built. Whether it is empty
     * decides if the response is read as a full server list or as delta lists.
     */
    private List<Revision> releaseList;
    /**
     * Product ids whose archives must be downloaded, in order of first appearance in the server
     * response. contains checks keep each id once; after the constructor nothing in this class
     * clears it, so the count compared in the download listener covers every id gathered by this
     * instance.
     */
    private ArrayList<String> pendingProductIds;
    /**
     * Counts archives written and handed to unzipRelease; the download listener compares it with
     * pendingProductIds.size() to tell that every download has been processed.
     */
    private int downloadedCount;
    /**
     * Rows inserted from a full server list during this sync, kept so handleError can delete them
     * again. fetchProductPcbs recreates this list and the two below at the start of each sync.
     */
    private ArrayList<Revision> serverListReleases;
    /**
     * Rows inserted from the newlyAddedProdIdList delta, kept for rollback in handleError.
     */
    private ArrayList<Revision> newlyAddedReleases;
    /**
     * Rows whose revision was updated from the updatedProdIdList delta; on rollback handleError
     * deletes them outright instead of restoring the old revision.
     */
    private ArrayList<Revision> updatedReleases;
    /**
     * Set when the server answers the release request with an empty object; it keeps the release
     * finished listener from showing either of its success toasts. Only the constructor sets it
     * back to false.
     */
    private boolean noDataFound;
    /**
     * Last product id seen while walking one server list, used to skip the pending-id check for
     * consecutive entries of the same product. NO marks that no entry of the current list has been
     * seen yet.
     */
    private String lastProductId;
    private String basePath;
    /**
     * Path of the most recent archive written by downloadRelease: a file under basePath named with
     * a leading dot, the product id and .zip.
     */
    private String downloadZipPath;
    /**
     * Result of the last successful getAlternativeName lookup, returned again when a later lookup
     * matches nothing.
     */
    private String lastAlternativeName = "";

    /**
     * Creates three separate Volley queues so each finished listener only hears about requests of
     * its own stage, and builds the retry dialog from the same context once for reuse.
     */
    public DataSyncManager(Context context, MainActivity activity, SQLiteDatabase database, String basePath) {
        this.activity = activity;
        this.database = database;
        this.basePath = basePath;
        this.metadataQueue = Volley.newRequestQueue(context);
        this.releaseListQueue = Volley.newRequestQueue(context);
        this.downloadQueue = Volley.newRequestQueue(context);
        this.errorCount = 0;
        this.pendingProductIds = new ArrayList<>();
        this.downloadedCount = 0;
        this.noDataFound = false;
        this.lastProductId = "NO";
        this.retryDialog = new AlertDialog.Builder(context).create();
    }

    /**
     * Stores a display name for a key in sgut_alternative_name, keeping the name in the
     * file_type_sequence column that getAlternativeName reads back. Inserts when no row carries
     * that prod_id; otherwise overwrites the name on every row with that prod_id. fetchProductPcbs
     * passes a composite key such as P1_B2_C3 built from product, PCB and customer code.
     */
    private void upsertAlternativeName(String productKey, String displayName) {
        String[] params = {productKey};
        Cursor cursor = database.rawQuery("select * from sgut_alternative_name where prod_id=?", params);
        if (cursor.getCount() == 0) {
            String[] secondParams = {productKey, displayName};
            Cursor existingCursor = database.rawQuery("select * from sgut_alternative_name where prod_id=? AND file_type_sequence=?", secondParams);
            if (existingCursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("prod_id", productKey);
                values.put("file_type_sequence", displayName);
                database.insert("sgut_alternative_name", null, values);
                Log.v("TAG addAlterNamesRecord", "Record added successfully");
                values.clear();
            }
            if (!existingCursor.isClosed()) {
                existingCursor.close();
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("file_type_sequence", displayName);
            Log.v("TAG Update alternate", "Record Updated successfully");
            String[] updateParams = {productKey};
            database.update("sgut_alternative_name", values, "prod_id=?", updateParams);
            values.clear();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Matches customers by customer_code. An unknown code is inserted with id, name, password and
     * code; for a known code only the password is rewritten, and only when it differs from the
     * stored one, so the name and id of an existing customer are left as they are.
     */
    private void upsertCustomer(ProductInfo productInfo) {
        String[] params = {productInfo.getCustomerCode()};
        Cursor cursor = database.rawQuery("select * from sgut_customer where customer_code=?", params);
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("customer_id", productInfo.getCustomerId());
            values.put("customer_name", productInfo.getCustomerName());
            values.put("customer_password", productInfo.getCustomerPassword());
            values.put("customer_code", productInfo.getCustomerCode());
            database.insert("sgut_customer", null, values);
            Log.v("TAG addCustomerRecords", "Record added successfully");
            values.clear();
        } else {
            String password = "";
            // With several rows for one code, the password of the last row is the one compared.
            if (cursor.moveToFirst()) {
                do {
                    password = cursor.getString(cursor.getColumnIndex("customer_password"));
                } while (cursor.moveToNext());
            }
            if (!productInfo.getCustomerPassword().equals(password)) {
                ContentValues values = new ContentValues();
                values.put("customer_password", productInfo.getCustomerPassword());
                String[] updateParams = {productInfo.getCustomerCode()};
                database.update("sgut_customer", values, "customer_code=?", updateParams);
                Log.v("TAG addCustomerRecords", "Record Updated successfully");
                values.clear();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Keyed by file type name plus extension. New pairs are inserted; for an existing pair the
     * sequence is rewritten only when it changed, e.g. stored (A, .x, 2) with server value 3 gives
     * one update to 3, while 2 again writes nothing.
     */
    private void upsertFileType(String name, int sequence, String extension) {
        String[] params = {name, extension};
        Cursor cursor = database.rawQuery("select * from sgut_filetype_info where file_type_name=? AND file_type_extension=?", params);
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("file_type_name", name);
            values.put("file_type_extension", extension);
            values.put("file_type_sequence", sequence);
            database.insert("sgut_filetype_info", null, values);
            Log.v("TAG addFileTypeRecord", "Record added successfully");
            values.clear();
        } else {
            int existingSequence = 0;
            if (cursor.moveToFirst()) {
                do {
                    // With several rows for the pair, the sequence of the last row is the one
                    // compared.
                    existingSequence = cursor.getInt(cursor.getColumnIndex("file_type_sequence"));
                } while (cursor.moveToNext());
            }
            if (sequence != existingSequence) {
                ContentValues values = new ContentValues();
                values.put("file_type_sequence", sequence);
                String[] updateParams = {name, extension};
                database.update("sgut_filetype_info", values, "file_type_name=? AND file_type_extension=?", updateParams);
                Log.v("TAG addFileTypeRecord", "Record Updated successfully");
                values.clear();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Stores one row per product, PCB and customer, holding the product revision and the PCB byte
     * info that getProductValue later searches by. For an existing row only the revision is
     * refreshed, and only when it differs; the byte info is not rewritten. Any exception goes to
     * handleError, which rolls back this sync's release rows and shows the retry dialog.
     */
    private void upsertPcbpInfo(FileInfo fileInfo) {
        try {
            String[] params = {fileInfo.getProductId(), fileInfo.getPcbId(), fileInfo.getCustomerCode()};
            Cursor cursor = database.rawQuery("select * from sgut_pcbpid_info where prod_id=? AND pcb_id=? AND customer_code=?", params);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("prod_id", fileInfo.getProductId());
                    values.put("pcb_id", fileInfo.getPcbId());
                    values.put("prod_revision", fileInfo.getProductRevision());
                    values.put("pcbp_byte_info", fileInfo.getPcbIdByte());
                    values.put("customer_code", fileInfo.getCustomerCode());
                    database.insert("sgut_pcbpid_info", null, values);
                    Log.v("TAG addRecordPCBPInfo", "Record added successfully");
                    values.clear();
                } else {
                    String revision = "";
                    if (cursor.moveToFirst()) {
                        do {
                            revision = cursor.getString(cursor.getColumnIndex("prod_revision"));
                        } while (cursor.moveToNext());
                    }
                    if (!fileInfo.getProductRevision().equals(revision)) {
                        ContentValues values = new ContentValues();
                        values.put("prod_revision", fileInfo.getProductRevision());
                        String[] updateParams = {fileInfo.getProductId(), fileInfo.getPcbId(), fileInfo.getCustomerCode()};
                        database.update("sgut_pcbpid_info", values, "prod_id=? AND pcb_id=? AND customer_code=?", updateParams);
                        Log.v("TAG addRecordPCBPInfo", "Record Updated successfully");
                        values.clear();
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            handleError("Ex-addRecPCBInfo", e.toString());
        }
    }

    /**
     * Replaces rather than updates: every row matching product, PCB and file type name is deleted
     * first, then one row with the new revision is inserted, so the triple ends up with a single
     * row. customer_code is not written by this insert.
     */
    private void upsertRelease(Revision revision) {
        String[] params = {revision.getProductId(), revision.getPcbId(), revision.getFiletypeName()};
        Cursor cursor = database.rawQuery("select * from sgut_release where prod_id=? AND pcb_id=? AND file_type_name=?", params);
        if (cursor.getCount() > 0) {
            String[] deleteParams = {revision.getProductId(), revision.getPcbId(), revision.getFiletypeName()};
            database.delete("sgut_release", "prod_id=? AND pcb_id=? AND file_type_name=?", deleteParams);
            Log.v("TAG ** Delete Record **", "Deleted: " + revision.getProductId());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("prod_id", revision.getProductId());
        values.put("pcb_id", revision.getPcbId());
        values.put("file_type_name", revision.getFiletypeName());
        values.put("release_file_revision", revision.getFileRevision());
        database.insert("sgut_release", null, values);
        Log.v("TAG Insert Result", "Record added successfully");
        values.clear();
    }

    // Renames the file onto its own path and then deletes it, so the downloaded archive is removed.
    private String removeZipFile(File file, File directory) {
        // Parent plus name rebuilds the same path, so the rename leaves the file where it is and
        // the following delete removes it; the returned path names the deleted file.
        File newFile = new File(file.getParent(), file.getName());
        file.renameTo(newFile);
        file.delete();
        return newFile.getPath();
    }

    /**
     * Depth-first delete: children go first because File.delete cannot remove a non-empty
     * directory. The walk stops at the first child that fails and returns false, leaving the rest
     * on disk; otherwise it returns the result of deleting the top entry, so true means the whole
     * tree is gone.
     */
    private boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Unlike deleteRecursively, this ignores failures on individual children and then attempts to
     * delete the folder itself. A missing path is not a directory, so only the final delete runs
     * and quietly returns false; unzipRelease recreates the folder with mkdirs afterwards.
     */
    private void clearDirectory(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String child : children) {
                deleteRecursively(new File(file, child));
            }
        }
        file.delete();
    }

    /**
     * Release folders follow basePath/product/PCB/customer. With product P1, PCB B2 and customer
     * C3, basePath/P1/B2/C3 is removed, then basePath/P1/B2 if it is now empty, then basePath/P1
     * if that is empty too. When the customer folder does not exist, nothing is touched, even
     * empty parents.
     */
    private void deleteReleaseFolders(String productId, String pcbId, String customerCode) {
        String pathFile = basePath + File.separator + productId + File.separator + pcbId + File.separator + customerCode + File.separator;
        String pathConfig = basePath + File.separator + productId + File.separator + pcbId + File.separator;
        String pathText = basePath + File.separator + productId + File.separator;

        File folderA = new File(pathFile);
        if (folderA.exists()) {
            deleteRecursively(folderA);
            // The PCB folder goes only when no other customer's releases are left in it.
            File folderB = new File(pathConfig);
            if (folderB.exists() && folderB.listFiles().length == 0) {
                deleteRecursively(folderB);
                File folderC = new File(pathText);
                // Checked only after the PCB folder itself was removed, so a product folder that
                // still holds other PCBs stays.
                if (folderC.listFiles().length == 0) {
                    deleteRecursively(folderC);
                }
            }
        }
    }

    /**
     * Removes the sgut_pcbpid_info rows for one product, PCB and customer; the count check only
     * skips the delete when nothing matches.
     */
    private void deletePcbpRecord(String productId, String pcbId, String customerCode) {
        String[] params = {productId, pcbId, customerCode};
        Cursor cursor = database.rawQuery("select * from sgut_pcbpid_info where prod_id=? AND pcb_id=? AND customer_code=?", params);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                String[] deleteParams = {productId, pcbId, customerCode};
                database.delete("sgut_pcbpid_info", "prod_id=? AND pcb_id=? AND customer_code=?", deleteParams);
                Log.v("TAG ** Delete Record **", "Deleted: " + productId + " ," + pcbId);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the release rows for a product, PCB and file type name. Used for server-reported
     * deletions and for the rollback in handleError; a failing delete is itself routed to
     * handleError.
     */
    private void deleteReleaseRecord(String productId, String pcbId, String fileTypeName) {
        String[] params = {productId, pcbId, fileTypeName};
        Cursor cursor = database.rawQuery("select * from sgut_release where prod_id=? AND pcb_id=? AND file_type_name=?", params);
        if (cursor.getCount() != 0) {
            try {
                String[] deleteParams = {productId, pcbId, fileTypeName};
                database.delete("sgut_release", "prod_id=? AND pcb_id=? AND file_type_name=?", deleteParams);
                Log.v("TAG ** Delete Record **", "Deleted: " + productId);
            } catch (Exception e) {
                handleError("Ex-delRelRec", e.toString());
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Fetches one product's archive by POSTing its id as the form parameter deviceid, writes it to
     * the hidden zip under basePath, wipes the product folder and unpacks the archive into it.
     * downloadedCount grows after a non-empty body was written and unzipRelease returned;
     * unzipRelease handles its own failures, so an extraction error still counts here. An empty
     * body is reported as no files for that product.
     */
    private void downloadRelease(final String deviceId) {
        ByteArrayRequest downloadRequest = new ByteArrayRequest(Request.Method.POST, MainActivity.serverUrl + "downloadRelease", new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    if (response.length == 0) {
                        activity.showLongToast("No files are found on server for " + deviceId + " product");
                        activity.dismissFetchDialog();
                    } else {
                        downloadZipPath = basePath + File.separator + "." + deviceId + ".zip";
                        File productDir = new File(basePath + File.separator + deviceId + File.separator);
                        // The old product folder is deleted before the new archive is written, so
                        // files dropped from a release do not linger; if writing fails afterwards,
                        // the folder stays gone.
                        clearDirectory(productDir);
                        FileOutputStream outputStream = new FileOutputStream(new File(downloadZipPath));
                        outputStream.write(response);
                        outputStream.close();
                        unzipRelease(deviceId);
                        downloadedCount++;
                    }
                } catch (Exception e) {
                    handleError("Ex-download", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    handleError("Er-download", error.toString());
                }
            }
        }, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> headers = new HashMap<>();
                headers.put("deviceid", deviceId);
                return headers;
            }
        };

        // Volley's DefaultRetryPolicy starts at 50 seconds and, with one retry and multiplier 1.0,
        // grows the timeout by its own value, so the retry waits up to 100 seconds.
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0F));
        downloadQueue.add(downloadRequest);

        // One listener for all of this sync's downloads, registered with the first product's.
        if (deviceId.equals(pendingProductIds.get(0))) downloadQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Runs after each download request finishes, whether it succeeded or failed. The
                // success ending runs when the count equals the pending list size, e.g. 3 of 3; at
                // 2 of 3 with no error nothing happens, while any recorded error just closes the
                // progress dialog.
                if (downloadedCount == pendingProductIds.size()) {
                    activity.dismissFetchDialog();
                    activity.saveLastDate();
                    activity.showShortToast("Data downloaded successfully");
                    activity.updateAlertBanner(1);
                } else if (errorCount != 0) {
                    activity.dismissFetchDialog();
                }
            }
        });
    }

    /**
     * Central failure path for every stage: flags the banner, counts the error, deletes the
     * release rows that this sync inserted or updated, closes the progress dialog and offers a
     * retry. Updated releases are removed rather than restored, so after a rollback they are
     * absent from the local table. The three tracking lists must exist, which fetchProductPcbs
     * ensures.
     */
    private void handleError(String tag, String errorMessage) {
        activity.updateAlertBanner(4);
        errorCount++;
        Log.v("@--" + tag + " :", errorMessage);
        Log.v("@--Count", "" + errorCount);

        // Roll back the release rows stored during this sync before offering a retry.
        if (serverListReleases.size() != 0) {
            for (int i = 0; i < serverListReleases.size(); i++) {
                Revision revision = serverListReleases.get(i);
                deleteReleaseRecord(revision.getProductId(), revision.getPcbId(), revision.getFiletypeName());
            }
        }
        if (newlyAddedReleases.size() != 0) {
            for (int i = 0; i < newlyAddedReleases.size(); i++) {
                Revision revision = newlyAddedReleases.get(i);
                deleteReleaseRecord(revision.getProductId(), revision.getPcbId(), revision.getFiletypeName());
            }
        }
        if (updatedReleases.size() != 0) {
            for (int i = 0; i < updatedReleases.size(); i++) {
                Revision revision = updatedReleases.get(i);
                deleteReleaseRecord(revision.getProductId(), revision.getPcbId(), revision.getFiletypeName());
            }
        }
        activity.dismissFetchDialog();
        // Configured and shown only when not already visible, so several errors in one sync lead
        // to a single dialog.
        if (!retryDialog.isShowing()) {
            retryDialog.setTitle(" Data not fetched");
            retryDialog.setIcon(R.drawable.warning);
            retryDialog.setCancelable(false);
            retryDialog.setMessage("Data is not fetched.\nPress RETRY to download data again.");
            retryDialog.setButton(DialogInterface.BUTTON_POSITIVE, "RETRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both queues are stopped, halting their dispatchers, before handing over to
                    // the activity's fetchCategories.
                    if (releaseListQueue != null) {
                        releaseListQueue.stop();
                    }
                    if (downloadQueue != null) {
                        downloadQueue.stop();
                    }
                    dialog.dismiss();
                    activity.fetchCategories();
                }
            });
            retryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.updateAlertBanner(4);
                    activity.showInternetStatus();
                }
            });
            retryDialog.show();
        }
    }

    /**
     * Sends the locally stored releases and the selected category codes to getAllRelease and
     * applies the answer. With local releases the response is read as deletedProdIdList,
     * newlyAddedProdIdList and updatedProdIdList; with none it is read as serverListProdId.
     * Product ids from added, updated or full lists go to pendingProductIds, and the queue's
     * finished listener then downloads them or ends the sync.
     */
    private void fetchAllReleases() {
        try {
            // Body shape: {appListProdId:[{appProductId, appPcbId, appFiletypeName,
            // appFileRevision}], catlist:[{catCode}]}; it is captured by getBody below and
            // serialised when the request is sent.
            final JSONObject requestBody = new JSONObject();
            final JSONArray releaseArray = new JSONArray();
            final JSONArray categoryArray = new JSONArray();

            if (releaseList != null) {
                releaseList.clear();
            }
            // Read fresh on each call; the response handler decides on this snapshot, not on the
            // table it is about to change.
            releaseList = loadReleases();
            List<Category> categoryList = loadCategories();
            try {
                for (Revision revision : releaseList) {
                    JSONObject releaseObject = new JSONObject();
                    releaseObject.put("appProductId", revision.getProductId());
                    releaseObject.put("appPcbId", revision.getPcbId());
                    releaseObject.put("appFiletypeName", revision.getFiletypeName());
                    releaseObject.put("appFileRevision", revision.getFileRevision());
                    releaseArray.put(releaseObject);
                }
                for (Category category : categoryList) {
                    // Only categories whose selection flag is 1 are sent.
                    if (category.getSelected() == 1) {
                        JSONObject categoryObject = new JSONObject();
                        categoryObject.put("catCode", category.getType());
                        categoryArray.put(categoryObject);
                    }
                }
                requestBody.put("appListProdId", releaseArray);
                requestBody.put("catlist", categoryArray);
            } catch (Exception e) {
                handleError("Ex-getAllRelease", e.toString());
            }
            Request<String> releaseRequest = new StringRequest(Request.Method.POST, MainActivity.serverUrl + "getAllRelease", new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        if (releaseList.size() > 0) {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.length() != 0) {
                                Log.v("TAG size>0 Response:", response);
                                JSONObject rootObject = new JSONObject(response);
                                // Keys are matched case-insensitively in the object's own order;
                                // any other key is ignored.
                                Iterator<String> keys = rootObject.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equalsIgnoreCase("deletedProdIdList")) {
                                        // Deleted entries remove both the release row and that
                                        // customer's folders for the product; they are never added
                                        // to the download list.
                                        JSONArray deletedArray = rootObject.getJSONArray("deletedProdIdList");
                                        for (int i = 0; i < deletedArray.length(); i++) {
                                            JSONObject itemObject = deletedArray.getJSONObject(i);
                                            Revision revision = new Revision();
                                            revision.setProductId(itemObject.getString("serverProductId"));
                                            revision.setPcbId(itemObject.getString("serverPcbId"));
                                            revision.setFiletypeName(itemObject.getString("serverFiletypeName"));
                                            revision.setFileRevision(itemObject.getInt("serverFileRevision"));
                                            revision.setCustomerCode(itemObject.getString("serverCustomerCode"));
                                            Log.v("TAG Deleted products: ", revision.getProductId() + ", " + revision.getPcbId() + ", " + revision.getFiletypeName() + ", " + revision.getFileRevision() + ", " + revision.getCustomerCode());
                                            deleteReleaseRecord(revision.getProductId(), revision.getPcbId(), revision.getFiletypeName());
                                            deleteReleaseFolders(revision.getProductId(), revision.getPcbId(), revision.getCustomerCode());
                                        }
                                    } else if (key.equalsIgnoreCase("newlyAddedProdIdList")) {
                                        // Reset per list so the first entry of this list always
                                        // reaches the pending-id check.
                                        lastProductId = "NO";
                                        JSONArray newArray = rootObject.getJSONArray("newlyAddedProdIdList");
                                        for (int i = 0; i < newArray.length(); i++) {
                                            JSONObject itemObject = newArray.getJSONObject(i);
                                            Revision revision = new Revision();
                                            revision.setProductId(itemObject.getString("serverProductId"));
                                            revision.setPcbId(itemObject.getString("serverPcbId"));
                                            revision.setFiletypeName(itemObject.getString("serverFiletypeName"));
                                            revision.setFileRevision(itemObject.getInt("serverFileRevision"));
                                            revision.setCustomerCode(itemObject.getString("serverCustomerCode"));
                                            Log.v("TAG Newly added prod: ", revision.getProductId() + ", " + revision.getPcbId() + ", " + revision.getFiletypeName() + ", " + revision.getFileRevision() + ", " + revision.getCustomerCode());
                                            String productId = revision.getProductId();
                                            // Consecutive entries of one product are checked once;
                                            // contains still prevents a duplicate when the product
                                            // reappears later. Example: P1, P1, P2, P1 yields
                                            // pending [P1, P2].
                                            if (!lastProductId.equals(productId)) {
                                                lastProductId = productId;
                                                Log.v("TAG else if", "newlyAddedProdIdList download");
                                                if (!pendingProductIds.contains(productId)) {
                                                    pendingProductIds.add(productId);
                                                }
                                            }
                                            // Tracked before writing so handleError can delete the
                                            // row again; upsertRelease replaces any existing row
                                            // for the same triple.
                                            newlyAddedReleases.add(revision);
                                            upsertRelease(revision);
                                        }
                                    } else if (key.equalsIgnoreCase("updatedProdIdList")) {
                                        lastProductId = "NO";
                                        JSONArray updatedArray = rootObject.getJSONArray("updatedProdIdList");
                                        for (int i = 0; i < updatedArray.length(); i++) {
                                            JSONObject itemObject = updatedArray.getJSONObject(i);
                                            Revision revision = new Revision();
                                            revision.setProductId(itemObject.getString("serverProductId"));
                                            revision.setPcbId(itemObject.getString("serverPcbId"));
                                            revision.setFiletypeName(itemObject.getString("serverFiletypeName"));
                                            revision.setFileRevision(itemObject.getInt("serverFileRevision"));
                                            revision.setCustomerCode(itemObject.getString("serverCustomerCode"));
                                            Log.v("TAG updated prod: ", revision.getProductId() + ", " + revision.getPcbId() + ", " + revision.getFiletypeName() + ", " + revision.getFileRevision() + ", " + revision.getCustomerCode());
                                            String productId = revision.getProductId();
                                            if (!lastProductId.equals(productId)) {
                                                lastProductId = productId;
                                                Log.v("TAG else if", "updatedProdIdList download");
                                                if (!pendingProductIds.contains(productId)) {
                                                    pendingProductIds.add(productId);
                                                }
                                            }
                                            updatedReleases.add(revision);
                                            // updateReleaseRecord only changes the revision of an
                                            // existing single row, so an updated entry with no
                                            // local row is not inserted here.
                                            updateReleaseRecord(revision);
                                        }
                                    }
                                }
                            } else {
                                // An empty object leaves the table untouched and sets noDataFound,
                                // which keeps the finished listener from announcing success.
                                activity.showLongToast("No any data found on server");
                                noDataFound = true;
                            }
                        } else if (releaseList.size() == 0) {
                            lastProductId = "NO";
                            Log.v("TAG size==0 Response:", response);
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.length() != 0) {
                                JSONArray serverArray = responseObject.getJSONArray("serverListProdId");
                                for (int i = 0; i < serverArray.length(); i++) {
                                    JSONObject itemObject = serverArray.getJSONObject(i);
                                    Revision revision = new Revision();
                                    revision.setProductId(itemObject.getString("serverProductId"));
                                    revision.setPcbId(itemObject.getString("serverPcbId"));
                                    revision.setFiletypeName(itemObject.getString("serverFiletypeName"));
                                    revision.setFileRevision(itemObject.getInt("serverFileRevision"));
                                    revision.setCustomerCode(itemObject.getString("serverCustomerCode"));
                                    String productId = revision.getProductId();
                                    if (!lastProductId.equals(productId)) {
                                        lastProductId = productId;
                                        if (!pendingProductIds.contains(productId)) {
                                            pendingProductIds.add(productId);
                                        }
                                    }
                                    // Tracked for rollback before upsertRelease writes the row.
                                    serverListReleases.add(revision);
                                    upsertRelease(revision);
                                }
                            } else {
                                activity.showLongToast("No data found on server for selected categories");
                                noDataFound = true;
                            }
                        }
                    } catch (JSONException e) {
                        handleError("Ex-getAllRelease2", e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        handleError("Er-getAllRelease", error.toString());
                    }
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    Log.v("Request getAllRelease:-", requestBody.toString());
                    // Sends the body built above as the raw request payload.
                    return requestBody.toString().getBytes();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Same 50-second initial timeout and single retry as the downloads.
            releaseRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0F));
            releaseListQueue.add(releaseRequest);

            // Runs when the release request finishes, successfully or not, and starts one download
            // per pending product id. With nothing to download the sync ends here: the last-sync
            // date is saved only when no error was counted, and the message depends on the state
            // of the release table after the response was applied.
            releaseListQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                public void onRequestFinished(Request<Object> request) {
                    for (int i = 0; i < pendingProductIds.size(); i++) {
                        downloadRelease(pendingProductIds.get(i));
                    }
                    if (pendingProductIds.size() == 0) {
                        if (errorCount == 0) {
                            activity.saveLastDate();
                        }
                        activity.dismissFetchDialog();
                        // An empty table with no error and no noDataFound is reported as no data
                        // for the categories; otherwise an error-free sync without noDataFound is
                        // reported as downloaded.
                        if (loadReleases().size() == 0 && !noDataFound && errorCount == 0) {
                            activity.dismissFetchDialog();
                            activity.showShortToast("No data found on server for selected categories");
                            activity.updateAlertBanner(1);
                        } else if (errorCount == 0 && !noDataFound) {
                            activity.dismissFetchDialog();
                            activity.showShortToast("Data downloaded successfully");
                            activity.updateAlertBanner(1);
                        }
                        if (errorCount > 0) {
                            activity.dismissFetchDialog();
                        }
                    }
                }
            });
        } catch (Exception e) {
            handleError("Ex-AllGetAllRel", e.getMessage());
        }
    }

    /**
     * Returns every row of the category table as Category objects with name, type and selection
     * flag; fetchAllReleases picks the selected ones itself.
     */
    private List<Category> loadCategories() {
        List<Category> categories = new ArrayList<>();
        String[] columns = {"id", "categoryname", "categorytype", "isselected"};
        Cursor cursor = database.query("category", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setName(cursor.getString(cursor.getColumnIndex("categoryname")));
                category.setType(cursor.getString(cursor.getColumnIndex("categorytype")));
                category.setSelected(cursor.getInt(cursor.getColumnIndex("isselected")));
                categories.add(category);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return categories;
    }

    /**
     * Third stage: upserts each customer from the JSON array, then starts the release stage.
     * fetchAllReleases is started only after a non-empty array, so an empty one ends the chain
     * here.
     */
    private void fetchCustomerDetails() {
        StringRequest customerRequest = new StringRequest(Request.Method.GET, MainActivity.serverUrl + "getCustomerDetails", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray customerArray = new JSONArray(response);
                    if (customerArray.length() != 0) {
                        Log.v("TAG getCustomerDetails ", "Response --> " + customerArray.length());
                        for (int i = 0; i < customerArray.length(); i++) {
                            JSONObject customerObject = customerArray.getJSONObject(i);
                            int customerId = customerObject.getInt("customerId");
                            String customerName = customerObject.getString("customerName");
                            String customerPassword = customerObject.getString("customerPassword");
                            String customerCode = customerObject.getString("customerCode");
                            ProductInfo productInfo = new ProductInfo(customerId, customerName, customerPassword, customerCode);
                            upsertCustomer(productInfo);
                        }
                        fetchAllReleases();
                    }
                } catch (JSONException e) {
                    handleError("Ex-getCustomerDetails", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    handleError("Er-getCustomerDetails", error.toString());
                }
            }
        });
        metadataQueue.add(customerRequest);
    }

    /**
     * Second stage: upserts the name, extension and sequence of each file type, then starts the
     * customer stage. fetchCustomerDetails is started only after a non-empty array, so an empty
     * one ends the chain here.
     */
    private void fetchFileTypeSequence() {
        StringRequest sequenceRequest = new StringRequest(Request.Method.GET, MainActivity.serverUrl + "getSequence", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray sequenceArray = new JSONArray(response);
                    if (sequenceArray.length() != 0) {
                        Log.v("TAG getFileTypeSeq ", "Response --> " + response);
                        for (int i = 0; i < sequenceArray.length(); i++) {
                            JSONObject sequenceObject = sequenceArray.getJSONObject(i);
                            String name = sequenceObject.getString("fileName");
                            int sequence = sequenceObject.getInt("fileSequence");
                            String extension = sequenceObject.getString("fileExtension");
                            upsertFileType(name, sequence, extension);
                        }
                        fetchCustomerDetails();
                    }
                } catch (JSONException e) {
                    handleError("Ex-getFiletypeSeq", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    handleError("Er-getFiletypeSeq", error.toString());
                }
            }
        });
        metadataQueue.add(sequenceRequest);
    }

    /**
     * Collects the categorytype of every row whose isselected is 1; fetchProductPcbs matches
     * product ids against these as prefixes.
     */
    private List<String> loadSelectedCategoryTypes() {
        List<String> selectedTypes = new ArrayList<>();
        String[] columns = {"id", "categoryname", "categorytype", "isselected"};
        Cursor cursor = database.query("category", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex("isselected")) == 1) {
                    selectedTypes.add(cursor.getString(cursor.getColumnIndex("categorytype")));
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return selectedTypes;
    }

    // Extracts the downloaded archive into the product folder, then removes the archive.
    private File unzipRelease(String productId) {
        // java.io.File normalisation drops the trailing separator, so this opens the same archive
        // that downloadRelease wrote as basePath/.product.zip.
        String zipPath = basePath + File.separator + "." + productId + ".zip/";
        String extractPath = basePath + File.separator + productId + "/";
        File extractDir = new File(extractPath);
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            if (!extractDir.exists()) {
                extractDir.mkdirs();
            }
            // Entries are read in archive order; each name passes through resolveEntryFile, which
            // throws for names that would land outside the product folder, and that exception ends
            // extraction through handleError.
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                File entryFile;
                if (zipEntry.isDirectory()) {
                    entryFile = resolveEntryFile(extractDir, entryName);
                    entryFile.mkdirs();
                    zipInputStream.closeEntry();
                } else {
                    entryFile = resolveEntryFile(extractDir, entryName);
                    File parentFile = new File(entryFile.getParent());
                    // Parent folders are created per file because an archive need not contain
                    // explicit directory entries.
                    parentFile.mkdirs();
                    FileOutputStream outputStream = new FileOutputStream(entryFile);
                    int bytesRead;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry's bytes.
                    while ((bytesRead = zipInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.close();
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
            // The archive is deleted only after a complete extraction; when an exception
            // interrupts, it stays on disk.
            removeZipFile(new File(zipPath), extractDir);
            return extractDir;
        } catch (Exception e) {
            handleError("Ex-unzip", e.toString());
            return extractDir;
        }
    }

    /**
     * Maps an entry name into extractDir and rejects it when its canonical path leaves that
     * folder. The separator is appended before the prefix test: with folder /b/P1, entry ../P10/x
     * resolves to /b/P10/x, which starts with /b/P1 but not with /b/P1/, and is rejected. A name
     * resolving to the folder itself is accepted.
     */
    private File resolveEntryFile(File extractDir, String entryName) throws IOException {
        File entryFile = new File(extractDir, entryName);
        String dirPath = extractDir.getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        if (!entryPath.equals(dirPath) && !entryPath.startsWith(dirPath + File.separator)) {
            throw new IOException("Zip entry outside of target folder: " + entryName);
        }
        return entryFile;
    }

    /**
     * Rewrites only the revision, and only when exactly one row matches product, PCB and file type
     * name; zero or several matches leave the table unchanged. Exceptions go to handleError.
     */
    private void updateReleaseRecord(Revision revision) {
        try {
            String[] params = {revision.getProductId(), revision.getPcbId(), revision.getFiletypeName()};
            Cursor cursor = database.rawQuery("select * from sgut_release where prod_id=? AND pcb_id=? AND file_type_name=?", params);
            if (cursor.getCount() == 1) {
                ContentValues values = new ContentValues();
                values.put("release_file_revision", revision.getFileRevision());
                Log.v("TAG Update Result", "Record Updated successfully");
                String[] updateParams = {revision.getProductId(), revision.getPcbId(), revision.getFiletypeName()};
                database.update("sgut_release", values, "prod_id=? AND pcb_id=? AND file_type_name=?", updateParams);
                values.clear();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            handleError("Ex-updateRelRec", e.toString());
        }
    }

    // Looks up by the combined key first and falls back to the product id alone.
    public String getAlternativeName(String productId, String pcbId, String customerCode) {
        // Built the same way fetchProductPcbs builds the key when storing names, e.g. P1_B2_C3.
        String[] params = {productId + "_" + pcbId + "_" + customerCode};
        Cursor cursor = database.rawQuery("select * from sgut_alternative_name where prod_id=?", params);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                String[] fallbackParams = {productId};
                Cursor fallbackCursor = database.rawQuery("select * from sgut_alternative_name where prod_id=?", fallbackParams);
                if (fallbackCursor.moveToFirst()) {
                    lastAlternativeName = fallbackCursor.getString(fallbackCursor.getColumnIndex("file_type_sequence"));
                    fallbackCursor.close();
                    cursor.close();
                    return lastAlternativeName;
                }
                if (!fallbackCursor.isClosed()) {
                    fallbackCursor.close();
                }
            } else if (cursor.moveToFirst()) {
                lastAlternativeName = cursor.getString(cursor.getColumnIndex("file_type_sequence"));
                cursor.close();
                return lastAlternativeName;
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached when neither key matches: returns whatever the previous successful call found,
        // which is empty before any.
        return lastAlternativeName;
    }

    /**
     * Two lookups in sgut_pcbpid_info chosen by queryType: PCBPID returns the pcb_id whose stored
     * byte info equals pcbKey, PRODUCTREVISION returns the prod_revision whose pcb_id equals
     * pcbKey. Both are scoped to product and customer and take the first matching row. Any other
     * queryType, a miss or an exception yields an empty string.
     */
    public String getProductValue(String productId, String pcbKey, String customerCode, String queryType) {
        String lastPcbId = "";
        try {
            if (queryType.equals("PCBPID")) {
                Cursor cursor = database.query("sgut_pcbpid_info", new String[]{"pcb_id"}, "prod_id=? AND pcbp_byte_info=? AND customer_code=?", new String[]{productId, pcbKey, customerCode}, null, null, null);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return lastPcbId;
                }
                if (cursor.moveToFirst()) {
                    String pcbId = cursor.getString(cursor.getColumnIndex("pcb_id"));
                    lastPcbId = pcbId;
                    cursor.close();
                    return pcbId;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return lastPcbId;
            } else if (queryType.equals("PRODUCTREVISION")) {
                Cursor cursor = database.query("sgut_pcbpid_info", new String[]{"prod_revision"}, "prod_id=? AND pcb_id=? AND customer_code=?", new String[]{productId, pcbKey, customerCode}, null, null, null);
                if (cursor.moveToFirst()) {
                    String revision = cursor.getString(cursor.getColumnIndex("prod_revision"));
                    cursor.close();
                    return revision;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return lastPcbId;
            }
        } catch (Exception ignored) {
        }
        return lastPcbId;
    }

    /**
     * Reads every sgut_release row, including Sr_no and customer_code, with no ordering requested.
     * fetchAllReleases uses it both to build the request body and, after applying the response, to
     * check whether any release is stored.
     */
    public List<Revision> loadReleases() {
        List<Revision> releases = new ArrayList<>();
        String[] columns = {"Sr_no", "prod_id", "pcb_id", "file_type_name", "release_file_revision", "customer_code"};
        Cursor cursor = database.query("sgut_release", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Revision revision = new Revision();
                revision.setIndex(cursor.getInt(cursor.getColumnIndex("Sr_no")));
                revision.setProductId(cursor.getString(cursor.getColumnIndex("prod_id")));
                revision.setPcbId(cursor.getString(cursor.getColumnIndex("pcb_id")));
                revision.setFiletypeName(cursor.getString(cursor.getColumnIndex("file_type_name")));
                revision.setFileRevision(cursor.getInt(cursor.getColumnIndex("release_file_revision")));
                revision.setCustomerCode(cursor.getString(cursor.getColumnIndex("customer_code")));
                releases.add(revision);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return releases;
    }

    /**
     * Entry point of a sync: recreates the three rollback lists, then fetches PCB info. A product
     * is stored only when its proId starts with a selected category type, e.g. type GC accepts
     * GC100 but not XGC100. The file-type stage starts after the loop even for an empty array,
     * while a parse error goes to handleError and stops the chain.
     */
    public void fetchProductPcbs() {
        serverListReleases = new ArrayList<>();
        newlyAddedReleases = new ArrayList<>();
        updatedReleases = new ArrayList<>();
        StringRequest pcbRequest = new StringRequest(Request.Method.GET, MainActivity.serverUrl + "getProductPcb", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.v("TAG getPCBPIDInfo:", " Response -->" + response);
                    List<String> selectedTypes = loadSelectedCategoryTypes();
                    JSONArray pcbArray = new JSONArray(response);
                    if (pcbArray.length() != 0) {
                        for (int i = 0; i < pcbArray.length(); i++) {
                            JSONObject pcbObject = pcbArray.getJSONObject(i);
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setProductId(pcbObject.getString("proId"));
                            fileInfo.setPcbId(pcbObject.getString("pcbId"));
                            fileInfo.setPcbIdByte(pcbObject.getString("pcbIdByte"));
                            fileInfo.setProductRevision(pcbObject.getString("proRevision"));
                            fileInfo.setCustomerCode(pcbObject.getString("customerCode"));
                            String displayName = pcbObject.getString("displayName");
                            for (int j = 0; j < selectedTypes.size(); j++) {
                                // A proId matching several selected types runs both upserts once
                                // per match; later runs find the stored row and rewrite the same
                                // values.
                                if (pcbObject.getString("proId").startsWith(selectedTypes.get(j))) {
                                    upsertPcbpInfo(fileInfo);
                                    upsertAlternativeName(fileInfo.getProductId() + "_" + fileInfo.getPcbId() + "_" + fileInfo.getCustomerCode(), displayName);
                                }
                            }
                        }
                    }
                    // Called after storing so the next stage sees the updated PCB table.
                    fetchFileTypeSequence();
                } catch (JSONException e) {
                    handleError("Ex-getPCBInfo", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    handleError("Er-getPCBInfo", error.toString());
                }
            }
        });
        metadataQueue.add(pcbRequest);
    }
}
