/*
 * Handles an uncaught exception by writing it with its stack trace to the Logger at Critical
 * level, then starting the supplied intent with the Throwable as an extra, and finally killing the
 * current process.
 */
package com.calbetra.logger.Business.CrashReport;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

/**
 * Logs an uncaught exception, opens the given error screen with it under "Throwable" and ends the
 * crashed process.
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Intent intent;
    private LoggerConfig loggerConfig;

    public LoggerExceptionHandler(Context context, Intent intent, LoggerConfig loggerConfig) {
        this.context = context;
        this.intent = intent;
        this.loggerConfig = loggerConfig;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.getInstance().write(Logger.LogLevel.Critical, loggerConfig.getAppName(), "uncaughtException", throwable.toString(), throwable.getStackTrace());
        intent.putExtra("Throwable", throwable);
        // The context may not be an activity, and Android requires this flag to start an activity
        // from outside one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
