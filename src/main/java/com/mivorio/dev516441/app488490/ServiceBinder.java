/*
 * A Binder that carries a weak reference to its service; clients reach the service through
 * serviceRef.
 */
package com.mivorio.dev516441.app488490;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the services hand to their clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
	/**
	 * get() returns null once the service has been collected, so callers must check the result
	 * before use.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
