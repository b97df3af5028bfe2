package com.lantelix.android.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lantelix.itsgood.AppResources.ResourceIds;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

public class SequencePlayer {

    private Context context;
    private EventHandler eventHandler;
    private PlaybackListener listener;

    private boolean released;
    private final CountDownLatch ready = new CountDownLatch(1);

    public SequencePlayer(Context context) {
        this.context = context;
        eventHandler = new EventHandler();
        new PlayerThread().start();
        // play and stop go through the player thread's handler: wait until it is there
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the player thread and releases both players; play and stop do nothing after it. */
    public void release() {
        released = true;
        looper.quit();
    }

    public void stop() {
        if (playHandler != null && !released) {
            Message m = playHandler.obtainMessage(2);
            playHandler.sendMessage(m);
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void play(String seq) {
        if (playHandler != null && !released) {
            Message m = playHandler.obtainMessage(1, seq);
            playHandler.sendMessage(m);
        }
    }

    private PlayHandler playHandler;

    private class PlayHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                case 1:
                    startPlaylist((String) message.obj);
                    break;

                case 2:
                    stopPlayback();
                    break;
            }
        }
    }

    private void loadTrack(Track track) {

        try {

            AssetFileDescriptor desc = context.getResources().openRawResourceFd(this.resIds[track.resIndex]);
            MediaPlayer player = players[track.playerIndex];
            try {
                player.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
            } finally {
                desc.close();
            }

            current = track;
            player.prepareAsync();
        } catch (Exception ex) {

            // reset to terminated state
            players[0].reset();
            players[1].reset();
            stopped = true;
            playing = false;
            resIds = null;

            if (listener != null) {
                PlaybackResult r = new PlaybackResult();
                r.type = PLAYBACK_ERROR;
                r.elapsedMillis = System.currentTimeMillis() - startTime;
                r.trackName = currentName;
                r.error = ex.getMessage();
                Message m = eventHandler.obtainMessage(3, r);
                eventHandler.sendMessage(m);
            }
            currentName = null;
        }
    }

    private void startPlaylist(String playlist) {

        if (playing) {
            stopPlayback();
            play(playlist); // restart
        } else {

            // comma-separated field names of raw resource ids
            String[] names = playlist.split(",");
            int[] ids = new int[names.length];

            try {
                for (int i = 0; i < names.length; i++) {
                    Field field = ResourceIds.class.getField(names[i]);
                    ids[i] = field.getInt(null);
                }
            } catch (Exception ex) {

                if (listener != null) {
                    PlaybackResult r = new PlaybackResult();
                    r.type = PLAYBACK_ERROR;
                    r.elapsedMillis = 0;
                    r.trackName = currentName;
                    r.error = ex.getMessage();
                    Message m = eventHandler.obtainMessage(3, r);
                    eventHandler.sendMessage(m);
                }

                return;
            }

            players[0].reset();
            players[1].reset();
            playing = true;
            stopped = false;
            resIds = ids;
            currentName = playlist;
            prepared = false;

            Track t = new Track();
            t.resIndex = 0;
            t.playerIndex = 0;
            startTime = System.currentTimeMillis();
            loadTrack(t);
        }
    }

    private void stopPlayback() {

        if (playing) {

            if (listener != null) {
                PlaybackResult r = new PlaybackResult();
                r.type = PLAYBACK_TERMINATED;
                r.elapsedMillis = System.currentTimeMillis() - startTime;
                r.trackName = currentName;
                Message m = eventHandler.obtainMessage(3, r);
                eventHandler.sendMessage(m);
            }

            players[0].reset();
            players[1].reset();
            stopped = true;
            playing = false;
            resIds = null;
            currentName = null;
        }
    }

    class PlayerThread extends Thread {

        @Override
        public void run() {

            Looper.prepare();
            looper = Looper.myLooper();
            playHandler = new PlayHandler();

            // two players alternate so the next track is prepared while the current one plays
            players = new MediaPlayer[2];

            MediaPlayer p = new MediaPlayer();
            p.setOnCompletionListener(completionListener);
            p.setOnPreparedListener(preparedListener);
            p.setOnErrorListener(errorListener);
            players[0] = p;

            p = new MediaPlayer();
            p.setOnCompletionListener(completionListener);
            p.setOnPreparedListener(preparedListener);
            p.setOnErrorListener(errorListener);
            players[1] = p;
            ready.countDown();

            Looper.loop();
            players[0].release();
            players[1].release();
        }
    }

    private class Track {
        char state; // PLAYER_PREPARED once prepared while the other player is still playing
        int resIndex;
        int playerIndex;
    }

    private MediaPlayer[] players;
    private Looper looper;
    private boolean prepared;
    private Track current;
    private int[] resIds;
    private String currentName;
    private long startTime;

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer p) {

            p.reset();

            if (!stopped) {

                if (current != null) {

                    if (current.state >= PLAYER_PREPARED) {

                        if (current.state == PLAYER_PREPARED) {

                            p = players[current.playerIndex];
                            prepared = true;
                            p.start();
                        }

                        int resIndex = current.resIndex + 1;

                        if (resIndex < resIds.length) {
                            Track next = new Track();
                            next.resIndex = resIndex;
                            next.playerIndex = 1 - current.playerIndex;
                            loadTrack(next);
                        } else {
                            current = null;
                        }
                    } else {
                        prepared = false;
                    }
                } else {

                    playing = false;
                    resIds = null;

                    if (listener != null) {
                        PlaybackResult r = new PlaybackResult();
                        r.type = PLAYBACK_SUCCESS;
                        r.elapsedMillis = System.currentTimeMillis() - startTime;
                        r.trackName = currentName;
                        Message m = eventHandler.obtainMessage(3, r);
                        eventHandler.sendMessage(m);
                    }
                }
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer p) {

            if (!stopped) {

                if (prepared) {
                    current.state = PLAYER_PREPARED;
                } else {
                    p = players[current.playerIndex];
                    prepared = true;
                    p.start();

                    int resIndex = current.resIndex + 1;
                    if (resIndex < resIds.length) {
                        Track next = new Track();
                        next.resIndex = resIndex;
                        next.playerIndex = 1 - current.playerIndex;
                        loadTrack(next);
                    } else {
                        current = null;
                    }
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer p, int what, int extra) {

            Log.i("onError", what + ":" + extra);
            return false;
        }
    };

    private boolean stopped;
    private boolean playing;

    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                case 3:
                    if (listener != null) {
                        listener.onResult((PlaybackResult) message.obj);
                    }
                    break;
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public class PlaybackResult {
        private int type;
        private long elapsedMillis;
        private String trackName;
        private String error;

        public int getType() {
            return type;
        }

        @Override
        public String toString() {

            StringBuilder s = new StringBuilder();

            switch (type) {

                case PLAYBACK_SUCCESS:
                    s.append("Success").append(", ");
                    break;

                case PLAYBACK_TERMINATED:
                    s.append("Terminated").append(", ");
                    break;

                case PLAYBACK_ERROR:
                    s.append("Error").append(" (").append(error).append("), ");
                    break;
            }

            s.append(elapsedMillis);
            return s.toString();
        }
    }

    public interface PlaybackListener {

        void onResult(PlaybackResult result);
    }

    private static final char PLAYER_PREPARED = '\u0001';

    private static final int PLAYBACK_SUCCESS = 1;
    private static final int PLAYBACK_TERMINATED = 2;
    private static final int PLAYBACK_ERROR = 3;
}
