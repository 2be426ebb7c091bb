/*
 * Builds Volley requests of several kinds (JSON object, JSON array, status code, string, multipart
 * upload and image) and hands each one to ApplicationController's request queue, so results reach
 * callers only through the listeners passed in. Each Authorized variant overrides getHeaders to
 * send ApplicationController's header map, with the session cookie added and a Referer set to the
 * request URL. The Unauthorized variants, the login request and the image request keep Volley's
 * default headers. makeLoginRequest collects Set-Cookie values from the reply for
 * ApplicationController.checkSessionCookie. The class is a lazily created singleton that also owns
 * one shared ImageLoader.
 */
package com.obdatra.app.Business.ServerConnector;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Model.CustomMultiPartEntity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerStatusRequestObject;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.MultipartRequest;
import com.android.volley.toolbox.StringRequest;
import com.obdatra.app.Business.ApplicationController;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyGet {

    /**
     * Single instance handed out by getInstance; it is created on the first call and the static
     * field keeps it afterwards.
     */
    private static VolleyGet get = null;

    //For Image Loading
    private static ImageLoader imageLoader = null;
    //For image cache
    private LruCache<String,Bitmap> cache = null;

    public static VolleyGet getInstance(){
        if(get == null) {
            get = new VolleyGet();
        }
        return get;
    }

    /**
     * object is sent as the JSON request body text. The reply is parsed into a JSONObject and
     * delivered to response, and failures go to errorResponse.
     */
    public void makeJsonObjectRequestAuthorized(int requestType, String urlLink, String object,
                                                Response.Listener<JSONObject> response, Response.ErrorListener errorResponse){
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(requestType, urlLink, object,
                    response, errorResponse){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        // Volley calls getHeaders when the request is sent, not when it is built,
                        // so the header map and cookie used are whatever ApplicationController
                        // holds at send time.
                        Map<String,String> params=ApplicationController.getInstance().getHeaders();
                        ApplicationController.getInstance().addSessionCookie(params);
                        // Referer carries this request's own URL, read from getUrl.
                        params.put("Referer", getUrl());
                        return params;
                    }
                };

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            // An exception while building or queueing is logged and swallowed here, so neither
            // listener is called and the caller gets no callback for this request.
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeJsonObjectRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Same JSON object request without the header override, so no stored headers, session cookie
     * or Referer are sent.
     */
    public void makeJsonObjectRequestUnauthorized(int requestType, String urlLink, String object,
                                                  Response.Listener<JSONObject> response, Response.ErrorListener errorResponse){
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(requestType, urlLink, object,
                    response, errorResponse);

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makePreLoginRequestForJSONObject()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * JSON array counterpart of makeJsonObjectRequestAuthorized: the reply must parse as a
     * JSONArray, and the same stored headers, session cookie and Referer are attached.
     */
    public void makeJsonArrayRequestAuthorized(int requestType, final String urlLink, String object,
                                               Response.Listener<JSONArray> response, Response.ErrorListener errorResponse){
        try {
            JsonArrayRequest req = new JsonArrayRequest(requestType, urlLink, object,
                    response, errorResponse){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String,String> params=ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeJsonArrayRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeJsonArrayRequestUnauthorized(int requestType, String urlLink, String object,
                                                 Response.Listener<JSONArray> response, Response.ErrorListener errorListener) {
        try {
            JsonArrayRequest jsonArrayReq = new JsonArrayRequest(requestType, urlLink, object,
                    response, errorListener);

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(jsonArrayReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makePreLoginRequestForString()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Built on ServerStatusRequestObject with null as its third argument and object as the body.
     * Its listener is typed Response.Listener<Integer>, so the caller receives an Integer rather
     * than a parsed body. It carries the authorized headers.
     */
    public void makeStatusCodeRequestAuthorized(int requestType, String urlLink, String object, Response.Listener<Integer> response, Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject jsonObjReq = new ServerStatusRequestObject(requestType, urlLink, null, object,
                    response, errorListener){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String,String> params=ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeStatusCodeRequestUnauthorized(int requestType, String urlLink, String object, Response.Listener<Integer> response, Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject jsonObjReq = new ServerStatusRequestObject(requestType, urlLink, null, object,
                    response, errorListener);

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makePreLoginStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Sends with default headers. Its parseNetworkResponse override captures cookies before the
     * normal JSON parsing.
     */
    public void makeLoginRequest(int requestType, String urlLink, String object,
                                 Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        try {
            JsonObjectRequest loginReq = new JsonObjectRequest(requestType, urlLink, object,
                    response, errorListener){
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Map<String,String> headerStore = new HashMap<String, String>();
                    Map<String,String> customHeader =new HashMap<String, String>();
                    int cookieNo=0;
                    for (Map.Entry<String, String> header : response.headers.entrySet()){
                        String key = header.getKey();
                        String value = header.getValue();

                        // Matching is by substring and is case-sensitive, so a lower-case
                        // "set-cookie" key is not picked up. Each match is stored under its
                        // running count: two matching headers give {"0": first value, "1": second
                        // value}.
                        if(key.contains("Set-Cookie")){
                            customHeader.put(cookieNo+"",value);
                            cookieNo++;
                        }
                    }

                    // headerStore is passed to setHeaders with no entries added, so only the
                    // Set-Cookie values collected in customHeader carry data from this response.
                    ApplicationController.getInstance().setHeaders(headerStore);
                    ApplicationController.getInstance().checkSessionCookie(customHeader);

                    // After the cookie handling, JsonObjectRequest parses the body into the
                    // JSONObject delivered to the listener.
                    return super.parseNetworkResponse(response);
                }
            };


            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(loginReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeLoginRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * The listener is a raw type, so the String body that Volley delivers is not type-checked
     * where the caller supplies the listener. The authorized headers are attached as in the JSON
     * variants.
     */
    public void  makeStringRequestAuthorized(int requestType, String urlLink, Response.Listener response, Response.ErrorListener errorListener) {
        try {
            StringRequest req = new StringRequest(requestType, urlLink, response, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> params= ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };

            ApplicationController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeStringResponse()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Passes file, fileKey and the progress listener to MultipartRequest. Note that the error
     * listener comes before the success listener in this parameter list. The same authorized
     * headers, session cookie and Referer are sent.
     */
    public void uploadFile(String urlLink, File file, String fileKey, Response.ErrorListener errorListener,Response.Listener<String> response, CustomMultiPartEntity.ProgressListener listener){

        try {
            MultipartRequest req = new MultipartRequest(urlLink, errorListener, response, file, fileKey, listener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> params= ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };

            ApplicationController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeStringResponse()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Has no header override, so no session cookie goes with image fetches. ImageRequest decodes
     * the reply to fit within maxWidth by maxHeight according to scaleType, using cfg as the
     * bitmap config; 0 for both keeps the full size.
     */
    public void makeImageRequest(String urlLink, Response.Listener response, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config cfg, Response.ErrorListener errorListener){
        try {
            ImageRequest req = new ImageRequest(urlLink, response, maxWidth,
                    maxHeight, scaleType, cfg, errorListener);

            // Adding request to request queue
            ApplicationController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error,
                    getClass().getName(), "makeImageRequest", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Builds the loader once, on ApplicationController's request queue, and returns the same one
     * on later calls. Its cache callbacks read and write the LruCache below, keyed by the string
     * ImageLoader passes in.
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            if(cache==null){
                // sizeOf is not overridden, so the limit of 25 counts entries: the cache holds up
                // to 25 bitmaps and evicts the least recently used one when a 26th is added.
                cache = new LruCache<>(25);
            }
            imageLoader = new ImageLoader(ApplicationController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public android.graphics.Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, android.graphics.Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
