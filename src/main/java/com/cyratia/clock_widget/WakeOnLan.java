/*
 * Checks the MAC string, builds the magic packet from its six bytes and sends it once over a UDP
 * socket with broadcast allowed. A failure is stored in error for getError() instead of being
 * thrown.
 */
package com.cyratia.clock_widget;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a Wake-on-LAN magic packet (6 x 0xFF, then the MAC 16 times) by UDP to port 9 of ip.
 */
public class WakeOnLan {

	static final int PORT = 9;

	String ip,mac;
	String error = "";

	public WakeOnLan(String ip,String mac) {
		this.ip = ip;
		this.mac = mac;
	}

	public boolean wakeup() {
		if(!mac.trim().matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) {
			error = "Invalid MAC address: " + mac;
			return false;
		}
		String[] hex = mac.trim().split("[:-]");
		// The packet is 102 bytes: six 0xFF bytes, then sixteen copies of the MAC starting at
		// offsets 6, 12, ... up to 96.
		byte[] packet = new byte[6 + 16*6];
		for(int i=0; i<6; i++) {
			packet[i] = (byte)0xff;
			// Byte i of copy j goes to index j*6+i. For example, byte 2 of copy 1 goes to index 8.
			for(int j=1; j<=16; j++) packet[j*6 + i] = (byte)Integer.parseInt(hex[i],16);
		}
		try(DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet,packet.length,InetAddress.getByName(ip),PORT));
			return true;
		} catch(Exception e) {
			error = "Wake on Lan " + ip + ": " + e;
			return false;
		}
	}

	public String getError() {
		return error;
	}
}
