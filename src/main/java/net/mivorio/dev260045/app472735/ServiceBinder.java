package net.mivorio.dev260045.app472735;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by AudioService and AudioCacheService. Clients read the service through
 * serviceRef.get(), which yields null once the service has gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
