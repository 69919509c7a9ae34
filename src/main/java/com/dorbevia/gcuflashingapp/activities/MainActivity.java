/*
 * Drives the flashing screen: a login gates connecting, a bound USB service carries commands to
 * the device, and replies come back through ResponseHandler, which turns the first reply bytes
 * into the shared responseCode and wakes whichever step is waiting. Connecting runs in
 * ConnectionThread, which sends a connect header, waits on connectionLock, asks for device info
 * and waits again; the handler decodes that info into the static product fields.
 * fetchDataOfConnectedProduct then looks up the product's files, parses the device map XML into
 * deviceConfig and flashCommands, and compares revisions to decide whether the flash button is
 * enabled. startFlashing builds the FlashTask thread once with four fresh locks, and later ff
 * replies set flashAllowed or notify those locks. initialize must run before setupDevice and
 * before any reply arrives, because it creates the handler, dialogs, database handles and
 * connectionLock that the other methods use without null checks.
 */
package com.dorbevia.gcuflashingapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.constants.Constants;
import app.config.db.DatabaseHelper;
import app.flash.HexFileFlasher;
import app.flash.RamCalibWriter;
import app.flash.XmlFileFlasher;
import app.flash.model.Revision;
import app.flash.service.FlashTask;
import app.sync.DataSyncManager;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.methods.ConnectivityChecker;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.HashUtils;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {

	// Fetching Settings declaration
	public static final int REQUEST_CODE_SETTINGS = 1001;

	private static final String TAG = "MainActivity";
	/**
	 * Set to this activity in onCreate and used as the context for the dialogs and utilities built
	 * later, so it points at the most recently created instance.
	 */
	public static Context activityContext;
	// Volatile: the flashers wait for it in loops that read nothing else.
	public static volatile boolean flashAllowed;
	/**
	 * Replaced at the start of every parseConfigXml call; keys are map tag names such as
	 * FirmwareStartAddress, plus CFGCStartAddress, DummyPkt and the CFGZ and RAMCalibData entries.
	 */
	public static TreeMap<String, String> deviceConfig;
	/**
	 * Command packets built by parseConfigXml: each is a four-hex-digit prefix followed by the
	 * byte-swapped start address, converted with DeviceUtils.hexToBytes.
	 */
	public static TreeMap<String, byte[]> flashCommands;
	/**
	 * initLock, ackLock, verifyLock and resumeLock are created only in startFlashing, just before
	 * FlashTask is built, so ResponseHandler checks each for null before reacting to it.
	 */
	public static Object initLock;
	public static Object ackLock;
	public static Object verifyLock;
	public static Object resumeLock;
	/**
	 * Created in initialize; ConnectionThread holds it for the whole connect exchange and
	 * ResponseHandler notifies it when a connect or device-info reply arrives.
	 */
	public static Object connectionLock;
	/**
	 * The pcb, product and revision strings are filled by ResponseHandler from the device-info
	 * reply; productNumberHigh and productNumberLow are cleared again straight after they are
	 * combined.
	 */
	public static String pcbCode = "";
	public static String pcbPart1 = "";
	public static String pcbPart2 = "";
	public static String pcbPart3 = "";
	public static String pcbPart4 = "";
	/**
	 * Code of the latest reply, rebuilt on every MSG_DATA; ff counts as a positive reply and f0 as
	 * a busy or negative one throughout this class.
	 */
	public static String responseCode = "";
	public static String productNumber = "";
	public static String productId = "";
	public static String deviceRevision = "";
	public static String productNumberHigh = "";
	public static String productNumberLow = "";
	public static String deviceInfoByte24 = "";
	public static String productPrefix;
	public static String prefixChar1;
	public static String prefixChar2;
	public static String deviceName = "";
	public static String serverUrl;
	/**
	 * Set true by initialize and false when an XML flash is cut off by a USB disconnect.
	 */
	public static boolean flashingActive;
	private static final int REQUEST_CODE_STORAGE = 100;
	public static final String KEY_POPUP_STATUS = "POPUP_STATUS";
	public static int statusCounter;
	/**
	 * Created in initialize and reused by toggleConnection only while still NEW; replacement
	 * threads started there are not stored back here.
	 */
	ConnectionThread connectionThread;
	private AlertDialog reflashDialog;
	FlashTask flashTask;
	private AlertDialog infoDialog;
	DataSyncManager dataSyncManager;
	DatabaseHelper databaseHelper;
	private ResponseHandler responseHandler;
	DeviceUtils deviceUtils;
	public UsbService usbService;
	public String xmlText;
	public EditText customerNameInput;
	public EditText customerPasswordInput;
	RelativeLayout downloadStatusView;
	public ProgressDialog busyDialog;
	public ProgressDialog progressDialog;

	private TextView connectLabel;
	private TextView deviceStatusText;
	private TextView titleText;
	private TextView releaseStatusLabel;
	private TextView versionNameText;
	private TextView poweredByText;
	ImageButton connectButton;
	ImageButton flashButton;

	ImageView settingImage;
	TextView errorMessageText;
	String productRevision;
	String filesDirPath;
	String mapRevision;
	/**
	 * When true, a USB permission grant reconnects at once and ConnectionThread restarts flashing
	 * instead of fetching product data again.
	 */
	public boolean resumeFlash;
	public boolean waitingForDevice;
	/**
	 * Set by onFlashSuccess; makes the next connect rerun initialize and use a brand-new
	 * ConnectionThread.
	 */
	public boolean flashCompleted;
	byte[] responseBytes;
	String[] fileTypeNames;
	/**
	 * Reset to 0 by an ff in the init stage; while below 2, an f0 during init or acknowledgement
	 * still sets flashAllowed, and from 2 on it ends in the NACK dialog.
	 */
	public int flashRetryCount;
	/**
	 * Counts device-info requests resent by waitWhileBusy; from 2 on an f0 shows a connection
	 * error instead of waking ConnectionThread.
	 */
	public int infoRetryCount;
	/**
	 * connectStatus is set to 1 by every toggleConnection and back to 0 when a disconnect is
	 * acknowledged; 0 here with disconnectStatus at 1 makes startFlashing refuse.
	 */
	public int connectStatus;
	public int disconnectStatus;
	/**
	 * flashTaskCount and flashStartCount keep FlashTask from being built or started more than once
	 * until initialize resets them.
	 */
	int flashTaskCount;
	/**
	 * Zero means the next successful connect fetches product data; fetchDataOfConnectedProduct
	 * increments it and a disconnect or permission refusal resets it.
	 */
	int connectCount;
	int flashStartCount;
	/**
	 * An ff that finds this true clears it and notifies responseLock, so each wait on that lock is
	 * released by one reply.
	 */
	public boolean awaitingResponse;
	Object responseLock;
	/**
	 * Maps each file type name to the flasher constant chosen from its extension in
	 * fetchDataOfConnectedProduct; types with other extensions get no entry.
	 */
	private HashMap<String, String> fileTypeFlashers;
	SQLiteDatabase readableDb;
	/**
	 * Decimal, two-digit forms of every byte of the last device-info reply, kept for logging.
	 */
	ArrayList<String> deviceInfoValues;
	SQLiteDatabase writableDb;
	public String separator = File.separator;
	/**
	 * Set to filesDir/product/PCB/customer/ with a trailing separator; the device map is read from
	 * its DEVICE MAP subfolder and FlashTask receives the path.
	 */
	String deviceFolderPath = "";
	boolean initLoaded = false;
	boolean connectRequested = false;
	boolean disconnectRequested = false;
	boolean verifyPending = false;
	boolean ackRequired = false;
	boolean readingDeviceInfo = false;
	boolean flashError = false;
	boolean connectError = false;
	/**
	 * Two-digit lowercase hex of each byte of a device-info reply, indexed by byte position;
	 * entries past the reply's length stay null.
	 */
	String[] responseHex = new String[62];
	/**
	 * Runs on the main thread for the five actions registered in registerUsbReceiver, updating the
	 * status text and unwinding any dialog or flash in progress.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver()

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{
			if (intent.getAction().equals(UsbService.ACTION_USB_PERMISSION_GRANTED))

			{
				MainActivity.this.deviceStatusText.setText(getString(R.string.device_ready));
				// After a grant, a resumed flash closes the FlashTask progress dialog and
				// reconnects through toggleConnection, whose ConnectionThread then calls
				// startFlashing.
				if (MainActivity.this.resumeFlash) {
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (FlashTask.progressDialog != null && FlashTask.progressDialog.isShowing()) {
								FlashTask.progressDialog.cancel();
							}
						}
					});
					MainActivity.this.toggleConnection();
				}
			} else if (intent.getAction().equals(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED)) {
				MainActivity.this.deviceStatusText.setText(getString(R.string.permission_not_granted));
				// A refusal in the middle of a flash resets all state with initialize before
				// asking the user to replug; outside a flash only connectCount is reset, so the
				// next connect fetches product data again.
				if (FlashTask.progressDialog != null && FlashTask.progressDialog.isShowing()) {
					FlashTask.progressDialog.dismiss();
					MainActivity.this.initialize();
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("Permission Denied");
					builder.setCancelable(false);
					builder.setIcon(R.drawable.warning);
					builder.setMessage("USB Permission not granted, Please remove USB and connect again.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					MainActivity.this.connectCount=0;
					MainActivity.this.showShortToast("USB Permission not granted");
					MainActivity.this.showLongToast("Please remove USB and connect again");
				}
			} else if (intent.getAction().equals(UsbService.ACTION_NO_USB)) {
				MainActivity.this.deviceStatusText.setText(getString(R.string.device_connect));
			} else if (intent.getAction().equals(UsbService.ACTION_USB_DISCONNECTED)) {
				MainActivity.this.deviceStatusText.setText(getString(R.string.device_disconnect));
				// During a resumed flash the counter is kept, so reconnecting resumes the flash
				// rather than fetching product data.
				if (!MainActivity.this.resumeFlash) {
					MainActivity.this.showShortToast("Device disconnected");
					MainActivity.this.connectCount=0;
				}
				// Interrupting makes a ConnectionThread blocked in wait throw
				// InterruptedException, which its catch logs, ending the thread.
				if (MainActivity.this.connectionThread != null && MainActivity.this.connectionThread.isAlive()) {
					MainActivity.this.connectionThread.interrupt();
				}
				// A disconnect while busyDialog is up is not recovered here: the fatal dialog's OK
				// ends the process.
				if (MainActivity.this.busyDialog.isShowing()) {
					MainActivity.this.busyDialog.dismiss();
					MainActivity.this.showFatalDialog(MainActivity.activityContext, MainActivity.this.getString(R.string.communication_error), MainActivity.this.getString(R.string.device_disconnect) + "\n\n" + MainActivity.this.getString(R.string.device_disconnected1));
				}
				// Dismissing the reflash or info dialog also reruns initialize, dropping counters,
				// locks and the handler's flags.
				if (MainActivity.this.reflashDialog != null && MainActivity.this.reflashDialog.isShowing()) {
					MainActivity.this.reflashDialog.dismiss();
							MainActivity.this.initialize();

				}
				if (MainActivity.this.infoDialog != null && MainActivity.this.infoDialog.isShowing()) {
					MainActivity.this.infoDialog.dismiss();
							MainActivity.this.initialize();
				}
				// Each flasher's dialog is closed only if showing; the activity's progressDialog
				// is dismissed together with the HEX and RAM calibration ones, which leaves it not
				// showing for the check below.
				if (HexFileFlasher.progressDialog != null && HexFileFlasher.progressDialog.isShowing() && MainActivity.this.progressDialog != null) {
					MainActivity.this.progressDialog.dismiss();
					HexFileFlasher.progressDialog.dismiss();
					MainActivity.this.deviceUtils.showAlert(MainActivity.activityContext, MainActivity.this.getString(R.string.error), "Device disconnected.Please Re-connect and try again");
				}
				if (XmlFileFlasher.progressDialog != null && XmlFileFlasher.progressDialog.isShowing()) {
					XmlFileFlasher.progressDialog.dismiss();
					MainActivity.flashingActive = false;
					MainActivity.this.deviceUtils.showAlert(MainActivity.activityContext, MainActivity.this.getString(R.string.error), "Device disconnected.Please Re-connect and try again");
				}

				if (RamCalibWriter.progressDialog != null && RamCalibWriter.progressDialog.isShowing() && MainActivity.this.progressDialog != null) {
					MainActivity.this.progressDialog.dismiss();
					RamCalibWriter.progressDialog.dismiss();
					MainActivity.this.deviceUtils.showAlert(MainActivity.activityContext, MainActivity.this.getString(R.string.error), "Device disconnected.Please Re-connect and try again");
				}
				// If no progress dialog is still showing and no busy wait is running, the buttons
				// return to the disconnected state.
				if (MainActivity.this.progressDialog != null){

				if (MainActivity.this.progressDialog.isShowing()) {
					MainActivity.this.progressDialog.dismiss();
					MainActivity.this.deviceUtils.showAlert(MainActivity.activityContext, MainActivity.this.getString(R.string.error), "Device disconnected.Please connect and try again");
				} else if (!MainActivity.this.busyDialog.isShowing()) {
						MainActivity.this.flashButton.setImageResource(R.drawable.flash_disabled);
						MainActivity.this.flashButton.setClickable(false);
						MainActivity.this.flashButton.setEnabled(false);
						MainActivity.this.connectButton.setImageResource(R.drawable.connect_button);
						MainActivity.this.connectLabel.setText(MainActivity.this.getString(R.string.connect));
						MainActivity.this.deviceStatusText.setText(MainActivity.this.getString(R.string.device_connect));
				}
			  }
			} else if (intent.getAction().equals(UsbService.ACTION_USB_NOT_SUPPORTED)) {
				MainActivity.this.deviceStatusText.setText(getString(R.string.device_not_supported));
				MainActivity.this.showShortToast("Device is not supported");
			}
		}
	};
	/**
	 * The binder is cast to UsbService.LocalBinder, so the service runs in this process; replies
	 * reach the activity only after setHandler, that is once binding has completed.
	 */
	private final ServiceConnection usbConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			MainActivity.this.usbService = ((UsbService.LocalBinder) arg1).getService();
			MainActivity.this.usbService.setHandler(MainActivity.this.responseHandler);
		}

		// With the reference gone, toggleConnection shows the not-in-programming-mode warning and
		// ConnectionThread shows its restart toast.
		public void onServiceDisconnected(ComponentName arg0) {
			MainActivity.this.usbService = null;
		}
	};
	/**
	 * Raw bytes of the last device-info reply; replaced by each such reply and reset to 62 zero
	 * bytes after decoding.
	 */
	byte[] responseData = new byte[62];

	/**
	 * Each action added here has a matching branch in usbReceiver; an action left out would never
	 * reach it.
	 */
	private void registerUsbReceiver() throws IOException {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
		filter.addAction(UsbService.ACTION_NO_USB);
		filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
		filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
		filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
		registerReceiver(this.usbReceiver, filter);
	}

	/**
	 * Starts the service only when UsbService.isRunning is false, then binds with BIND_AUTO_CREATE
	 * either way, so a running service is reused rather than restarted. Extras are copied with
	 * getString, so only string values carry over; null or empty extras add nothing.
	 */
	private void startAndBindService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) throws IOException {
		if (!UsbService.isRunning) {
			Intent startService = new Intent(this, service);
			if (extras != null && !extras.isEmpty()) {
				for (String key : extras.keySet()) {
					startService.putExtra(key, extras.getString(key));
				}
			}
			startService(startService);
		}
		bindService(new Intent(this, service), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called from setupDevice after initialize, so responseHandler exists by the time
	 * onServiceConnected hands it to the service.
	 */
	private void initUsbConnection() {
		try {
			registerUsbReceiver();
			startAndBindService(UsbService.class, this.usbConnection, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread so ConnectionThread may call it; unlike showConnectedState it enables
	 * the flash button, which is how an older device revision, or a YES to reflashing, permits
	 * flashing.
	 */
	private void showConnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.deviceStatusText.setText(MainActivity.this.getString(R.string.connected_gcu) + " " + MainActivity.deviceName);
				MainActivity.this.connectButton.setImageResource(R.drawable.disconnect_button);
				MainActivity.this.connectLabel.setText(MainActivity.this.getString(R.string.disconnect));
				MainActivity.this.flashButton.setImageResource(R.drawable.flash_enable);
				MainActivity.this.flashButton.setClickable(true);
				MainActivity.this.flashButton.setEnabled(true);
			}
		});
	}

	/**
	 * Called by ConnectionThread while it holds obj, so wait releases that lock for the handler.
	 * While responseCode is f0 it clears it, resends the device-info request, counts the retry and
	 * waits, then checks again by recursion; any other code ends it. Once infoRetryCount reaches 2
	 * the handler shows an error rather than notifying, so no later f0 wakes this wait.
	 */
	private void waitWhileBusy(Object obj) {
		if (responseCode.equalsIgnoreCase("f0")) {
			try {
				responseCode = "";
				readingDeviceInfo = true;
				MainActivity.this.usbService.write(Constants.HEADER_BYTES_3);
				infoRetryCount++;
				synchronized (obj) {
					obj.wait();
				}
				waitWhileBusy(obj);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/** Reading Device Map File specific **/
	private void parseConfigXml(InputStream xmlInputStream) {

		// Both maps are replaced, not cleared, so entries from an earlier device map never carry
		// over into this one.
		deviceConfig = new TreeMap<>();
		flashCommands = new TreeMap<>();

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(xmlInputStream, null);

			String seriesConfigsTag = null;
			String tagValue = null;
			// eventType advances only at the bottom of the loop, after the switch has used the
			// current event's name and text.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; ) {

				String name = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:

						// SeriesConfiguration start tags are skipped; other start tags are checked
						// only for the three names below.
						if (!name.equals("SeriesConfiguration")) {

							/** Fetching Content Of ProductSeries Tag**/
							if (name.equals("ProductSeries")) {
								 seriesConfigsTag = parser.nextText();
								deviceConfig.put("ProductSeries", seriesConfigsTag);
							} else if (name.equals("Product")) {
								tagValue = parser.getAttributeValue(null, "Name");
								Log.v(TAG, "Tag Name:" + name + "-----Tag Value:" + tagValue);
							} else if (name.equals("Revision")) {
								tagValue = parser.getAttributeValue(null, "Id");
								// The Revision Id loses its first character and is normalised
								// through Float, e.g. Id R2 gives 2.0, so it can be matched with
								// the whole-number part of productRevision below.
								mapRevision = String.valueOf(Float.parseFloat(tagValue.substring(1, tagValue.length())));
								Log.v(TAG, "Tag Name:" + name + "-----Tag Value:" +tagValue);
							}
						}

						break;
					case XmlPullParser.TEXT:
						// Every text event, whitespace between tags included, overwrites xmlText,
						// so at an end tag it holds the last text seen, which for a leaf element
						// is that element's content.
						xmlText = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (name.equalsIgnoreCase("FirmwareStartAddress")) {

							// Drops the first character and left-pads with zeros to six digits,
							// e.g. text x4000 gives 004000; the packets then put 00 in front to
							// make eight digits before swapBytes.
							String firmwareStartAddress = DeviceUtils.padLeft(xmlText.substring(1), 6, '0');
							deviceConfig.put("FirmwareStartAddress", firmwareStartAddress);

							String firmPacket = "0005" + deviceUtils.swapBytes("00" + firmwareStartAddress);
							String iconLangPacket = "000D" + deviceUtils.swapBytes("00" + firmwareStartAddress);
							flashCommands.put("FLASH_FIRMWARE_COMMAND", DeviceUtils.hexToBytes(firmPacket));
							flashCommands.put("FLASH_ICON_LANG_COMMAND", DeviceUtils.hexToBytes(iconLangPacket));
						} else if (name.equalsIgnoreCase("ParameterSectorSize")) {
							deviceConfig.put("ParameterSectorSize", xmlText);
							Log.e("ParameterSectorSize", xmlText);
						} else if (name.equalsIgnoreCase("FirmwareSectorStartAddress")) {

							String firmwareSectorStartAddress = DeviceUtils.padLeft(xmlText.substring(1), 6, '0');
							deviceConfig.put("FirmwareSectorStartAddress", firmwareSectorStartAddress);
							Log.e("FirmSectorStartAddress", firmwareSectorStartAddress);
						} else if (name.equalsIgnoreCase("FirmwareImageSize")) {
							deviceConfig.put("FirmwareImageSize", xmlText.substring(1));
							Log.e("FirmwareImageSize", xmlText.substring(1));
						} else if (name.equalsIgnoreCase("FirmwareSectorSize")) {
							deviceConfig.put("FirmwareSectorSize", xmlText);
							Log.e("FirmwareSectorSize", xmlText);
						} else if (name.equalsIgnoreCase("ProductSpecificFileStartAddress")) {

							// Stored without padding, unlike the firmware address, and swapped as
							// it stands.
							String cfgcStartAddress = xmlText.substring(1);
							deviceConfig.put("CFGCStartAddress", cfgcStartAddress);
							String cfgcPacket = "000B" + deviceUtils.swapBytes(cfgcStartAddress);
							flashCommands.put("FLASH_CFGC_COMMAND", DeviceUtils.hexToBytes(cfgcPacket));
						} else if (name.equalsIgnoreCase("InvalidFlashAddress")) {

							String dummyPacket = xmlText.substring(1);
							// Shorter values are zero-padded to eight characters, e.g. x1234 gives
							// 00001234; longer ones are kept whole.
							if (dummyPacket.length() < 8) {
								dummyPacket = DeviceUtils.padLeft(dummyPacket, 8, '0');
							}
							deviceConfig.put("DummyPkt", dummyPacket);
						}

						// Evaluated at every end tag: the part of productRevision before any dot
						// is normalised through Float and must equal mapRevision, e.g. 3.2 gives
						// 3.0 and matches Revision Id R3. Elements before a Revision tag compare
						// against whatever mapRevision held already, which is null on the first
						// parse, so nothing matches then.
						if (String.valueOf(Float.parseFloat(productRevision.substring(0, productRevision.contains(".") ? productRevision.indexOf(".") : productRevision.length()))).equals(mapRevision)) {
							if (name.equalsIgnoreCase("IntegerParamsStartAddress")) {

								String numericDataAddress = xmlText.substring(1);
								deviceConfig.put("CFGZNumericData", numericDataAddress);
								Log.v(TAG, "Int data start address = "+numericDataAddress);
								String packet = "0004" + deviceUtils.swapBytes(numericDataAddress);
								flashCommands.put("FLASH_CFGZ_NUMERIC_DATA_COMMAND", DeviceUtils.hexToBytes(packet));

							} else if (name.equalsIgnoreCase("GUIIntegerParamsPerProfile")) {
								// Stored doubled, e.g. 40 in the map is saved as 80.
								deviceConfig.put("GUIIntegerParamsPerProfile", String.valueOf((Integer.parseInt(xmlText) * 2)));
								Log.v(TAG, "Int params per profile = "+String.valueOf((Integer.parseInt(xmlText) * 2)));
							} else if (name.equalsIgnoreCase("AuxStringParamsStartAddress")) {

								String stringDataAddress = xmlText.substring(1);
								deviceConfig.put("CFGZStringData", stringDataAddress);

								String packet = "0004" + deviceUtils.swapBytes(stringDataAddress);
								flashCommands.put("FLASH_CFGZ_STRING_DATA_COMMAND", DeviceUtils.hexToBytes(packet));

							} else if (name.equalsIgnoreCase("AuxStringsPerProfile")) {
								deviceConfig.put("AuxStringsPerProfile", xmlText);
							} else if (name.equalsIgnoreCase("AuxStringParamLengthPerString")) {
								deviceConfig.put("AuxStringParamLengthPerString", xmlText);
							} else if (name.equalsIgnoreCase("SupportParamsStartAddress") && !xmlText.equalsIgnoreCase("NA")) {

									// A text of NA skips this element, leaving no RAMCalibData
									// entry and no calibration command.
									String calibDataAddress = xmlText.substring(1);
									deviceConfig.put("RAMCalibData", calibDataAddress);

									String packet = "0004" + deviceUtils.swapBytes(calibDataAddress);
									flashCommands.put("FLASH_RAM_CALIB_DATA_COMMAND", DeviceUtils.hexToBytes(packet));
							}

						}
						break;
				}
				eventType = parser.next();
			}

		}catch (XmlPullParserException e) {
				// Errors are only printed, so the maps keep whatever entries were read before the
				// failure.
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}

	}

	/**
	 * Kept in reflashDialog so a USB disconnect can dismiss it; YES enables flashing through
	 * showConnected, while NO leaves the device connected with flashing disabled, provided the
	 * service is still bound.
	 */
	private void showTwoButtonDialog(Context ctx, String title, String message,

									 String buttonLabelPositive, String ButtonLabelNegative) {

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle(title);

			builder.setMessage(message);

			builder.setCancelable(false);

			builder.setPositiveButton(buttonLabelPositive, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					showConnected();

				}

			});



			builder.setNegativeButton(ButtonLabelNegative, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if(MainActivity.this.usbService!=null)
						showConnectedState();
				}

			});

			reflashDialog = builder.create();

			reflashDialog.show();

	}

	/**
	 * Both buttons only close the dialog; it is kept in infoDialog so a USB disconnect can dismiss
	 * it and reinitialise.
	 */
	private void showOptionDialog(Context ctx, String title, String message, String buttonLabelPositive,
								  String ButtonLabelNegative) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(title);

		builder.setMessage(message);

		builder.setPositiveButton(buttonLabelPositive, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setNegativeButton(ButtonLabelNegative, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		infoDialog = builder.create();

		infoDialog.show();
	}

	/**
	 * ackRequired, initLoaded and verifyPending tell ResponseHandler which flashing stage an ff
	 * answers; any of them being true lets that reply set flashAllowed.
	 */
	public void setAckRequired(boolean ackStatus) {
		ackRequired = ackStatus;
	}

	public void setInitLoaded(boolean initStatus) {
		this.initLoaded = initStatus;
	}

	public void setVerifyPending(boolean flashStatus) {
		verifyPending = flashStatus;
	}

	/** Message Dialog specific alert message **/

	public void showMessageDialog(Context ctx, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.show();
	}

	/**
	 * YES opens SettingsActivity for a result handled in onActivityResult; NO sets the
	 * settings-not-selected banner, index 7.
	 */
	public void showSettingsPrompt(Context ctx, String title, String message,

								   String buttonLabelPositive) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(title);

		builder.setMessage(message);

		builder.setCancelable(false);

		builder.setIcon(R.drawable.finalsettingicon);

		builder.setPositiveButton(buttonLabelPositive, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQUEST_CODE_SETTINGS);

			}

		});



		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				updateAlertBanner(7);



			}

		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}



	/**
	 * Its OK puts the screen back into the connected-but-not-flashable state.
	 */
	public void showMessageAndReset(Context ctx, String title, String message)

	{

		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);

		alertDialog.setCancelable(false);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				showConnectedState();

			}

		});



		alertDialog.show();

	}



	/**
	 * OK switches the banner to the no-internet text, index 5.
	 */
	public void showNoInternetDialog(Context ctx, String title, String message)

	{

		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);

		alertDialog.setCancelable(false);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				updateAlertBanner(5);

			}

		});



		alertDialog.show();

	}



	/**
	 * Cancelable, unlike the other dialogs here, but its OK button ends the whole process with
	 * System.exit.
	 */
	public void showFatalDialog(Context ctx, String title, String message)

	{

		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);

		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				System.exit(0);

			}

		});

		alertDialog.show();

	}

	/**
	 * Both toast helpers post to the UI thread, so they may be called from ConnectionThread or
	 * other worker threads.
	 */
	public void showShortToast(final String msg) {



		runOnUiThread(new Runnable() {

			@Override

			public void run() {

				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();

			}

		});

	}



	public void showLongToast(final String msg) {



		runOnUiThread(new Runnable() {

			@Override

			public void run() {

				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();

			}

		});

	}



	/**
	 * Flashing needs a positive last reply, responseCode ff; the first call then builds FlashTask
	 * with fresh locks and starts it, while later calls only wake it through resumeLock if it is
	 * waiting. Any exception becomes a toast.
	 */
	public void startFlashing() {



		// Both are set on the disconnect path in toggleConnection and ResponseHandler, so after an
		// acknowledged disconnect flashing is refused until a connect or initialize changes them.
		if (connectStatus == 0 && disconnectStatus == 1) {

			deviceUtils.showAlert(activityContext, getString(R.string.error), getString(R.string.connect_error));

		} else {

			try {

				DeviceUtils dialogUtils;

				Context context;

				String title;

				String string;

				if (responseCode.equalsIgnoreCase("ff")) {

					// flashTaskCount limits this block to one run per initialize, so the same four
					// lock objects stay shared between FlashTask and ResponseHandler.
					if (flashTaskCount == 0) {

						initLock = new Object();

						ackLock = new Object();

						verifyLock = new Object();

						resumeLock = new Object();

						// FlashTask is used as a thread: its state is checked and it is started
						// below.
						this.flashTask = new FlashTask(deviceFolderPath, MainActivity.this.usbService, initLock, MainActivity.this, deviceUtils, ackLock, verifyLock, resumeLock, fileTypeNames, fileTypeFlashers, MainActivity.this.busyDialog, responseLock);

						flashTaskCount++;

					}

					// A task still NEW either reports a pending error flag, clearing it, or is
					// started; flashStartCount makes the start happen once.
					if (this.flashTask.getState().equals(Thread.State.NEW)) {

						if (flashError) {

							flashError = false;

							dialogUtils = deviceUtils;

							context = activityContext;

							title = getString(R.string.error);

							string = getString(R.string.flash_error);

						} else if (connectError) {

							connectError = false;

							flashButton.setImageResource(R.drawable.flash_disabled);

							flashButton.setClickable(false);

							flashButton.setEnabled(false);

							connectButton.setImageResource(R.drawable.connect_button);

							connectLabel.setText(getString(R.string.connect));

							dialogUtils = deviceUtils;

							context = activityContext;

							title = getString(R.string.error);

							string = getString(R.string.connect_device);

						} else {

							if (this.flashStartCount == 0) {

								this.flashStartCount++;

								this.flashTask.start();

							}

							// Returns so the alert after the branches is shown only for the error
							// flags and the non-ff case.
							return;

						}

					} else {

						// A started task that is waiting is woken through signalResponse; one in
						// any other state is left alone.
						if (this.flashTask.getState().equals(Thread.State.WAITING)) {

							signalResponse();

						}

						return;

					}

				} else {

					dialogUtils = deviceUtils;

					context = activityContext;

					title = getString(R.string.error);

					string = "Flashing not allowed, Please Restart Application";

				}

				dialogUtils.showAlert(context, title, string);

			} catch (Exception e) {

				MainActivity.this.showLongToast("Flashing will not done, Please restart the Application");

			}

		}

	}

	/** Connects or disconnects the device; connecting asks for a login first **/
	public void connectDevice(View view) {

		// Relies on the label text equalling Disconnect ignoring case, so the string resource put
		// on connectLabel and this literal must agree; only connecting asks for the login.
		if (connectLabel.getText().toString().equalsIgnoreCase("Disconnect")) {
			toggleConnection();
		} else {
			showLoginDialog();
		}

	}

	/**
	 * Each call builds a new dialog and rebinds the input fields and the error text to it.
	 */
	public void showLoginDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.activity_login);
		Button btnSignIn = (Button) dialog.findViewById(R.id.btnSignIn);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		errorMessageText = (TextView) dialog.findViewById(R.id.tvErrorMsg);
		customerNameInput = (EditText) dialog.findViewById(R.id.customerName);
		customerPasswordInput = (EditText) dialog.findViewById(R.id.customerPassword);
		dialog.show();
		btnSignIn.setOnClickListener(new View.OnClickListener()

		{

			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(customerNameInput.getText()) && !TextUtils.isEmpty(customerPasswordInput.getText())) {

					try {
						// The password is SHA-1 hashed with HashUtils before the lookup, so the
						// database is queried by name and hash; a null result means no match.
						String customerCode = databaseHelper.findCustomerCode(customerNameInput.getText().toString(), HashUtils.sha1Hex(customerPasswordInput.getText().toString()));
						if (customerCode != null) {
							// Saved before connecting because fetchDataOfConnectedProduct reads
							// the customer code from MY_SHARED_PREF to pick the product folder.
							saveCustomerCode(customerCode);
							dialog.dismiss();
							toggleConnection();
						} else {
							errorMessageText.setVisibility(View.VISIBLE);
							errorMessageText.setText(getString(R.string.enter_valid_data));
						}
					} catch (Exception e) {
						errorMessageText.setVisibility(View.VISIBLE);
						errorMessageText.setText(getString(R.string.enter_valid_data));
					}


				} else {
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getString(R.string.enter_all_fields));
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View view) {
				dialog.dismiss();

			}
		});

	}

	/**
	 * An airplane-mode value of 1 is required to flash; 0 shows an alert and any other value does
	 * nothing.
	 */
	public void flashDevice(View view) {

		if (deviceUtils.getAirplaneMode().equalsIgnoreCase("0")) {

			Log.v("Flash : Airplane mode ", "OFF");

			deviceUtils.showAlert(activityContext, getString(R.string.alert), getString(R.string.airplaneMode));

		} else if (deviceUtils.getAirplaneMode().equalsIgnoreCase("1")) {

			Log.v("Flash : Airplane mode ", "ON");

			startFlashing();

		}

	}

	/*** Fetch required categories specific information ***/
	public void fetchCategories() {

		// A new DataSyncManager is built for each fetch; the progress dialog shown here is
		// non-cancelable, and dismissFetchDialog is the method that closes it.
		if (isInternetAvailable()) {

			dataSyncManager = new DataSyncManager(activityContext, MainActivity.this, writableDb, filesDirPath);

			progressDialog.setTitle("Please wait ...");

			progressDialog.setMessage("Fetching selected category data.");

			progressDialog.setCancelable(false);

			progressDialog.show();

			dataSyncManager.fetchProductPcbs();

		} else {

			MainActivity.this.showShortToast("Internet is NOT available");

			MainActivity.this.showLongToast("Please turn ON Internet connection for latest data");

			// Offline, the banner is recomputed from saved data through updateAlertBanner(0).
			showInternetStatus();

		}

	}

	/**
	 * Index 0 makes updateAlertBanner derive the real index from compareDataDate.
	 */
	public void showInternetStatus() {

		updateAlertBanner(0);



	}

	public boolean isInternetAvailable() {
		ConnectivityChecker mConnectivityChecker = new ConnectivityChecker(activityContext);
		return mConnectivityChecker.isOnline();
	}

	/** Storage Specific Permission **/


	public boolean checkStoragePermission() {

		// Both branches make the same request; the answer arrives in onRequestPermissionsResult,
		// which initialises on a grant, so this returns false without initialising.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_STORAGE);

			} else {

				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_STORAGE);

			}

			return false;

		}

		initialize();

		setupDevice();

		return true;

	}

	/** Comparing the saved data date with the current date **/

	public int compareDataDate() {



		// 5 is returned when the saved date cannot be parsed, including when no Date was ever
		// saved, since getString then yields an empty string.
		int alertIndex = 5;

		try {

			List<Revision> list = dataSyncManager.loadReleases();

			SharedPreferences preferences = MainActivity.this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);

			// Either empty case returns 0, which updateAlertBanner shows in red with the
			// no-internet dialog.
			if (list.isEmpty() && !preferences.contains("Date")) {

				return 0;

			} else if (list.isEmpty()) {

				return 0;

			} else {
				String strcurrentDate = preferences.getString("Date", "");
				// Both dates use the dd-MMM-yyyy pattern, so only the day counts: same day gives
				// 1, saved earlier 2, saved later 3; a date saved the day before gives 2.
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
				Date oldDate = formatter.parse(strcurrentDate);
				Date newDate = formatter.parse(deviceUtils.getCurrentDate());
				if (oldDate.equals(newDate)) {
					alertIndex = 1;
				} else if (oldDate.before(newDate)) {
					alertIndex = 2;
				} else if (oldDate.after(newDate)) {
					alertIndex = 3;
				}
			}

		} catch (ParseException e) {
			Log.v("Parse exception:", e.toString());
		}
		return alertIndex;
	}

	/**
	 * connectStatus is set to 1 on every call. With the label on Disconnect it sends the
	 * disconnect header and resets the buttons at once; the handler completes the disconnect when
	 * ff comes back. Otherwise it starts a ConnectionThread, provided the service is bound and the
	 * status text is not the plain connect prompt, and warns in every other case.
	 */
	public void toggleConnection() {

		this.connectStatus = 1;
		try {

			if (connectLabel.getText().toString().equalsIgnoreCase("Disconnect")) {

				if (this.usbService != null) {

					this.disconnectRequested = true;

					this.disconnectStatus = 1;

					this.flashButton.setImageResource(R.drawable.flash_disabled);
					this.flashButton.setClickable(false);
					this.flashButton.setEnabled(false);
					this.connectButton.setImageResource(R.drawable.connect_button);
					this.connectLabel.setText(getString(R.string.connect));
					connectCount = 0;
					// disconnectRequested, set above, is what makes ResponseHandler treat the next
					// ff as the disconnect acknowledgement.
					this.usbService.write(Constants.HEADER_BYTES_2);

				}
			} else {
				if (usbService != null) {
					// After a completed flash, initialize resets counters and creates new locks
					// and a new handler before a fresh thread is started.
					if (this.flashCompleted) {
						initialize();
						ConnectionThread thread = new ConnectionThread();
						thread.start();
					} else if (!deviceStatusText.getText().equals(getString(R.string.device_connect))) {

						Thread thread;
						// A Thread can be started only once, so the stored thread is used only
						// while NEW; otherwise it is interrupted, which ends a pending wait, and a
						// new thread takes its place.
						if (connectionThread.getState().equals(Thread.State.NEW)) {
							thread = connectionThread;

						} else if (connectionThread.getState().equals(Thread.State.TERMINATED)) {
							connectionThread.interrupt();
							thread = new ConnectionThread();
						} else {
							connectionThread.interrupt();
							thread = new ConnectionThread();
						}
						thread.start();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Warning");
						builder.setCancelable(false);
						builder.setIcon(R.drawable.warning);
						builder.setMessage(R.string.not_prog_mode);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Warning");
					builder.setCancelable(false);
					builder.setIcon(R.drawable.warning);
					builder.setMessage(R.string.not_prog_mode);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} catch (Exception e) {
			this.showShortToast("Exception");
		}

	}



	/**
	 * Null-safe, so it does nothing before initialize has created progressDialog.
	 */
	public void dismissFetchDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}

	}

	/**
	 * Runs on the UI thread after ConnectionThread reads device info. It needs productId and an ff
	 * reply; it then looks up the PCB and revision for this product and customer, builds the file
	 * type tables, parses the first device map file, and compares revisions to choose the
	 * connected state.
	 */
	void fetchDataOfConnectedProduct() {
		this.progressDialog.setTitle("Please wait...!!!");
		this.progressDialog.setMessage("Fetching information of " + productId);
		this.progressDialog.show();
		// An empty productId means no device-info reply was decoded, so the user is asked to
		// connect again.
		if (!productId.isEmpty()) {
			if (responseCode.equalsIgnoreCase("ff")) {
				// Counting the fetch makes later ConnectionThread runs resume a flash rather than
				// fetch again.
				++this.connectCount;
				String connectedProductId = productId;
				String customerCode = this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE).getString("customerCode", "");

				String PCBID = dataSyncManager.getProductValue(connectedProductId, pcbCode, customerCode, "PCBPID");
				deviceName = dataSyncManager.getAlternativeName(connectedProductId, PCBID, customerCode);
				if (!PCBID.isEmpty()) {
					// e.g. product AB105, PCB P1 and customer C7 give filesDir/AB105/P1/C7/ on
					// Android's slash separator.
					this.deviceFolderPath = this.filesDirPath + this.separator + connectedProductId + this.separator + PCBID + this.separator + customerCode + this.separator;
					this.productRevision = dataSyncManager.getProductValue(productId, PCBID, customerCode, "PRODUCTREVISION");
					
					// An empty revision leaves the device connected but not flashable.
					if (productRevision.length()==0) {

						if (this.progressDialog.isShowing()) {
							this.progressDialog.dismiss();
						}
						deviceUtils.showAlert(MainActivity.activityContext,getString(R.string.error),
								"No Product Revision found for " + connectedProductId);
					
						showConnectedState();
					} else if (!productRevision.equals("")) {

						try {
							// Reads every file type row; file_type_sequence is 1-based and indexes
							// fileTypeNames, so a sequence of 0 or above the row count throws, and
							// the catch only logs it, leaving the remaining rows unread.
							Cursor cursor = readableDb.rawQuery("SELECT * FROM sgut_filetype_info", null);
							Log.v("TAG getFirmRevByProdPCB", "Count--> " + cursor.getCount());
							MainActivity.this.fileTypeNames = new String[cursor.getCount()];

							MainActivity.this.fileTypeFlashers = new HashMap<>();

							if (cursor.moveToFirst()) {
								do {
									int sequence = Integer.parseInt(cursor.getString(cursor.getColumnIndex("file_type_sequence")));
									String name = cursor.getString(cursor.getColumnIndex("file_type_name"));
									String id = cursor.getString(cursor.getColumnIndex("file_type_extension"));
									MainActivity.this.fileTypeNames[sequence-1] = name;
									// HEX anywhere in the extension gives the HEX flasher, XML
									// anywhere or exactly SMC in any case the XML flasher, TXT
									// anywhere or exactly CSV the RAM calibration flasher; any
									// other extension adds no entry.
									if (id.contains("HEX")) {
										MainActivity.this.fileTypeFlashers.put(name, Constants.HEX_FILE_FLASHER);
									} else if (id.contains("XML") || id.equalsIgnoreCase("SMC")) {
										MainActivity.this.fileTypeFlashers.put(name, Constants.XML_FILE_FLASHER);
									} else if (id.contains("TXT") || id.equalsIgnoreCase("CSV")) {
										MainActivity.this.fileTypeFlashers.put(name, Constants.RAM_CALIB_FLASHER);
									}
								} while (cursor.moveToNext());
							}
							if (!cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception e) {
							Log.e("MainActivity", "fetchDataOfConnectedProductId() " + e.getMessage());
						}

						String path = deviceFolderPath+"DEVICE MAP/";
						File folder = new File(path);
						if (folder.isDirectory()) {
							TreeSet<File> files = deviceUtils.getSortedFiles(new File(path));
							// Only the first file in getSortedFiles' order is used; an empty
							// folder gives an empty path, which fails the isFile check below.
							String fileLocation = files.isEmpty() ? "" : files.first().toString();
							
							try {
								InputStream inputStream;
								// parseConfigXml catches its own parse and IO errors, so the
								// stream is closed and the revisions compared even after a failed
								// parse.
								if (new File(fileLocation).isFile()) {
									inputStream = new FileInputStream(fileLocation);
										parseConfigXml(inputStream);
									inputStream.close();
									if (this.progressDialog.isShowing()) {
										this.progressDialog.dismiss();
									}

									// deviceRevision and productRevision compare as floats: equal
									// asks whether to reflash, newer on the device keeps flashing
									// disabled, older enables it. The last branch is reached only
									// when a value is NaN, since every comparison with NaN is
									// false.
									if (Float.parseFloat(deviceRevision) == Float.parseFloat(productRevision)) {
										showTwoButtonDialog(activityContext,"Needs Re-Flash ",
												"Device has latest product revision.\nStill want to continue flashing?",
												"YES", "NO");
									} else if (Float.parseFloat(deviceRevision) > Float.parseFloat(productRevision)) {

										showOptionDialog(activityContext,"Alert",
												"Device has latest product revision installed.\nNo update required.",
												"OK", "");
								
										showConnectedState();
									} else if (Float.parseFloat(deviceRevision) < Float.parseFloat(productRevision)){
										showConnected();
									} else {
										this.runOnUiThread(new Runnable() {
											@Override
											public void run() {

										showOptionDialog(activityContext,"Alert","\nFiles are not Available","OK", "");

											}
										});
										showConnectedState();
									}

								}
							
								else {
									if (this.progressDialog.isShowing()) {
										this.progressDialog.dismiss();
									}
									showShortToast("Device Map file not found");
								}

					
							} catch (IOException e) {
								e.printStackTrace();
							}

						} else {
							// No DEVICE MAP folder means no update for this product.
							Log.e("Close", "App closed");
							
							if (this.progressDialog.isShowing()) {
								this.progressDialog.dismiss();
							}
							
							showMessageAndReset(activityContext, "Update Not Available", "Update for selected device is not Available.");
							
						}
						
						
					}
					
		
		
				} else {
					// An empty PCB id means the product is not in the downloaded data for this
					// customer.
					if (busyDialog.isShowing()) {
						busyDialog.dismiss();
					}
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showConnectedState();

					showMessageDialog(activityContext, "Update for selected device Not Available", "No data found for "+connectedProductId+" product." );
				}

			}
		} else {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			showMessageDialog(activityContext, "Error", "Please try connecting device again.");
		}
	}



	/**
	 * flashCompleted makes the next connect rerun initialize before talking to the device.
	 */
	public void onFlashSuccess() {
		this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.deviceStatusText.setText(MainActivity.this.getString(R.string.flash_success));
						MainActivity.this.connectButton.setImageResource(R.drawable.connect_button);
						MainActivity.this.flashButton.setImageResource(R.drawable.flash_disabled);
						MainActivity.this.connectLabel.setText(MainActivity.this.getString(R.string.connect));
						MainActivity.this.flashButton.setClickable(false);
						MainActivity.this.flashButton.setEnabled(false);
						MainActivity.this.flashCompleted = true;
						Toast.makeText(MainActivity.activityContext, "Flashing Completed Successfully", Toast.LENGTH_LONG).show();}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed settings change refetches category data and sets the banner green, index 1.
		if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
			fetchCategories();
			updateAlertBanner(1);
		}
	}

	@Override
	public void onBackPressed()

	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Confirmation");

		builder.setCancelable(false);

		builder.setMessage("Are you sure you want to exit DORBEVIA Mobile Flash?");

		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				finish();

			}

		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}

		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Set first, because the dialogs and utilities built in initialize use it as their
		// context.
		activityContext = this;
			
		titleText = (TextView) findViewById(R.id.textView_title);
		poweredByText = (TextView) findViewById(R.id.textViewPoweredBy);
		versionNameText = (TextView) findViewById(R.id.textViewVersionName);
		Typeface face = Typeface.createFromAsset(getAssets(), "gothic.ttf");
		poweredByText.setText(R.string.powered_by);
		titleText.setTypeface(face);
		titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
		
	
		
		titleText.setText(Html.fromHtml("Mobile Flash"));
		String versionName = null;
		try {
			versionName = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionNameText.setText("App version : "+versionName);

		/*******************RelativeLayout**********************/
		downloadStatusView = (RelativeLayout) findViewById(R.id.relativeLayoutDownloadStatusView);
		// Looked up here because updateAlertBanner, called next, writes to these two views before
		// initialize runs.
		releaseStatusLabel = (TextView) findViewById(R.id.releaseStatuslable);
		/****Alert banner updation***/
		updateAlertBanner(9);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The else further down pairs with the SDK check: below Android 6 there are no runtime
			// permissions, so setup runs directly; from 6 on it waits for storage permission when
			// not yet granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
				initialize();
				setupDevice();
			} else {
				checkStoragePermission();
			}
			else{

				initialize();
				setupDevice();

			}
	}

	@Override

	protected void onDestroy() {

		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws, so when setup never ran
			// the catch also skips the unbind and the database closing.
			if (this.usbReceiver != null) {

				this.unregisterReceiver(this.usbReceiver);

			}
			if (this.usbConnection != null) {

				this.unbindService(this.usbConnection);

			}
			// The database handles are closed only if all three exist.
			if (databaseHelper != null && this.readableDb != null && writableDb != null) {

				databaseHelper.close();

				this.readableDb.close();

				writableDb.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

			if (deviceUtils != null) {

				if (deviceUtils.getAirplaneMode().equalsIgnoreCase("1")) {

					Log.v("Flash : Airplane mode ", "ON");

					showLongToast("Airplane mode is ON,\nPlease switch it OFF.");

				}

			}


	}

	@Override

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_CODE_STORAGE) {

			// On a grant setup runs as in onCreate; a refusal or an empty result closes the
			// activity.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED

					) {

				if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")

						== PackageManager.PERMISSION_GRANTED) {

					initialize();

					setupDevice();

				}

			} else {

				Toast.makeText(this, "Permission denied, Can't proceed", Toast.LENGTH_LONG).show();

				finish();

			}

		}

	}

	/**
	 * Shows the device as connected by deviceName, or by productId when no name was found, while
	 * keeping the flash button disabled.
	 */
	public void showConnectedState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.deviceName.isEmpty()) {
					MainActivity.this.deviceStatusText.setText(getString(R.string.connected_gcu) + " " + MainActivity.productId);
				}else{
					MainActivity.this.deviceStatusText.setText(getString(R.string.connected_gcu) + " " + MainActivity.deviceName);
				}
				MainActivity.this.connectButton.setImageResource(R.drawable.disconnect_button);
				MainActivity.this.connectLabel.setText(getString(R.string.disconnect));
				MainActivity.this.flashButton.setImageResource(R.drawable.flash_disabled);
				MainActivity.this.flashButton.setClickable(false);
				MainActivity.this.flashButton.setEnabled(false);
			}
		});
	}

	/** MainActivity specific Initialization **/

	public void initialize() {
		
		
		/***Initializing Elements of View **/
		this.deviceStatusText = (TextView) findViewById(R.id.textView_DeviceStatus);
		this.connectButton = (ImageButton) findViewById(R.id.imageButtonConnect);
		this.flashButton = (ImageButton) findViewById(R.id.imageButtonFlash);
		this.connectLabel = (TextView) findViewById(R.id.textViewConnect);
		/***Initializing RelativeLayout and Releasestatuslable **/
		this.downloadStatusView = (RelativeLayout) findViewById(R.id.relativeLayoutDownloadStatusView);
		this.releaseStatusLabel = (TextView) findViewById(R.id.releaseStatuslable);
		/***Initializing Button  **/
		this.flashButton.setEnabled(false);
		/**Imageview **/
		this.settingImage = (ImageView) findViewById(R.id.imageViewSetting);
		
		// Resets every per-session field and replaces the handler, dialogs, locks, database
		// handles and DataSyncManager, so it can be rerun to abandon a connection or flash; the
		// USB service keeps the handler it was given at binding, which as an inner instance reads
		// and writes these same fields.
		this.filesDirPath  = this.getFilesDir().getAbsolutePath();
		/**Initializing Busy Waiting Dialog**/
		this.busyDialog = new ProgressDialog(activityContext);
		/**Initializing Utilities object**/
		this.deviceUtils = new DeviceUtils(activityContext);
		this.progressDialog = new ProgressDialog(activityContext);
		// A fresh, unstarted thread for the next toggleConnection.
		connectionThread = new ConnectionThread();
		deviceInfoValues = new ArrayList<>();
		
		responseHandler = new ResponseHandler();

		responseLock = new Object();

		resumeFlash = false;
		waitingForDevice = false;

		awaitingResponse = false;
		flashCompleted = false;

		connectCount = 0;
		flashStartCount = 0;
		flashTaskCount = 0;
		flashRetryCount = 0;

		infoRetryCount = 0;
		connectStatus = 0;
		disconnectStatus = 0;
		this.databaseHelper = new DatabaseHelper(this);
		this.readableDb = this.databaseHelper.getReadableDatabase();
		this.writableDb = this.databaseHelper.getWritableDatabase();
		flashingActive = true;
		connectionLock = new Object();

		// flashAllowed starts false so no flasher proceeds until a reply grants it.
		flashAllowed = false;
		statusCounter=0;
		
		// Initializing DataSyncManager object
		dataSyncManager = new DataSyncManager(MainActivity.activityContext, MainActivity.this, writableDb, this.filesDirPath);
			
	}

	/** Starts the USB service and checks USB host support **/

	public void setupDevice() {
		
		try {
			serverUrl = getString(R.string.URL);

			// Binding starts here, after initialize has made the handler the service will receive.
			this.initUsbConnection();

			// Without USB host support the settings and connect controls are made unclickable and
			// the banner shows index 6.
			if ((activityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) ) {

				// KEY_POPUP_STATUS in the default preferences decides whether categories are
				// already chosen: if so data is fetched, otherwise the user is prompted to open
				// settings while online.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_POPUP_STATUS, false)) {

					fetchCategories();

				} else {

					if (isInternetAvailable()) {

						updateAlertBanner(9);

						showSettingsPrompt(this, "Setting Page", "Tap YES to Select Product Categories", "YES");

					} else {

						showLongToast("Internet connection required to download data.");

						updateAlertBanner(5);

					}

				}

			} else {

				showLongToast("This Device doesn't have OTG cable Support.\nTry another Device for GCU flashing.");

				settingImage.setClickable(false);

				updateAlertBanner(6);

				connectButton.setClickable(false);

			}
		} catch (Exception e) {

			// Any failure during setup ends the process after a toast.
			showShortToast("Some Problem occurs.\nRestart the APP.");

			System.exit(0);

		}

	}

	//new activity for fetching categories.

	public void settingActivity (View view) {

		if (isInternetAvailable()) {

			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);



		} else {

			showLongToast("Internet connection is NOT available");

		}



	}
	/**
	 * Created by initialize on the UI thread and given to UsbService, so replies are handled on
	 * the main looper while ConnectionThread and FlashTask wait on their own threads. Each
	 * reaction below sits in its own try block, so an exception in one does not stop the later
	 * ones.
	 */
	private class ResponseHandler extends Handler {

		private ResponseHandler() {

		}

		@Override

		public void handleMessage(Message message) {

			// The response code is built from the hex digits of the first received bytes
			boolean deviceInfoMessage = readingDeviceInfo;
			try {
				switch (message.what) {

					case UsbService.MSG_DATA:
						if (readingDeviceInfo) {
							byte[] data = (byte[]) message.obj;
							responseCode = "";
							for (byte datum : data) {

								// Each byte is appended as unpadded hex until the string has two
								// characters, e.g. bytes 0x0F then 0x00 give f0 and 0x0F then 0x0F
								// give ff; a byte of 0x80 or above sign-extends to eight digits,
								// such as ffffff80, which matches neither code.
								if (responseCode.length() < 2) {

									responseCode = responseCode + Integer.toHexString(datum);

								}
							}
							responseData = (byte[]) message.obj;
							String binary;
							for (int i = 0; i < responseData.length; i++) {

								// Masking with 0xFF gives the unsigned value, which is
								// round-tripped through binary and printed as two-digit hex, e.g.
								// byte 0xA5 becomes a5; a reply longer than 62 bytes overruns
								// responseHex and lands in the catch below.
								binary = Integer.toBinaryString(responseData[i] & 0xFF);
								responseHex[i] = DeviceUtils.padLeft(Integer.toHexString(Integer.parseInt(binary, 2)), 2, '0');
							}
						} else {
							byte[] data = (byte[]) message.obj;
							responseCode = "";
							for (byte datum : data) {

								if (responseCode.length() < 2) {

									responseCode = responseCode + Integer.toHexString(datum);
								}
							}
						}
						break;
				}

			} catch (Exception e) {
				Log.e("MainActivity", "MyHandler, switch case : " + e.getMessage());
			}

			try {
				if (responseCode.trim().equalsIgnoreCase("ff") && connectionLock != null) {

					synchronized (connectionLock) {

						// Only a pending connect request is answered; because ConnectionThread
						// writes the header while holding connectionLock, this block can enter
						// only once that thread has released the lock in wait, so the notify
						// reaches it.
						if (MainActivity.this.connectRequested) {
							MainActivity.this.connectRequested = false;
							connectionLock.notify();
						}

					}

				}

			} catch (Exception e) {

			}

			try {
				if (responseCode.trim().equalsIgnoreCase("ff") && ackLock != null) {

					// An ff during the acknowledgement stage lets the waiting flasher continue.
					if (MainActivity.this.ackRequired) {

						flashAllowed = true;
					}

				}

			} catch (Exception e) {

			}

			try {
				if (responseCode.trim().equalsIgnoreCase("ff") && responseLock != null) {

					synchronized (responseLock) {

						if (MainActivity.this.awaitingResponse) {

							awaitingResponse = false;

							responseLock.notify();

						}

					}

				}

			} catch (Exception e) {

			}

			try {
				// The ff that answers the disconnect header completes it: connectStatus returns to
				// 0 and the status text shows disconnected.
				if (responseCode.trim().equalsIgnoreCase("ff")) {

					if (disconnectRequested) {

						disconnectRequested = false;

						connectStatus = 0;

						MainActivity.this.runOnUiThread(new Runnable() {

							@Override

							public void run() {

								MainActivity.this.deviceStatusText.setText(getString(R.string.device_disconnect));

							}

						});

					}

				}

			} catch (Exception e) {

			}

			try {
				// Only the message read as device info ends the info request: the connect ack has
				// already woken ConnectionThread, which may be asking for the info by now.
				if (deviceInfoMessage && responseCode.trim().equalsIgnoreCase("ff") && connectionLock != null) {

					synchronized (connectionLock) {

						// Cleared even when no info is read, so a stale value never outlives a
						// reply.
						deviceInfoByte24 = "";

						if (MainActivity.this.readingDeviceInfo) {

							MainActivity.this.readingDeviceInfo = false;

							if (!deviceInfoValues.isEmpty()) {

								deviceInfoValues.clear();
							}
							// A null entry, from a reply shorter than 62 bytes, makes parseInt
							// throw; the empty catch then skips the rest of this block, including
							// the notify below.
							for (String s : MainActivity.this.responseHex) {

								deviceInfoValues.add(DeviceUtils.padLeft(String.valueOf(Integer.parseInt(s, 16)), 2, '0'));
							}
							for (int i = 0; i < deviceInfoValues.size(); i++) {

								Log.e("getDeviceInfo", "Location " + i + " , value :- " + deviceInfoValues.get(i));
							}
							// Product number: byte 2 in decimal, then byte 3 in decimal padded to
							// two digits, e.g. 0x01 and 0x05 give 1 and 05, so productNumber is
							// 105.
							productNumberHigh = String.valueOf(Integer.parseInt(responseHex[2], 16));
							productNumberLow = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[3], 16)), 2, '0');
							deviceInfoByte24 = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[24], 16)), 2, '0');
							// Bytes 40 and 41 are taken as character codes, e.g. 0x41 and 0x42
							// give the prefix AB, so with the number above productId becomes
							// AB105.
							prefixChar1 = String.valueOf(Character.toChars(Integer.parseInt(DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[40], 16)), 2, '0'))));
							prefixChar2 = String.valueOf(Character.toChars(Integer.parseInt(DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[41], 16)), 2, '0'))));
							// The two hex digits of byte 43 are read as a decimal number, e.g.
							// byte 0x12 gives 12.0; digits containing a letter make parseFloat
							// throw, except a trailing d or f, which Float accepts as a type
							// suffix, so 0x1d gives 1.0.
							deviceRevision = String.valueOf(Float.parseFloat(responseHex[43]));
							// PCB code: bytes 44 to 47 each in decimal padded to two digits and
							// joined, e.g. 0x01 0x02 0x0A 0x10 give 01021016.
							pcbPart1 = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[44], 16)), 2, '0');
							pcbPart2 = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[45], 16)), 2, '0');
							pcbPart3 = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[46], 16)), 2, '0');
							pcbPart4 = DeviceUtils.padLeft(String.valueOf(Integer.parseInt(responseHex[47], 16)), 2, '0');
							productPrefix = prefixChar1 + prefixChar2;
							pcbCode = pcbPart1 + pcbPart2 + pcbPart3 + pcbPart4;
							productNumber = productNumberHigh + productNumberLow;
							productId = productPrefix + productNumber;
						}

						// Buffers are reset for the next reply before waking ConnectionThread,
						// which then reads responseCode and the product fields.
						MainActivity.this.responseHex = new String[62];
						MainActivity.productNumberHigh = "";
						MainActivity.productNumberLow = "";
						MainActivity.this.responseData = new byte[62];
						MainActivity.this.responseBytes=null;
						connectionLock.notify();
					}

				}

			} catch (Exception e) {

			}

			// An ff during the init stage clears the retry count and lets the flasher proceed.
			try {
				if (responseCode.trim().equalsIgnoreCase("ff") && initLock != null) {

					if (MainActivity.this.initLoaded) {

						flashRetryCount = 0;

						flashAllowed = true;

					}

				} else if (responseCode.trim().equalsIgnoreCase("f0")) {

					// An f0 is handled by the first stage that applies: a pending connect shows a
					// connection error without waking ConnectionThread; an info request is retried
					// through waitWhileBusy; during init or acknowledgement the flasher may go on
					// while flashRetryCount is below 2; otherwise the flash dialogs close and the
					// NACK error is shown.
					if (MainActivity.this.connectRequested) {

						showMessageDialog(activityContext, getString(R.string.connection_error), getString(R.string.connection_error_msg));

					} else if (MainActivity.this.readingDeviceInfo) {
						if (connectionLock != null) {
							synchronized (connectionLock) {
								// Below two retries the waiting ConnectionThread is woken to
								// resend the request; from then on the counter is reset and an
								// error dialog appears instead.
								if (infoRetryCount < 2) {
									connectionLock.notify();
								} else {
									MainActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											infoRetryCount = 0;
											showMessageDialog(activityContext, getString(R.string.connection_error), getString(R.string.connection_error_msg));
										}
									});
								}
							}
						}
					} else if (MainActivity.this.initLoaded && flashRetryCount < 2) {

						if (initLock != null) {
							flashAllowed = true;
						}

					} else if (MainActivity.this.ackRequired && flashRetryCount < 2) {

						// The XML flasher polls flashAllowed, as the HEX flasher does above.
						if (ackLock != null) {
							flashAllowed = true;
						}

					} else {

						MainActivity.this.runOnUiThread(new Runnable() {

							@Override

							public void run() {
								if (XmlFileFlasher.progressDialog != null) {

									XmlFileFlasher.progressDialog.dismiss();

								}

								if (HexFileFlasher.progressDialog != null) {

									HexFileFlasher.progressDialog.dismiss();

								}

								flashRetryCount = 0;

								showMessageDialog(activityContext, getString(R.string.flashing_error_on_Nack), getString(R.string.flashing_error_msg_on_Nack));

							}

						});

					}

				}

			} catch (Exception e) {

			}

			// An ff while verification is pending releases the flasher the same way.
			try {
				if (responseCode.trim().equalsIgnoreCase("ff") && verifyLock != null) {

					if (verifyPending) {

						flashAllowed = true;
					}

				}

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Index 0 is replaced by compareDataDate's result before the switch; values outside 0 to 9
	 * change nothing. Red with a dialog means no release data, green means data saved today or
	 * later, orange means older data or no settings chosen.
	 */
	public void updateAlertBanner(int alertIndex ) {

		if (alertIndex == 0) {
			alertIndex = compareDataDate();
		}

		switch (alertIndex) {

			case 0:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.redalert));
				releaseStatusLabel.setText(getString(R.string.redAlert));
				this.showNoInternetDialog(activityContext, "No Internet Connection", getString(R.string.internet_error));
				break;
			case 1:
			case 3:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.greenalert));
				releaseStatusLabel.setText(getString(R.string.greenAlert));
				break;
			case 2:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.orangealert));
				releaseStatusLabel.setText(getString(R.string.orangeAlert));
				break;
			case 4:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.orangealert));
				releaseStatusLabel.setText(getString(R.string.orangeAlert2));
				break;
			case 5:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.redalert));
				releaseStatusLabel.setText(getString(R.string.redalert_no_internet));
				break;
			case 6:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.greenalert));
				releaseStatusLabel.setText(getString(R.string.otg_not_supported));
				break;
			case 7:
			case 8:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.orangealert));
				releaseStatusLabel.setText(getString(R.string.setting_not_selected));
				break;
			// Index 9 clears the banner, as onCreate does before any check.
			case 9:
				downloadStatusView.setBackgroundColor(getResources().getColor(R.color.white));
				releaseStatusLabel.setText("");
				break;
			default:
				break;
		}
	}

	/**
	 * Stores its argument under customerCode in MY_SHARED_PREF through apply, which writes
	 * asynchronously; the return value is always empty.
	 */
	public String saveCustomerCode(String customerName) {
		SharedPreferences pref = MainActivity.this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("customerCode", customerName);
		editor.apply();
		return "";

	}

	/**
	 * Saves today's date under Date, the value compareDataDate later parses with dd-MMM-yyyy.
	 */
	public String saveLastDate() {

		SharedPreferences pref = MainActivity.this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Date", deviceUtils.getCurrentDate());
		editor.apply();
		return "";

	}

	/**
	 * Wakes one thread waiting on resumeLock, the lock handed to FlashTask; startFlashing creates
	 * resumeLock before it can ever call this.
	 */
	public synchronized void signalResponse() {
		synchronized (resumeLock) {
			resumeLock.notify();
		}
	}

	/**
	 * One connect attempt per instance, as a Thread can be started only once.
	 */
	private class ConnectionThread extends Thread {

		@Override

		public void run() {
			try {
				// The whole exchange holds connectionLock; each wait releases it so
				// ResponseHandler can enter and notify, and writing under the lock means a fast
				// reply still finds this thread waiting.
				synchronized (connectionLock) {
					if (usbService != null) {
						// connectRequested tells the handler that the next ff answers this connect
						// header.
						connectRequested = true;
						MainActivity.this.usbService.write(Constants.HEADER_BYTES_1);
						connectionLock.wait();
						// Only a positive connect reply leads to the device-info request; anything
						// else leaves the screen connected but not flashable.
						if (responseCode.equalsIgnoreCase("ff")) {

							responseCode = "";

							// readingDeviceInfo marks the next reply as device info, so the
							// handler decodes it before notifying.
							MainActivity.this.readingDeviceInfo = true;

							MainActivity.this.usbService.write(Constants.HEADER_BYTES_3);

							connectionLock.wait();

							if (responseCode.equalsIgnoreCase("ff")) {
								// The first connect after a reset fetches product data on the UI
								// thread; later connects act only when a flash is being resumed.
								if (connectCount == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											fetchDataOfConnectedProduct();
										}
									});
								} else if (resumeFlash) {
									resumeFlash = false;
									showConnected();
									startFlashing();
								}
							} else {
								// Forcing f0 makes waitWhileBusy resend the info request at least
								// once.
								responseCode = "f0";
								waitWhileBusy(connectionLock);
							}

						} else {
							showConnectedState();
						}
					} else
						showLongToast("Error occurs, Restart the Application");
				}
			} catch (Exception e) {
				Log.e("ConnectionThread", "LOG_ERROR: " + e.getMessage() + ", " + e.toString());
			}
		}
	}

}
