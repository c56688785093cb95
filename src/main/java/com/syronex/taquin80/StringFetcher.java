package com.syronex.taquin80;

import android.content.Context;

import com.syronex.taquin80.GameConstants.DownloadKind;

import l0.o_2;
import l0.t_2;

import m0.k_2;
import m0.m_2;

/**
 * Fetches a URL as text and passes it to the ResultCallback, together with the kind given to
 * fetch.
 */
class StringFetcher {

    private Context context; // Context used to create the request queue
    private DownloadKind currentKind;

    public interface ResultCallback {
        void onResult(DownloadKind downloadKind, Boolean result, String output);
    }
    private ResultCallback downloadTask;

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

        // Both response handlers read this shared field. If a second fetch starts before the first
        // answers, the first result is reported with the second kind.
        currentKind = downloadKind;

        // Request a string response from the provided URL.
        k_2 stringRequest = new k_2(
                0, // method of the request (GET)
                destUrl, // url of the request
                new o_2.b_2<String>() {
                    @Override
                    public void a(String response) {
                        // Invoked with the response string on success
                        if (downloadTask != null)
                            downloadTask.onResult(currentKind, true, response);
                    }
                },
                new o_2.a_2(){
                    @Override
                    public void a(t_2 error) {
                        // Invoked with the error when the request fails
                        downloadTask.onResult(currentKind, false, error.toString());
                    }
                }
        );

        // Create the request queue and add the request to it.
        m_2.a(context).a(stringRequest);
    }

    /**
     * Must be set before any request can fail, because the error handler calls it without a null
     * check.
     */
    void setDownloadTask(ResultCallback downloadTask) {
        this.downloadTask = downloadTask;
    }
}
