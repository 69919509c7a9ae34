package com.dorbevia.gcuflashingapp.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here, with the release server and unit
 * stand-ins, prints the screen, then does the steps given in -Dsteps (separated by ';') as a
 * person would, printing the screen after each, and writes a screenshot of the last screen
 * (target/screen.png unless -Dscreenshot names another file). Steps:
 * tap:BUTTON TEXT, click:VIEW ID, type:VIEW ID=TEXT, menu:ITEM ID, row:N, back, plug, unplug,
 * airplane:on|off, wait:TEXT (until the screen shows it, 60 s at most), sleep:MILLISECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        try {
            host.start();
            System.out.println(host.screen());
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.isBlank()) {
                    System.out.println("== " + step.trim());
                    step(host, step.trim());
                    System.out.println(host.screen());
                }
            }
            String file = System.getProperty("screenshot", "target/screen.png");
            screenshot(host.current(), host.dialog(), file);
            System.out.println("screenshot: " + file);
        } finally {
            host.stop();
        }
    }

    private static void step(AppHost host, String step) throws InterruptedException {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": host.tap(arg); break;
            case "click": host.click(arg); break;
            case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "menu": host.menu(arg); break;
            case "row": host.row(Integer.parseInt(arg)); break;
            case "back": host.back(); break;
            case "plug": host.plug(); break;
            case "unplug": host.unplug(); break;
            case "airplane": host.airplaneMode(arg.equals("on")); break;
            case "wait":
                if (!host.waitForText(arg, 60000)) {
                    System.out.println("(not shown within 60 s: " + arg + ")");
                }
                break;
            case "sleep": host.waitFor(() -> false, Long.parseLong(arg)); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    static void screenshot(Activity activity, Dialog dialog, String file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        AppHost.layout(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * attributes.dimAmount), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(attributes.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, root.getWidth(), root.getHeight()), attributes.x, attributes.y, frame);
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
