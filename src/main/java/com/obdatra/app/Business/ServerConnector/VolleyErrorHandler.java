/*
 * Maps a Volley failure to one of the integer codes in VolleyConstants, reports it to the user and
 * logs it through Logger. The two-argument form shows a toast in every case. The form that takes a
 * dismiss listener instead puts a message into a GeneralDialog for timeout, connection,
 * authentication, server and network errors. The order of the instanceof checks matters, because
 * in Volley NoConnectionError is a subclass of NetworkError and so has to be tested first.
 */
package com.obdatra.app.Business.ServerConnector;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obdatra.app.R;
import com.obdatra.app.UI.General.Dialog.GeneralDialog;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

public class VolleyErrorHandler {
    /**
     * Codes returned by getVolleyErrorType. CONNECTION_ERROR covers both timeouts and a missing
     * connection, so callers cannot tell those two apart by the code alone.
     */
    public static class VolleyConstants {
        public static final String ERROR_UNKNOWN = "Unknown Error";
        public static int CONNECTION_ERROR = 1;
        public static int AUTHENTICATION_ERROR = 2;
        public static int SERVER_ERROR = 3;
        public static int NETWORK_ERROR = 4;
        public static int PARSE_ERROR = 5;
        public static int GENERAL_ERROR = 6;
    }

    /**
     * Every branch assigns a code, so the initial 0 is never returned. This form has no
     * AuthFailureError branch, so an authentication failure falls to the last branch and comes
     * back as GENERAL_ERROR with the unknown-error toast.
     */
    public static int getVolleyErrorType(VolleyError error, Context ctx) {
        int codeError = 0;
//Timeout Error
        if (error instanceof TimeoutError) {
            codeError = VolleyConstants.CONNECTION_ERROR;
            ToastUtils.showToastShort(ctx, ctx.getString(R.string.volley_error_timeout));
            // DeviceUtils.isOnline changes only the log text, which separates timeouts while
            // online from timeouts while offline; the code and the toast stay the same.
            if(DeviceUtils.isOnline(ctx)) {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network connection Error :: Device Online",null);
            }else{
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network connection Error :: Device Offline",null);
            }
        } else if (error instanceof NoConnectionError) {
            codeError = VolleyConstants.CONNECTION_ERROR;
            ToastUtils.showToastShort(ctx, ctx.getString(R.string.volley_error_network));
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - connection error",null);
        } else if (error instanceof ServerError) {
            codeError = VolleyConstants.SERVER_ERROR;
            ToastUtils.showToastShort(ctx, ctx.getString(R.string.volley_error_server));
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - server error",null);
        } else if (error instanceof NetworkError) {
            codeError = VolleyConstants.NETWORK_ERROR;
            ToastUtils.showToastShort(ctx, ctx.getString(R.string.volley_error_network));
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network error",null);
        } else if (error instanceof ParseError) {
            codeError = VolleyConstants.PARSE_ERROR;
            ToastUtils.showToastCenter(ctx, ctx.getString(R.string.volley_error_parser));
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - server response(Parse) error",null);
        } else {
            codeError = VolleyConstants.GENERAL_ERROR;
            ToastUtils.showToastShort(ctx, ctx.getString(R.string.volley_error_unknown));
            // getMessage can return null, and string concatenation then logs the text "null".
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - unknown :"+error.getMessage(),null);
        }

        return  codeError;
    }

    /**
     * Returns the same codes as the toast form but also recognises AuthFailureError as
     * AUTHENTICATION_ERROR. description stays empty for ParseError and for the general case, so
     * those two only log and build no dialog.
     */
    public static int getVolleyErrorType(VolleyError error, Context ctx, DialogInterface.OnDismissListener dismissHandle) {
        int codeError = 0;
        String description = "";
//Timeout Error
        if (error instanceof TimeoutError) {
            codeError = VolleyConstants.CONNECTION_ERROR;
            description = ctx.getString(R.string.volley_error_timeout);
            if(DeviceUtils.isOnline(ctx)) {
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network connection Error :: Device Online",null);
            }else{
                Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network connection Error :: Device Offline",null);
            }
//No Connection Error
        } else if (error instanceof NoConnectionError) {
            codeError = VolleyConstants.CONNECTION_ERROR;
            description = ctx.getString(R.string.volley_error_network);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - connection error",null);
//Auth Failure Error
        } else  if (error instanceof AuthFailureError) {
            codeError = VolleyConstants.AUTHENTICATION_ERROR;
            description = ctx.getString(R.string.volley_error_auth);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - authentication error",null);
        } else if (error instanceof ServerError) {
            codeError = VolleyConstants.SERVER_ERROR;
            description = ctx.getString(R.string.volley_error_server);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - server error",null);
        } else if (error instanceof NetworkError) {
            codeError = VolleyConstants.NETWORK_ERROR;
            description = ctx.getString(R.string.volley_error_network);
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - network error",null);
        } else if (error instanceof ParseError) {
            codeError = VolleyConstants.PARSE_ERROR;
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - server response(Parse) error",null);
        } else {
            codeError = VolleyConstants.GENERAL_ERROR;
            Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler","getVolleyError","error Response - unknown :"+error.getMessage(),null);
        }

        // The GeneralDialog gets the fixed title "Error", the message chosen above and the
        // caller's dismiss listener; it is built only when a message was set.
        if(!description.isEmpty()){
            GeneralDialog dialog = new GeneralDialog(ctx, "Error", description);
            dialog.setOnDismissListener(dismissHandle);
        }

        return  codeError;
    }
}
