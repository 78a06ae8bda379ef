/*
 * Builds an SMTP message from the sender, recipient, subject, body and attached files set on the
 * object, and sends it with password authentication. The object is its own Authenticator, so the
 * mail session asks it for the user and password. Setters and addAttachment must be called before
 * send. Mailer runs send on a background thread and hands the outcome to a MailHandler on the main
 * thread.
 */
package com.syberex.scanner.mail;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail sent through SMTP, authenticated as the given user; Mailer sends it in the background.
 */
public class Mail extends Authenticator {
    private static final String TAG = "Mail";

    protected String _host = "smtp.customers.example";
    protected String _port = "587";
    protected String _sport = "587";

    private String _user = "";
    private String _pass = "";
    private String _recipient;
    private String _sender;
    private String _fromName;
    private String _subject = "";
    private String _body = "";
    /**
     * Attachments build up here as they are added; send inserts the text body at index 0, so the
     * body comes first however many files were attached before it.
     */
    private final Multipart _multipart = new MimeMultipart();

    public Mail() {
    }

    /**
     * With the no-argument constructor the user and password stay empty strings.
     */
    public Mail(String user, String pass) {
        _user = user;
        _pass = pass;
    }

    /**
     * Sends the mail; the server must accept the user and password.
     *
     * @return true when the server took the mail
     */
    public boolean send() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", _host);
        props.put("mail.smtp.port", _port);
        props.put("mail.smtp.socketFactory.port", _sport);
        // Turning on mail.smtp.auth makes the session authenticate, and it gets the credentials
        // from getPasswordAuthentication because this object is passed as the authenticator below.
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, this);
        MimeMessage msg = new MimeMessage(session);
        // Sender and recipient must be set before sending; the From header carries the display
        // name next to the address.
        msg.setFrom(new InternetAddress(_sender, _fromName));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(_recipient));
        msg.setSubject(_subject);
        msg.setSentDate(new Date());

        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText(_body);
        _multipart.addBodyPart(bodyPart, 0);
        msg.setContent(_multipart);

        // Transport.send throws on any failure, so true is returned only when the server accepted
        // the message, and failures reach Mailer as exceptions.
        Transport.send(msg);
        return true;
    }

    public void addAttachment(String filename) throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        // FileDataSource reads the file when the message is written out during send, not here;
        // only the last path element becomes the attachment name, so "/sdcard/log.txt" is sent as
        // "log.txt".
        attachment.setDataHandler(new DataHandler(new FileDataSource(filename)));
        attachment.setFileName(new File(filename).getName());
        _multipart.addBodyPart(attachment);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(_user, _pass);
    }

    public void setRecipient(String recipient) {
        _recipient = recipient;
    }

    public void setSender(String sender) {
        _sender = sender;
    }

    public void setFromName(String fromName) {
        _fromName = fromName;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public void setBody(String body) {
        _body = body;
    }

    /**
     * Told the outcome of a send.
     */
    public interface MailHandler {
        void messageDelivered(Boolean result);

        boolean isLoginScreenDisplayed();

        void loginResult(Boolean result);
    }

    /**
     * Sends a mail off the main thread and reports the outcome to its handler as both a delivery
     * and a login result; each handler uses the one it needs.
     */
    public static class Mailer extends AsyncTask<Mail, Void, Boolean> {
        private final MailHandler mHandler;

        private Mailer(MailHandler handler) {
            mHandler = handler;
        }

        public static Mailer instance(MailHandler handler) {
            return new Mailer(handler);
        }

        @Override
        protected Boolean doInBackground(Mail... mails) {
            try {
                // Only the first mail is sent; an empty array throws an index exception, which the
                // catch turns into false like any failure from send.
                return mails[0].send();
            } catch (Exception e) {
                Log.e(TAG, "Cannot send mail.", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mHandler.messageDelivered(result);
            mHandler.loginResult(result);
        }
    }
}
