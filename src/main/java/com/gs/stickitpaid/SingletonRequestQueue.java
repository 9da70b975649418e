/*
 * Lazily creates one shared queue. getInstance is synchronized, so concurrent first calls still
 * build only one.
 */
package com.gs.stickitpaid;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue, made on first use from the application context.
 */
public class SingletonRequestQueue {

	private static SingletonRequestQueue sInstance;
	private final RequestQueue mRequestQueue;

	private SingletonRequestQueue(Context context) {
		// The application context keeps the long-lived queue from holding on to the calling
		// activity.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized SingletonRequestQueue getInstance(Context context) {
		// Later calls ignore their context argument.
		if (sInstance == null)
			sInstance = new SingletonRequestQueue(context);
		return sInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}
}
