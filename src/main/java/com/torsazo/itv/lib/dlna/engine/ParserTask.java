/*
 * Parses one DLNA action reply off the main thread and reports it to DlnaEngine. doInBackground
 * picks a parser by the eventId given at construction and writes errCode and data into fields.
 * onPostExecute then passes eventId, the returned code, count and data to DlnaEngine.sendMessage.
 * count is -1 on every path, and data stays null for PLAY, for unknown events and for input that
 * is not an ActionResponse.
 */
package com.torsazo.itv.lib.dlna.engine;

import android.os.AsyncTask;

import com.torsazo.itv.lib.dlna.parser.GetMediaInfoParser;
import com.torsazo.itv.lib.dlna.parser.GetMutParser;
import com.torsazo.itv.lib.dlna.parser.GetPositonInfoParser;
import com.torsazo.itv.lib.dlna.parser.GetTransportInfoParser;
import com.torsazo.itv.lib.dlna.parser.GetVolumeParser;
import com.torsazo.itv.lib.dlna.parser.PlayParser;
import com.torsazo.itv.lib.dlna.parser.SetUpnpParser;
import com.torsazo.itv.lib.dlna.util.DlnaLog;

import org.cybergarage.upnp.control.ActionResponse;

/**
 * UpnpCallback.handler.eventId == eventId;
 * 
 * 
 */
public class ParserTask extends AsyncTask<Object, Void, Integer> {
	/**
	 * These fields are written in doInBackground and read in onPostExecute. AsyncTask runs those
	 * two in order and lets an instance execute only once.
	 */
	private int eventId = -1;
	private int errCode = -1;
	private int count = -1;
	private Object data;

	protected void onPreExecute() {
	}

	public ParserTask(int eventId) {
		this.eventId = eventId;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		ActionResponse result = params[0] instanceof ActionResponse ? (ActionResponse) params[0] : null;

		// A null response, or text from UpnpCallback's string overload, is reported as -1, with
		// data still null.
		if (result == null) {
			return -1;
		}

		try {
			switch (eventId) {
			case DlnaEngine.EVENT_DLNA_ACTION_PAUSE:
			case DlnaEngine.EVENT_DLNA_ACTION_STOP:
			case DlnaEngine.EVENT_DLNA_ACTION_SETTRANSPORTURL:
			case DlnaEngine.EVENT_DLNA_ACTION_SETMUTE:
			case DlnaEngine.EVENT_DLNA_ACTION_SETVOLMUE:
			case DlnaEngine.EVENT_DLNA_ACTION_SEEK:
				SetUpnpParser ps = new SetUpnpParser(result);
				ps.parse();
				errCode = ps.errCode;
				// Set actions carry no payload, so data is an empty string rather than null.
				data = "";
				count = -1;
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_GETTRANSPORINFO:
				GetTransportInfoParser getTransportInfoParser = new GetTransportInfoParser(result);
				getTransportInfoParser.parse();
				errCode = getTransportInfoParser.errCode;
				data = getTransportInfoParser.currentTransportState;
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO:
				GetMediaInfoParser getMediaInfoParser = new GetMediaInfoParser(result);
				getMediaInfoParser.parse();
				errCode = getMediaInfoParser.errCode;
				data = getMediaInfoParser.data;
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_GETPOSITIONINFO:
				GetPositonInfoParser infoParse = new GetPositonInfoParser(result);
				infoParse.parse();
				errCode = infoParse.errCode;
				StringBuilder sb = new StringBuilder();
				sb.append(infoParse.data.AbsTime).append("-");
				sb.append(infoParse.data.RelTime).append("-");
				sb.append(infoParse.data.TrackDuration).append("-");
				sb.append(infoParse.data.TrackMetaData);
				// Joined with dashes as AbsTime-RelTime-TrackDuration-TrackMetaData, for example
				// "00:01:05-00:01:05-00:45:00-<DIDL-Lite ...>"; the metadata may hold dashes itself.
				data = sb.toString();
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_GETMUTE:
				GetMutParser muteParse = new GetMutParser(result);
				muteParse.parse();
				errCode = muteParse.errCode;
				data = muteParse.result;
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_GETVOLUME:
				GetVolumeParser volumeParse = new GetVolumeParser(result);
				volumeParse.parse();
				errCode = volumeParse.errCode;
				data = volumeParse.result;
				break;
			case DlnaEngine.EVENT_DLNA_ACTION_PLAY:
				PlayParser playParse = new PlayParser(result);
				playParse.parse();
				errCode = playParse.errCode;
				// PLAY reports only errCode, and data stays null.
				break;

			default:
				// An event id with no parser reports -1 and leaves data null.
				return -1;
			}
		} catch (Exception e) {
			// Every case assigns data only after parsing succeeds, so after a throw data is still
			// null when it is sent.
			errCode = -1;
			DlnaLog.e("ParserTask", "Exception:" + e.toString());
		}

		return errCode;
	}

	@Override
	protected void onPostExecute(Integer msg) {
		DlnaLog.i("ParserTask", "eventId: " + eventId + " errCode: " + msg);
		// Runs on the main thread. msg is the errCode from doInBackground, or -1.
		DlnaEngine.sendMessage(eventId, msg, count, data);
	}

}
