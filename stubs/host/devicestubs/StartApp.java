package devicestubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltator.sase.activities.PermissionActivity;
import com.eltator.sase.activities.PolicyActivity;
import com.verizon.trustedconnection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * Host side, the start (README "Start"): runs the app under Robolectric as a device would. The
 * runner creates the Application from the manifest (its onCreate schedules the jobs and registers
 * the receivers); this starts the launcher activity, runs the main looper and follows each
 * activity that gets started, printing each screen's activity and visible texts, and saves a PNG
 * of the last screen to target/start-screen.png.
 * <p>
 * The device's part is played as little as needed to reach the first screen that waits for
 * the user's own input: a system settings screen the app opens grants what it grants and returns,
 * a runtime permission request is allowed, and the user presses the one button of the permission
 * and policy screens. Named StartApp (not *Test) so the CI build does not run it.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** What the device's settings screens grant, by the action that opens them. */
    private static final Map<String, Consumer<Application>> SETTINGS_SCREENS = Map.of(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app -> shadowOf(app.getSystemService(PowerManager.class))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true),
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app -> ShadowSettings.setCanDrawOverlays(true),
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app -> ShadowAlarmManager.setCanScheduleExactAlarms(true));

    /** The button the user presses on a screen once nothing else happens there. */
    private static final Map<Class<?>, Integer> USER_PRESSES = Map.of(
            PermissionActivity.class, R.id.btn_proceed,
            PolicyActivity.class, R.id.button_agree);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> jobs = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs.add(job.getId());
        }
        System.out.println("== " + app.getClass().getName() + ": jobs " + jobs + ", receivers "
                + shadowOf(app).getRegisteredReceivers().size());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = open(launch);
        Set<Activity> pressed = new HashSet<>();
        for (int steps = 0; steps < 50; steps++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity activity = screen.get();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
                screen = open(started.intent);
            } else if (started != null) {
                Intent result = systemScreen(app, started.intent);
                screen.pause();
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
                screen.resume();
            } else if (USER_PRESSES.containsKey(activity.getClass()) && pressed.add(activity)) {
                TextView button = activity.findViewById(USER_PRESSES.get(activity.getClass()));
                System.out.println("-- user presses " + button.getText());
                button.performClick();
            } else {
                break;
            }
        }
        save(screen.get(), new File("target/start-screen.png"));
    }

    /**
     * A system screen the app opened: the device grants what it grants (the user allows a
     * permission dialog) and returns to the app with the screen's result.
     */
    private static Intent systemScreen(Application app, Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("-- user allows " + Arrays.toString(names));
            shadowOf(app).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        System.out.println("-- device: " + intent.getAction() + " granted");
        SETTINGS_SCREENS.getOrDefault(intent.getAction(), a -> { }).accept(app);
        return null;
    }

    /**
     * Builds the activity the intent names, takes it to resumed as the device does, and prints it.
     */
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        print(screen.get());
        return screen;
    }

    /** Prints the activity's class and the texts (or, when empty, [hints]) of its shown TextViews. */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        texts.forEach(text -> System.out.println("   " + text));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString().replace('\n', ' '));
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window onto a bitmap and writes it as a PNG. */
    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== last screen saved to " + file.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
