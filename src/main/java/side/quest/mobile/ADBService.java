/*
 * Keeps one ADB connection to a device, over TCP or USB, inside a foreground service, and reports
 * its state to bound clients. onCreate starts a 5-second timer, loads or generates the key pair,
 * and reconnects over TCP to the address saved in preferences. connectTcp and connectUsb each
 * close the current connection and build a new one on a worker thread, and both use the key pair
 * loaded in onCreate. setState pushes each ConnectionState change to the two registered
 * ResultListeners, while fetchIpAddress and findLocalAddress keep hostAddress and localAddress
 * current and push changes to the ip listener. Shell commands and APK installs share
 * adbConnection, which the connect paths replace and closeConnection clears.
 */
package side.quest.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adb.lib.core.AdbBaseTransport;
import adb.lib.core.AdbConnection;
import adb.lib.core.AdbCrypto;
import adb.lib.core.AdbStream;
import adb.lib.core.AdbTcpTransport;
import adb.lib.core.AdbUsbTransport;

public class ADBService extends Service {
    // ADB attributes
    public AdbConnection adbConnection;
    /**
     * Stays null if both loading and generating fail in loadKeyPair.
     */
    private AdbCrypto keyPair;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Device address last read over ADB or restored from preferences; it starts empty, and
     * connectSaved treats empty as no saved address.
     */
    private String hostAddress = "";
    /**
     * Last non-loopback IPv4 address of this phone, kept so the ip listener is told only when it
     * changes.
     */
    private String localAddress = "";

    // Service communication
    IBinder binder = new LocalBinder();
    private ResultListener statusListener;
    private ResultListener ipListener;
    ConnectionState state = ConnectionState.NOT_CONNECTED;
    boolean autoConnect;
    /**
     * Set true only after a handshake succeeds and cleared only by closeConnection; the connect
     * paths check it to decide whether a failure should tear the connection down.
     */
    private boolean connected = false;
    private String logTag = "ADBService";
    SharedPreferences prefs;
    public static String siteUrl = ServerUrls.siteUrl;

    // Service notification
    public NotificationCompat.Builder notificationBuilder;

