/*
 * Base for a flash job. The caller passes in a lock, an activity, a codec and a USB service
 * through the setters, then calls execute with a file path. Subclasses keep the device's latest
 * reply in response.
 */
package app.flash;

import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.UsbService;

public abstract class FlashTask {
    Object lock;
    DeviceUtils codec;
    MainActivity activity;
    UsbService usbService;
    String response;

    FlashTask() {

    }

    public abstract void execute(String path);

    public void setLock(Object lock) {
        this.lock = lock;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setCodec(DeviceUtils codec) {
        this.codec = codec;
    }

    public void setUsbService(UsbService usbService) {
        this.usbService = usbService;
    }

}
