package com.torsazo.itv.lib.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.itv.lib.dlna.listener.OnDeviceSearchListener;
import com.torsazo.itv.lib.dlna.listener.OnThrowErrorListener;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;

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
		// Each action string below picks exactly one listener callback; any other action does
		// nothing.
		if ("com.torsazo.itv.dlna.NEW_DEVICES_FOUND.remote".equals(intent.getAction())) {
			if (deviceSearchListener != null) {
				deviceSearchListener.onNewDeviceFound();
			}
		} else if ("com.torsazo.itv.dlna.NO_DEVICES_FOUND.remote".equals(intent.getAction())) {
			// A missing errorCode extra reads as 0, which takes the no-device path.
			int errorCode = intent.getIntExtra("errorCode", 0);
			// 502 goes to the error listener only when one is set; otherwise it is reported as no
			// device found.
			if (errorCode == 502
					&& throwErrorListener != null) {
				throwErrorListener.throwError(errorCode);
			} else {
				if (deviceSearchListener != null) {
					deviceSearchListener.onNoDeviceFound();
				}
			}
		} else if ("com.torsazo.itv.dlna.SEARCH_DEVICES_ERROR.remote".equals(intent.getAction())) {
			// The selection is cleared before the listener runs, so the callback already sees no
			// selected device.
			DeviceProxy.getInstance().setSelectedDevice(null);
			if (deviceSearchListener != null) {
				deviceSearchListener.onSearchDeviceError();
			}
		} else if ("com.torsazo.itv.dlna.REMOVE_DEVICES".equals(intent.getAction())) {
		}
	}
}
