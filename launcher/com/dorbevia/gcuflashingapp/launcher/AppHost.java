package com.dorbevia.gcuflashingapp.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.felhr.usbserial.UsbSerialDevice;
import releaseserver.ReleaseServer;
import unit.Unit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Android does for the app: grants the storage permission, gives the
 * device the USB host feature, creates and binds UsbService, starts MainActivity and the
 * activities it starts (handing their results back), and plugs the unit in and out. It also
 * starts the release server and the unit stand-ins. One AppHost runs one app.
 */
public final class AppHost {

    public static final int SERVER_PORT = 8089;

    public final ReleaseServer server;
    public final Unit unit;
    public final Application app = RuntimeEnvironment.getApplication();
    public UsbService service;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private UsbDevice device;

    public AppHost(File releaseData, Unit unit) throws IOException {
        server = ReleaseServer.start(SERVER_PORT, releaseData);
        this.unit = unit;
        UsbSerialDevice.unit = unit;
        unit.onRestart = () -> new Handler(Looper.getMainLooper()).post(this::restartUnit);
    }

    /** The stand-ins on their shipped data. */
    public AppHost() throws IOException {
        this(ReleaseServer.DEFAULT_DATA_DIR, new Unit());
    }

    public MainActivity start() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        service = Robolectric.buildService(UsbService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbService.class), service.onBind(new Intent(app, UsbService.class)));
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return main();
    }

    public void stop() {
        server.stop();
        unit.shutdown();
        UsbSerialDevice.unit = null;
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        service.onDestroy();
    }

    public MainActivity main() {
        return (MainActivity) activities.peekLast().get();
    }

    public Activity current() {
        return activities.peek().get();
    }

    /**
     * Runs what is due on the main thread, starts the activities the app asked for and hands the
     * results of finished ones back, until nothing more happens.
     */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity top = shadowOf(current());
            ShadowActivity.IntentForResult forResult = top.getNextStartedActivityForResult();
            if (forResult != null) {
                activities.push(Robolectric.buildActivity(activityClass(forResult.intent), forResult.intent).setup());
                changed = true;
            } else if (activities.size() > 1 && current().isFinishing()) {
                ActivityController<? extends Activity> done = activities.pop();
                ShadowActivity finished = shadowOf(done.get());
                done.pause().stop().destroy();
                shadowOf(current()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
                activities.peek().resume();
                changed = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app work (its network and USB threads too) until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits until the screen shows text. */
    public boolean waitForText(String text, long timeoutMillis) {
        return waitFor(() -> screen().contains(text), timeoutMillis);
    }

    /** The texts a person sees: the foreground activity's views, the dialog on top and the last toast. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        texts(current().getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getLatestToast() != null) {
            text.append("-- toast --\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : current().findViewById(id);
    }

    /** Taps the view with that id, in the dialog on top or else the foreground activity. */
    public void click(String idName) {
        view(idName).performClick();
        settle();
    }

    /** Taps the button with that text in the dialog on top. */
    public void tap(String buttonText) {
        View button = find(dialog().getWindow().getDecorView(), buttonText);
        if (button == null) {
            throw new IllegalStateException("no button " + buttonText + " in\n" + screen());
        }
        button.performClick();
        settle();
    }

    private static View find(View view, String text) {
        return find(view, v -> v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text));
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
    }

    /** Chooses the options menu item with that id. */
    public void menu(String idName) {
        current().onOptionsItemSelected(new RoboMenuItem(app.getResources().getIdentifier(idName, "id", app.getPackageName())));
        settle();
    }

    /** Taps row i of the list in the foreground activity, once the list shows it. */
    public void row(int i) {
        RecyclerView list = (RecyclerView) find(current().getWindow().getDecorView(), v -> v instanceof RecyclerView);
        waitFor(() -> {
            layout(current().getWindow().getDecorView());
            return list.findViewHolderForAdapterPosition(i) != null;
        }, 30000);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        settle();
    }

    /** Lays the window's views out at the window's own size, as the next frame would. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    public void back() {
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public void airplaneMode(boolean on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /** Plugs the unit in: the device appears, Android tells UsbService and grants its permission request. */
    public void plug() {
        plug(true);
    }

    /** Plugs the unit in; the person grants or denies the permission request. */
    public void plug(boolean granted) {
        device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        settle();
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        settle();
    }

    /** Pulls the unit out. */
    public void unplug() {
        shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        settle();
    }

    /**
     * The unit restarts (its onRestart hook, run on the main thread): it goes off the bus and
     * comes back, Android tells UsbService and grants its permission request again.
     */
    private void restartUnit() {
        UsbManager manager = (UsbManager) app.getSystemService(Application.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}
