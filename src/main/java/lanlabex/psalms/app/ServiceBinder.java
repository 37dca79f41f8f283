package lanlabex.psalms.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService return: a weak reference to the service. */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
