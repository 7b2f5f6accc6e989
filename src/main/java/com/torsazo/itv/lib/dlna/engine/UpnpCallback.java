/*
 * Receives the outcome of one DLNA request and forwards it to DlnaEngine under the event id given
 * at construction. ActionResponse replies are logged and posted through a Handler, which starts a
 * ParserTask. Errors go to DlnaEngine directly.
 */
package com.torsazo.itv.lib.dlna.engine;

import android.os.Handler;
import android.os.Message;

import com.torsazo.itv.lib.dlna.listener.OnUpnpListener;
import com.torsazo.itv.lib.dlna.util.DlnaLog;

import java.net.SocketTimeoutException;

import org.cybergarage.upnp.control.ActionResponse;

/**
 * Dlna 回调接口
 * 
 * 
 */
public class UpnpCallback implements OnUpnpListener {
	
	private int eventId = -1;

	public UpnpCallback(int eventId) {
		this.eventId = eventId;
	}
	
	@Override
	public void onDLNAGetResponse(String result) {
		new ParserTask(eventId).execute(result);
	}

	@Override
	public void onDLNAGetError(int errCode, String msg) {
		int err = -1;
		// Only code 502 is passed on. Any other code, such as 404, is reported as -1.
		if (errCode == 502) {
			err = errCode;
		}
		DlnaEngine.sendMessage(eventId, err, -1, msg);
	}

	/**
	 * The handler is bound to the Looper of the thread that constructs this callback, so
	 * ParserTask is started on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ParserTask pt = new ParserTask(eventId);
				pt.execute(msg.obj);
				break;
			}
		}
	};

	@Override
	public void onDLNAGetResponse(ActionResponse actionResponse) {
		try {
			String result = actionResponse.getEnvelopeNode().toString();
			DlnaLog.i(UpnpCallback.class.getSimpleName(), eventId + " *** " + result);
			
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = actionResponse;
			
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			DlnaEngine.sendMessage(eventId, -1, -1, "entity to string failed");
		}
	}

	@Override
	public void getUpnpDevice() throws SocketTimeoutException {
	}

}
