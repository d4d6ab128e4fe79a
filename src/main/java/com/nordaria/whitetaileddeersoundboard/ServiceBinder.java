package com.nordaria.whitetaileddeersoundboard;

import android.os.Binder;

/**
 * Handed to a client bound in the same process, which calls the service directly.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * A direct reference, so this works only for a client in the same process.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
