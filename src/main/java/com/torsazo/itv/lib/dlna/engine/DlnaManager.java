/*
 * Builds UPnP control requests for the selected renderer's AVTransport and RenderingControl
 * services and sends each one either as SOAP body text over the remote path or as an ActionRequest
 * over the near-field path, chosen by DlnaGlobal.remote. Each public method first records
 * DLNA_post_type in the shared DlnaData.current() state, then fills the cached Action's arguments,
 * then hands the request off with an event id. The answer comes back through UpnpCallback and
 * ParserTask, which post it to DlnaEngine under that id. The AVT and RCS services must already be
 * set, as getDlnaServer does, before any method that reads their control URLs. Two JSON methods
 * send a different remote body format.
 */
package com.torsazo.itv.lib.dlna.engine;

import android.content.Context;

import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.model.MediaProgram;
import com.torsazo.itv.lib.dlna.parser.AllUrlParser;
import com.torsazo.itv.lib.dlna.util.DlnaLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.control.ActionRequest;
import org.cybergarage.xml.Node;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DLNA操作入口
 *
 */
public class DlnaManager {

	// 投屏播放
	public static void dlnaSetTransportUrl(Context context, String url) {
	    // Sends SetAVTransportURI with a minimal DIDL-Lite video item as the metadata. The result
	    // is reported under EVENT_DLNA_ACTION_SETTRANSPORTURL.
	    DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaSetTransportUrl");
	    // This must be set before fillArgumentList, because its switch chooses argument names from
	    // DLNA_post_type. SETTRANSPORTURL fills CurrentURIMetaData and CurrentURI.
	    DlnaData.current().DLNA_post_type = DlnaData.SETTRANSPORTURL;
		Action mAction = DlnaData.current().setTransportURL;
		Node didl = new Node("DIDL-Lite");
        didl.setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
        didl.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        didl.setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
        didl.setAttribute("xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
        Node item = new Node("item");
        Node title = new Node("dc:title");
        title.setValue("video");
        item.addNode(title);
        Node upnpClass = new Node("upnp:class");
        upnpClass.setValue("object.item.videoItem");
        item.addNode(upnpClass);
        Node res = new Node("res");
        res.setAttribute("protocolInfo", "http-get:*:video/mp4:*");
        item.addNode(res);
		didl.addNode(item);
		// Serialized once here. The res element carries only protocolInfo and no URL text, so the
		// media URL travels only in CurrentURI.
		String metaData = didl.toString();
		
		String uriMetaData = "";
		// A device with this one friendly name is sent empty CurrentURIMetaData, and every other
		// device gets the DIDL-Lite built above. getSelectedDevice() is dereferenced here, so a
		// device must already be selected.
		if(!DeviceProxy.getInstance().getSelectedDevice().getFriendlyName().equals("DaPingMu(Q-1000DF)")){
			uriMetaData = metaData;
		}
	    // The values go in the order the SETTRANSPORTURL case reads them: index 0 is the metadata
	    // and index 1 is the URL.
	    ArgumentList argList = fillArgumentList(mAction,true, new String[]{uriMetaData, url});
	    ActionRequest ctrlReq = new ActionRequest();
	    ctrlReq.setRequest(mAction, argList);
	    
	    if (DlnaGlobal.remote) {
	    	// The remote path passes only the body text, so the AVTransport control URL is stored
	    	// in DlnaGlobal.soap_address just before. The near path leaves soap_address untouched.
	    	DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().AVT.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_SETTRANSPORTURL);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_SETTRANSPORTURL);
		}
	}

	// 播放、暂停、停止、跳转
	public static void dlnaPlayControl(Context context, int post, String argument, boolean relative) {

		// post picks the action: PLAY, PAUSE, STOP or SEEK. Any other value leaves mAction and
		// argList null and eventId at 0.
		DlnaData.current().DLNA_post_type = post;
		Action mAction = null;
		ArgumentList argList = null;
		// Set for every post value and on both paths, unlike the query methods below, which set it
		// only when remote.
		DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().AVT.getControlURL());
		int eventId = 0;
		if (post == DlnaData.PLAY) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaPlay");
			mAction = DlnaData.current().play;
			// argument becomes the Speed value, for example "1".
			argList = fillArgumentList(mAction, true, new String[]{argument});
			eventId = DlnaEngine.EVENT_DLNA_ACTION_PLAY;
		} else if (post == DlnaData.PAUSE) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaPause");
			mAction = DlnaData.current().pause;
			argList = fillArgumentList(mAction, true, null);
			eventId = DlnaEngine.EVENT_DLNA_ACTION_PAUSE;
		} else if (post == DlnaData.STOP) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaStop");
			mAction = DlnaData.current().stop;
			argList = fillArgumentList(mAction, true, null);
			eventId = DlnaEngine.EVENT_DLNA_ACTION_STOP;
		} else if (post == DlnaData.SEEK) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaSeek");
			mAction = DlnaData.current().seek;
			// With relative false and argument "00:10:00", the list gets Unit=ABS_TIME and
			// Target=00:10:00. With relative true it gets REL_TIME instead. PAUSE and STOP ignore
			// argument and relative.
			String unit = "ABS_TIME";
			if (relative) {
				unit = "REL_TIME";
			}
			argList = fillArgumentList(mAction, true, new String[]{unit , argument});
			eventId = DlnaEngine.EVENT_DLNA_ACTION_SEEK;
		}

		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);
		if (DlnaGlobal.remote) {
			remoteRequest(context, ctrlReq.getContentString(), eventId);
		} else {
			nearRequest(ctrlReq, eventId);
		}
	}

	/**
	 * post SETMUTE sends SetMute and post SETVOLUME sends SetVolume, each reported under its own
	 * event. value goes out as decimal text, so 35 becomes "35".
	 */
	public static void dlnaSetMuteOrVolume(Context context, int post, int value) {
		Action mAction = null;
		ArgumentList argList = null;
		DlnaData.current().DLNA_post_type = post;
		// Volume and mute are RenderingControl actions, so the RCS control URL is stored, on both
		// paths.
		DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().RCS.getControlURL());
		int eventId = 0;
		if (post == DlnaData.SETMUTE) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaSetMute");
			mAction = DlnaData.current().setMute;
			eventId = DlnaEngine.EVENT_DLNA_ACTION_SETMUTE;
			
		} else if (post == DlnaData.SETVOLUME) {
			DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaSetVolume");
			eventId = DlnaEngine.EVENT_DLNA_ACTION_SETVOLMUE;
			mAction = DlnaData.current().setVolume;
		}
		// One fill serves both actions, because the switch in fillArgumentList reads the
		// DLNA_post_type set above. SETMUTE with value 1 writes DesiredMute "1", and SETVOLUME
		// with 35 writes DesiredVolume "35". Both also get Channel Master and InstanceID 0.
		argList = fillArgumentList(mAction, true, new String[]{String.valueOf(value)});
		
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);
		if (DlnaGlobal.remote) {
			remoteRequest(context, ctrlReq.getContentString(), eventId);
		} else {
			nearRequest(ctrlReq, eventId);
		}
	}

	// 查询是否静音
	public static void dlnaGetMute(Context context) {
		DlnaData.current().DLNA_post_type = DlnaData.GET_MUTE_TYPE;
		DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetMute");
		Action mAction = DlnaData.current().getMute;
		// Arguments are written straight into the action's own list, without going through
		// fillArgumentList.
		ArgumentList argList = mAction.getArgumentList();
		// InstanceID 0 and the Master channel are fixed values. The remote body is read from
		// ctrlReq only after they are written.
		argList.getArgument("InstanceID").setValue("0");
		argList.getArgument("Channel").setValue("Master");
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);
		
		if (DlnaGlobal.remote) {
			// The RCS URL is used, not AVT, because GetMute is a RenderingControl action.
			DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().RCS.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_GETMUTE);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_GETMUTE);
		}
	}

	// 获取当前播放位置
	public static void dlnaGetPositionInfo(Context context) {
		DlnaData.current().DLNA_post_type = DlnaData.GET_POSITION_INFO_TYPE;
		DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetPositionInfo");
		Action mAction = DlnaData.current().getPositionInfo;
		// Only InstanceID is needed. ParserTask turns the reply into an
		// AbsTime-RelTime-TrackDuration-TrackMetaData string.
		ArgumentList argList = mAction.getArgumentList();
		argList.getArgument("InstanceID").setValue("0");
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);

		if (DlnaGlobal.remote) {
			DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().AVT.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_GETPOSITIONINFO);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_GETPOSITIONINFO);
		}
	}

	// 获取节目信息
	public static void dlnaGetMediaInfo(Context context) {
		DlnaData.current().DLNA_post_type = DlnaData.GET_MEDIA_INFO_TYPE;
		DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetMediaInfo");
		Action mAction = DlnaData.current().getMediaInfo;
		ArgumentList argList = mAction.getArgumentList();
		argList.getArgument("InstanceID").setValue("0");
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);
		if (DlnaGlobal.remote) {
			DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().AVT.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO);
		}
	}

	// 获取传输状态
	public static void dlnaGetTranSportInfo(Context context) {
		DlnaData.current().DLNA_post_type = DlnaData.GET_TRANSPORT_INFO_TYPE;
		DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetTranSportInfo");
		// ParserTask reports the reply's current transport state as the event data.
		Action mAction = DlnaData.current().getTransportInfo;
		ArgumentList argList = mAction.getArgumentList();
		argList.getArgument("InstanceID").setValue("0");
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);

		if (DlnaGlobal.remote) {
			DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().AVT.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_GETTRANSPORINFO);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_GETTRANSPORINFO);
		}
	}

	// 查询音量
	public static void dlnaGetVolume(Context context) {
		DlnaData.current().DLNA_post_type = DlnaData.GET_VOLUME_TYPE;
		DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetVolume");
		Action mAction = DlnaData.current().getVolume;
		ArgumentList argList = mAction.getArgumentList();
		argList.getArgument("InstanceID").setValue("0");
		argList.getArgument("Channel").setValue("Master");
		ActionRequest ctrlReq = new ActionRequest();
		ctrlReq.setRequest(mAction, argList);
		if (DlnaGlobal.remote) {
			// GetVolume is a RenderingControl action, so the RCS control URL is stored rather than
			// the AVT one.
			DlnaGlobal.soap_address = AllUrlParser.checkDeviceURL(DlnaData.current().RCS.getControlURL());
			remoteRequest(context, ctrlReq.getContentString(), DlnaEngine.EVENT_DLNA_ACTION_GETVOLUME);
		} else {
			nearRequest(ctrlReq, DlnaEngine.EVENT_DLNA_ACTION_GETVOLUME);
		}
	}


	/**
	 * post: 回调事件ID
	 */
	private static void remoteRequest(Context context, String requestData, int post) {
		// A new UpnpRequest and UpnpCallback are made for each call. Any exception thrown while
		// setting up or sending is reported to DlnaEngine at once, with result -1, count -1 and
		// text such as "7 event failed" for post 7. Replies arrive later through the callback.
		try {
			// 远程协查
			UpnpRequest upnp = new UpnpRequest();
			upnp.setUpnpListener(new UpnpCallback(post));
			upnp.controlRequest(requestData);
		} catch (Exception e) {
			e.printStackTrace();
			DlnaEngine.sendMessage(post, -1, -1, post + " event failed");
		}

	}

	/**
	 * post: 回调事件ID
	 */
	private static void nearRequest(ActionRequest actionRequest, int post) {
		// Reports failures the same way as remoteRequest. The whole ActionRequest is passed, so no
		// control URL is stored in DlnaGlobal.
		try {
			NearFieldRequest request = new NearFieldRequest();
			request.setListener(new UpnpCallback(post));
			request.request(actionRequest);
		} catch (Exception e) {
			e.printStackTrace();
			DlnaEngine.sendMessage(post, -1, -1, post + " event failed");
		}
	}

	/**
	 * Looks up the three services on the selected device by their version-1 service type strings.
	 * It fills only fields that are still null, so a later call never replaces a service already
	 * stored. With no selected device nothing changes.
	 */
	public static void getDlnaServer() {

		if (DeviceProxy.getInstance().getSelectedDevice() != null) {
			if (DlnaData.current().AVT == null) {
				DlnaData.current().AVT = DeviceProxy.getInstance().getSelectedDevice().getService("urn:schemas-upnp-org:service:AVTransport:1");
			}
			if (DlnaData.current().CM == null) {
				DlnaData.current().CM = DeviceProxy.getInstance().getSelectedDevice().getService("urn:schemas-upnp-org:service:ConnectionManager:1");
			}
			if (DlnaData.current().RCS == null) {
				DlnaData.current().RCS = DeviceProxy.getInstance().getSelectedDevice().getService("urn:schemas-upnp-org:service:RenderingControl:1");
			}
		}

	}

	/**
	 * s holds the in-argument values in the order each case reads them, and it must be long enough
	 * for the highest index used (six values for ORDER). With s null, only InstanceID is set,
	 * and only when AVT is true. A post type with no case returns the list with just InstanceID
	 * written, and setInArgumentValues is never called.
	 */
	private static ArgumentList fillArgumentList(Action action, boolean AVT, String[] s) {
		// The action's own list is filled in place and returned.
		ArgumentList argList = action.getArgumentList();
		if (AVT) {
			argList.getArgument("InstanceID").setValue("0");
		}
		if (s == null) {
			// 无需传参
			action.setInArgumentValues(argList);
		} else {
			switch (DlnaData.current().DLNA_post_type) {
			case DlnaData.SETVOLUME:
				argList.getArgument("DesiredVolume").setValue(s[0]);
				argList.getArgument("Channel").setValue("Master");
				action.setInArgumentValues(argList);
				break;
			case DlnaData.SETMUTE:
				argList.getArgument("Channel").setValue("Master");
				argList.getArgument("DesiredMute").setValue(s[0]);
				action.setInArgumentValues(argList);
				break;
			case DlnaData.SETTRANSPORTURL:
				argList.getArgument("CurrentURIMetaData").setValue(String.valueOf(s[0]));
				argList.getArgument("CurrentURI").setValue(String.valueOf(s[1]));
				action.setInArgumentValues(argList);
				break;
			case DlnaData.PLAY:
				argList.getArgument("Speed").setValue(String.valueOf(s[0]));
				action.setInArgumentValues(argList);
				break;
			case DlnaData.SEEK:
				argList.getArgument("Unit").setValue(s[0]);
				argList.getArgument("Target").setValue(s[1]);
				action.setInArgumentValues(argList);
				break;
			case DlnaData.GETPRODUCTINFO:
				// GETPRODUCTINFO drops the argument at index 1 when there is more than one, then
				// sets CurrentURI from s[0]. Like ORDER, it stores the list with setArgumentList
				// rather than setInArgumentValues.
				if (argList.size() > 1) {
					argList.remove(1);
				}
				argList.getArgument("CurrentURI").setValue(s[0]);
				action.setArgumentList(argList);
				break;
			case DlnaData.ORDER:
				// ORDER fixes Action to "1" and AutoRenewal to "0". s[0] through s[5] supply
				// ProductId, ContentId, ServiceId, ColumnId, PurchaseType and ContentType.
				argList.getArgument("Action").setValue("1");
				argList.getArgument("ProductId").setValue(s[0]);
				argList.getArgument("ContentId").setValue(s[1]);
				argList.getArgument("ServiceId").setValue(s[2]);
				argList.getArgument("ColumnId").setValue(s[3]);
				argList.getArgument("PurchaseType").setValue(s[4]);
				argList.getArgument("ContentType").setValue(s[5]);
				argList.getArgument("AutoRenewal").setValue("0");
				action.setArgumentList(argList);
				break;
			}
		}
		return argList;
	}
	
	/**
	 * Always takes the remote path with a JSON body, whatever DlnaGlobal.remote holds, and does
	 * not change DlnaGlobal.soap_address.
	 */
	public static void setTransportUrlJson(Context context, MediaProgram mediaProgram) {
	    DlnaData.current().DLNA_post_type = DlnaData.SETTRANSPORTURL;
	    DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaSetTransportUrl");
		remoteRequest(context, generateRequest(mediaProgram), DlnaEngine.EVENT_DLNA_ACTION_SETTRANSPORTURL);
	}
	
	public static void getMediaInfoJson(Context context) {
	    DlnaData.current().DLNA_post_type = DlnaData.GET_MEDIA_INFO_TYPE;
	    DlnaLog.i(DlnaManager.class.getSimpleName(), "dlnaGetMediaInfo");
		JSONObject object = new JSONObject();
		try {
			object.put("method", "GetMediaInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body is {"method":"GetMediaInfo"}.
		remoteRequest(context, object.toString(), DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO);
	}
	
	/**
	 * Builds {"method":"SetTransportUri", ...} with id, name, length, pic, url and breakpoint
	 * taken from the program. If the charset is unsupported, name is left out and the other keys
	 * are still written. A JSONException stops at the failing key, and the keys put before it are
	 * still returned.
	 */
	private static String generateRequest(MediaProgram mediaProgram){
		JSONObject object = new JSONObject();
		try {
			object.put("method", "SetTransportUri");
			object.put("id", mediaProgram.programId);
			try {
				object.put("name", URLEncoder.encode(mediaProgram.programName, "UNICODE"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			object.put("length", mediaProgram.programLength);
			object.put("pic", mediaProgram.programPicUrl);
			object.put("url", mediaProgram.url);
			object.put("breakpoint", mediaProgram.programBreakPoint);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

}
