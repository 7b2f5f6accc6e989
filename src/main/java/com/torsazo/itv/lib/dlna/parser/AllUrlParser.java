/*
 * Turns a device URL into a path and stores that path, plus any all-digit port, in the shared
 * DlnaGlobal fields that later requests read.
 */
package com.torsazo.itv.lib.dlna.parser;

import com.torsazo.itv.lib.dlna.model.DlnaGlobal;

public class AllUrlParser
{
	public static String checkDeviceURL(String urlStr)
	{
		if (urlStr.contains("http:"))
		{
			urlStr = urlStr.substring(urlStr.lastIndexOf(":") + 1);
			int index = urlStr.indexOf("/");

			String port = urlStr.substring(0, index);

			if (isNum(port))
			{
				DlnaGlobal.soap_port = Integer.parseInt(port);
			}

			urlStr = urlStr.substring(index);
		}
		else if (!urlStr.startsWith("/"))
		{
			urlStr = "/" + urlStr;
		}

		DlnaGlobal.soap_address = urlStr;

		return urlStr;
	}

	private static boolean isNum(String str)
	{
		// an empty port is not a number
		if (str.length() == 0)
		{
			return false;
		}

		for (int i = 0; i < str.length(); i++)
		{
			if (Character.isDigit(str.charAt(i)) == false)
			{
				return false;
			}
		}

		return true;
	}
}
