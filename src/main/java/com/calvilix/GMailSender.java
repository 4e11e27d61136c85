/*
 * Sends one mail over SMTP with authentication and STARTTLS, using this object as the session's
 * Authenticator so the login uses the stored user and password. sendMail builds the message as a
 * multipart of the text body followed by one file attachment, and it reports any failure as false
 * rather than throwing.
 */
package com.calvilix;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with one attachment over SMTP. Gmail's server unless the system properties
 * mail.smtp.host and mail.smtp.port name another.
 */
public class GMailSender extends Authenticator {
	/**
	 * The login for the SMTP server, handed out by getPasswordAuthentication each time the session
	 * asks.
	 */
	private final String user;
	private final String password;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * recipients is a comma-separated list. Returns false when the mail could not be sent.
	 */
	public boolean sendMail(String subject, String body, String sender, String senderName,
			String recipients, String attachmentPath, String attachmentName) {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// System properties can override these; without them the mail goes to smtp.gmail.com on
		// port 587.
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.starttls.enable", "true");

		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props, this));
			message.setFrom(new InternetAddress(sender, senderName));
			message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(recipients));
			message.setSubject(subject);

			MimeBodyPart text = new MimeBodyPart();
			text.setText(body);
			MimeBodyPart attachment = new MimeBodyPart();
			// The file at attachmentPath is read when the message is sent; attachmentName is only
			// the file name given to the part.
			attachment.setDataHandler(new DataHandler(new FileDataSource(attachmentPath)));
			attachment.setFileName(attachmentName);

			MimeMultipart content = new MimeMultipart();
			content.addBodyPart(text);
			content.addBodyPart(attachment);
			message.setContent(content);

			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception, whose stack trace was printed.
		return false;
	}
}
