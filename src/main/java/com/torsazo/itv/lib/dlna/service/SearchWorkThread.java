/*
 * Runs ControlPoint.start() on its own thread and hands the boolean result to the listener. The
 * listener is called on this thread, not on the thread that began the search.
 */
package com.torsazo.itv.lib.dlna.service;

import org.cybergarage.upnp.ControlPoint;

/**
 * Starts the control point off the calling thread, which also sends its first search, and
 * reports whether the start succeeded.
 */
public class SearchWorkThread extends Thread {

	public interface OnSearchDeviceListener {
		void onSearchComplete(boolean searchSuccess);
	}

	private ControlPoint controlPoint;
	private OnSearchDeviceListener listener;

	public SearchWorkThread(ControlPoint controlPoint, OnSearchDeviceListener listener) {
		this.controlPoint = controlPoint;
		this.listener = listener;
	}

	@Override
	public void run() {
		// A failed start arrives as false rather than as an exception, which DeviceSearchTest sees
		// as "error".
		listener.onSearchComplete(controlPoint.start());
	}
}
