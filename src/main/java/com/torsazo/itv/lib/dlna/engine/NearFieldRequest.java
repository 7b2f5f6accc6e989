/*
 * Runs each SOAP action on a new thread. The reply goes to the listener, or on an exception its
 * text goes there with code -1.
 */
package com.torsazo.itv.lib.dlna.engine;

import com.torsazo.itv.lib.dlna.listener.OnUpnpListener;

import org.cybergarage.upnp.control.ActionRequest;

/**
 * Posts an action straight to the renderer on the LAN, off the calling thread.
 */
public class NearFieldRequest {
	private OnUpnpListener listener;

	public void setListener(OnUpnpListener listener) {
		this.listener = listener;
	}

	public void request(final ActionRequest actionRequest) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The listener must be set before request is called, and both callbacks run on
					// the worker thread, not on the caller's.
					listener.onDLNAGetResponse(actionRequest.post());
				} catch (Exception e) {
					listener.onDLNAGetError(-1, e.toString());
				}
			}
		}).start();
	}
}
