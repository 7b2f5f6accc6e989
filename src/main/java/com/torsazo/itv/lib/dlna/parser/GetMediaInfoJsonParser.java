/*
 * Turns a JSON reply into a MediaProgram when its errorcode is 0, URL-decoding the program name;
 * the result is stored in the public data field and also returned.
 */
package com.torsazo.itv.lib.dlna.parser;

import com.torsazo.itv.lib.dlna.model.MediaProgram;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMediaInfoJsonParser
{
	public int errCode;
	public MediaProgram data;
	
	public MediaProgram parse(String jsonResult)
	{
		JSONObject json = null;
		try {
			json = new JSONObject(jsonResult);
			// A missing errorcode becomes -1, so only an explicit 0 fills the program.
			errCode = json.optInt("errorcode",-1);
			if(errCode == 0){
				JSONObject object = json.getJSONObject("program");
				if(object != null)
				{
					data = new MediaProgram();
					data.programId = object.optString("id");
					data.programName = object.optString("name");
					try {
						data.programName = URLDecoder.decode(data.programName,"UNICODE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					data.programPicUrl =  object.optString("pic");
					data.programLength =  object.optString("length");
					data.url =  object.optString("url");
					data.programBreakPoint= object.optString("breakPoint");
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If parsing fails or the code is nonzero, the earlier data is returned, which is null on
		// a new instance.
		return  data;
	}

}
