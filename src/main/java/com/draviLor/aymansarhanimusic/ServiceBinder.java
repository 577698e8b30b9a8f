/*
 * Carries a service instance through onBind so a client can call it directly through getService.
 */
package com.draviLor.aymansarhanimusic;

import android.os.Binder;

/**
 * The binder a bound service returns, handing the service itself to its client.
 */
public class ServiceBinder< T > extends Binder {

	private final T service;

	public ServiceBinder( T service ) {
		this.service = service;
	}

	public T getService() {
		return service;
	}

}
