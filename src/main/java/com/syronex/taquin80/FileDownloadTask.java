/*
 * Downloads one file over HTTPS on a background thread into the app's private "puzzle" directory,
 * then reports the outcome to a listener on the UI thread. The caller passes the activity,
 * download kind, URL and file name as the four execute arguments, in that order. doInBackground
 * stores the kind and file name in fields so that onPostExecute can hand them to the listener with
 * the success flag. If no listener is set by the time the task finishes, the result is dropped.
 */
package com.syronex.taquin80;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.syronex.taquin80.GameConstants.DownloadKind;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends AsyncTask<Object, Integer, Boolean> {
    public interface DownloadListener {
        void onFinished(DownloadKind downloadKind, Boolean result, String filename);
    }

    private DownloadListener listener;

    private DownloadKind downloadKind;
    private String filename;

    /**
     * Returns true only when the whole response body has been copied into the named file. An
     * existing file of that name is overwritten.
     */
    private boolean downloadFile(Activity activity, String destUrl, String filename) {
        HttpsURLConnection urlConnection = null;
        FileOutputStream f = null;
        int len;
        try {
            urlConnection = (HttpsURLConnection) new URL(destUrl).openConnection();

            // Timeouts are in milliseconds: 10 s for each read, 15 s to connect.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            urlConnection.setInstanceFollowRedirects( true );
            InputStream inputStream = urlConnection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(inputStream);

            // Each read fills at most 500000 bytes, and only the len bytes it returned are
            // written.
            byte[] b = new byte[500000];

            // getDir creates the private directory if it does not exist yet.
            File path = activity.getDir("puzzle", Context.MODE_PRIVATE);
            File file = new File(path, filename);
            f = new FileOutputStream(file);
            while( (len = in.read(b)) != -1)
                f.write(b, 0, len);

            f.flush();
            f.close();
            in.close();
        }
        catch (IOException e) {
            // Any I/O error returns false. A partly written file may remain in the directory,
            // closed.
            try {
                if (f != null) f.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        finally {
            // The connection is let go after every download, successful or not.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(Object... objs) {
        // Fewer than four arguments, or arguments of the wrong types, throw here before any
        // network access.
        Activity activity = (Activity)objs[0];
        downloadKind  = (DownloadKind)objs[1];
        String destUrl = (String)objs[2];
        filename = (String)objs[3];
        return downloadFile(activity, destUrl, filename);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Runs on the UI thread after doInBackground, so the listener can touch views.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onFinished(downloadKind, result, filename);
        }
        super.onPostExecute(result);
    }

    void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
