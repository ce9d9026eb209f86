/*
 * Sends one UTF-8 HTML mail from Config.smtpAccount to the given addresses over authenticated SMTP
 * with STARTTLS, reading host, port and credentials from Config on every call.
 */
package com.zenrera.indorroute.l2;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one HTML mail from the configured account over authenticated SMTP with STARTTLS.
 */
public class GoogleMail {

	public static void Send(String to, String title, String body) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", Config.smtpHost);
		props.put("mail.smtp.port", String.valueOf(Config.smtpPort));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");

		// The session has no authenticator; the account and password are passed to Transport.send
		// instead.
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(Config.smtpAccount));
		// parse takes a comma-separated list and throws on bad syntax.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(title, "utf-8");
		message.setContent(body, "text/html; charset=utf-8");
		Transport.send(message, Config.smtpAccount, Config.smtpPassword);
	}
}
