// The Android host's part, which Robolectric leaves out: a signing certificate for the installed
// app, the device's ANDROID_ID, the stub server, a clock app that takes SET_TIMER, light and
// proximity sensors, and the run of the main looper.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {

    public static final String CLOCK_PACKAGE = "com.google.android.deskclock";

    /** This device's ANDROID_ID: 64 random bits in hex, as a device gets at its first boot. */
    public static final String DEVICE_ID = String.format("%016x", new SecureRandom().nextLong());

    /**
     * Starts the stub server, gives the device its ANDROID_ID and signs the installed app with the
     * certificate in stubs/data.
     */
    public static void start(Context context) throws Exception {
        StubServer.start();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        byte[] der = Files.readAllBytes(new File(StubServer.dir(), "data/app-cert.der").toPath());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(der)};
    }

    /** Runs the main looper as the host does, in 50 ms steps, until the condition holds or 10 s pass. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    public static void installClockApp(Context context) {
        PackageInfo clock = new PackageInfo();
        clock.packageName = CLOCK_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(clock);
        ActivityInfo timer = new ActivityInfo();
        timer.packageName = CLOCK_PACKAGE;
        timer.name = CLOCK_PACKAGE + ".HandleApiCalls";
        shadowOf(context.getPackageManager()).addOrUpdateActivity(timer);
        IntentFilter filter = new IntentFilter("android.intent.action.SET_TIMER");
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName(CLOCK_PACKAGE, timer.name), filter);
    }

    public static void addSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        ((ShadowSensor) Shadow.extract(proximity)).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);
    }
}
