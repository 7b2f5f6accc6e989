/*
 * Turns DlnaEngine's raw events into calls on one listener. Success means errorCode equals
 * EVENT_OK. Position info is split into its fields, media info is passed as a MediaProgram and
 * every other event is passed as text.
 */
package com.torsazo.itv.lib.dlna;

import com.torsazo.itv.lib.dlna.engine.DlnaEngine;
import com.torsazo.itv.lib.dlna.listener.OnDlnaEventListener;
import com.torsazo.itv.lib.dlna.model.MediaProgram;

/**
 * Hands DlnaEngine's events to the app's OnDlnaEventListener; with none set, events are dropped.
 */
public class DlnaCotroller {
	/**
	 * Static, so one listener serves the whole process, and setting another replaces it.
	 */
	private static OnDlnaEventListener dlnaEventListener;

	public static void setOnDlnaEventListener(OnDlnaEventListener listener) {
		dlnaEventListener = listener;
	}

	public static void eventDlnaCallback(int eventId, int errorCode, Object data) {
		if (dlnaEventListener == null) {
			return;
		}
		boolean succeed = errorCode == DlnaEngine.EVENT_OK;
		if (eventId == DlnaEngine.EVENT_DLNA_ACTION_GETPOSITIONINFO) {
			// AbsTime-RelTime-TrackDuration-TrackMetaData; the metadata may hold dashes itself.
			String[] position = succeed ? String.valueOf(data).split("-", 4) : new String[4];
			// position[0], the AbsTime, is never passed on. On failure the array holds four nulls,
			// so the listener gets null three times: "11 false null null null" in ControlTest.
			dlnaEventListener.eventDlnaGetPositionInfo(succeed, position[1], position[2], position[3]);
		} else if (eventId == DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO) {
			dlnaEventListener.eventDlnaGetMediaInfo(succeed,
					data instanceof MediaProgram ? (MediaProgram) data : null);
		} else {
			// Data that is null stays null rather than becoming the text "null".
			dlnaEventListener.eventCallback(eventId, succeed, data == null ? null : data.toString());
		}
	}
}
