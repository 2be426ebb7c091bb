/*
 * Shows a feedback form for an exception passed in the launching intent, letting the user report
 * it with an email address and optional comments. Pressing Send validates the email, shows the
 * progress bar, then starts two independent submissions. sendFeedback posts the email and
 * description to the server through VolleyGet, and a LoggerEmailTask emails a report that includes
 * the exception's message and stack trace. Only the email task's callbacks hide the progress bar,
 * reset the submission flag and decide whether the screen closes; the close button and back press
 * simply finish the activity.
 */
package com.obdatra.app.UI;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.R;
import com.obdatra.app.Utils.ToastUtils;
import com.obdatra.app.Utils.ValidationUtils;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorActivity extends AppCompatActivity {


    private Context context;
    private TextInputEditText etxtEmail, etxtComment;
    private Button btnSend;
    private ImageButton iBtnClose;
    private ProgressBar progressExit;

    /**
     * Set when a submission starts and cleared by either email callback, so repeated taps are
     * ignored while a send is in flight.
     */
    private Boolean isClickedFeedback = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
        context = this;

        etxtEmail = findViewById(R.id.etxtEmail);
        etxtComment = findViewById(R.id.etxtComments);

        btnSend = findViewById(R.id.btnSend);
        progressExit = findViewById(R.id.progressExit);
        iBtnClose = findViewById(R.id.iBtnClose);
        iBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The launching intent must carry a Serializable Throwable under "Throwable"; without it
        // this is null and the next line throws.
        final Throwable exception = (Throwable) getIntent().getSerializableExtra("Throwable");

        exception.printStackTrace();


        btnSend.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                boolean isValid = true;

                // Ignores taps while an earlier submission has not yet reported back.
                if (!isClickedFeedback) {
                    // Only the email field is validated; the comments may be empty.
                    if (!ValidationUtils.isValidEmail(etxtEmail.getText().toString())) {
                        etxtEmail.setError(getString(R.string.error_valid_email));
                        isValid = false;
                    }

                    if (isValid) {
                        isClickedFeedback = true;
                        progressExit.setVisibility(View.VISIBLE);
                        // The server POST runs alongside the email task; its outcome is only
                        // logged and does not decide whether the screen closes.
                        sendFeedback();

                        // The email body joins the entered email, the comments, the exception
                        // message and its stack frames separated by commas; success closes the
                        // screen, while failure hides the progress bar and allows another attempt.
                        new LoggerEmailTask(context,
                                new LoggerEmailCallbacks() {
                                    @Override
                                    public void onSuccessListener() {
                                        progressExit.setVisibility(View.GONE);
                                        isClickedFeedback = false;
                                        ToastUtils.showToastCenter(context, "Thank you for your feedback.");
                                        finish();
                                    }

                                    @Override
                                    public void onErrorListener(String error) {
                                        progressExit.setVisibility(View.GONE);
                                        isClickedFeedback = false;
                                        ToastUtils.showToastCenter(context, "Sorry, feedback could not be sent.");
                                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "onCreate", null);
                                    }
                                }

                        ).execute("Email Id: " + etxtEmail.getText().toString() + "\n" +
                                "Comments: " + etxtComment.getText().toString() + "\n" +
                                "Exception:\n" + exception.getMessage() + "\n\n" + TextUtils.join(",", exception.getStackTrace()));
                    }
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Posts the entered email and description as JSON to the feedback endpoint; a blank or
     * whitespace-only comment such as "   " is replaced with "Issue reported".
     */
    public void sendFeedback() {
        final Response.Listener<Integer> responseHandler = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer statusCode) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Success of sendFeedback");
            }
        };


        // On failure, the error is logged with its stack trace and handed to VolleyErrorHandler
        // together with this context.
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", APIConstants.API_ERROR_RESPONSE + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", APIConstants.API_ERROR_RESPONSE + error.getMessage(), error.getStackTrace());
                }

                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };

        JSONObject feedbackJson = new JSONObject();
        try {
            feedbackJson.put("EmailId", etxtEmail.getText().toString());
            if (etxtComment.getText().toString().trim().isEmpty())
                feedbackJson.put("Description", "Issue reported");
            else
                feedbackJson.put("Description", etxtComment.getText().toString());
        } catch (JSONException e) {
            // A JSON failure is only logged; the request is still sent with whichever fields were
            // added before it.
            Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Sending feedback");

        // Sent as an authorized POST with the JSON string as the body; the success listener
        // receives only the status code.
        VolleyGet.getInstance().makeStatusCodeRequestAuthorized(
                Request.Method.POST,
                APIConstants.SEND_FEEDBACK,
                feedbackJson.toString(),
                responseHandler,
                errorHandler);

    }

}
