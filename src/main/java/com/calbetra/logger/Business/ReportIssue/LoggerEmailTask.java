/*
 * Builds an SMTP session from the LoggerConfig singleton and sends one message with the first text
 * argument as body and the log file as a second part when it exists. doInBackground returns null
 * on success or an error text otherwise. onPostExecute turns that value into exactly one callback:
 * null means onSuccessListener, anything else onErrorListener. Every failure, including an empty
 * receiver list, travels this error path rather than being thrown.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;
import android.os.AsyncTask;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

import java.io.File;
import java.util.Properties;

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
 * Mails the given text, with the log file attached, from the configured sender to the configured
 * receivers over SMTP. The callbacks run on the main thread.
 */
public class LoggerEmailTask extends AsyncTask<String, Void, String> {
    private LoggerEmailCallbacks callbacks;

    public LoggerEmailTask(Context context, LoggerEmailCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected String doInBackground(String... texts) {
        final LoggerConfig config = LoggerConfig.getInstance();
        try {
            // A null or empty receiver array returns early with a fixed message, before any
            // session is built.
            if (config.getReceiverEmails() == null || config.getReceiverEmails().length == 0) {
                return "No receiver for the report";
            }
            Properties properties = new Properties();
            properties.put("mail.smtp.host", config.getSmtpHost());
            properties.put("mail.smtp.port", config.getSmtpPort());
            // Authentication and STARTTLS are always requested; connect and read timeouts of 30000
            // ms each make an unreachable host fail after about 30 seconds instead of blocking the
            // worker.
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.connectiontimeout", "30000");
            properties.put("mail.smtp.timeout", "30000");
            // The authenticator reads the sender credentials from config only when the session
            // asks for them, so it uses whatever values the singleton holds at that moment.
            Session session = Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.getSenderEmail(), config.getSenderPassword());
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.getSenderEmail()));
            for (String receiver : config.getReceiverEmails()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(receiver));
            }
            message.setSubject(config.getAppName() + " - report");
            Multipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            // With no argument the body is empty text rather than an error.
            body.setText(texts.length > 0 ? texts[0] : "");
            multipart.addBodyPart(body);
            File logFile = Logger.getLogFile();
            if (logFile != null && logFile.exists()) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(logFile);
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
            Transport.send(message);
            return null;
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "LoggerEmailTask", "doInBackground", e.getMessage(), e.getStackTrace());
            // String.valueOf keeps the result non-null even when the exception has no message, so
            // onPostExecute still treats it as a failure.
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        if (errorMessage == null) {
            callbacks.onSuccessListener();
        } else {
            callbacks.onErrorListener(errorMessage);
        }
    }
}
