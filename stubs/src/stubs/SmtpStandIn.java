/*
 * Stand-in for the SMTP server that GoogleMail sends through (Gmail): GreenMail on 127.0.0.1 at a
 * port, accepting one account, printing each mail it receives (recipients, subject, body).
 *
 * java -cp "target/test-classes:target/stub-lib/*" stubs.SmtpStandIn <port> <account> <password>
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

public class SmtpStandIn {

	public static GreenMail start(int port, String account, String password) {
		// Mail is only kept here and never delivered onward, as Gmail would deliver it.
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser(account, account, password);
		greenMail.start();
		return greenMail;
	}

	public static void main(String[] args) throws Exception {
		GreenMail greenMail = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SMTP stand-in listening on 127.0.0.1:" + args[0]);
		// A mail is kept in the mailbox of each recipient; its Message-ID prints it once.
		Set<String> printed = new HashSet<>();
		while (true) {
			MimeMessage[] mails = greenMail.getReceivedMessages();
			for (MimeMessage mail : mails) {
				if (printed.add(mail.getMessageID())) {
					System.out.println("Mail to " + Arrays.toString(mail.getAllRecipients()) + ": " + mail.getSubject() + "\n" + mail.getContent());
				}
			}
			greenMail.waitForIncomingEmail(60000, mails.length + 1);
		}
	}
}
