/*
 * Keeps one controller per service class that is not an IntentService, created on first use, and
 * makes a fresh IntentService for each delivered intent. settle alternates between running the
 * main looper and delivering the next recorded start until none is left. The constructor installs
 * the executor, the media stub and the player's binder that the screens depend on.
 */
package com.renmevia.almuslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, which records started services and runs
 * none: the started services that are no IntentService live as one instance each, the player bound
 * with its own binder; each started IntentService handles its intent, as its worker thread would.
 */
final class AppHost {
    /**
     * Duration in milliseconds that every track reports through the media info provider below.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Background tasks finish within the call that starts them, so a test can look at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track decodes as three seconds of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The screens bind the player only.
        ComponentName player = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(new Intent().setComponent(player)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates a service and runs its onCreate only once per class, so later
        // calls and deliveries reach the same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /**
     * Delivers started services and posted work until the app is quiet.
     */
    void settle() {
        // The round limit turns services that keep starting one another into a failure instead of
        // a hang.
        for (int round = 0; round < 200; round++) {
            // Posted work runs before the next start is fetched, since that work may itself start
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one recorded start off Robolectric's list; null means none are left.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Lets time pass on the main thread, as MediaPlayer's playback and the app's timers need.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // The intent must name its component, because the service class is loaded from it.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a new instance, created before it is handled and destroyed
                // after.
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                handle((IntentService) controller.get(), intent);
                controller.destroy();
            } else {
                // Passes no flags and a rising start id, as repeated starts of a live service
                // would get.
                service(type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs an IntentService's work for one intent on this thread.
     */
    static void handle(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the service's own class, so that class must declare
            // onHandleIntent itself.
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
