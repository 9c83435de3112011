/*
 * Collects the SMTP settings and one message through the setters. send() then builds a JavaMail
 * session from them and delivers a plain-text mail. The fields start empty and the port starts at
 * "25", so send() returns false until host and to are set. Any failure after that is thrown, not
 * returned. The login is supplied by the Authenticator only when the session asks for it.
 */
package com.cyratia.clock_widget;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends a mail through an SMTP server with login; port 465 is SMTP over SSL, other ports
 * switch to TLS where the server offers it.
 */
public class Email {

	String user = "",password = "",host = "",port = "25";
	String to = "",from = "",subject = "",body = "";

	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setHost(String host) { this.host = host; }
	public void setPort(String port) { this.port = port; }
	public void setTo(String to) { this.to = to; }
	public void setFrom(String from) { this.from = from; }
	public void setSubject(String subject) { this.subject = subject; }
	public void setBody(String body) { this.body = body; }

	/** False without server or recipient; a failure of the server throws. */
	public boolean send() throws Exception {
		if(host.equals("") || to.equals("")) return false;
		Properties props = new Properties();
		props.put("mail.smtp.host",host);
		props.put("mail.smtp.port",port);
		props.put("mail.smtp.auth","true");
		// Both values are in milliseconds: ten seconds to connect and ten seconds for each socket
		// read.
		props.put("mail.smtp.connectiontimeout","10000");
		props.put("mail.smtp.timeout","10000");
		// Only the exact string "465" turns on implicit SSL. A value such as " 465" or "0465"
		// falls to STARTTLS.
		if(port.equals("465")) props.put("mail.smtp.ssl.enable","true");
		else props.put("mail.smtp.starttls.enable","true");
		Session session = Session.getInstance(props,new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user,password);
			}
		});
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
		msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to));
		msg.setSubject(subject);
		msg.setText(body);
		msg.setSentDate(new Date());
		Transport.send(msg);
		return true;
	}
}
