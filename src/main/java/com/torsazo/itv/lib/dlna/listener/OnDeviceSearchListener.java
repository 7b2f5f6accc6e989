/*
 * Callbacks for the three outcomes of a device search.
 */
package com.torsazo.itv.lib.dlna.listener;

/**
 * Device search results, handed on by DeviceSearchReceiver.
 */
public interface OnDeviceSearchListener {
	void onNewDeviceFound();

	void onNoDeviceFound();

	void onSearchDeviceError();
}
