package app.flash.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.config.constants.Constants;
import app.flash.HexFileFlasher;
import app.flash.RamCalibWriter;
import app.flash.XmlFileFlasher;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p>
 * This task manages all the flashing tasks by triggering task wise procedures
 * according to the file type to be flashed it also parses the files taken from
 * the path
 * </p>
 */
public class FlashTask extends Thread {

	// The USB service to use.
	private UsbService usbService;
	// Response received for the task.
	private String response = "";
	// Lock for the HEX file flasher.
	private Object hexLock;

	private app.flash.FlashTask flasher = null;
	private MainActivity mainActivity;
	private String folderPath;
	private DeviceUtils codec;
	private Object xmlLock;
	private Object ramCalibLock;
	private Object restartLock;
	private ArrayList<String> flashedTypes;
	/**
	 * Static, so each new task overwrites the names and types seen by every instance.
	 */
	private static String[] fileNames;
	private static Map<String, String> fileTypes;
	private static boolean restarting = false;
	public static ProgressDialog progressDialog;
	private Object waitLock;

	/**
	 * Create new Flash Task instance
	 * 
	 * @param path
	 *            - path for the files
	 * @param usbService
	 *            - USB service to use
	 * @param hexLock
	 *            - lock for the HEX file flasher
	 * @param activity
	 *            - device ui
	 * @param codec
	 *            - to be used in flashing
	 * @param xmlLock
	 *            - lock for the XML file flasher
	 * @param ramCalibLock
	 *            - lock for the RAM calibration writer
	 * @param lock
	 *            - to use while restarting
	 * @param names
	 *            - files to be flashed
	 * @param types
	 *            - types of files to be flashed
	 * @param dialog
	 *            - to be shown while processing
	 * @param waitLock
	 *            - to use while waiting
	 */
	public FlashTask(String path, UsbService usbService, Object hexLock, MainActivity activity,
			DeviceUtils codec, Object xmlLock, Object ramCalibLock, Object lock, String[] names,
			HashMap<String, String> types, ProgressDialog dialog, Object waitLock) {
		folderPath = path;
		this.usbService = usbService;
		this.hexLock = hexLock;
		mainActivity = activity;
		this.codec = codec;
		this.xmlLock = xmlLock;
		this.ramCalibLock = ramCalibLock;
		restartLock = lock;
		this.waitLock = waitLock;
		fileNames = names;
		fileTypes = types;
		flashedTypes = new ArrayList<String>();
	}

