/*
 * Hosts the main screen: a WebView showing the site URL from ADBService, plus a toolbar, popups
 * and status overlays, all tied to two bound services. onCreate builds the views and popups, the
 * Volley queue and the WebView, then starts and binds ADBService and TransferQueueService. The two
 * ServiceConnection callbacks give the ADB service to the transfer queue, whichever of them binds
 * second. The ADB callback also registers the USB receiver and pushes connection state into the
 * UI. Downloads from accepted hosts become a pending InstallTask that the user confirms in a
 * popup, and sidequest links go to the transfer queue. Service callbacks can arrive off the UI
 * thread, so UI changes are posted with runOnUiThread.
 */
package side.quest.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.pm.PackageInfoCompat;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    CoordinatorLayout coordinatorLayout;

    /**
     * Links that start with this prefix are caught in shouldOverrideUrlLoading and passed whole to
     * TransferQueueService.enqueueFromKey instead of being loaded.
     */
    static String sidequestUrlPrefix = "sidequest://i/#";
    /**
     * Intent action that onNewIntent checks for; the URL to open is read from Intent.EXTRA_TEXT.
     */
    public static String actionGoToUrl = "GO_TO_URL";

    PopupWindow wifiMenu ;
    PopupWindow installMenu;
    Button  installButton;
    Button cancelButton;
    EditText ipAddressEdit;
    /**
     * Set by the download listener and read by the install button. It holds only the latest
     * download offer, so a newer download replaces an older one the user has not confirmed.
     */
    InstallTask pendingTransfer;


    WebView webView;
    /**
     * Set by the first back press on the home page and cleared again two seconds later; a second
     * press inside that window exits.
     */
    private boolean backPressedOnce = false;
    RequestQueue requestQueue;
    public String logTag = "MainActivity";
    String allAppsUrl = ADBService.siteUrl + "/all-apps";
    String appUrl = ADBService.siteUrl;

    private TextView ipStatusText;

    /**
     * Null until adbConnection has bound and again after it disconnects; the wifi popup buttons
     * call it without a check, so they assume the binding is in place.
     */
    private ADBService adbService;
    boolean adbBound;

    /**
     * Null until transferConnection binds; the install button and sidequest link handling call it
     * directly.
     */
    private TransferQueueService transferQueueService;
    boolean transferBound;

    /**
     * Prevents a second registration of the USB receiver and tells unbindServices whether there is
     * one to unregister.
     */
    boolean usbReceiverRegistered;

    private TextView transfersText;
    private TextView versionText;
    private ImageView transfersIcon;
    private ImageView connectedIcon;
    private ImageButton wifiButton;
    private ImageButton homeButton;
    private ImageButton toolsButton;
    private ImageButton downloadsButton;
    private ImageButton appsButton;

    private LoadingDialog progressDialog;
    boolean firstRun = true;
    /**
     * Loaded from preferences in onCreate and set by the continue button; when true, the USB
     * warning overlay stays hidden on later state changes.
     */
    boolean usbWarningHidden = false;

    /**
     * Deletes files in the app's tmp_download folder whose last-modified time is more than 24
     * hours old. A missing folder means nothing to do, and a failure on one file is logged without
     * stopping the others.
     */
    private void cleanupOldFiles() {
        try {
            File mainDirectory = new File( this.getFilesDir().toString() + "/tmp_download/");
            if(!mainDirectory.exists()) return;

            for (File file : mainDirectory.listFiles()) {
                try {
                    //If the file is older than 24h delete it
                    if (file.lastModified() < new Date().getTime() - (1000 * 60 * 60 * 24)) {
                        // Example: a file last modified 25 hours ago is older than now minus
                        // 86,400,000 ms, so it is deleted; one modified 23 hours ago is kept.
                        file.delete();
                    }
                } catch (Exception e){
                    Log.e(logTag, "CleanupOldFiles: Failed dealing with file " + file, e);
                }
            }
        } catch (Exception e){
            Log.e(logTag, "CleanupOldFiles: Error", e);
        }
    }

    private void dismissProgressDialog() {
        // Calls postShow on the current LoadingDialog, if any; it does nothing before the first
        // dialog has been created.
        if(this.progressDialog != null) this.progressDialog.postShow();
    }

    /**
     * Builds the install confirmation popup once; its buttons act on whatever pendingTransfer
     * holds when they are clicked.
     */
    private void setupInstallMenu() {
        installMenu =  createPopup(R.layout.prompt_install_menu);
        TextView infoText = installMenu.getContentView().findViewById(R.id.install_text);
        installButton = installMenu.getContentView().findViewById(R.id.install_button);
        installButton.setOnClickListener(v -> {
            // Queues the staged task and also adds it to the service's allTasks list; this needs
            // transferQueueService to be bound already.
            transferQueueService.enqueueTask(pendingTransfer);
            transferQueueService.allTasks.add(pendingTransfer);
            installMenu.dismiss();
        });
        cancelButton = installMenu.getContentView().findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            installMenu.dismiss();
        });
    }

    /**
     * Creates both popups, fills in the version label, hides the splash after one second and wires
     * the toolbar buttons to the WebView or to other activities.
     */
    private void setupViews() {
        //Setup popups
        setupWifiMenu();
        setupInstallMenu();

        versionText = findViewById(R.id.versioncode);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // PackageInfoCompat gives the long version code on every API level, so the label reads
            // like "Version 1.2 Build 12".
            versionText.setText("Version " + pInfo.versionName + " Build " + PackageInfoCompat.getLongVersionCode(pInfo));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RelativeLayout checkContainer = findViewById(R.id.checkContainer);
        //Setup splashScreen
        RelativeLayout splashScreen = findViewById(R.id.splashScreen);
        // Hides the splash overlay one second after setup, however far the page has loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashScreen.setVisibility(View.GONE);
            }
        }, 1000);

        //This code here links a Coordinator Layout to the main view
        coordinatorLayout = findViewById(R.id.myCoordinatorLayout);


        //Get the icons and connect them to the variables
        transfersText = findViewById(R.id.transfers_number);
        transfersIcon = findViewById(R.id.transfers_icon);
        connectedIcon = findViewById(R.id.connected_icon);
        // The listener returns false, so touches on the icon are never consumed.
        connectedIcon.setOnTouchListener((view, motionEvent) -> false);

        homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(v -> webView.loadUrl(appUrl));
        toolsButton = findViewById(R.id.tools_button);
        toolsButton.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        downloadsButton = findViewById(R.id.downloads_button);
        downloadsButton.setOnClickListener(v -> {
            startActivity(new Intent(this, DownloadsActivity.class));
        });
        appsButton =  findViewById(R.id.apps_button);
        appsButton.setOnClickListener(v -> {
            webView.loadUrl(allAppsUrl);
        });
    }

    /**
     * Builds a Volley queue with a disk cache of 1024*1024 bytes in the app cache directory, using
     * HttpURLConnection through HurlStack; the queue handles requests only after start().
     */
    private void initCache() {
        Cache cache = new DiskBasedCache(getCacheDir(), 1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();
    }

    /**
     * Turns on JavaScript and DOM storage, installs the download and navigation hooks, then loads
     * the home URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        //Setup webView
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String ua = webSettings.getUserAgentString();
        // Appends a fixed token to the default user agent, so every request from this WebView
        // carries it.
        ua += " electron/";
        webSettings.setUserAgentString(ua);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        // Offer to install downloads coming from supported hosts
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                String title = URLUtil.guessFileName(url, contentDisposition, mimeType);

                // Dealing with the weird name query on .obb and other files
                if (url.toLowerCase().endsWith(".zip") || url.toLowerCase().endsWith(".obb") || url.toLowerCase().endsWith(".apk"))
                {
                    // Get the original file name
                    String[] split = url.split("/");
                    // Takes the last path segment of the raw URL and removes the fixed prefix, so
                    // a last segment of that prefix followed by "foo.obb" becomes "foo.obb".
                    String fileName = split[split.length-1].replace("com.oculus.environment.prod.", "");

                    // After replacing let's process the file
                    title = fileName;
                }

                String fileExtension  = "";
                // The extension is the text after the last dot, in lowercase, so "Game.APK" gives
                // "apk". A name with no dot yields the whole name, which falls through to APK
                // below.
                String[] nameParts = title.split("\\.");
                if (nameParts.length > 0) {
                    fileExtension = nameParts[nameParts.length - 1].toLowerCase();
                }

                String host = Uri.parse(url).getHost();
                // Accepted when the host equals either listed domain or is a subdomain of it, or
                // when the URL starts with one of the two fixed https prefixes. A URL with no
                // readable host can pass only through those prefixes.
                boolean supportedHost = (host != null && (hostMatches(host, "ssl.hwcdn.net") || hostMatches(host, "patreonusercontent.com"))) || url.startsWith("https://github-releases.githubusercontent.com/") || url.startsWith("https://raw.githubusercontent.com/");
                if (supportedHost) {
                    InstallTask newTransfer = new InstallTask();

                    // Init File
                    FileEntry file = new FileEntry();
                    // The guessed file name goes into url and a random UUID into name; the
                    // download URL itself is kept as the FileEntry path.
                    newTransfer.url = title;
                    newTransfer.name = UUID.randomUUID().toString();
                    newTransfer.info = new JSONObject();
                    newTransfer.state = TaskState.WAITING;

                    // Init Transfer File.
                    file.path = url;
                    // Maps the extension to a file type; anything other than obb or zip is treated
                    // as APK.
                    file.type = fileExtension.equals("apk") ? FileType.APK :
                             fileExtension.equals("obb") ? FileType.OBB :
                             fileExtension.equals("zip") ? FileType.ZIP :
                             FileType.APK;

                    newTransfer.files.add(file);

                    pendingTransfer = newTransfer;
                    // Shows the confirmation popup centered in the window, using homeButton only
                    // as the anchor to reach the window.
                    installMenu.showAtLocation(homeButton, Gravity.CENTER, 0, 0);
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // Store experience pages under the fixed prefix open in an outside app, sidequest
            // links are queued, and every other URL loads in this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlParam) {
                if (urlParam.startsWith("https://www.oculus.com/experiences/quest/")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam)));
                    return true;
                }

                else if (urlParam.startsWith(sidequestUrlPrefix)){
                    // Passes the whole link to the transfer queue and shows its output or errors
                    // as short snackbars; this needs transferQueueService to be bound.
                    transferQueueService.enqueueFromKey(urlParam, new OutputListener() {
                        @Override
                        public void onOutput(String output) {
                            Snackbar.make(coordinatorLayout, output, Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String error) {
                            Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                }

                // Loads the URL explicitly, then returns false so the WebView also handles the
                // navigation as usual.
                view.loadUrl(urlParam);
                return false;
            }
        });

        webView.loadUrl(appUrl);
    }
    /**
     * Matches the host against the domain or any of its subdomains, ignoring case. The leading dot
     * keeps "otherexample.com" from matching "example.com", while "cdn.example.com" does match.
     */
    private static boolean hostMatches(String host, String domain) {
        String lowerHost = host.toLowerCase();
        return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
    }

    /**
     * Builds the wifi popup and wires its buttons, and sets the listener shared by the wifi
     * toolbar button and the USB warning dismiss button.
     */
    private void setupWifiMenu(){
        wifiButton = findViewById(R.id.wifi_button);
        wifiMenu =  createPopup(R.layout.wifi_menu);
        Button enableButton = wifiMenu.getContentView().findViewById(R.id.enable_button);
        Button connectButton = wifiMenu.getContentView().findViewById(R.id.connect_button);
        ipAddressEdit = wifiMenu.getContentView().findViewById(R.id.connect_ip_address);
        ipStatusText = wifiMenu.getContentView().findViewById(R.id.ip_status);

        Button usbButton = wifiMenu.getContentView().findViewById(R.id.enable_usb_button);
        // Off the UI thread, because both calls talk to the device.
        usbButton.setOnClickListener(view -> new Thread(() -> {
            adbService.execShell("usb:");
            adbService.connectUsbDevices();
        }).start());

        connectButton.setOnClickListener(v -> {
            try {
                // Connects to the address typed in the field. On output, a snackbar is shown and
                // the popup is closed on the UI thread; errors sent through onError show no
                // message.
                adbService.connectTcp(ipAddressEdit.getText().toString(), new OutputListener() {
                    @Override
                    public void onOutput(String output) {
                        Snackbar.make(coordinatorLayout, output, Snackbar.LENGTH_SHORT).show();
                        runOnUiThread(() -> {
                            wifiMenu.dismiss();
                        });
                    }

                    @Override
                    public void onError(String error) { }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException thrown directly by connectTcp is reported here instead of through
                // the listener.
                Snackbar.make(coordinatorLayout, "Could not connect, please try again...", Snackbar.LENGTH_SHORT).show();
            }

        });

        // Only when a device is already connected, this tells it to listen for adb over TCP port
        // 5555, on a background thread, so that a later wireless connect can reach it.
        enableButton.setOnClickListener(v -> {
            if(!adbService.isConnected()){
                Snackbar.make(coordinatorLayout, "Not Connected!", Snackbar.LENGTH_SHORT).show();
                return;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        adbService.execShell("tcpip:5555");
                    }
                    catch (IllegalStateException e){
                        Snackbar.make(coordinatorLayout, "Connection problem!", Snackbar.LENGTH_SHORT).show();
                    }
                }
            };
            thread.start();
        });

        // Opens WifiActivity and hides the USB warning overlay.
        View.OnClickListener listener = v -> {
            Intent intent = new Intent(this,WifiActivity.class);
            this.startActivity(intent);
            findViewById(R.id.usbWarningScreen).setVisibility(View.GONE);
        };

        wifiButton.setOnClickListener(listener);
        findViewById(R.id.usbDismiss).setOnClickListener(listener);
    }

    private void connectUsbDevice(UsbDevice device){
        adbService.connectUsb(device);
    }

    private void showUsbProgressDialog(){
        // Closes any earlier dialog first, so only one connection notice is on screen.
        dismissProgressDialog();
        progressDialog = LoadingDialog.show(this, "IMPORTANT ⚡", "You may need to accept a prompt on the target device if you are connecting to it for the first time from this device.", false);
    }

    /**
     * When TransferQueueService binds, it receives the ADB service if that bound first, and its
     * transfer count feeds the toolbar badge.
     */
    ServiceConnection transferConnection = new ServiceConnection() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            TransferQueueService.LocalBinder binder = (TransferQueueService.LocalBinder) service;
            transferQueueService = binder.getService();
            if(adbService != null) transferQueueService.setAdbService(adbService);
            transferQueueService.setProgressListener(numTransfers -> updateTransfersBadge(numTransfers));

            transferBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            transferBound = false;
            transferQueueService = null;
        }
    };

    /**
     * Safe to call from any thread, since it posts to the UI thread. Not connected shows a red
     * icon and the connect prompt; connecting shows a blue icon and the USB notice dialog;
     * connected shows a green icon and a snackbar.
     */
    void updateConnectionState(final ConnectionState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case NOT_CONNECTED:
                        dismissProgressDialog();
                        connectedIcon.setColorFilter(Color.RED);
                        Log.d(logTag, "NOT_CONNECTED");
                        findViewById(R.id.showConnectMessage).setVisibility(View.VISIBLE);
                        break;
                    case CONNECTING:
                        showUsbProgressDialog();
                        connectedIcon.setColorFilter(Color.BLUE);
                        Log.d(logTag, "CONNECTING");
                        findViewById(R.id.showConnectMessage).setVisibility(View.GONE);
                        break;
                    case CONNECTED:
                        dismissProgressDialog();
                        connectedIcon.setColorFilter(Color.parseColor("#61B948"));
                        Log.d(logTag, "CONNECTED");
                        Snackbar.make(coordinatorLayout, "Connected!", Snackbar.LENGTH_SHORT).show();
                        findViewById(R.id.showConnectMessage).setVisibility(View.GONE);
                        break;
                }
            }
        });


    }

    /**
     * On bind, this shares the ADB service with the transfer queue if that bound first, shows the
     * known host address, applies the current state, registers the USB receiver and subscribes to
     * state and IP updates. registerUsbReceiver must come after adbService is assigned, because it
     * reads the receiver from it.
     */
    ServiceConnection adbConnection = new ServiceConnection() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final ADBService.LocalBinder binder = (ADBService.LocalBinder) service;
            adbService = binder.getService();
            if (transferQueueService != null) transferQueueService.setAdbService(adbService);

            String address = binder.getHostAddress();

            // Fills the wifi popup's address field, so setupViews must already have created the
            // popup.
            ipAddressEdit.setText(address);
            updateConnectionState(binder.getState());
            registerUsbReceiver();

            adbService.setStateListener(new ResultListener() {
                @Override
                public void onResult(ConnectionState state) {
                    updateConnectionState(state);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After each state change, the USB warning overlay shows only for a
                            // USB connection that the user has not dismissed for good.
                            if(binder.getConnectionType() == ConnectionMode.USB && !usbWarningHidden) {
                                findViewById(R.id.usbWarningScreen).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.usbWarningScreen).setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void onOutput(String headsetIp, String localIp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update remote IP address
                            if(ipAddressEdit != null && headsetIp != null) ipAddressEdit.setText(headsetIp);
                            // Update phone IP on this menu
                            if(ipStatusText != null) ipStatusText.setText("Phone IP: " + (localIp != null ? localIp :"Not found...") + "\n" +  "Headset IP: " + (headsetIp != null ? headsetIp :"Not found..."));
                        }
                    });
                }
            });

            adbBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            adbBound = false;
            adbService = null;
        }
    };

    /**
     * Clears translucency and lets the window draw the status bar background, so the fixed dark
     * color takes effect; setStatusBarColor needs API 21, which is why onCreate checks the version
     * first.
     */
    void setStatusBarStyle(){
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.rgb(18, 21, 45));
    }

    void updateTransfersBadge(final int numTransfers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Limits the label to two characters, so 12 shows "9+" and 3 shows "3". At zero,
                // the icon and count are hidden but still take up their space (INVISIBLE).
                String transfersContent = numTransfers > 9 ? "9+" : "" + numTransfers;
                transfersText.setText(transfersContent);
                transfersIcon.setVisibility(numTransfers == 0 ? View.INVISIBLE : View.VISIBLE);
                transfersText.setVisibility(numTransfers == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Registers once: the ADB service's receiver listens for USB detach and the app's permission
     * broadcast, then the code connects either the device from the launching intent or any
     * attached devices.
     */
    void registerUsbReceiver() {
        if(usbReceiverRegistered) return;
        usbReceiverRegistered = true;


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("side.quest.usb.permission");

        // adbService must already be bound here; in this class the only caller is
        // adbConnection.onServiceConnected.
        registerReceiver(adbService.getUsbReceiver(), intentFilter);

        // When the launching intent carries a USB device, that device is connected directly;
        // otherwise the service looks for attached devices.
        UsbDevice currentUsbDevice = this.getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (currentUsbDevice != null){
            Log.w(logTag, "From Intent!");
            connectUsbDevice(currentUsbDevice);
        } else {
            Log.w(logTag, "From onCreate!");
            adbService.connectUsbDevices();
        }
    }

    /**
     * Starts both services (as foreground services from API 26) and then binds to each. The
     * binding results arrive later in the ServiceConnection callbacks, in no fixed order.
     */
    void startServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ADBService.class));
            startForegroundService(new Intent(this, TransferQueueService.class));
        } else {
            startService(new Intent(this, ADBService.class));
            startService(new Intent(this, TransferQueueService.class));
        }

        //Do a binding to catch broadcasted intents
        Intent connIntent = new Intent(this, ADBService.class);
        bindService(connIntent, adbConnection, BIND_AUTO_CREATE);

        //Do a binding to catch broadcasted intents
        Intent transIntent = new Intent(this, TransferQueueService.class);
        bindService(transIntent, transferConnection, BIND_AUTO_CREATE);

    }

    /**
     * Unregisters the USB receiver while the ADB service can still be reached, then unbinds
     * whichever connections completed; onDestroy calls this.
     */
    void unbindServices() {
        if (adbService != null && usbReceiverRegistered) {
            unregisterReceiver(adbService.getUsbReceiver());
            usbReceiverRegistered = false;
        }
        if (adbBound) unbindService(adbConnection);
        if (transferBound) unbindService(transferConnection);
    }

    public void loadUrlFromIntent(String url) {
        if (url != null && webView != null) {
            String formattedUrl = url;
            if (!formattedUrl.startsWith("https://") && !formattedUrl.startsWith("http://")) {
                formattedUrl = "https://" + formattedUrl;
            }
            webView.loadUrl(formattedUrl);
        }
    }

    /**
     * Returns a new focusable popup sized to fit its inflated layout; each call builds a separate
     * window.
     */
    public PopupWindow createPopup(int layout) {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View choosePopupContent = inflater.inflate(layout, null);
        // some other visual settings
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the inflated layout as the pop up window content
        popupWindow.setContentView(choosePopupContent);
        return popupWindow;
    }

    /**
     * Any progress dialog is dismissed first. On the home page (appUrl plus a trailing separator),
     * a first press arms exit for two seconds and a second press inside that window closes the
     * activity; anywhere else the WebView goes back.
     */
    @Override
    public void onBackPressed() {
        dismissProgressDialog();
        if (webView.getUrl().equals(appUrl+File.separator)) {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Snackbar.make(coordinatorLayout, "Please click BACK again to exit", Snackbar.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            webView.goBack();
        }
    }


    /**
     * Order matters here: views and popups must exist before the WebView's download listener can
     * show installMenu, and before service callbacks touch ipAddressEdit, so the services are
     * started after them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupViews();

        initCache();
        setupWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarStyle();
        }

        startServices();

        cleanupOldFiles();

        // This private preferences file holds two flags: firstRun for the welcome screen and
        // hideUsbWarning for the USB overlay.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        // Hides the USB warning now and saves the choice for later launches.
        findViewById(R.id.continueUSB).setOnClickListener(view -> {
            findViewById(R.id.usbWarningScreen).setVisibility(View.GONE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("hideUsbWarning", true);
            usbWarningHidden = true;
            editor.apply();
        });

        firstRun = prefs.getBoolean("firstRun", true);
        usbWarningHidden = prefs.getBoolean("hideUsbWarning", false);
        if (firstRun) findViewById(R.id.welcomeScreen).setVisibility(View.VISIBLE);

        findViewById(R.id.dismissWelcome).setOnClickListener(view -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstRun", false);
            editor.apply();
            findViewById(R.id.welcomeScreen).setVisibility(View.GONE);
        });

        VideoView videoView = findViewById(R.id.ackVideo);

        // Plays a bundled raw video on a muted loop, with the settings applied once the player is
        // prepared.
        videoView.setVideoURI(Uri.parse("android.resource://side.quest.mobile/" + R.raw.windows_xp_error));
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVolume(0, 0);
            }
        });
        videoView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindServices();
    }

    /**
     * Handles intents sent to the running activity: GO_TO_URL opens the URL in EXTRA_TEXT, and a
     * USB detach dismisses any progress dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null){
            String action = intent.getAction();
            if(action != null && action.equals(actionGoToUrl)) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                loadUrlFromIntent(url);
            } else if(action != null && action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                dismissProgressDialog();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                int grantResult = grantResults[0];
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
