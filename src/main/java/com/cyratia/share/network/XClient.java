package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a command line to a host's TCP port and returns the answer.
 */
public class XClient {

	String host = "localhost";
	int port;
	int timeout = 5000;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The answer text, or the error text when the host can't be reached. */
	public String runCmd(String cmd) {
		try(Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host,port),timeout);
			socket.setSoTimeout(timeout);
			socket.getOutputStream().write((cmd+"\n").getBytes("UTF-8"));
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0) out.write(buf,0,n);
			return out.toString("UTF-8").trim();
		} catch(Exception e) {
			return e.toString();
		}
	}
}
