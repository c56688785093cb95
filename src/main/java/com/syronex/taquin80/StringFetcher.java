package com.syronex.taquin80;

import android.content.Context;

import com.syronex.taquin80.GameConstants.DownloadKind;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Fetches a URL as text and passes it to the ResultCallback, together with the kind given to
 * fetch.
 */
class StringFetcher {

    private Context context; // Context used to create the request queue
    private RequestQueue requestQueue; // Made on the first fetch, then serves every later one

    public interface ResultCallback {
        void onResult(DownloadKind downloadKind, Boolean result, String output);
    }
    private ResultCallback resultCallback;

    /**
     * @param context context used to create the request queue
     */
    StringFetcher(Context context) {
        this.context = context;
    }

    /**
     * Fetches the content of the given URL as a string and hands it to the callback.
     * @param destUrl url of the request
     */
    void fetch(DownloadKind downloadKind, String destUrl) {

        // Request a string response from the provided URL. Its handlers report the kind given to
        // this call, so a second fetch started before the first answers does not change the first's.
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, // method of the request
                destUrl, // url of the request
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Invoked with the response string on success
                        if (resultCallback != null)
                            resultCallback.onResult(downloadKind, true, response);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Invoked with the error when the request fails
                        resultCallback.onResult(downloadKind, false, error.toString());
                    }
                }
        );

        // Create the request queue on the first fetch, then reuse it, and add the request to it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(stringRequest);
    }

    /**
     * Must be set before any request can fail, because the error handler calls it without a null
     * check.
     */
    void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
