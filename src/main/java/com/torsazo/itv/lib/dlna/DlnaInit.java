package com.torsazo.itv.lib.dlna;

import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.model.MediaProgram;
import com.torsazo.itv.lib.dlna.util.DlnaLog;

public class DlnaInit {
	
	/**
	 * 初始化业务平台信息、
	 * @param baseUrl
	 * @param appId
	 * @param appUserId
	 * @param stbId
	 */
	public static void initAppInfo(String baseUrl, String appId, String appUserId, String stbId) {
		// Each call overwrites these globals, null included.
		DlnaGlobal.baseUrl = baseUrl;
		DlnaGlobal.appId = appId;
		DlnaGlobal.appUserId = appUserId;

		// A null or empty stbId keeps whatever value DlnaGlobal.stbId already holds.
		if (!isEmpty(stbId)) {
			DlnaGlobal.stbId = stbId;
		}
	}
	
	/**
	 * 初始化播放地址
	 * @param program
	 */
	public static void initProgramInfo(MediaProgram program) {
		DlnaGlobal.program = program;
	}
	
	/**
	 * 添加搜索头，可以多次添加
	 * @param key
	 * @param value
	 */
	public static void addMSearchHeader(String key, String value) {
		// A repeated key replaces the earlier value rather than adding a second header.
		DlnaGlobal.mSearchHeaderParams.put(key, value);
	}
	
	/**
	 * 添加控制请求头，可以多次添加
	 * @param key
	 * @param value
	 */
	public static void addControlHeader(String key, String value) {
		DlnaGlobal.controlHeaderParams.put(key, value);
	}

	/**
	 * DLNA LOG 初始化log输出开关
	 * @param logSwitch
	 */
	public static void setLogSwitch(final boolean logSwitch) {
		DlnaLog.setlogSwitch(logSwitch);
	}

	private static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

}
