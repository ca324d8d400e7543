/*
 * Stands in for the system's service handling in the screen tests: the constructor creates
 * AudioCacheService and AudioService at once and registers their binders for the bind intents the
 * screens use. service() creates each service once, keyed by class name, and always returns that
 * same instance, so the tests and the screens share it. run() alternates between idling the main
 * looper and delivering the next started intent until none are left, which lets a chain of start
 * requests settle within one call.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the system's part for the tests: creates the app's services, hands their binders to
 * bindService, and delivers every started intent (an IntentService's work runs at once, on the
 * test's thread).
 */
final class ServiceHost {
    private static final String PKG = "com.garvalix.alquranfull.quranmp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across deliveries, so each non-IntentService start gets a new id, starting at 1.
     */
    private int startId;

    ServiceHost() {
        ShadowApplication shadowApp = shadowOf(app);
        bindable(shadowApp, AudioCacheService.class, PKG + ".AudioCache.action.START", null);
        // The trailing null also registers an intent with no action that names only the component.
        bindable(shadowApp, AudioService.class, PKG + ".audio.action.START", PKG + ".audio.action.PLAY", null);
    }

    /**
     * Calls onBind once on the service's single instance and registers that binder for every given
     * action.
     */
    private void bindable(ShadowApplication shadowApp, Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, binder);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Only create() is run, and no start or bind lifecycle follows it here.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers started intents and runs the main looper until nothing is left to do. */
    void run() {
        // Capped at 500 rounds so that services which keep starting each other fail the test
        // instead of looping forever.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services never settled");
    }

    /**
     * The intent must name its component, because the service class is looked up from that name.
     */
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called through reflection, synchronously
                // on this thread, with no worker thread involved.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get onStartCommand with no flags and the next start id.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
