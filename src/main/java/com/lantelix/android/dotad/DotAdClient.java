package com.lantelix.android.dotad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lantelix.android.dotad.AdMessage.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dotAD client. It fetches the ad configuration and manages the thumbnail
 * cache. To listen dotAD client events such as ready, rotate and ad
 * message changed, use
 * {@link DotAdClient#setListener(DotAdClient.DotAdListener)}. To start/stop the
 * dotAD schedule, see {@link #start(String)} / {@link #stop()}, and
 * {@link #resume()} to resume after {@link #stop()}.
 * 
 */
public class DotAdClient {

    /**
     * The dotAD client listener.
     */
    public interface DotAdListener {
        /**
         * Raised when the dotAD client is initialized.
         */
        public void onReady();

        /**
         * Raised when the advertisement message is changed.
         */
        public void onRotate();

        /**
         * Raised when the total advertisement message count is changed.
         */
        public void onMessagesChanged();
    }

    /**
     * Background loader for one refresh pass. It fetches the configuration, syncs the thumbnail
     * cache, then swaps in the new config under lock and reschedules the timers. Any exception
     * restarts the whole pass after a sleep. The loop ends only when a pass succeeds, state
     * leaves 1 or a newer RefreshThread replaces this one.
     */
    class RefreshThread extends Thread {

        public RefreshThread() {
            super("DotAdRefresher");
        }

        @Override
        public void run() {
            for (;;) {
                synchronized (lock) {
                    // stop() sets state to 2, so a pending retry ends here instead of fetching
                    // again; so does a pass that a later start() or resume() has replaced.
                    if (state != 1 || refresher != this) {
                        return;
                    }
                }

                try {
                    AdConfig config = fetchConfig();
                    // Get thumbnails
                    HashMap<String, Thumbnail> thumbnails = loadThumbnailCache();
                    HashMap<String, Thumbnail> allThumbnails = new HashMap<String, Thumbnail>();
                    AdMessage[] messages = config.getMessages();
                    for (int i = 0; i < messages.length; i++) {
                        AdMessage msg = messages[i];
                        // remove from map so that we know they can be removed
                        // from cache
                        Thumbnail thumb = thumbnails.remove(msg.getThumbnailUrl());
                        // A URL not in the saved cache gets a fresh entry with no etag and no
                        // file, so its download is unconditional.
                        if (thumb == null) {
                            thumb = new Thumbnail();
                            thumb.url = msg.getThumbnailUrl();
                        }
                        downloadThumbnail(thumb);
                        allThumbnails.put(thumb.url, thumb);
                    }
                    // thumbnails no longer referenced are scheduled for removal
                    for (Thumbnail t : thumbnails.values()) {
                        scheduleRemoval(t);
                    }
                    // The cache is persisted before the state check below, so files downloaded in
                    // this pass stay tracked even if stop() arrived during the network work.
                    saveCache(allThumbnails);
                    synchronized (lock) {
                        // Checked again because stop() may have run while fetching; the new config
                        // is then dropped and state stays 2 (or the newer pass applies its own).
                        if (state != 1 || refresher != this) {
                            return;
                        }
                        state = 3;
                        // Builds the active list and file names before the config becomes
                        // reachable through the getters.
                        config.applyCache(allThumbnails);
                        AdConfig oldConfig = DotAdClient.this.config;
                        DotAdClient.this.config = config;
                        // Clearing first keeps at most one pending refresh. Intervals are in
                        // seconds: a refresh of 300 posts after 300000 ms, and 0 or less means no
                        // periodic refresh.
                        handler.removeCallbacks(refreshTask);
                        if (config.getRefreshInterval() > 0) {
                            handler.postDelayed(refreshTask, config.getRefreshInterval() * 1000);
                        }
                        // onReady fires once per start(), because start() resets readyNotified.
                        // setListener() raises it itself when a listener arrives after loading.
                        if (listener != null && !readyNotified) {
                            readyNotified = true;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The field is read again on the handler thread because
                                    // setListener(null) may have run since posting.
                                    if (listener != null) {
                                        listener.onReady();
                                    }
                                }
                            });
                        }
                        // Raised only on a later refresh whose active count differs from the
                        // previous one; the first load reports through onReady instead.
                        if (listener != null && oldConfig != null
                                && oldConfig.getActiveCount() != config.getActiveCount()) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onMessagesChanged();
                                    }
                                }
                            });
                        }
                        handler.removeCallbacks(cycleTask);
                        // Rotation is scheduled only when there are at least two active messages
                        // to switch between.
                        if (config.getChangeInterval() > 0 && config.getActiveCount() > 1) {
                            handler.postDelayed(cycleTask, config.getChangeInterval() * 1000);
                        }
                    }
                    return;
                } catch (Exception e) {
                    // retrySeconds is floored at 10, so with the default of 15 a failed pass waits
                    // 15 s.
                    int interval = retrySeconds;
                    // at least sleep 10 sec.
                    if (interval < 10) {
                        interval = 10;
                    }
                    Log.e("DotAdClient", "Initialize dotAD client fail! retry after " + interval + " sec.", e);
                    try {
                        // stop() interrupts this sleep; the loop then sees state 2 and returns.
                        Thread.sleep(interval * 1000);
                    } catch (InterruptedException e1) {
                        // no-op
                    }
                }
            }
        }
    }

    /**
     * Cache file names to delete on the next loadThumbnailCache(). saveCache() writes them to
     * preferences and empties this set.
     */
    private HashSet<String> staleFiles = new HashSet<String>();
    private SharedPreferences prefs;

    /**
     * Guards state, refresher, config swaps, readyNotified and listener changes between the
     * calling thread and RefreshThread.
     */
    private Object lock = new Object();
    
    private DefaultHttpClient httpClient;
    /**
     * Created on the thread that constructs the client, so that thread needs a Looper. All
     * listener callbacks and timer tasks run on it.
     */
    private Handler handler = new Handler();
    private Context context;
    private String configUrl;
    private String baseUrl;
    private URI configUri;
    private String origin;
    private File cacheDir;
    private DotAdListener listener;
    /**
     * 0 = constructed, 1 = a RefreshThread is running, 2 = stopped during a refresh, 3 = a config
     * has been applied (also kept after stop()).
     */
    private int state;

    /**
     * Combined with filePrefix to give unique cache file names, e.g. "7_0", "7_1" in the seventh
     * client instance.
     */
    private AtomicInteger fileCounter = new AtomicInteger();
    /**
     * Posted after each successful pass. It starts a new pass only from state 3, so a stopped or
     * already refreshing client is left alone.
     */
    private Runnable refreshTask = new Runnable() {
        
        @Override
        public void run() {
            synchronized (lock) {
                if (state == 3) {
                    state = 1;
                    refresher = new RefreshThread();
                    refresher.setDaemon(true);
                    refresher.start();
                }
            }
        }
    };
    private int retrySeconds = 15;
    private AdConfig config;
    private boolean readyNotified;
    private RefreshThread refresher;
    /**
     * Wall-clock time in ms before which the next rotation must not fire. setListener() sets it
     * and cycleTask uses it once; 0 means none.
     */
    long deadline;
    private String filePrefix;
    private Runnable cycleTask = new Runnable() {

        @Override
        public void run() {
            // Runs on the handler thread. A pending deadline pushes the tick back once: a tick 4 s
            // after setListener() with a 10 s change interval is reposted for 6 s.
            if (listener != null) {
                if (deadline > 0) {
                    long dueTime = deadline - System.currentTimeMillis();
                    deadline = 0;
                    if (dueTime > 0) {
                        handler.postDelayed(cycleTask, dueTime);
                        return;
                    }
                }
                listener.onRotate();
            }
            // Rescheduled even with no listener, so rotation keeps its cadence until stop().
            if (config.getChangeInterval() > 0 && config.getActiveCount() > 1) {
                handler.postDelayed(cycleTask, config.getChangeInterval() * 1000);
            }
        }
    };
    private Random random = new Random();

    /**
     * Resolves the thumbnail URL and downloads it into a new cache file. Failures are logged, not
     * thrown. failed is set only for statuses other than 200 and 304, which drops the message from
     * the active list.
     */
    private void downloadThumbnail(Thumbnail thumb) {
        HttpEntity entity = null;
        String url;
        if (thumb.url.charAt(0) == '/') {
            url = origin + thumb.url;
        } else if (thumb.url.startsWith("http")) {
            url = thumb.url;
        } else {
            url = baseUrl + thumb.url;
        }
        HttpGet get = new HttpGet(url);

        try {
            String etag = null;
            // The validator is sent only while the cached file still exists, since a 304 reuses
            // that file.
            if (thumb.etag != null && thumb.fileName != null && new File(cacheDir, thumb.fileName).isFile()) {
                etag = thumb.etag;
            }
            if (etag != null) {
                get.addHeader("If-None-Match", etag);
            }
            HttpResponse response = httpClient.execute(get);
            entity = response.getEntity();
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                InputStream is = entity.getContent();
                // Each 200 writes to a new name rather than overwriting, so the previously
                // recorded file is untouched while downloading.
                File f = new File(cacheDir, filePrefix + fileCounter.getAndIncrement());
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    // a broken download leaves no partial file behind
                    f.delete();
                    throw e;
                } finally {
                    fos.close();
                }
                // The previous file of this thumbnail is queued for deletion on the next load.
                scheduleRemoval(thumb);
                Header etagHeader = response.getFirstHeader("ETag");
                // The file name is always stored; without an ETag the next pass downloads again.
                thumb.etag = etagHeader != null ? etagHeader.getValue() : null;
                thumb.fileName = f.getName();
            } else if (code == HttpStatus.SC_NOT_MODIFIED) {
                // no-op... use cached thumbnail.
            } else {
                thumb.failed = true;
                throw new IOException("Unexpected status code: " + code + "," + response.getStatusLine().getReasonPhrase());
            }
        } catch (Exception e) {
            Log.e("DotAdClient", "Get thumbnail fail, url:"+thumb.url, e);
        } finally {
            if (entity != null) {
                try {
                    // Consuming the entity releases the connection so the client can reuse it.
                    entity.consumeContent();
                } catch (Exception e) {
                    // no-op
                }
            }
        }
    }

    /**
     * Writes the cache as comma-separated "url:etag:fileName" entries with null fields left empty,
     * e.g. "a.png:e1:7_0". The stale set is emptied after the commit.
     */
    private void saveCache(HashMap<String, Thumbnail> thumbnails) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Thumbnail t : thumbnails.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(t.url).append(':');
            if (t.etag != null) {
                sb.append(t.etag);
            }
            sb.append(':');
            if (t.fileName != null) {
                sb.append(t.fileName);
            }
        }
        String thumbsStr = sb.toString();
        sb.setLength(0);
        first = true;
        for (String f : staleFiles) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(f);
        }
        Editor editor = prefs.edit();
        editor.putString("dotAd_thumbnailCache", thumbsStr);
        // With nothing stale the key is left out; loadThumbnailCache() has already removed the
        // previous list.
        if (sb.length() > 0) {
            editor.putString("dotAd_removeFiles", sb.toString());
        }
        editor.commit();
        staleFiles.clear();
    }

    /**
     * A missing "msgs" or a missing required message field throws JSONException and fails the
     * whole pass. Intervals default to 0, which disables refresh or rotation.
     */
    private AdConfig parseConfig(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        AdConfig config = new AdConfig();
        config.setRefreshInterval(obj.optInt("refresh", 0));
        config.setChangeInterval(obj.optInt("change", 0));
        config.setHoldInterval(obj.optInt("hold", 0));
        config.setPreload(obj.optBoolean("preload"));
        config.setListUrl(obj.optString("listUrl", null));
        JSONArray msgs = obj.getJSONArray("msgs");
        AdMessage[] ads = new AdMessage[msgs.length()];
        for (int i = 0; i < ads.length; i++) {
            JSONObject m = msgs.getJSONObject(i);
            AdMessage msg = new AdMessage();
            msg.setId(m.getInt("id"));
            msg.setTitle(m.optString("title"));
            msg.setThumbnailUrl(m.getString("tnUrl"));
            msg.setWidth(m.getInt("w"));
            msg.setMessageUrl(m.getString("msgUrl"));
            msg.setCategoryId(m.optInt("cId"));
            JSONObject appJson = m.optJSONObject("app");
            if (appJson != null) {
                AppInfo app = new AppInfo();
                app.setPackageName(appJson.getString("pkg"));
                app.setClassName(appJson.getString("className"));
                app.setThumbDescUrl(appJson.getString("tnDescUrl"));
                msg.setApp(app);
                // A message whose app is this application shows its description thumbnail instead;
                // the swapped URL is also its cache key.
                if (context.getPackageName().equals(app.getPackageName())) {
                    msg.setThumbnailUrl(app.getThumbDescUrl());
                }
            }
            ads[i] = msg;
        }
        config.setMessages(ads);
        return config;
    }

    /**
     * The old file moves to the deletion list and is cleared from the thumbnail, so it is no
     * longer saved as this thumbnail's file.
     */
    private void scheduleRemoval(Thumbnail thumb) {
        if (thumb.fileName != null) {
            staleFiles.add(thumb.fileName);
            thumb.fileName = null;
        }
    }

    /**
     * Deletes the files queued by the previous saveCache() and clears that list before reading the
     * cache. Entries split at their last two ':' (a URL may hold ':' itself), and only those with
     * three parts are kept. String.split drops trailing empty strings, so an entry with no file
     * name has two parts and is skipped.
     */
    private HashMap<String, Thumbnail> loadThumbnailCache() {
        String removeFiles = prefs.getString("dotAd_removeFiles", null);
        if (removeFiles != null) {
            String[] files = removeFiles.split(",");
            for (int i = 0; i < files.length; i++) {
                new File(cacheDir, files[i]).delete();
            }
        }
        Editor editor = prefs.edit();
        editor.remove("dotAd_removeFiles");
        editor.commit();

        HashMap<String, Thumbnail> thumbs = new HashMap<String, Thumbnail>();
        String thumbsStr = prefs.getString("dotAd_thumbnailCache", null);
        if (thumbsStr != null) {
            String[] thumbStrs = thumbsStr.split(",");
            for (int i = 0; i < thumbStrs.length; i++) {
                String[] thumbPair = thumbStrs[i].split(":(?=[^:]*(?::[^:]*)?$)");
                if (thumbPair.length == 3) {
                    Thumbnail t = new Thumbnail();
                    t.url = thumbPair[0];
                    // an empty etag was saved for a download without one
                    t.etag = thumbPair[1].length() > 0 ? thumbPair[1] : null;
                    t.fileName = thumbPair[2];
                    thumbs.put(t.url, t);
                }
            }
        }
        return thumbs;
    }

    /**
     * The stored ETag is used only when it was saved for the same config URL and the "metadata"
     * file exists, so a 304 has a body to read. On 200 the body is parsed before it is written, so
     * unparsable JSON does not replace the cached copy. Other statuses throw IOException.
     */
    private AdConfig fetchConfig() throws IOException, JSONException {
        FileReader fr = null;
        FileWriter fw = null;
        HttpGet get = new HttpGet(configUri);
        File cacheFile = new File(cacheDir, "metadata");
        String etag = null;
        String data;
        // stored as "<configUrl>,<etag>"
        String etagData = prefs.getString("dotad_etag_metadata", null);
        if (etagData != null) {
            int commaPos = etagData.indexOf(',');
            // commaPos > 0 also rejects an entry with an empty URL part.
            if (commaPos > 0) {
                String url = etagData.substring(0, commaPos);
                if (configUrl.equals(url) && cacheFile.isFile()) {
                    etag = etagData.substring(commaPos + 1);
                }
            }
        }
        HttpEntity entity = null;
        try {
            if (etag != null) {
                get.addHeader("If-None-Match", etag);
            }
            HttpResponse response = httpClient.execute(get);
            entity = response.getEntity();
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                InputStream is = entity.getContent();
                AdConfig config;
                try {
                    StringWriter sw = new StringWriter();
                    char[] buf = new char[1024];
                    int len;
                    Reader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    while ((len = r.read(buf)) != -1) {
                        sw.write(buf, 0, len);
                    }
                    data = sw.toString();
                    config = parseConfig(data);
                    fw = new FileWriter(cacheFile);
                    fw.write(data);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fw != null) {
                        fw.close();
                    }
                }

                Header etagHeader = response.getFirstHeader("ETag");
                if (etagHeader != null) {
                    data = etagHeader.getValue();
                    Editor editor = prefs.edit();
                    editor.putString("dotad_etag_metadata", configUrl + "," + data);
                    editor.commit();
                } else {
                    Log.w("DotAdClient", "ETag is not found in response header");
                }
                return config;
            } else if (code == HttpStatus.SC_NOT_MODIFIED) {
                try {
                    fr = new FileReader(cacheFile);
                    StringWriter sw = new StringWriter();
                    char[] buf = new char[1024];
                    int len;
                    Reader r = new BufferedReader(fr);
                    while ((len = r.read(buf)) != -1) {
                        sw.write(buf, 0, len);
                    }
                    String sData = sw.toString();
                    AdConfig config = parseConfig(sData);
                    // mark from cache
                    config.setFromCache(true);
                    return config;
                } catch (Exception e) {
                    // Deleting the file makes the next attempt skip If-None-Match and fetch the
                    // full body.
                    cacheFile.delete();
                    throw e;
                } finally {
                    if (fr != null) {
                        fr.close();
                    }
                }
            } else {
                throw new IOException("Unexpected status code: " + code + ","
                        + response.getStatusLine().getReasonPhrase());
            }
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (Exception e) {
                    // no-op
                }
            }
        }
    }

    /**
     * Create a dotAD client. It will setup HTTP connection parameters
     * and the cache folder.
     * 
     * @param context
     *            The context, will be used by dotAD client to store cache meta data
     *            and cache folder.
     */
    public DotAdClient(Context context) {
        this.context = context;
        cacheDir = context.getDir("dotAd", Context.MODE_PRIVATE);
        // setup Http connection
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // 10 s for both connecting and reading.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        httpClient = new DefaultHttpClient(params);
        // generate file prefix
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The count grows with each construction, so new file names differ from earlier instances
        // even though fileCounter restarts at 0. The third instance writes "3_0", "3_1", and so
        // on.
        int startCount = prefs.getInt("dotad_start_count", 0) + 1;
        Editor editor = prefs.edit();
        editor.putInt("dotad_start_count", startCount);
        editor.commit();
        filePrefix = startCount + "_";
        state = 0;
        readyNotified = false;
    }

    /**
     * Get thumbnail by index, lowest index is 0.
     * 
     * @param index the index will be {0..n}, where n is {@link #getMessageCount()}-1
     * @return absolute path of the thumbnail
     */
    public String getThumbnailPath(int index) {
        // Returns null before the first config or for an index past the active list.
        if (config != null) {
            String tn = config.getFileName(index);
            if (tn != null) {
                return cacheDir.getAbsolutePath() + "/" + tn;
            }
        }
        return null;
    }

    /**
     * Stop the client. A running refresh is interrupted and scheduled rotation
     * and refresh are cancelled. Cached thumbnails are kept.
     * This method will return immediately.
     */
    public void stop() {
        synchronized (lock) {
            // Only a running refresh moves to 2. A loaded client stays at 3 with its timers
            // cancelled, which resume() restarts.
            if (state == 1) {
                state = 2;
                refresher.interrupt();
            }
            handler.removeCallbacks(cycleTask);
            handler.removeCallbacks(refreshTask);
            deadline = 0;
        }
    }

    /**
     * Set dotAD client listener. Listener is allowed to be null, so the
     * notification will be discarded. To stop the listener, call setListener(null).
     * 
     * @param listener
     *            a listener for receiving events from dotAD client.
     */
    public void setListener(final DotAdListener listener) {
        synchronized (lock) {
            this.listener = listener;
            // A listener added after loading gets onReady at once. The next rotation is held back
            // a full change interval, so the current message stays up that long.
            if (listener != null && state == 3) {
                readyNotified = true;
                if (config.getChangeInterval() > 0) {
                    deadline = System.currentTimeMillis() + config.getChangeInterval() * 1000;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Uses the captured parameter, so this fires even if the field has changed
                        // since.
                        listener.onReady();
                    }
                });
            }
        }
    }

    /**
     * Start the dotAD client with a configuration URL. Relative thumbnail and
     * link URLs are resolved against it.
     * 
     * @param configurationUrl
     *            the ad configuration URL
     */
    public void start(String configurationUrl) {
        synchronized (lock) {
            configUrl = configurationUrl;
            baseUrl = configUrl.substring(0, configUrl.lastIndexOf('/') + 1);
            configUri = URI.create(configurationUrl);
            origin = configUri.getScheme() + "://" + configUri.getAuthority();
            // While a refresh runs only the URLs are replaced. From any other state a new pass
            // starts and onReady will fire again.
            if (state != 1) {
                readyNotified = false;
                state = 1;
                refresher = new RefreshThread();
                refresher.setDaemon(true);
                refresher.start();
            }
        }
    }

    /**
     * Get link URL by index, lowest index is 0.
     * 
     * @param index the index will be {0..n}, where n is {@link #getMessageCount()}-1
     * @return link URL to the advertisement message.
     */
    public String getLinkUrl(int index) {
        String url;
        if (config != null && (url = config.getLinkUrl(index)) != null) {
            // Unlike thumbnails, a link counts as absolute when it contains ':' anywhere;
            // otherwise it resolves like a thumbnail URL.
            if (url.charAt(0) == '/') {
                return origin + url;
            }
            if (url.indexOf(":") == -1) {
                return baseUrl + url;
            }
            return url;
        }
        return null;
    }

    /**
     * Resume client from stopped state. If the client is already initialized,
     * the rotation and refresh timers are restarted.
     */
    public void resume() {
        synchronized (lock) {
            // From 2 a fresh refresh pass starts, and from 3 both timers restart with full
            // intervals. States 0 and 1 are left unchanged.
            if (state == 2) {
                state = 1;
                refresher = new RefreshThread();
                refresher.setDaemon(true);
                refresher.start();
            } else if (state == 3) {
                handler.removeCallbacks(cycleTask);
                deadline = 0;
                if (config.getChangeInterval() > 0) {
                    handler.postDelayed(cycleTask, config.getChangeInterval() * 1000);
                }
                handler.removeCallbacks(refreshTask);
                if (config.getRefreshInterval() > 0) {
                    handler.postDelayed(refreshTask, config.getRefreshInterval() * 1000);
                }
            }
        }
    }

    /**
     * Get the total message count. the max index will be
     * {@link #getMessageCount()}-1, and the minimum index will be 0. 0 will be
     * returned if no advertisement message is available.
     * 
     * @return message count
     */
    public int getMessageCount() {
        return config != null ? config.getActiveCount() : 0;
    }

    /**
     * Get message title by index.
     * 
     * @param index
     *            the index will be {0..n}, where n is
     *            {@link #getMessageCount()}-1
     * @return message title. null if message is not available.
     */
    public String getTitle(int index) {
        return config != null ? config.getTitle(index) : null;
    }

    /**
     * Get message by index.
     * 
     * @param index
     *            the index will be {0..n}, where n is
     *            {@link #getMessageCount()}-1
     * @return a message instance. null if message is not available.
     */
    public AdMessage getMessage(int index) {
        return config != null ? config.getMessage(index) : null;
    }
}
