/*
 * Runs as a bound Android service that finds one attached USB device, asks for permission to use
 * it and, once granted, opens it as a serial port at 9600 baud with 8 data bits, 1 stop bit, no
 * parity and no flow control. Bytes read from the port go unchanged to the Handler set through
 * setHandler, and write sends bytes out. Each step reports its outcome as a broadcast using the
 * action constants declared here. A client binds, gets the instance through LocalBinder, then
 * calls setHandler; attach and detach broadcasts start or end the cycle.
 */
package com.dorbevia.gcuflashingapp.methods;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbService extends Service {

    public final static String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public final static String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public final static String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public final static String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public final static String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public final static String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public final static String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public final static String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public final static String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public final static String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    /**
     * Static, so it is shared by every instance; it is set true in onCreate and false in
     * onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Used as Message.what for each chunk of serial data; the message object is the raw byte
     * array.
     */
    public static final int MSG_DATA = 0;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int BAUD_RATE = 9600;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private Context appContext;
    private Handler handler;
    /**
     * True from the permission grant until a detach broadcast; while true, attach events start no
     * new device search.
     */
    private boolean connected;
    /**
     * Copied from each device that findDevice examines, including skipped root hubs, and sent as
     * extras with the permission-granted broadcast.
     */
    int productId;
    String deviceName;
    private UsbSerialDevice serialPort;
    private IBinder binder = new LocalBinder();
    private UsbSerialInterface.UsbReadCallback serialCallback = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] message) {

            try {
                String data = "";

                for (byte b : message) {
                    if (data.length() < 2)
                        data += Integer.toHexString(b);
                }

                // Nothing is delivered until a handler has been set. Exceptions are printed here
                // rather than passed back into the serial library.
                if (handler != null)
                    handler.obtainMessage(UsbService.MSG_DATA, message).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the three actions registered in registerUsbReceiver: the permission result produced
     * by requestPermission, device attach and device detach.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    Intent grantedIntent = new Intent(ACTION_USB_PERMISSION_GRANTED);
                    grantedIntent.putExtra("DeviceProductID", String.valueOf(productId));
                    grantedIntent.putExtra("DeviceName", deviceName);
                    context.sendBroadcast(grantedIntent);
                    // The connection is opened only after a grant; SerialSetupThread needs both
                    // device and connection.
                    connection = usbManager.openDevice(device);
                    connected = true;

                    // Calling run() directly does the setup on the thread that delivers this
                    // broadcast, so the port is set up before onReceive returns.
                    new SerialSetupThread().run();
                } else {
                    context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else if (intent.getAction().equals(ACTION_USB_DEVICE_ATTACHED)) {
                // A new attach starts a search only when no device is in use.
                if (!connected) {
                    try {
                        findDevice();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals(ACTION_USB_DEVICE_DETACHED)) {
                context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                // Clearing the flag lets the next attach event search again.
                connected = false;
                if (serialPort != null)
                    serialPort.close();
            }
        }
    };

    /**
     * Stops at the first device that is not a Linux root hub and asks for permission to use it;
     * the answer arrives later in usbReceiver. If the map is empty or holds only root hubs,
     * ACTION_NO_USB is broadcast instead. For example, a map holding only vendor 0x1D6B, product
     * 0x0002 leaves device null and pending true, so the broadcast is sent.
     */
    private void findDevice() throws IOException {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        // Stays true until a permission request has been made.
        boolean pending = true;
        if (!devices.isEmpty()) {
            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = devices.entrySet().iterator();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next().getValue();
                int deviceVID = device.getVendorId();
                productId = device.getProductId();
                deviceName  = device.getDeviceName();
                // Linux root hubs (vendor 1D6B, products 1 to 3) are skipped.
                if (deviceVID != 0x1D6B || (productId != 0x0001 && productId != 0x0002 && productId != 0x0003)) {
                    requestPermission();
                    pending = false;
                } else {
                    connection = null;
                    device = null;
                }
                if (!pending) {
                    break;
                }
            }
        }
        if (devices.isEmpty() || pending) {
            Intent intent = new Intent(ACTION_NO_USB);
            sendBroadcast(intent);
        }
    }

    private void requestPermission() {
        // The PendingIntent broadcasts ACTION_USB_PERMISSION, which usbReceiver receives with
        // EXTRA_PERMISSION_GRANTED filled in by the system.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, mPendingIntent);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbService.ACTION_USB_PERMISSION);
        filter.addAction(UsbService.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbService.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.e("UsbService", "onCreate() called");
        appContext = this;
        connected = false;
        isRunning = true;
        // The receiver is registered before the first search so that the permission result can be
        // received. usbManager is fetched before findDevice, which uses it.
        registerUsbReceiver();
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        try {
            findDevice();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Unregisters the receiver registered in onCreate and closes any port that was created.
        unregisterReceiver(usbReceiver);
        if (serialPort != null)
            serialPort.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // it is started again.
        return Service.START_NOT_STICKY;
    }

    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    public void write(byte[] data) {
        // Data is dropped without notice when no port has been created.
        if (serialPort != null)
            serialPort.write(data);
    }

    /**
     * Returned by onBind, so local clients get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    /**
     * Broadcasts exactly one outcome: USB_READY on success, a driver or device failure when the
     * port exists but open() returns false, or USB_NOT_SUPPORTED when no port is returned.
     */
    private class SerialSetupThread extends Thread {
        @Override
        public void run() {
            // Depends on device and connection, which are set by usbReceiver before this runs.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null) {
                if (serialPort.open()) {
                    // Line settings are applied only after open succeeds. The 0 values mean no
                    // parity and no flow control.
                    serialPort.setBaudRate(BAUD_RATE);
                    serialPort.setDataBits(8);
                    serialPort.setStopBits(1);
                    serialPort.setParity(0);
                    serialPort.setFlowControl(0);
                    // Incoming bytes start flowing to serialCallback before USB_READY is
                    // broadcast.
                    serialPort.read(serialCallback);
                    Intent intent = new Intent(ACTION_USB_READY);
                    appContext.sendBroadcast(intent);
                } else {
                    if (serialPort instanceof CDCSerialDevice) {
                        Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
                        appContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
                        appContext.sendBroadcast(intent);
                    }
                }
            } else {
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                appContext.sendBroadcast(intent);
            }
        }
    }
}
