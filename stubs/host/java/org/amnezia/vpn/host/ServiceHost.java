/*
 * Stand-in for the part of Android that runs an app's service, over Robolectric (which on its own
 * neither creates a bound service nor delivers started ones): bindAndCreate creates the service
 * and registers its binder, so a bindService for it connects; deliverStartedServices hands each
 * queued startService / startForegroundService intent for it to the running instance's
 * onStartCommand, creating the service first if needed.
 */
package org.amnezia.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

public final class ServiceHost<T extends Service> {
    private final Application app;
    private final Class<T> serviceClass;
    private T service;
    private int startId;

    public ServiceHost(Application app, Class<T> serviceClass) {
        this.app = app;
        this.serviceClass = serviceClass;
    }

    /** The running instance, or null before it is created. */
    public T service() {
        return service;
    }

    public T bindAndCreate() {
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), create().onBind(intent));
        return service;
    }

    public void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric queues bindService intents here too; a bind never reaches onStartCommand,
            // and only a bind record has no action (every start in the code sets one).
            if (intent.getAction() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                create().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private T create() {
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
        }
        return service;
    }
}
