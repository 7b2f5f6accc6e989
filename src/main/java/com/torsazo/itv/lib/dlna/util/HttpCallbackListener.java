/*
 * Callback contract: headers and body on success, code and message on error.
 */
package com.torsazo.itv.lib.dlna.util;

import org.apache.http.Header;

public interface HttpCallbackListener {
	public void onSucceed(Header[] res, String str);

	public void onError(int code, String msg);
}
