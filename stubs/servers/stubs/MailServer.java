/*
 * Stand-in for the mail servers, handing on to GreenMail: SMTP on localhost:587 for the customer
 * accounts (id:password; the account's address is u<id>@customers.example; a wrong password is
 * refused) and on localhost:25 for the log relay, with the account the app gives.
 * Run: see README ("stand-ins"). Prints each message received.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

public final class MailServer {
    public final GreenMail customers = new GreenMail(new ServerSetup(587, "localhost", ServerSetup.PROTOCOL_SMTP));
    public final GreenMail relay = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));

    public MailServer(String... accounts) {
        for (String account : accounts) {
            String[] idAndPassword = account.split(":", 2);
            customers.setUser("u" + idAndPassword[0] + "@customers.example", idAndPassword[0], idAndPassword[1]);
        }
        relay.setUser("uYOUR_USER_ID@mail.example", "YOUR_USER_ID", "YOUR_PASSWORD");
        customers.start();
        relay.start();
    }

    public void stop() {
        customers.stop();
        relay.stop();
    }

    /** From, to, subject and attachment names of a message. */
    public static String describe(MimeMessage message) throws Exception {
        List<String> attachments = new ArrayList<>();
        if (message.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) message.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                if (part.getFileName() != null) {
                    attachments.add(part.getFileName());
                }
            }
        }
        Address[] to = message.getAllRecipients();
        return "from " + Arrays.toString(message.getFrom()) + " to " + Arrays.toString(to)
                + " subject '" + message.getSubject() + "' attachments " + attachments;
    }

    public static void main(String[] args) throws Exception {
        MailServer server = new MailServer(args);
        System.out.println("SMTP on localhost:587 (accounts " + Arrays.toString(args) + ") and localhost:25 (log relay)");
        // GreenMail lists its messages mailbox by mailbox, not in order of arrival: remember which were printed.
        Set<MimeMessage> printed = new HashSet<>();
        while (true) {
            for (MimeMessage message : server.customers.getReceivedMessages()) {
                if (printed.add(message)) {
                    System.out.println("received on 587: " + describe(message));
                }
            }
            for (MimeMessage message : server.relay.getReceivedMessages()) {
                if (printed.add(message)) {
                    System.out.println("received on 25: " + describe(message));
                }
            }
            Thread.sleep(500);
        }
    }
}
