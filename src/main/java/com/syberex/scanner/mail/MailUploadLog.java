/*
 * Mail that, once the base constructor has set its defaults, replaces the inherited _host, _port
 * and _sport with a fixed relay host and port 25.
 */
package com.syberex.scanner.mail;

public class MailUploadLog extends Mail {

    protected static final String MAIL_SERVER_HOST_NAME = "smtp.mailrelay.example";
    protected static final String SMTP_DEFAULT_PORT = "25";

    public MailUploadLog() {
        super();

        // This must run after super, so the base values are overwritten and not the other way
        // round.
        overrideBaseProperties();
    }

    public MailUploadLog(String user, String pass) {
        super(user, pass);

        overrideBaseProperties();
    }

    private void overrideBaseProperties() {
        _host = MAIL_SERVER_HOST_NAME;
        _port = SMTP_DEFAULT_PORT;
        _sport = SMTP_DEFAULT_PORT;
    }
}
