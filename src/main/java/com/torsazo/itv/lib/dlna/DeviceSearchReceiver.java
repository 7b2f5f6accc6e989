/*
 * Turns DlnaService broadcasts into listener callbacks: found-devices and search-error broadcasts
 * reach the search listener, while a no-devices broadcast goes to the error listener or the search
 * listener depending on its code. A null listener just has its events dropped.
 */
package com.torsazo.itv.lib.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.itv.lib.dlna.listener.OnDeviceSearchListener;
import com.torsazo.itv.lib.dlna.listener.OnThrowErrorListener;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.service.DlnaService;

public class DeviceSearchReceiver extends BroadcastReceiver {

	private OnDeviceSearchListener deviceSearchListener;
	private OnThrowErrorListener throwErrorListener;

	public DeviceSearchReceiver(OnDeviceSearchListener deviceSearchListener,
			OnThrowErrorListener throwErrorListener) {
		this.deviceSearchListener = deviceSearchListener;
		this.throwErrorListener = throwErrorListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DlnaService.NEW_DEVICES_FOUND.equals(intent.getAction())) {
			if (deviceSearchListener != null) {
				deviceSearchListener.onNewDeviceFound();
			}
		} else if (DlnaService.NO_DEVICES_FOUND.equals(intent.getAction())) {
			// A broadcast without the errorCode extra reads as 0, so it is treated as a plain
			// empty search.
			int errorCode = intent.getIntExtra("errorCode", 0);
			// Only code 502 with an error listener set goes to throwError; a 502 with no error
			// listener falls through to onNoDeviceFound.
			if (errorCode == 502
					&& throwErrorListener != null) {
				throwErrorListener.throwError(errorCode);
			} else {
				if (deviceSearchListener != null) {
					deviceSearchListener.onNoDeviceFound();
				}
			}
		} else if (DlnaService.SEARCH_DEVICES_ERROR.equals(intent.getAction())) {
			// Clears the selection on the DeviceProxy singleton before the listener runs.
			DeviceProxy.getInstance().setSelectedDevice(null);
			if (deviceSearchListener != null) {
				deviceSearchListener.onSearchDeviceError();
			}
		} else if (DlnaService.REMOVE_DEVICE.equals(intent.getAction())) {
		}
	}
}
