package com.cymevo.DangdutGasentraPajampanganOffline;

import android.os.Binder;

/**
 * The binder that a service hands to the components bound to it.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