	/**
	 * Waits the device until to respond
	 * 
	 * @param usbService
	 * @param codec
	 */
	private void waitForAcknowledgement(final UsbService usbService, DeviceUtils codec) {

		// Set before the write so the flag is already on when the reply arrives.
		mainActivity.awaitingResponse = true;
		usbService.write(Constants.HEADER_BYTES_4);
		synchronized (waitLock) {
			try {
				// The reply clears awaitingResponse under waitLock, so a reply that came before
				// the wait is not waited for.
				while (mainActivity.awaitingResponse) {
					waitLock.wait();
				}
				// Read only after the wake-up; an interrupt keeps the previous response.
				response = MainActivity.responseCode;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Retry until the device acknowledges with "ff"
		if (!response.equalsIgnoreCase("ff")) {
			// Each retry recurses and there is no retry limit.
			response = "f0";
			waitForAcknowledgement(usbService, codec);
			return;
		}
		// Reached only after an "ff" reply.
		reportCompletion(usbService, codec);
	}

	/**
	 * Reports the completion task
	 * 
	 * @param usbService
	 * @param codec
	 */
	private void reportCompletion(final UsbService usbService, DeviceUtils codec) {

		// Set before the write so the flag is already on when the reply arrives.
		mainActivity.awaitingResponse = true;
		usbService.write(codec.getCompletionCommand());

		// Waits for the reply to the completion command; its content is not checked.
		synchronized (waitLock) {
			try {
				while (mainActivity.awaitingResponse) {
					waitLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// A stopped flash is not reported as completed. The unit stays connected, and the
		// activity is set up again, as after a completed flash, so that it can flash again.
		if (!MainActivity.flashingActive) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.initialize();
				}
			});
			mainActivity.showConnectedState();
			return;
		}

		StringBuilder message = new StringBuilder();
		// Types [A, B] give "1) A\n\n2) B", with no gap after the last entry.
		for (int i = 0; i < flashedTypes.size(); i++) {
			message.append((i + 1) + ") ");
			message.append((i == (flashedTypes.size() - 1) ? flashedTypes.get(i) : flashedTypes.get(i) + "\n\n"));
		}

		// Dialogs must be built on the UI thread, and this method runs on the task thread.
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showCompletionDialog(MainActivity.activityContext, "  Flashing Completed", "Following file types are flashed \n\n" + message, usbService);
			}
		});

	}

	private void showCompletionDialog(Context ctx, String title, String message, final UsbService usbService) {

		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.completed);
		alertDialog.setCancelable(false);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainActivity.onFlashSuccess();
				usbService.write(Constants.HEADER_BYTES_2);
				mainActivity.initialize();
			}
		});
		alertDialog.show();
	}

	/**
	 * Run the Task by sub procedures
	 */
	@Override
	public void run() {

		File folder = new File(folderPath);

		// No acknowledgement handshake is sent when the folder is missing.
		if (!folder.isDirectory()) {
			mainActivity.showLongToast("Files are not found for flashing");
			mainActivity.showConnectedState();
		} else {
			// Reset so each run counts profiles from zero.
			XmlFileFlasher.profileCount = 0;
			File[] filesList = folder.listFiles();
			ArrayList<String> filePaths = new ArrayList<String>();
			for (File file : filesList) {
				filePaths.add(file + "");
			}

			// Flashing follows the order of fileNames; names with no matching entry in the folder
			// are skipped.
			for (String type : fileNames) {

				// Matches only if folderPath ends with a separator, e.g. "/x/" + "FIRMWARE" equals
				// the listed "/x/FIRMWARE".
				if (filePaths.contains(folderPath + type)) {

					TreeSet<File> files = codec.getSortedFiles(new File(folderPath + type));
					int count = 0;
					for (Iterator<File> iterator = files.iterator(); iterator.hasNext()
							&& MainActivity.flashingActive;) {
						count++;
						final File file = iterator.next();
						final String fName = file + "";

						// Every name in fileNames needs an entry in fileTypes.
						String flasherType = fileTypes.get(type);
						if (flasherType.equalsIgnoreCase(Constants.HEX_FILE_FLASHER)) {
							flasher = new HexFileFlasher();

						} else if (flasherType.equalsIgnoreCase(Constants.XML_FILE_FLASHER)) {
							flasher = new XmlFileFlasher();

						} else if (flasherType.equalsIgnoreCase(Constants.RAM_CALIB_FLASHER)) {
							flasher = new RamCalibWriter();
						}

						// A kind matching none of the three keeps the flasher from the previous
						// file.
						if (flasher != null) {

							flasher.setUsbService(usbService);
							flasher.setCodec(codec);
							flasher.setActivity(mainActivity);

							if (flasherType.equals(Constants.HEX_FILE_FLASHER)) {
								flasher.setLock(hexLock);

								// Reset for every file, so only files of the FIRMWARE type run
								// with both flags set.
								HexFileFlasher.firmwareMode = false;
								HexFileFlasher.cancelled = false;
								if (type.equals("FIRMWARE")) {
									HexFileFlasher.firmwareMode = true;
									HexFileFlasher.cancelled = true;
								}

							} else if (flasherType.equals(Constants.XML_FILE_FLASHER)) {
								flasher.setLock(xmlLock);

							} else if (flasherType.equals(Constants.RAM_CALIB_FLASHER)) {
								flasher.setLock(ramCalibLock);

							}

							flasher.execute(fName);

							// count equals the size only on the last file of this type.
							if ((count == files.size()) && (XmlFileFlasher.progressDialog != null)
									&& XmlFileFlasher.progressDialog.isShowing()) {
								XmlFileFlasher.progressDialog.dismiss();
							}

							if (flasherType.equals(Constants.HEX_FILE_FLASHER)) {

								// These types restart the device, so the thread blocks until
								// restartLock is notified.
								if ((type.equals("LANGUAGE")) || (type.equals("ICON & STRING"))) {

									mainActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											progressDialog = new ProgressDialog(MainActivity.activityContext);
											progressDialog.setTitle("Please wait ...");
											progressDialog
													.setMessage("Device is restarting... \nPlease wait until next file will start to flash.");
											progressDialog.setCancelable(false);
											progressDialog.show();
											restarting = true;

										}
									});

									synchronized (restartLock) {
										try {
											restartLock.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
							}
						}
					}
					// Listed once its files have run, unless flashing was stopped on the way.
					if (MainActivity.flashingActive) {
						flashedTypes.add(type);
					}
				}
			}
			// Runs even when nothing was flashed or progress was stopped.
			waitForAcknowledgement(usbService, codec);
		}
	}
}
