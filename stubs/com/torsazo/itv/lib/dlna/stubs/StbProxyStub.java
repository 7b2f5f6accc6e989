/*
 * Stand-in for the set-top box's HTTP proxy (StbProxy.do), a server that commands other machines
 * and can't be had here. It listens on 127.0.0.1 only and reaches renderers on 127.0.0.1 only,
 * at the port and path that the library's Ais-OrigPort and Ais-OrigPath headers give.
 */
package com.torsazo.itv.lib.dlna.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class StbProxyStub implements HttpHandler {
	private final HttpServer server;
	private final String[] descriptionUrls;

	/** The headers of the last request, to see what the library sent. */
	public volatile Headers lastHeaders;

	/** descriptionUrls: the renderers that a discovery answers with. */
	public StbProxyStub(String... descriptionUrls) throws IOException {
		this.descriptionUrls = descriptionUrls;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/StbProxy.do", this);
		server.start();
	}

	/** The baseUrl for DlnaInit.initAppInfo. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Headers headers = lastHeaders = exchange.getRequestHeaders();
		String type = String.valueOf(headers.getFirst("Ais-MsgType"));
		String target = "http://127.0.0.1:" + headers.getFirst("Ais-OrigPort") + headers.getFirst("Ais-OrigPath");
		int status = 200;
		byte[] body = null;
		// a client of its own each time, so that no connection kept from a stopped renderer is reused
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpRequestBase request = null;
			if (type.equals("Ais-UPnP-Discovery")) {
				StringBuilder urls = new StringBuilder();
				for (String url : descriptionUrls) {
					urls.append(urls.length() == 0 ? "" : ",").append(JSONObject.quote(url));
				}
				body = ("[" + urls + "]").getBytes("UTF-8");
			} else if (type.equals("Ais-UPnP-Discription")) {
				request = new HttpGet(target);
			} else if (type.equals("Ais-UPnP-Control")) {
				String content = new String(read(exchange.getRequestBody()), "UTF-8");
				String soapAction = headers.getFirst("SOAPACTION");
				if (content.trim().startsWith("{")) {
					content = soap(soapAction, new JSONObject(content));
				}
				HttpPost post = new HttpPost(target);
				post.setHeader("SOAPACTION", soapAction);
				post.setHeader("Content-Type", headers.getFirst("Content-Type"));
				post.setEntity(new StringEntity(content, "UTF-8"));
				request = post;
			} else {
				status = 404;
				body = ("unknown Ais-MsgType " + type).getBytes("UTF-8");
			}
			if (request != null) {
				HttpResponse response = client.execute(request);
				status = response.getStatusLine().getStatusCode();
				body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			status = 502;
			body = e.toString().getBytes("UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The renderer's SOAP request for a JSON body: the action SOAPACTION names, url as CurrentURI. */
	private static String soap(String soapAction, JSONObject json) {
		String[] serviceAndAction = soapAction.replace("\"", "").split("#");
		StringBuilder arguments = new StringBuilder("<InstanceID>0</InstanceID>");
		if (json.has("url")) {
			arguments.append("<CurrentURI>").append(escape(json.optString("url")))
					.append("</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
				+ " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + serviceAndAction[1]
				+ " xmlns:u=\"" + serviceAndAction[0] + "\">" + arguments + "</u:" + serviceAndAction[1]
				+ "></s:Body></s:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
