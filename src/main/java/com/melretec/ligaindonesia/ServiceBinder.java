package com.melretec.ligaindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * ServiceBinder is the binder that a local service hands out in onBind. The bound screen reads the
 * service through serviceRef; the weak reference keeps the binder from holding the service alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> serviceRef;
	
	public ServiceBinder(T service)
	{
		this.serviceRef = new WeakReference<T>(service);
	}
}
