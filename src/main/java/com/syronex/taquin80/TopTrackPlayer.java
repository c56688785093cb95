/*
 * Picks tracks one at a time, in a shuffled order, from a chart list bundled as a raw JSON
 * resource, and prepares each one for playback. loadNext takes the next id and queries the Deezer
 * track API through StringFetcher. The reply arrives in onResult, which parses it and starts
 * downloading the preview audio. onFinished then fetches the album cover when one is given and
 * reports the title, file paths and link to the TrackListener. Each step passes data on through
 * shared fields such as year, title and the URLs, so only one track should be in progress at a
 * time.
 */
package com.syronex.taquin80;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopTrackPlayer implements StringFetcher.ResultCallback, FileDownloadTask.DownloadListener {

    private StringFetcher client;
    private JSONArray tracks;
    private int index;
    /**
     * Shuffled positions into tracks; index is the next position to use.
     */
    private int[] order;
    private String previewUrl;
    private String trackPath, coverPath, artistName, coverUrl, link;
    private String year, title;
    private TrackListener listener;
    private Activity activity;

    public interface TrackListener {
        void onResult(Boolean success, String trackTitle, String trackPath, String coverPath, String link);
    }
    TopTrackPlayer(Activity activity, Context context, TrackListener listener) {
        this.activity = activity;
        this.listener = listener;
        client  =new StringFetcher(context);
        client.setResultCallback(this);
        artistName = "";
        coverUrl = "";
        coverPath = "";
        trackPath = "";
        link = "";
        // The bundled list is read and shuffled right away; if that fails, only the next loadNext
        // tries again.
        loadTopList();
    }
    /**
     * The extension comes from the last dot in the URL, so "x.mp3" gives ".mp3"; a URL with no dot
     * gives none.
     */
    private static String extensionOf(String url) {
        int dot = url.lastIndexOf(".");
        return dot < 0 ? "" : url.substring(dot);
    }
    private void downloadPreview() {
        // Each preview reuses the same file name.
        trackPath = "music" + extensionOf(previewUrl);
        FileDownloadTask task = new FileDownloadTask();
        task.setListener(this);
        task.execute(activity, GameConstants.DownloadKind.GET_MUSIC_FILE, previewUrl, trackPath);
    }
    /**
     * Fisher–Yates shuffle of 0 to size-1: each position from the end swaps with a random position
     * at or below it. Sizes 0 and 1 come back unchanged.
     */
    private int[] shuffledIndices(int size) {
        int[] indices = new int[size];
        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }
        Random rnd = new Random();
        for (int i = size - 1; i >= 1; i--) {
            int j = rnd.nextInt(i + 1);
            int tmp = indices[j];
            indices[j] = indices[i];
            indices[i] = tmp;
        }
        return indices;
    }
    private boolean loadTopList() {
        // Cleared first, so a failed read leaves tracks null and the next loadNext reloads.
        tracks = null;
        InputStream is = activity.getResources().openRawResource(R.raw.top);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e)         {
            return false;
        } finally {
            // A failure to close also returns false, even after a complete read.
            try {
                is.close();
            } catch (IOException e) {
                return false;
            }
        }
        String jsonString = writer.toString();
        try {
            JSONObject root = new JSONObject(jsonString);
            tracks = root.getJSONArray("data");
        } catch (JSONException e) {
            return false;
        }
        // A fresh list always starts at the first position of a new shuffle.
        order = shuffledIndices(tracks.length());
        index = 0;
        return true;
    }
    private void parseTrack(JSONObject obj) {
        try {
            title = obj.getString("title");
            // year comes from loadNext, so a chart title "X (1984)" turns a fetched title "X" into
            // "X (1984)".
            if (year.length() != 0) {
                title += " (" + year + ")";
            }
            previewUrl = obj.getString("preview");
            // Artist, cover URL and link are replaced only when present, so a track without them
            // keeps the previous track's values.
            if (obj.has("artist")) {
                JSONObject artist = obj.getJSONObject("artist");
                if (artist.has("name")) {
                    artistName = artist.getString("name");
                }
            }
            if (obj.has("album")) {
                JSONObject album = obj.getJSONObject("album");
                if (album.has("cover_medium")) {
                    coverUrl = album.getString("cover_medium");
                }
            }
            if (obj.has("link")) {
                link = obj.getString("link");
            }
            downloadPreview();
        } catch (JSONException e)              {
            listener.onResult(false, "", "", "", "");
        }
    }
    @Override
    public void onResult(GameConstants.DownloadKind kind, Boolean success, final String data) {
        JSONArray array;
        JSONObject root;
        switch(kind) {
            case GET_TOP_MUSIC_LIST:
                if (success) {
                    try {
                        root = new JSONObject(data);
                        array = root.getJSONArray("data");
                        // This branch plays a random entry of a fetched list rather than the
                        // shuffled order, and it leaves year as it was.
                        int i = (new Random()).nextInt(array.length());
                        JSONObject obj = array.getJSONObject(i);
                        parseTrack(obj);
                    } catch(JSONException e) {
                        listener.onResult(false, "", "", "", "");
                    }
                } else {
                    listener.onResult(false, "", "", "", "");
                }
                break;
            case GET_ONE_TRACK:
                try {
                    if (success) {
                        root = new JSONObject(data);
                        parseTrack(root);
                    } else {
                        listener.onResult(false, "", "", "", "");
                    }
                } catch(JSONException e) {
                    listener.onResult(false, "", "", "", "");
                }
                break;
        }
    }
    @Override
    public void onFinished(GameConstants.DownloadKind kind, Boolean success, final String data) {
        switch(kind) {
            case GET_MUSIC_FILE:
                if (success) {
                    // An empty cover URL skips the cover step, and coverPath keeps whatever the
                    // last cover download set.
                    if (coverUrl.length() != 0) {
                        FileDownloadTask task = new FileDownloadTask();
                        task.setListener(this);
                        coverPath = "album" + extensionOf(coverUrl);
                        task.execute(activity, GameConstants.DownloadKind.GET_ALBUM_IMG,
                                coverUrl, coverPath);
                    } else {
                        listener.onResult(true, title + " - " + artistName,
                                trackPath, coverPath, link);
                    }
                } else {
                    listener.onResult(false, "", "", "", "");
                }
                break;
            case GET_ALBUM_IMG:
                if (success) {
                    listener.onResult(true, title + " - " + artistName,
                            trackPath, coverPath, link);
                } else {
                    // A failed cover download still counts as success: the track is reported ready
                    // with an empty cover path.
                    listener.onResult(true, title + " - " + artistName,
                            trackPath, "", link);
                }
                break;
        }
    }
    // Getters and setters to save and restore the position in the shuffled list
    int getIndex() {
        return index;
    }
    void setIndex(int v) {
        index = v;
    }
    int[] getOrder() {
        return order;
    }
    void setOrder(int[] v) {
        order = v;
    }
    void loadNext(Integer unused) {
        final JSONObject obj;
        // Reloads when the list is absent or used up, or when the order no longer matches its
        // length, as after setOrder with an order saved for a list of another size.
        if (tracks == null || index >= tracks.length()
                || tracks.length() != order.length) {
            if (! loadTopList()) {
                listener.onResult(false, "", "", "", "");
                return;
            }
        }
        year = "";
        int id;
        try {
            obj = tracks.getJSONObject(order[index]);
            id = obj.getInt("id");
            String listTitle = obj.getString("title");
            // Captures four digits in parentheses, so "Title (1984)" yields "1984"; a title
            // without them leaves year empty.
            Pattern p = Pattern.compile("\\((\\d{4})\\)");
            Matcher m = p.matcher(listTitle);
            if (m.find()) {
                year = m.group(1);
            }
        } catch (JSONException e) {
            listener.onResult(false, "", "", "", "");
            return;
        }
        // index advances before the fetch; past the last position it wraps to 0 with a new
        // shuffle, so with 10 tracks, serving order[9] resets it.
        if (++index >= tracks.length()) {
            index = 0;
            order = shuffledIndices(tracks.length());
        }
        // The reply comes back through onResult as GET_ONE_TRACK.
        client.fetch(GameConstants.DownloadKind.GET_ONE_TRACK,
                    "https://api.deezer.com/track/" + id);
    }
}
