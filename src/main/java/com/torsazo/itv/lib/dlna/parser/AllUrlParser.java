package com.torsazo.itv.lib.dlna.parser;

import com.torsazo.itv.lib.dlna.model.DlnaGlobal;

public class AllUrlParser
{
	public static String checkDeviceURL(String UrlStr)
	{
		String tempUrlStr = new String(UrlStr);
		if (tempUrlStr.contains("http:"))
		{
			// Cuts at the last ':', so for host URLs without a port, a stray ':' ends up before
			// the path.
			tempUrlStr = tempUrlStr.substring(tempUrlStr.lastIndexOf(":") + 1);
			String temp = null;
			int index = tempUrlStr.indexOf("/");

			temp = tempUrlStr.substring(0, index);

			// A non-numeric or empty segment leaves soap_port as it was.
			if (isNum(temp))
			{
				DlnaGlobal.soap_port = Integer.parseInt(temp);
			}

			tempUrlStr = tempUrlStr.substring(index);
		}
		else if (!tempUrlStr.startsWith("/"))
		{
			// Relative paths are made absolute.
			tempUrlStr = "/" + tempUrlStr;
		}

		DlnaGlobal.soap_address = tempUrlStr;

		return tempUrlStr;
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
