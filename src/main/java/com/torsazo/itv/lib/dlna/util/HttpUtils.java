/*
 * Sends one blocking HTTP GET or POST to a fixed URL with Apache HttpClient. The URL comes from
 * the constructor. execute reads the method, callback and listener fields, so set them first;
 * without a method nothing is sent. Each execute call builds a new client, applies the same
 * timeout to connecting and reading, and shuts the client down afterwards, so connections are not
 * reused between calls. Exceptions are logged and passed to the listener instead of being thrown.
 */
package com.torsazo.itv.lib.dlna.util;

import com.torsazo.itv.lib.dlna.listener.OnUpnpListener;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * 功能：发送HTTP请求的工具类
 */
public class HttpUtils {
    private String url;
    private String method;
    /**
     * Used for both the connection timeout and the socket read timeout, in milliseconds (20 000
     * ms).
     */
    private static final int NET_TIME_OUT_TIME = 20 * 1000;
    private HttpCallback callback;
    private OnUpnpListener upnpListener;

    public HttpUtils(String httpurl) {
        this.url = httpurl;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 设置http请求的方式：GET、POST
     *
     * @param method
     */
    public void setMethod(String method) {
        // Compared case-sensitively with "POST" in execute; any other non-null value sends a GET.
        this.method = method;
    }

    /**
     * Optional; consulted only when execute catches an exception.
     */
    public void setUpnpListener(OnUpnpListener upnpListener) {
        this.upnpListener = upnpListener;
    }

    /**
     * 设置处理http响应的回调
     *
     * @param callback
     */
    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    /**
     * 发送http请求
     */
    public void execute(List<Header> headerList, String post_content) {
        // A new client on every call; the finally block shuts it down, even after the early return
        // for a null method.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = null;
            HttpGet httpget = null;
            HttpParams param = null;
            if (method == null) { // 未设置请求方式时不发送请求
                DlnaLog.e("HttpUtils", "method is null");
                return;
            }
            Header header[] = null;
            // Headers are set only when the list is non-empty; a null or empty list leaves the
            // request without extra headers.
            if (headerList != null && headerList.size() > 0) {
                header = new Header[headerList.size()];
                header = headerList.toArray(header);
            }
            if (method.equals("POST")) {
                httppost = new HttpPost(url);
                param = httppost.getParams();
                // post_content is used only for POST and is encoded as UTF-8.
                httppost.setEntity(new StringEntity(post_content, "UTF-8"));
                if (header != null)
                    httppost.setHeaders(header);
            } else {
                httpget = new HttpGet(url);
                param = httpget.getParams();
                if (header != null)
                    httpget.setHeaders(header);
            }
            param.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false); //设置不使用expect:100-continue方法
            HttpConnectionParams.setConnectionTimeout(param, NET_TIME_OUT_TIME);
            HttpConnectionParams.setSoTimeout(param, NET_TIME_OUT_TIME);
            // The request runs on the calling thread and is passed to execute together with
            // callback.
            if (method.equals("POST"))
                httpclient.execute(httppost, callback);
            else
                httpclient.execute(httpget, callback);
            DlnaLog.i("dlnahttp", "request over");
        } catch (Exception e) {
            // Any exception is reported as code -1 with a fixed message; the report is skipped
            // when no listener is set.
            if (upnpListener != null) {
                upnpListener.onDLNAGetError(-1, "http request exception");
            }
            DlnaLog.e("dlnahttp", e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

}
