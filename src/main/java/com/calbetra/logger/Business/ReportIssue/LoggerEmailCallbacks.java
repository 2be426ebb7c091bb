/*
 * Receives the outcome of a report mail: success, or failure with error text.
 */
package com.calbetra.logger.Business.ReportIssue;

public interface LoggerEmailCallbacks {
    void onSuccessListener();

    void onErrorListener(String errorMessage);
}
