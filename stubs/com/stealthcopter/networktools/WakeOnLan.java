/*
 * Stand-in for networktools' WakeOnLan (com.stealthcopter.networktools), which no registry serves
 * here: sends the magic packet (six 0xFF bytes, then the MAC sixteen times) over UDP to port 9.
 * The system property "wol.broadcast", when set, replaces the address the app names, so that runs
 * and tests send it to this machine.
 */
package com.stealthcopter.networktools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    public static final int DEFAULT_PORT = 9;

    public static void sendWakeOnLan(String ipStr, String macStr) throws IOException {
        String[] hex = macStr.split("[:\\-]");
        if (hex.length != 6) throw new IllegalArgumentException("Invalid MAC address: " + macStr);
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) packet[i] = (byte) 0xff;
        for (int i = 6; i < packet.length; i += 6) {
            for (int j = 0; j < 6; j++) packet[i + j] = (byte) Integer.parseInt(hex[j], 16);
        }
        InetAddress address = InetAddress.getByName(System.getProperty("wol.broadcast", ipStr));
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, address, DEFAULT_PORT));
        }
    }
}
