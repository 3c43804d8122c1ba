package com.belvelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The part of the phone that Robolectric leaves out: it creates the services that the app binds
 * or starts, one instance each, and hands them the intents that were started.
 */
final class TestHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    TestHost() {
        // Tasks run at once on the calling thread; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The one instance of a service, created and made bindable on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            // The screens bind the player with its start action and the cache with none.
            for (Intent bind : new Intent[]{new Intent(app, type), new Intent("com.belvelix.audio.action.START", null, app, type)}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
            }
        }
        return (T) service;
    }

    /** Hands every started intent to its service until none is left, and returns the intents. */
    List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> handled = new ArrayList<Intent>();
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else if (intent.getAction() != null) {
                // Robolectric lists binds among the starts too; a bind's intent of the cache has no action.
                service(type).onStartCommand(intent, 0, ++startId);
            }
            handled.add(intent);
            idle();
        }
        return handled;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
