/*
 * Stand-in for the EmailSSO library, which is not served from any registry: only the members that
 * HealthCheckSendAlert calls, written from those calls. It sends real mail through JavaMail.
 */
package com.northgatearinso.proiv.sso.email;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailSSO {

    private String smtpServername;
    private String smtpPort;
    private String smtpUsername;
    private String smtpPassword;
    private String subject;
    private InternetAddress from;
    private final List<Address> to = new ArrayList<>();
    private final StringBuilder message = new StringBuilder();

    public void setSmtpServername(String smtpServername) {
        this.smtpServername = smtpServername;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setSmtpCredentials(String username, String password) {
        this.smtpUsername = username;
        this.smtpPassword = password;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(String address, String personal) throws EmailSSOException {
        this.from = toAddress(address, personal);
    }

    public void appendMessage(String text) {
        message.append(text);
    }

    public void appendTo(String address, String personal) throws EmailSSOException {
        to.add(toAddress(address, personal));
    }

    public void clearMessage() {
        message.setLength(0);
    }

    public void send() throws EmailSSOException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtpServername);
        if (smtpPort != null) {
            properties.put("mail.smtp.port", smtpPort);
        }
        properties.put("mail.smtp.auth", String.valueOf(smtpUsername != null));
        try {
            MimeMessage mail = new MimeMessage(Session.getInstance(properties));
            mail.setFrom(from);
            mail.setRecipients(Message.RecipientType.TO, to.toArray(new Address[0]));
            mail.setSubject(subject);
            mail.setText(message.toString());
            if (smtpUsername != null) {
                Transport.send(mail, smtpUsername, smtpPassword);
            } else {
                Transport.send(mail);
            }
        } catch (MessagingException ex) {
            throw new EmailSSOException(ex.getMessage());
        }
    }

    private InternetAddress toAddress(String address, String personal) throws EmailSSOException {
        try {
            InternetAddress internetAddress = new InternetAddress(address, personal);
            internetAddress.validate();
            return internetAddress;
        } catch (UnsupportedEncodingException | MessagingException ex) {
            throw new EmailSSOException(ex.getMessage());
        }
    }
}
