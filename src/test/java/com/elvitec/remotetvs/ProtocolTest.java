/*
 * Builds key packets through Command and unpacks them the way a TV would. The H/J packet is
 * checked by stripping its prefix, rebuilding the encrypted body from its number list and
 * decrypting it with AES2. The Tizen packet is plain JSON.
 */
package com.elvitec.remotetvs;

import android.util.Base64;

import com.connectsdk.samsung.crypto.AES2;
import com.connectsdk.samsung.old.Command;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The keys as the TVs read them. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void anHjKeyIsTheAesEncryptedRemoteCallForTheTvsDuid() throws Exception {
        // Sixteen ASCII bytes give a 128-bit AES key; getCommandJH takes it Base64-encoded.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String packet = Command.KEY_VOLUP.getCommandJH("duid-1", Base64.encodeToString(key, Base64.NO_WRAP), "7");
        assertTrue(packet.startsWith("5::/com.samsung.companion:"));
        JSONObject call = new JSONObject(packet.substring("5::/com.samsung.companion:".length()));
        assertEquals("callCommon", call.getString("name"));
        JSONObject arg = call.getJSONArray("args").getJSONObject(0);
        // The session id passed as the string "7" comes back as the integer 7.
        assertEquals(7, arg.getInt("Session_Id"));
        // The body is a bracketed list of signed byte values, for example "[12,-3]" gives the
        // bytes 12 and -3.
        String[] values = arg.getString("body").replace("[", "").replace("]", "").split(",");
        byte[] body = new byte[values.length];
        for (int i = 0; i < values.length; i++) body[i] = (byte) Integer.parseInt(values[i]);
        // Decrypting with the same key and padding must give back JSON.
        JSONObject plain = new JSONObject(new String(AES2.decryptECBv2(key, body, "AES/ECB/PKCS5Padding"), StandardCharsets.UTF_8));
        assertEquals("SendRemoteKey", plain.getJSONObject("body").getString("api"));
        assertEquals("duid-1", plain.getJSONObject("body").getString("param1"));
        assertEquals("KEY_VOLUP", plain.getJSONObject("body").getString("param3"));
    }

    @Test
    public void aTizenKeyIsARemoteControlClick() throws Exception {
        JSONObject params = new JSONObject(Command.KEY_HOME.getCommandNew()).getJSONObject("params");
        assertEquals("Click", params.getString("Cmd"));
        assertEquals("KEY_HOME", params.getString("DataOfCmd"));
        assertEquals("SendRemoteKey", params.getString("TypeOfRemote"));
        // Only Cmd is checked for the press form.
        assertEquals("Press", new JSONObject(Command.KEY_POWER.getCommandNewPress()).getJSONObject("params").getString("Cmd"));
    }
}
