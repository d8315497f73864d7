package com.zalvador.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, so they can call the bound service directly. The
 * reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public LocalServiceBinder(T service) {
		// get() returns null once the service has been collected, so callers must check it.
		serviceReference = new WeakReference<>(service);
	}
}