    // this class responds to USB detach and USB permission broadcasts from the system
    private BroadcastReceiver usbReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(logTag, "mUsbReceiver onReceive => " + action);
                    // On detach, only the device this service is connected to matters;
                    // connectUsb(null) closes the connection and reports NOT_CONNECTED.
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        String usbDeviceId = ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceName();
                        if (usbDevice != null) {
                            if (usbDevice.getDeviceName().equals(usbDeviceId)) {
                                try {
                                    Log.d(logTag, "USBConnection(null)");
                                    connectUsb(null);
                                } catch (Exception e) {
                                    Log.w(logTag, "USBConnection(null) failed", e);
                                }
                            }
                        }
                        return;
                    }
                    // This action matches the broadcast intent that connectUsbDevices hands to
                    // requestPermission, so this branch receives the user's answer.
                    if ("side.quest.usb.permission".equals(action)) {
                        Log.w(logTag, "From receiver!");
                        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // CONNECTING is reported even when permission was refused; the else branch
                        // then sets it back.
                        setState(ConnectionState.CONNECTING);
                        // A denied permission ends the attempt; asking again would only bring the
                        // dialog straight back.
                        if (usbManager.hasPermission(dev)) {
                            connectUsb(dev);
                        } else {
                            setState(ConnectionState.NOT_CONNECTED);
                        }
                    }
                }
            };

    /**
     * Uses NotificationChannel, which exists only from API 26, so onCreate calls this only there.
     * The ongoing notification offers two actions, one opening MainActivity and one opening
     * ShutdownActivity.
     */
    private void startForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "side.quest.mobile";
        String channelName = "SideQuest ";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent stopIntent = new Intent(this, ShutdownActivity.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingStopIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents use request code 0 but target different activities, so they remain
        // distinct.
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(this, 0,
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.mark)
                .setContentTitle("SideQuest service is running")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.mark, "Open Sidequest", pendingOpenIntent)
                .addAction(R.drawable.baseline_clear_all_white_48, "Stop service", pendingStopIntent)
                .build();
        startForeground(2, notification);
    }

    /**
     * Stores the state, then notifies the status listener and the ip listener, in that order, on
     * whichever thread called it; for the connect paths that is their worker thread.
     */
    private void setState(ConnectionState state) {
        this.state = state;
        if (statusListener != null) {
            statusListener.onResult(state);
        }
        if (ipListener != null) {
            ipListener.onResult(state);
        }
    }

    /**
     * Returns the first interface whose class, subclass and protocol equal 255, 66 and 1, or null
     * when none does, which makes connectUsb give up.
     */
    private UsbInterface findAdbInterface(UsbDevice device) {
        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 255 && intf.getInterfaceSubclass() == 66 &&
                    intf.getInterfaceProtocol() == 1) {
                return intf;
            }
        }
        return null;
    }

    /**
     * Reads a single chunk from the stream, not the whole output, and decodes it with the platform
     * default charset. A null stream yields onError(null) and no onOutput. A closed stream or an
     * empty read yields onOutput(null). After an interrupted read, onError runs and onOutput(null)
     * still follows.
     */
    private void readResponse(AdbStream stream, OutputListener outputListener) {
        if (stream == null) {
            outputListener.onError(null);
            return;
        }
        String input = null;
        if (!stream.isClosed()) {
            try {
                byte[] bytes = stream.read();
                if (bytes != null && bytes.length > 0) {
                    input = new String(bytes);
                }
            } catch (InterruptedException e) {
                outputListener.onError("Could not read from device. Please try again...");
                e.printStackTrace();
            }
        }
        outputListener.onOutput(input);
    }

    /**
     * Returns the first non-loopback address that passes isValidIp, so IPv6 addresses, whose text
     * contains colons, are skipped and only IPv4 comes back. The ip listener hears of it only when
     * it differs from localAddress, which is then updated. Any exception, or no match, gives an
     * empty string.
     */
    private String findLocalAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface selectedInterf : interfaces) {
                List<InetAddress> addresses = Collections.list(selectedInterf.getInetAddresses());
                for (InetAddress selectedAddress : addresses) {
                    if (!selectedAddress.isLoopbackAddress()) {
                        String ip = selectedAddress.getHostAddress().toUpperCase();
                        if (isValidIp(ip)) {
                            if (ipListener != null) {
                                if (!localAddress.equals(ip)) {
                                    ipListener.onOutput(hostAddress == null ? "checking..." : hostAddress, ip);
                                    localAddress = ip;
                                }
                            }
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Accepts four dot-separated parts, each 0 to 255: one or two digits, a three-digit part
     * starting with 0 or 1, 200 to 249, or 250 to 255. For example "255" and "007" match a part,
     * while "256" or an address with only three parts do not. The pattern is compiled on every
     * call.
     */
    private boolean isValidIp(String ip) {
        if (ip == null) return false;
        String ZERO_TO_255 =
                "(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])";
        String regex = ZERO_TO_255 + "\\." + ZERO_TO_255 + "\\." + ZERO_TO_255 + "\\." + ZERO_TO_255;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        return m.matches();
    }

    /**
     * Does nothing when there is no connection, so connected and usbDevice keep their values in
     * that case; otherwise it closes the connection and resets all three fields.
     */
    private void closeConnection() throws IOException {
        if (adbConnection != null) {
            adbConnection.close();
            adbConnection = null;
            usbDevice = null;
            connected = false;
        }
    }

    /**
     * Handed to bound clients by onBind; each getter reads the service's current field, and
     * getService exposes the whole service.
     */
    public class LocalBinder extends Binder {
        public ConnectionState getState() {
            return state;
        }

        public ConnectionMode getConnectionType() {
            return ADBService.this.getConnectionType();
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public ADBService getService() {
            return ADBService.this;
        }

        public String getLocalAddress() {
            return localAddress;
        }
    }

    /**
     * Loads the pair from private_key and public_key in the app's files directory. Any load
     * failure leads to generating a new pair and saving it there, so later starts reuse the same
     * pair. If generating throws, keyPair ends null; if only saving throws, the pair is used but
     * not kept.
     */
    private void loadKeyPair() {
        AdbCrypto adbCrypto = null;
        Base64Encoder base64 = new Base64Encoder();
        // Setup the key pair for the adb connection
        try {
            adbCrypto = AdbCrypto.load(base64, new File(getFilesDir(), "private_key"), new File(getFilesDir(), "public_key"));
        } catch (Exception e) {
            //no keys saved yet, generate new
        }

        if (adbCrypto == null) {
            try {
                adbCrypto = AdbCrypto.generate(base64);
                adbCrypto.save(new File(getFilesDir(), "private_key"), new File(getFilesDir(), "public_key"));
            } catch (Exception e) {
                Log.w(logTag, "fail to generate and save key-pair", e);
            }
        }
        keyPair = adbCrypto;
    }

    /**
     * Must run after loadKeyPair, because connectSaved starts a TCP connect that uses keyPair. It
     * is also where prefs is first assigned, which fetchIpAddress later writes through. A saved
     * value that fails isValidIp after trimming leaves hostAddress empty and skips the reconnect.
     */
    private void loadSavedAddress() {
        prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        String address = prefs.getString("ipAddress", "");
        Log.d(logTag, "Last IP: " + address);
        if (isValidIp(address.trim())) {
            hostAddress = address.trim();
            connectSaved();
        }
    }

    /**
     * The first run is immediate, then one every 5000 ms, on the Timer's own thread. While an ADB
     * connection is up and autoConnect is false it asks the device for its address; otherwise it
     * only refreshes the phone's own address.
     */
    private void startMonitoring() {
        monitor = new Timer();
        monitor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (adbConnection != null && connected && !autoConnect) {
                        fetchIpAddress();
                    } else {
                        findLocalAddress();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 5000);
    }

    /** Runs startMonitoring's task from onCreate until onDestroy. */
    private Timer monitor;

    /**
     * Derived from the transport's class rather than stored, so it reads NONE as soon as
     * closeConnection nulls adbConnection.
     */
    public ConnectionMode getConnectionType() {
        if (adbConnection != null && adbConnection.transport != null) {
            AdbBaseTransport adb_transport = adbConnection.transport;
            if (adb_transport instanceof AdbTcpTransport) {
                return ConnectionMode.TCP;
            } else if (adb_transport instanceof AdbUsbTransport) {
                return ConnectionMode.USB;
            }
        }
        return ConnectionMode.NONE;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reconnects only when an address is known and nothing is connected; failures go to a listener
     * that ignores them, so setState(NOT_CONNECTED) is the only sign of failure.
     */
    public void connectSaved() {
        if (hostAddress != null && !hostAddress.equals("") && !connected) {
            try {
                connectTcp(hostAddress, new OutputListener() {
                    @Override
                    public void onOutput(String output) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onCreate does not register this receiver; a caller must register it for detach and
     * permission broadcasts to reach it.
     */
    public BroadcastReceiver getUsbReceiver() {
        return usbReceiver;
    }

    /**
     * Runs the device's ip route command and takes the text after the last "src " token as the
     * device address. Preferences and the ip listener are updated only when the device or phone
     * address changed, but both fields are refreshed on every valid read. An IllegalStateException
     * from open closes the connection and reports NOT_CONNECTED.
     */
    public void fetchIpAddress() throws IOException, InterruptedException {
        try {
            readResponse(adbConnection.open("shell:ip route"), new OutputListener() {
                @Override
                public void onOutput(String output) {
                    if (output != null) {
                        String[] values = output.split("src ");
                        // With no "src " in the output, the whole trimmed output is taken, and it
                        // fails isValidIp unless it is itself an address.
                        String ip = values[values.length - 1].trim();
                        String localIp = findLocalAddress();
                        if (isValidIp(ip)) {
                            if (!hostAddress.equals(ip) || !localAddress.equals(localIp)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ipAddress", ip);
                                // commit writes synchronously, so the address is stored before the
                                // listener runs and survives a restart for loadSavedAddress.
                                editor.commit();
                                if (ipListener != null) {
                                    ipListener.onOutput(ip, localIp);
                                }
                            }
                            hostAddress = ip;
                            localAddress = localIp;
                        } else {
                            Log.d(logTag, "not a valid ip address: " + ip);
                        }
                    } else {
                        Log.d(logTag, "ip is null");
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w(logTag, "Could not get the ip address");
                }
            });
        } catch (IllegalStateException e) {
            closeConnection();
            setState(ConnectionState.NOT_CONNECTED);
        }
    }

    /**
     * On success the listener hears start, then onProgress(100, true, 0), then onFinish with the
     * single chunk read from pm install. The -r flag lets pm replace an app that is already
     * installed.
     */
    public void installApk(String apk, long id, final PushListener listener) {
        // Without a live connection the listener gets onError and then onFinish(null, 0) at once,
        // on the caller's thread.
        if (!connected || adbConnection == null) {
            listener.onError("Install error, please try again.");
            listener.onFinish(null, 0L);
            return;
        }
        // A delay of 0 still runs the install on the Timer thread, off the caller's thread. The
        // timer runs this one task, so its thread ends with it.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    listener.start();
                    AdbStream stream = adbConnection.open("shell:pm install -r " + apk);
                    readResponse(stream, new OutputListener() {
                        @Override
                        public void onOutput(String output) {
                            Log.d(logTag, "Install done...");
                            listener.onProgress(100, true, 0L);
                            listener.onFinish(output, 0L);
                        }

                        @Override
                        public void onError(String error) {
                            listener.onError("Install error, please try again...");
                        }
                    });
                } catch (InterruptedException | IOException | IllegalStateException e) {
                    listener.onError("Install error, please try again...");
                    e.printStackTrace();
                }
            }
        }, 0);

    }

    /**
     * Output and errors are both dropped.
     */
    public void execShell(String cmd) {
        execShellWithCallback(cmd, new OutputListener() {
            @Override
            public void onOutput(String output) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * cmd is the full ADB service string, such as "shell:ip route" as fetchIpAddress uses. With no
     * connection it returns without calling the listener at all. The read runs on the caller's
     * thread.
     */
    public void execShellWithCallback(String cmd, OutputListener listener) {
        if (adbConnection == null) {
            return;
        }
        try {
            AdbStream stream = adbConnection.open(cmd);
            readResponse(stream, listener);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            listener.onError("Could not read from device. Please try again...");
        }
    }

    public void setStateListener(ResultListener listener) {
        statusListener = listener;
    }

    public void setIpListener(ResultListener listener) {
        ipListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "ADBService onCreate");
        startMonitoring();
        loadKeyPair();
        loadSavedAddress();
        // Below API 26 there is no channel, so a bare Notification with id 1 is used instead of
        // the channel-backed one with id 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(1, new Notification());
        }
        // Assigned last; usbReceiver and connectUsbDevices dereference it, so they rely on
        // onCreate having finished.
        usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "ADBService Destroy");
        super.onDestroy();
        // Stops the 5-second task so it no longer runs against a closed connection.
        monitor.cancel();
        try {
            closeConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is not used.
        return START_STICKY;
    }

    /**
     * The old connection is closed on the caller's thread before the worker starts. The socket to
     * port 5555 and the handshake run on the worker, since Android does not allow network I/O on
     * the main thread.
     */
    public void connectTcp(final String address, final OutputListener listener) throws IOException {
        closeConnection();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Tag this thread's socket traffic
                    TrafficStats.setThreadStatsTag(1);
                    adbConnection = AdbConnection.create(new AdbTcpTransport(new Socket(address.trim(), 5555)), keyPair);
                    adbConnection.connect();
                    // Opening a shell stream confirms the device accepted the connection before
                    // connected is set; the stream is never read.
                    adbConnection.open("shell:exec date");
                    // connected is set before setState so that listeners calling isConnected
                    // already see true.
                    connected = true;
                    setState(ConnectionState.CONNECTED);
                } catch (InterruptedException | IOException e) {
                    // Unless another connection came up meanwhile, a failed handshake's socket is
                    // closed, so no TCP connection is reported.
                    try {
                        if (!connected) closeConnection();
                    } catch (IOException ignored) {
                    }
                    setState(ConnectionState.NOT_CONNECTED);
                    listener.onError("Could not connect, you may need to allow inside the headset.");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Passing null only tears down the current connection and reports NOT_CONNECTED. Otherwise the
     * device is opened, its ADB interface claimed and the handshake run on a new thread. The
     * method returns as soon as that thread starts.
     */
    public synchronized void connectUsb(UsbDevice device) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    closeConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (device == null) {
                    usbDevice = null;
                    setState(ConnectionState.NOT_CONNECTED);
                    return;
                }
                UsbInterface usbInterface = findAdbInterface(device);
                // With no ADB interface, or when the device cannot be opened, nothing connects.
                if (usbInterface == null) {
                    setState(ConnectionState.NOT_CONNECTED);
                    return;
                }
                UsbDeviceConnection connection = usbManager.openDevice(device);
                if (connection == null) {
                    setState(ConnectionState.NOT_CONNECTED);
                    return;
                }
                try {
                    // A failed claim closes the opened device and reports NOT_CONNECTED.
                    if (connection.claimInterface(usbInterface, false)) {
                        setState(ConnectionState.CONNECTING);
                        adbConnection = AdbConnection.create(new AdbUsbTransport(connection, usbInterface), keyPair);
                        adbConnection.connect();
                        connected = true;
                        // usbDevice is recorded only after a successful handshake, so the detach
                        // receiver reacts only to a device that actually connected.
                        usbDevice = device;
                        setState(ConnectionState.CONNECTED);
                    } else {
                        if (adbConnection != null) {
                            adbConnection.close();
                        }
                        connection.close();
                        setState(ConnectionState.NOT_CONNECTED);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    // Unless another connection came up meanwhile, the half-made one is closed and
                    // reported. This device is closed either way, which releases its interface.
                    if (!connected) {
                        try {
                            closeConnection();
                        } catch (IOException ignored) {
                        }
                        setState(ConnectionState.NOT_CONNECTED);
                    }
                    connection.close();
                }
            }
        });
        thread.start();
    }

    /**
     * Each attached device gets CONNECTING. A device with permission connects at once; otherwise
     * the system shows a request whose answer reaches usbReceiver under side.quest.usb.permission.
     * adbConnection is a single field, so with several devices only one connection is kept.
     */
    public void connectUsbDevices() {
        for (String key : usbManager.getDeviceList().keySet()) {
            UsbDevice device = usbManager.getDeviceList().get(key);
            setState(ConnectionState.CONNECTING);

            if (usbManager.hasPermission(device)) {
                connectUsb(device);
            } else {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("side.quest.usb.permission"), 0));
            }
        }
    }
}
