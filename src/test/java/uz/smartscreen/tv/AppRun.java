/*
 * Runs the app for a wall-clock span by stepping Robolectric's paused main looper in small
 * real-time slices and, after each step, doing the system's share of the work. Each pass pulls
 * newly started activities and services off the shadow application's queues. It applies the task
 * flags to a hand-kept back stack, removes finishing activities, fires due alarms, hands
 * TextureViews a surface, and saves the front window as a PNG. The activity list is the back
 * stack, with its last element as the front screen. The service map, the surfaced-view map and the
 * screenshot counter persist for the whole run.
 */
package uz.smartscreen.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The start, not a test (surefire leaves it out): runs the app in its host, Robolectric, against
 * the stand-in server of stubs/ for run.seconds of real time, as a TV box would. The host starts
 * the activities the app starts, finishes the ones it finishes, creates the services it starts or
 * binds, delivers due alarms, and writes a PNG of the front screen to run.shots whenever the front
 * screen changes and every few seconds. With run.boot=true a boot broadcast replaces the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /**
     * Even when the front screen stays the same, a new screenshot is taken once this many
     * wall-clock milliseconds have passed since the last one.
     */
    private static final long SHOT_INTERVAL_MS = 5_000L;
    /**
     * Offset at which the media engine stops a non-looping file and fires its completion listener.
     */
    private static final int MEDIA_DURATION_MS = 8_000;
    /** What the host's media engine reports as a file's length; a looping file plays on for as long. */
    private static final int MEDIA_LENGTH_MS = 24 * 3_600_000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack in start order; the last controller is the front screen, and covered ones stay
     * here paused and stopped.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class name, so a repeated start of the same service reuses its controller and only
     * delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Weak keys let views of destroyed activities be collected; a key's presence means that view
     * already received its surface.
     */
    private final Map<View, Boolean> surfaced = new WeakHashMap<>();
    private File shots;
    /**
     * Incremented before use, so the first file is numbered 001.
     */
    private int shotCount;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        int port = Integer.getInteger("run.port", 8080);
        // Looked up by name at run time in the default package, so the class must be on the test
        // classpath or this throws ClassNotFoundException.
        Object server = Class.forName("SignageServer").getConstructor(int.class, java.nio.file.Path.class,
                java.nio.file.Path.class, long.class).newInstance(port, Paths.get("stubs", "data"), Paths.get("stubs", "out"), 300L);
        // Set before the app is launched, so the address is in place before any app code runs.
        System.setProperty("smartscreen.apiBaseUrl", "http://127.0.0.1:" + port);
        shots = new File(System.getProperty("run.shots", "target/screens"));
        shots.mkdirs();
        // While paused, frame callbacks run only as the looper clock is advanced by idleFor in the
        // loop below.
        ShadowChoreographer.setPaused(true);
        // The host's media engine: once its view has a surface, a file that does not loop ends after
        // a fixed time and a looping one plays on. Robolectric's own loop at the end of a file doubles
        // its pending events each time, so files are given a day's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The length is reported for every source, with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0);
            // The check runs when the event fires, so a player switched to looping after preparing
            // still plays on.
            info.scheduleEventAtOffset(MEDIA_DURATION_MS, (player, shadow) -> {
                if (!player.isLooping()) {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                }
            });
            return info;
        });
        System.out.println("RUN stand-in on port " + port + ", screenshots in " + shots.getAbsolutePath());

        // True only when the system property run.boot is "true", ignoring case.
        if (Boolean.getBoolean("run.boot")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        } else {
            // The launch comes from the application context, not an activity, hence
            // FLAG_ACTIVITY_NEW_TASK.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, StartupActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(launcher);
        }

        // With the default of 60, the run ends 60000 ms after this point.
        long end = realMillis() + 1000L * Long.getLong("run.seconds", 60L);
        long lastStep = realMillis();
        long lastShot = 0L;
        Activity shownFront = null;
        while (realMillis() < end) {
            long now = realMillis();
            // The looper clock advances by the real time since the previous pass, with a minimum
            // of 1 ms. For example, a pass that took 55 ms advances it 55 ms, which keeps
            // scheduled work and SystemClock in step with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1L, now - lastStep)));
            lastStep = now;
            // Starts are handled before finishes. An activity that started another and finished
            // itself in the same slice is then no longer the front when removed, so the one below
            // is not wrongly resumed.
            startActivities();
            finishActivities();
            startServices();
            deliverAlarms();
            Activity front = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
            if (front != null) {
                // This runs on every pass, so TextureViews added or laid out later still receive a
                // surface.
                giveSurfaces(front.getWindow().getDecorView());
            }
            // Shoots when the front activity changes or the interval has elapsed.
            if (front != null && (front != shownFront || now - lastShot >= SHOT_INTERVAL_MS)) {
                shoot(front);
                shownFront = front;
                lastShot = now;
            }
            // About 25 passes per second, apart from the time each pass takes.
            Thread.sleep(40L);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        server.getClass().getMethod("stop").invoke(server);
        System.out.println("RUN done, " + shotCount + " screenshots in " + shots.getAbsolutePath());
    }

    /** Wall-clock time, which the host's looper clock follows. */
    private static long realMillis() {
        return java.time.Instant.now().toEpochMilli();
    }

    @SuppressWarnings("unchecked")
    private void startActivities() throws ClassNotFoundException {
        Intent intent;
        // Drains every start queued since the last pass. The intent must name an explicit
        // component, or getComponent() returns null and this fails.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("RUN start " + type.getSimpleName());
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            // Ends as the highest non-finishing instance of the same class, because later matches
            // overwrite earlier ones.
            int existing = -1;
            for (int i = 0; i < activities.size(); i++) {
                if (activities.get(i).get().getClass() == type && !activities.get(i).get().isFinishing()) {
                    existing = i;
                }
            }
            // CLEAR_TASK empties the task; CLEAR_TOP clears what stands above an existing instance,
            // which with SINGLE_TOP gets the intent instead of being built anew.
            int keep = clearTask ? 0 : clearTop && existing >= 0 ? (singleTop ? existing + 1 : existing) : activities.size();
            while (activities.size() > keep) {
                ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
                // finish() comes first, so the activity reports isFinishing() during its teardown
                // callbacks.
                controller.get().finish();
                controller.pause().stop().destroy();
            }
            // Reuse happens only with SINGLE_TOP and only when the existing instance is now on
            // top, either because CLEAR_TOP trimmed down to it or because it already was the top.
            if (!clearTask && existing >= 0 && (clearTop || existing == activities.size() - 1) && singleTop
                    && activities.size() == existing + 1) {
                activities.get(existing).newIntent(intent).resume();
                continue;
            }
            // The covered activity stays in the list, paused and stopped, until it is exposed
            // again.
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            // setup() takes the new activity through create, start and resume and makes it
            // visible.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        }
    }

    private void finishActivities() {
        // Iterates a copy because matches are removed from the live list inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                System.out.println("RUN finish " + controller.get().getClass().getSimpleName());
                // Taken before removal, since removing the controller changes the indexes.
                boolean wasFront = activities.indexOf(controller) == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(controller);
                if (wasFront && !activities.isEmpty()) {
                    // The exposed activity was paused and stopped when covered, so it is
                    // restarted, not just resumed.
                    activities.get(activities.size() - 1).start().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                System.out.println("RUN create service " + name);
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // onStartCommand runs for every start, including repeats of an already created
            // service.
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    private void deliverAlarms() throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Elapsed-realtime alarms are compared with the looper-driven SystemClock; the other
            // alarm types are compared with wall time.
            boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            // Alarms without a PendingIntent, such as listener alarms, are never delivered here.
            if (alarm.triggerAtTime <= now && alarm.operation != null) {
                System.out.println("RUN alarm due");
                // Cancelled before sending, so the same alarm is not fired again on the next pass.
                manager.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    /** The window system's part: each TextureView on screen gets its surface once. */
    private void giveSurfaces(View view) {
        // A zero width means the view is not yet laid out; such views, and views without a
        // listener, are retried on later passes.
        if (view instanceof TextureView && !surfaced.containsKey(view) && view.getWidth() > 0
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            // The view is marked before its listener runs, so a listener that triggers another
            // walk cannot receive a second surface.
            surfaced.put(view, true);
            System.out.println("RUN surface for " + view.getClass().getSimpleName());
            ((TextureView) view).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        // Recurses through every descendant of the decor view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Nothing is drawn and the counter is not advanced until the window has been laid out.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // With shotCount at 6 and StartupActivity in front, this writes 007-StartupActivity.png.
        File file = new File(shots, String.format("%03d-%s.png", ++shotCount, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RUN screenshot " + file);
    }
}
