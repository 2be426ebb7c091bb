/*
 * Holds one process-wide set of logging and mail settings, created empty on the first getInstance
 * call and filled by a single setDetailedLoggerConfig call. That call returns the same instance,
 * so it can be chained. Until then the log directory and SMTP fields are null, the app name is
 * empty and the receiver list is an empty array.
 */
package com.calbetra.logger.Model;

/**
 * Where the logger writes its file and how its mail reaches the receivers.
 */
public class LoggerConfig {
    private static LoggerConfig loggerConfig;
    private String logDirectory;
    private String senderEmail;
    private String senderPassword;
    private String[] receiverEmails = new String[]{};
    private String appName = "";
    private String smtpHost;
    private String smtpPort;
    private String securityPort;

    private LoggerConfig() {
    }

    public static LoggerConfig getInstance() {
        if (loggerConfig == null)
            loggerConfig = new LoggerConfig();
        return loggerConfig;
    }

    /**
     * Replaces every field at once; a null receiverEmails is stored as given, and the mail task
     * treats it as no receiver.
     */
    public LoggerConfig setDetailedLoggerConfig(String logDirectory, String senderEmail, String senderPassword, String[] receiverEmails,
                                                String appName, String smtpHost, String smtpPort, String securityPort) {
        this.logDirectory = logDirectory;
        this.senderEmail = senderEmail;
        this.senderPassword = senderPassword;
        this.receiverEmails = receiverEmails;
        this.appName = appName;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.securityPort = securityPort;
        return this;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSenderPassword() {
        return senderPassword;
    }

    public String[] getReceiverEmails() {
        return receiverEmails;
    }

    public String getAppName() {
        return appName;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }
}
