package com.cyratia.clock_widget;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Asks an NTP server for the time. getNtpTime() is the server's time when the reply came in,
 * getNtpTimeReference() the SystemClock.elapsedRealtime() of that moment.
 */
public class SntpClient {

	long ntp_time;
	long ntp_time_reference;
	String error = "";

	public boolean requestTime(String host,int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofMillis(timeout));
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			ntp_time_reference = SystemClock.elapsedRealtime();
			info.computeDetails();
			ntp_time = info.getReturnTime() + info.getOffset();
			return true;
		} catch(Exception e) {
			error = "SNTP " + host + ": " + e;
			return false;
		} finally {
			client.close();
		}
	}

	public String getError() {
		return error;
	}

	public long getNtpTime() {
		return ntp_time;
	}

	public long getNtpTimeReference() {
		return ntp_time_reference;
	}
}
