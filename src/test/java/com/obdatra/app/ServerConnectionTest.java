/*
 * Checks three network paths of the app against the local book store server: a paged popular-books
 * GET through VolleyGet, the error type VolleyErrorHandler gives when the server is down, and
 * LoggerEmailTask mailing a report. Each test gives its listener an AtomicReference, which the
 * callback fills from another thread. The test waits for that reference to be set and only then
 * asserts on it.
 */
package com.obdatra.app;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.Constants.APIConstants;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerConnectionTest extends AppTest {

    @Test
    public void volleyGetsAPageOfBooksFromTheServer() throws Exception {
        final AtomicReference<JSONObject> page = new AtomicReference<>();
        // BookStoreServer.bookList sorts PopularBooks by catalogue popularity plus recorded free
        // purchases, highest first, and ignores ColumnName and Ascending. LanguageId 0 turns the
        // language filter off. Page 1 of length 5 therefore holds sorted rows 5 to 9, so five rows
        // come back only if the catalogue has at least ten books.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_ALL_POPULAR_BOOKS + "/?PageIndex=1&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=0",
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        page.set(response);
                    }
                }, null);
        waitFor(() -> page.get() != null);
        assertEquals(1, page.get().getInt("currentIndex"));
        assertEquals(5, page.get().getJSONArray("data").length());
        // The first row of page 1 is the sixth most popular book, so this name changes if
        // catalogue popularity or earlier free purchases change.
        assertEquals("Don Quijote", page.get().getJSONArray("data").getJSONObject(0).getJSONObject("bookDetails").getString("name"));
    }

    @Test
    public void aRequestThatFindsNoConnectionIsAConnectionError() throws Exception {
        final AtomicReference<VolleyError> failure = new AtomicReference<>();
        // The server is stopped before the request, so the app cannot connect at all.
        server.stop();
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_CATEGORIES,
                null, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure.set(error);
                    }
                });
        waitFor(() -> failure.get() != null);
        // Only the connection case is expected here; the mapping also takes the application
        // context.
        assertEquals(VolleyErrorHandler.VolleyConstants.CONNECTION_ERROR,
                VolleyErrorHandler.getVolleyErrorType(failure.get(), ApplicationController.getInstance()));
    }

    @Test
    public void loggerMailsTheReportWithTheLogAttached() throws Exception {
        // On failure the reference holds the error message instead of "sent", so the assertion
        // shows why the mail failed.
        final AtomicReference<String> result = new AtomicReference<>();
        new LoggerEmailTask(ApplicationController.getInstance(), new LoggerEmailCallbacks() {
            @Override
            public void onSuccessListener() {
                result.set("sent");
            }

            @Override
            public void onErrorListener(String errorMessage) {
                result.set(errorMessage);
            }
        }).execute("the report");
        waitFor(() -> result.get() != null);
        assertEquals("sent", result.get());
        // getWholeMessage returns the raw first message, headers and parts included, so the report
        // text and the attachment name log.txt can both be found in one string.
        String received = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
        assertTrue(received.contains("the report"));
        assertTrue(received.contains("log.txt"));
    }
}
