/*
 * Builds a multipart/form-data POST body holding one file and turns the reply into text for the
 * listener. Volley takes the content type with its boundary from getBodyContentType and the bytes
 * from getBody. The body is assembled in an in-memory buffer, so the progress listener sees bytes
 * written into that buffer, not bytes sent over the network. The reply is decoded with the charset
 * its headers name, or the platform default when that charset is unsupported, and then handed to
 * the listener.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Model.CustomMultiPartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

/**
 * POSTs one file as multipart/form-data under the given key and delivers the answer as text.
 */
public class MultipartRequest extends Request<String> {
    /**
     * The same boundary string must appear in the content type and around the file part, or the
     * server cannot split the body.
     */
    private static final String BOUNDARY = "----VolleyMultipartBoundary";
    private final Response.Listener<String> listener;
    private final File file;
    private final String fileKey;
    private final CustomMultiPartEntity.ProgressListener progressListener;

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file,
                            String fileKey, CustomMultiPartEntity.ProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.fileKey = fileKey;
        this.progressListener = progressListener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        OutputStream out = new CustomMultiPartEntity.CountingOutputStream(body, progressListener);
        try {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // The whole file is read into memory at once, so the body holds its full size plus the
            // two boundary sections; an unreadable file ends in the IllegalStateException below.
            out.write(Files.readAllBytes(file.toPath()));
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
