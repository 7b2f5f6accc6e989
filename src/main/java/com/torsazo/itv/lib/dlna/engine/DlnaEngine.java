/*
 * Static entry point for DLNA control: each service method forwards to DlnaManager, with play,
 * pause, stop and seek sharing dlnaPlayControl and mute and volume sharing dlnaSetMuteOrVolume.
 * Events travel the other way through sendMessage, which queues a Message on a static handler that
 * hands what, arg1 and obj to DlnaCotroller.eventDlnaCallback.
 */
package com.torsazo.itv.lib.dlna.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torsazo.itv.lib.dlna.DlnaCotroller;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.MediaProgram;
import com.torsazo.itv.lib.dlna.util.DlnaLog;

public class DlnaEngine {

	/**
	 * Action event codes are offsets from EVENT_BASE, giving values 2 to 15 with gaps at 9 and 14;
	 * EVENT_OK shares the value 0 with EVENT_BASE.
	 */
	public static final int EVENT_BASE = 0;
	public static final int EVENT_ERROR = -1;
	public static final int EVENT_OK = 0;
	public static final int EVENT_SESSION_MATCH_FAILED = 400;

	public static final int EVENT_DLNA_ACTION_PLAY = EVENT_BASE + 2;
	public static final int EVENT_DLNA_ACTION_PAUSE = EVENT_BASE + 3;
	public static final int EVENT_DLNA_ACTION_STOP = EVENT_BASE + 4;
	public static final int EVENT_DLNA_ACTION_SETTRANSPORTURL = EVENT_BASE + 5;
	public static final int EVENT_DLNA_ACTION_SETMUTE = EVENT_BASE + 6;
	public static final int EVENT_DLNA_ACTION_SETVOLMUE = EVENT_BASE + 7;
	public static final int EVENT_DLNA_ACTION_SEEK = EVENT_BASE + 8;
	public static final int EVENT_DLNA_ACTION_GETMUTE = EVENT_BASE + 10;
	public static final int EVENT_DLNA_ACTION_GETPOSITIONINFO = EVENT_BASE + 11;
	public static final int EVENT_DLNA_ACTION_GETTRANSPORINFO = EVENT_BASE + 12;
	public static final int EVENT_DLNA_ACTION_GETVOLUME = EVENT_BASE + 13;
	public static final int EVENT_DLNA_ACTION_GETMEDIAINFO = EVENT_BASE + 15;

	public static void serviceGetDlnaServer() {
		DlnaManager.getDlnaServer();
	}

	public static void serviceGetMediaInfo(Context context) {
		DlnaManager.dlnaGetMediaInfo(context);
	}

	public static void serviceGetMediaInfoJson(Context context) {
		DlnaManager.getMediaInfoJson(context);
	}

	public static void serviceDlnaSetUrl(String url, Context ctx) {
		DlnaManager.dlnaSetTransportUrl(ctx, url);
	}

	public static void serviceDlnaSetUrlJson(MediaProgram program, Context ctx) {
		DlnaManager.setTransportUrlJson(ctx, program);
	}

	public static void serviceDlnaPlay(int speed, Context ctx) {
		// The speed travels as text, so a speed of 1 becomes "1"; isRel is false, since in this
		// class only seek passes a caller value for it.
		DlnaManager.dlnaPlayControl(ctx, DlnaData.PLAY,
				String.valueOf(speed), false);
	}

	public static void serviceDlnaPause(Context ctx) {
		// Pause and stop carry no argument, so an empty string is sent.
		DlnaManager.dlnaPlayControl(ctx, DlnaData.PAUSE, "", false);
	}

	public static void serviceDlnaStop(Context ctx) {
		DlnaManager.dlnaPlayControl(ctx, DlnaData.STOP, "", false);
	}

	public static void serviceDlnaSetMute(int mute, Context ctx) {
		DlnaManager.dlnaSetMuteOrVolume(ctx, DlnaData.SETMUTE, mute);
	}

	public static void serviceDlnaSetVolmue(int volmue, Context ctx) {
		DlnaManager.dlnaSetMuteOrVolume(ctx, DlnaData.SETVOLUME, volmue);
	}

	public static void serviceDlnaSeek(String offSet, boolean isRel,
			Context ctx) {
		// String.valueOf returns a non-null String unchanged, but a null offSet becomes the text
		// "null".
		DlnaManager.dlnaPlayControl(ctx, DlnaData.SEEK,
				String.valueOf(offSet), isRel);
	}

	public static void serviceDlnaGetMute(Context ctx) {
		DlnaManager.dlnaGetMute(ctx);
	}

	public static void serviceDlnaGetPositionInfo(Context ctx) {
		DlnaManager.dlnaGetPositionInfo(ctx);
	}

	public static void serviceDlnaGetTransportInfo(Context ctx) {
		DlnaManager.dlnaGetTranSportInfo(ctx);
	}

	public static void serviceDlnaGetVolume(Context ctx) {
		DlnaManager.dlnaGetVolume(ctx);
	}

	/**
	 * 通过 handler 发送事件消息
	 * @param what
	 * @param errorCode
	 * @param arg2
	 * @param obj
	 */
	public static void sendMessage(int what, int errorCode, int arg2, Object obj) {
		Message message = new Message();
		message.what = what;
		message.arg1 = errorCode;
		message.arg2 = arg2;
		message.obj = obj;
		// Delivery is asynchronous: the controller callback runs later on the handler's thread,
		// not inside this call.
		handler.sendMessage(message);
	}

	/**
	 * 将事件消息转交给 DlnaCotroller 回调
	 */
	private static Handler handler = new Handler() {

		// The handler is built with the no-argument constructor, so it runs on the Looper of the
		// thread that first initializes DlnaEngine; arg2 is not passed on to the controller.
		public void handleMessage(Message message) {
			try {
				DlnaCotroller.eventDlnaCallback(message.what, message.arg1,
						message.obj);
			} catch (Exception e) {
				// A failing callback is logged with its event code, labelled errorCode, and
				// swallowed, so the handler goes on processing later messages.
				DlnaLog.e("engine", "errorCode:  " + message.what);
				DlnaLog.e("engine", e.toString());
			}
		}
	};

}
