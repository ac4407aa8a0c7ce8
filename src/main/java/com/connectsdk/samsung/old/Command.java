/*
 * Maps remote-control keys to command strings and builds the payloads sent for them. Each constant
 * holds a bare token, and getCommand prefixes it with "KEY_". The getCommandNew variants pair that
 * code with a Click, Press or Release action and serialize it with Gson. getCommandJH instead
 * encrypts a JSON body with AES in ECB mode under a Base64 key. It writes the cipher bytes as an
 * unsigned decimal list and wraps them with the session id in a prefixed event string.
 */
package com.connectsdk.samsung.old;

import android.util.Base64;

import com.bosphere.filelogger.FL;
import com.connectsdk.samsung.crypto.AES2;
import com.connectsdk.samsung.struct.str_data_hj;
import com.connectsdk.samsung.struct.str_ws_send_cmd_click;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public enum Command {
	
	KEY_0("0"), KEY_1("1"), KEY_2("2"), KEY_3("3"), KEY_4("4"), KEY_5("5"), KEY_6("6"), KEY_7("7"), KEY_8("8"), KEY_9("9"),
	KEY_MINUS("MINUS"),
	KEY_RED("RED"), KEY_GREEN("GREEN"), KEY_BLUE("BLUE"), KEY_YELLOW("YELLOW"), KEY_CYAN("CYAN"),
	KEY_MENU("MENU"), KEY_UP("UP"), KEY_DOWN("DOWN"), KEY_LEFT("LEFT"), KEY_RIGHT("RIGHT"),
	KEY_EXIT("EXIT"), KEY_ENTER("ENTER"), KEY_RETURN("RETURN"),
	KEY_PLAY("PLAY"), KEY_PAUSE("PAUSE"), KEY_REWIND("REWIND"), KEY_FF("FF"), KEY_RECORD("REC"), KEY_STOP("STOP"),
	KEY_VOLUP("VOLUP"), KEY_VOLDOWN("VOLDOWN"), KEY_MUTE("MUTE"),
	KEY_CHANNEL_LIST("CH_LIST"), KEY_CHUP("CHUP"), KEY_CHDOWN("CHDOWN"), KEY_PRECH("PRECH"),
	KEY_POWEROFF("POWEROFF"), KEY_POWERON("POWERON"), KEY_POWER("POWER"),
	/**
	 * Suffixes after a comma stay in the token, so KEY_POWER_LONG yields "KEY_POWER,3000" from
	 * getCommand.
	 */
	KEY_POWER_LONG("POWER,3000"),KEY_POWER_HARD_REBOOT("POWER,5000"), KEY_WIDGET_POWER("POWER_WG"),KEY_WIDGET_POWER_LONG("POWER_WG,3000"),
    KEY_HOME("HOME"), KEY_SOURCE("SOURCE"), KEY_GUIDE("GUIDE"), KEY_MIC("MIC"),KEY_INFO("INFO"),KEY_TOOLS("TOOLS"), KEY_CONTENTS("CONTENTS"), KEY_AMBIENT("AMBIENT"), 
    KEY_HDMI("HDMI"), KEY_HDMI1("HDMI1"), KEY_HDMI2("HDMI2"), KEY_HDMI3("HDMI3"), KEY_HDMI4("HDMI4"), 
    KEY_AV1("AV1"), KEY_AV2("AV2"), KEY_AV3("AV3"), KEY_TV("TV"),
    APP_NETFLIX("APP_NETFLIX"), APP_PRIME("APP_PRIME"), APP_YOUTUBE("APP_YOUTUBE"), APP_DISNEY("APP_DISNEY"), APP_BROWSER("APP_BROWSER"),
    /**
     * Text after "#" is part of the token too, e.g. getCommand returns "KEY_W_LINK #Media P".
     */
    KEY_W_LINK("W_LINK #Media P"), KEY_RSS("RSS #Internet"),KEY_MTS("MTS #Dual"), KEY_CAPTION("CAPTION #Subt"), KEY_PICTURE_SIZE("PICTURE_SIZE"),
    KEY_AD("AD");
	
	private final String command;
	
	private Command(String command) {
		this.command = command;
	}
	
	/**
	 * Returns the bare token without the "KEY_" prefix.
	 */
	public String getWearTitle() {
		return command;
	}
	
	public String getCommand() {
		return "KEY_" + command;
	}
	
	public String getCommandNew() {
		str_ws_send_cmd_click data = new str_ws_send_cmd_click(getCommand(), "Click");
		return new Gson().toJson(data);
	}
	
    public String getCommandNewPress() {
        str_ws_send_cmd_click data = new str_ws_send_cmd_click(getCommand(), "Press");
        return new Gson().toJson(data);
    }

    public String getCommandNewRelease() {
        str_ws_send_cmd_click data = new str_ws_send_cmd_click(getCommand(), "Release");
        return new Gson().toJson(data);
    }
	
	public String getCommandJH(String Client_Id, String Ak, String Session_Id) {
		String res = "";

		try {
			FL.d("cmd", "-----------", new Object[0]);
			FL.d("cmd", "---start---", new Object[0]);
			FL.d("cmd", "-----------", new Object[0]);
			Gson gson = new Gson();
			
			// A null or empty id is only logged; the body is still built with it.
			if ( Client_Id == null || Client_Id.length() == 0) {
				FL.d("cmd", "!!!!!!!!duid is empty!!!!!!!!", new Object[0]);
			}

			String jData = gson.toJson(new str_data_hj(Client_Id, getCommand()));

			FL.d("cmd","jData: "+jData, new Object[0]);
			
			byte[] key = Base64.decode(Ak, Base64.DEFAULT);
			byte[] octets = AES2.encryptECBv2(key, jData, "AES/ECB/PKCS5Padding");

			int n = octets.length;
			int[] u_octets = new int[n]; // unsigned
			// Java bytes are signed, so adding 256 to negatives maps each to 0..255, e.g. byte -1
			// becomes 255.
			for (int i = 0; i < n; i++) {
				u_octets[i] = (int) octets[i];
				if (u_octets[i] < 0)
					u_octets[i] += 256;

			}

			// Session_Id must parse as a decimal integer; otherwise the exception is caught below
			// and "" is returned.
			int sct = Integer.parseInt(Session_Id);
			
			StringBuilder sText = new StringBuilder();
			sText.append("[");
			// Writes all but the last value followed by commas, then the last with the closing
			// bracket; bytes {10, -56} give "[10,200]".
			for (int i = 0; i < n - 1; i++) {
				sText.append(u_octets[i]).append(",");
			}
			sText.append(u_octets[n - 1]).append("]");			

			JSONObject innerJson = new JSONObject();
			innerJson.put("Session_Id", sct);
			// The body is a string holding the array text, not a nested JSON array.
			innerJson.put("body", sText.toString());

			JSONArray args = new JSONArray();
			args.put(innerJson);

			JSONObject json = new JSONObject();
			json.put("name", "callCommon");
			json.put("args", args);

			// The method name and argument array are serialized as one JSON object after the fixed
			// event prefix.
			res = "5::/com.samsung.companion:" + json.toString();
			
			FL.d("cmd", "json: "+res, new Object[0]);
			

		} catch (Exception e) {
			// Any failure leaves res as the empty string, so callers get "" instead of an
			// exception.
			e.printStackTrace();
			FL.d("cmd", "-----------", new Object[0]);
			FL.d("cmd", "error: "+e.getMessage(), new Object[0]);
			FL.d("cmd", "-----------", new Object[0]);
		}
		
		FL.d("cmd", "--end--", new Object[0]);
		
		return res;
	}	
	
}
