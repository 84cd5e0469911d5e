/*
 * Tests the settings and tools screens of SettingsActivity. shown returns whichever fragment is in
 * R.id.settings_container, which changes when tools is opened. Commands are entered by calling the
 * preferences' change listeners directly. One test runs a shell command before the service is
 * bound, while not connected and when connected, then copies the output. The others check that
 * go-to-URL and the install entry reopen the main screen, and that the tools send the expected
 * commands and property changes to the Headset.
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
    SettingsActivity settings;

    PreferenceFragmentCompat shown() {
        // The result changes from the settings fragment to ToolsFragment after "tools" is clicked,
        // so each call looks it up again.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    void runCommand(String command) {
        ((EditTextPreference) shown().findPreference("run_command")).callChangeListener(command);
    }

    @Test
    public void runCommandShowsItsOutputWithCopy() throws Exception {
        // Only create and start run here, so the first command below is entered before the
        // activity is resumed.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create().start();
        settings = controller.get();
        assertEquals("Version 1.0 Build 1", shown().findPreference("version").getSummary().toString());
        // Before the ADB service has reported in, and once it has but is not connected.
        runCommand("shell:getprop ro.product.model");
        controller.postCreate(null).resume().visible();
        waitFor("not connected", () -> screen(settings).contains("Not Connected!"));
        // Waiting for the first "Not Connected!" to go makes sure the next match comes from the
        // second command.
        waitFor("snackbar gone", () -> !screen(settings).contains("Not Connected!"));
        runCommand("shell:getprop ro.product.model");
        waitFor("not connected", () -> screen(settings).contains("Not Connected!"));
        connect();
        runCommand("shell:getprop ro.product.model");
        // The Headset answers getprop with this model text.
        waitFor("output", () -> screen(settings).contains("Output: Headset stand-in"));
        ArrayList<View> copy = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(copy, "Copy", View.FIND_VIEWS_WITH_TEXT);
        copy.get(0).performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The copied text includes the shell output's trailing newline.
        assertEquals("Headset stand-in\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void goToUrlAndInstallEntryOpenTheMainScreenThere() throws Exception {
        ActivityController<MainActivity> main = launch(MainActivity.class);
        settings = launch(SettingsActivity.class).get();
        ((EditTextPreference) shown().findPreference("go_to_url")).callChangeListener("example.org");
        // The intent that settings started is handed to the running main activity, as a new intent
        // reaches a launched one.
        main.newIntent(shadowOf(settings).getNextStartedActivity());
        WebView web = main.get().findViewById(R.id.webview);
        assertEquals("https://example.org", shadowOf(web).getLastLoadedUrl());
        shown().findPreference("install_sidequest").performClick();
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), install.getComponent().getClassName());
        main.newIntent(install);
        // The install entry's intent carries its URL in EXTRA_TEXT, and the main screen loads it
        // unchanged.
        assertEquals(install.getStringExtra(Intent.EXTRA_TEXT), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void toolsClearCachesAndSetProperties() throws Exception {
        settings = launch(SettingsActivity.class).get();
        connect();
        shown().findPreference("tools").performClick();
        waitFor("tools", () -> shown() instanceof ToolsFragment);
        shown().findPreference("clear_caches").performClick();
        waitFor("caches cleared", () -> headset.opened.contains("shell:pm clear com.oculus.vrshell.desktop"));
        // Both packages given to the Headset are cleared, the first before the second.
        assertTrue(headset.opened.indexOf("shell:pm clear com.oculus.vrshell") < headset.opened.indexOf("shell:pm clear com.oculus.vrshell.desktop"));
        waitFor("result", () -> screen(settings).contains("Completed successfully!"));

        shown().findPreference("texture_size").performClick();
        // One click sets texture height and width to 1536 and the system font scale to 1.0.
        waitFor("texture size and font scale toggled", () -> "1536".equals(headset.props.get("debug.oculus.textureHeight"))
                && "1536".equals(headset.props.get("debug.oculus.textureWidth")) && "1.0".equals(headset.settings.get("system/font_scale")));
        shown().findPreference("performance").performClick();
        // Performance sets both GPU and CPU levels to 4.
        waitFor("levels", () -> "4".equals(headset.props.get("debug.oculus.gpuLevel")) && "4".equals(headset.props.get("debug.oculus.cpuLevel")));

        String[] getprop = new String[1];
        // The assertion right after this call relies on onOutput having run before
        // execShellWithCallback returns. onError does nothing, so an error leaves the slot null
        // and the assertion fails.
        adb.execShellWithCallback("shell:getprop debug.oculus.textureWidth", new OutputListener() {
            @Override
            public void onOutput(String output) {
                getprop[0] = output;
            }

            @Override
            public void onError(String error) {
            }
        });
        assertEquals("1536\n", getprop[0]);
    }
}
