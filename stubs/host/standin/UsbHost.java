// Stand-in for the phone's USB host side under Robolectric: attaches the headset stand-in as a USB
// device with one ADB interface, asks the person for permission as the system dialog would, and
// wires each opened connection to the headset: what the app sends over the OUT endpoint is fed to
// the headset, and its answers come back through the IN endpoint's requests. Registered as the
// UsbManager shadow in robolectric.properties.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    private static final Map<String, Headset> headsets = new HashMap<>();
    private static UsbDevice asked;
    private static PendingIntent answer;

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the headset in, with its ADB interface (class 255, subclass 66, protocol 1). */
    public static UsbDevice attach(Headset headset, boolean permission) {
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", 255, 66, 1);
        adb.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{adb});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2833, 0x0183, 0, 0, 0, "Stand-in", "Headset",
                "1.0", new UsbConfiguration[]{configuration}, "1WMHH000000000", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        synchronized (headsets) {
            headsets.put(device.getDeviceName(), headset);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static void detach(UsbDevice device) {
        synchronized (headsets) {
            headsets.remove(device.getDeviceName());
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The device the app last asked permission for, or null. */
    public static UsbDevice asked() {
        return asked;
    }

    /** The person taps Allow on the system's permission dialog. */
    public static void allow() throws PendingIntent.CanceledException {
        shadowOf(usbManager()).addOrUpdateUsbDevice(asked, true);
        answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, asked).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** The person taps Deny on the system's permission dialog. */
    public static void deny() throws PendingIntent.CanceledException {
        answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, asked).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    }

    /**
     * Only stores the device and PendingIntent, replacing any earlier pair, and sends no answer
     * until allow or deny is called, even when permission is already held. Android instead shows
     * its dialog, or answers with permission granted at once when the device is already allowed.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked = device;
        answer = pi;
    }

    /**
     * Beyond the connection ShadowUsbManager gives, this ties the connection to the attached
     * headset, so bytes the app writes reach it and its replies come back as IN data. A connection
     * from Android talks to the hardware instead.
     */
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Headset headset;
        synchronized (headsets) {
            headset = headsets.get(device.getDeviceName());
        }
        if (connection != null && headset != null) wire(device, connection, headset);
        return connection;
    }

    @Resetter
    public static void reset() {
        synchronized (headsets) {
            headsets.clear();
        }
        asked = null;
        answer = null;
        ShadowUsbManager.reset();
    }

    private static boolean attached(UsbDevice device) {
        synchronized (headsets) {
            return headsets.containsKey(device.getDeviceName());
        }
    }

    private static void wire(UsbDevice device, UsbDeviceConnection connection, Headset headset) {
        ShadowUsbDeviceConnection usb = shadowOf(connection);
        LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
        InputStream fromApp = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            /** Polls the app's OUT pipe, which exists once the app claims the interface. */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (attached(device)) {
                    try {
                        InputStream pipe = usb.getOutgoingDataStream();
                        int ready = pipe.available();
                        if (ready > 0) return pipe.read(b, off, Math.min(len, ready));
                    } catch (NullPointerException notClaimedYet) {
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                throw new IOException("unplugged");
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                toApp.add(Arrays.copyOfRange(b, off, off + len));
            }
        };
        Headset.daemon(() -> {
            try {
                headset.serve(fromApp, out);
            } catch (IOException unplugged) {
            }
        });
        Headset.daemon(() -> {
            try {
                while (attached(device)) {
                    usb.writeIncomingData(toApp.take());
                    // Robolectric's pipe wakes the app's reader at once only on a flush.
                    ((OutputStream) ReflectionHelpers.getField(Shadow.extract(connection.requestWait()), "incomingDataPipedOutputStream")).flush();
                }
            } catch (InterruptedException | IOException | RuntimeException closed) {
            }
        });
    }
}
