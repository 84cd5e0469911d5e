// Stand-in for the parts of the phone that Robolectric, the Android host here, leaves out: it
// creates the app's two services as Android does when MainActivity starts and binds them, answers
// the binds with their binders, and gives the phone mounted storage with free space.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class Phone {
    private Phone() {
    }

    /** Creates the service, started as MainActivity starts it, and answers binds to it. */
    public static <T extends Service> T start(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        T created = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), created.onBind(intent));
        return created;
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /**
     * Runs the main looper until the condition holds, or fails after the timeout. The phone's clock
     * moves on meanwhile, so that animations and timeouts (a snackbar's) run as they do on a phone.
     */
    public static void waitFor(String what, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
