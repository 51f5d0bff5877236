/*
 * Keeps one process-wide Volley RequestQueue. getInstance, synchronized so concurrent first calls
 * build only one holder, creates it from the application context on first use, and
 * addToRequestQueue hands every request to that shared queue.
 */
package com.quavitec.fidstemplate;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class SingleTone {
    private static SingleTone instance;
    private RequestQueue requestQueue;

    private SingleTone(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingleTone getInstance(Context context) {
        if (instance == null) {
            instance = new SingleTone(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
