/*
 * Background playback service that owns a single MediaPlayer and the foreground player
 * notification. Commands arrive three ways: start intents from the static helpers and the
 * notification buttons, handled in onStartCommand; direct calls from bound clients through
 * MusicServiceBinder; and MediaPlayer callbacks. The current track, the last track and the
 * playlist live in the shared PlaylistHolder, which this service updates as it plays, pauses and
 * stops. State goes out as "music" broadcasts: MP_PREPARING on requests, MP_PREPARED when playback
 * starts, MP_STOP on stop, and MP_TICK positions every 10 ms while a client is bound. Pausing and
 * seeking act only on a player that playMusic has created.
 */
package ru.syvitro.playerforvk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.activity.PlayerActivity;
import ru.syvitro.playerforvk.cons.Constant;
import ru.syvitro.playerforvk.helper.Event;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.model.MusicItem;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = MusicService.class.getSimpleName();
    /**
     * Seek steps in milliseconds; the backward step also sets how far into a track playPrevious
     * restarts it instead of changing track.
     */
    private final int SEEK_TIME_FORWARD = 2000;
    private final int SEEK_TIME_BACKWARD = 3000;
    /**
     * Read by the ticker's Timer thread as well as the main thread, hence volatile; null before
     * the first playMusic and after releaseMP.
     */
    private volatile MediaPlayer mediaPlayer = null;
    /**
     * Repeat flag, seeded from the "repeat" preference in onCreate; when true, onCompletion
     * replays the current track instead of advancing.
     */
    private boolean isLooping;
    /**
     * True only after pauseMusic paused a playing track; onStartCommand combines it with the track
     * id to choose resume over restart.
     */
    private boolean isPaused = false;
    /**
     * Set from playMusic until onPrepared, or until a prepare that cannot start. While it is set,
     * pause and resume do nothing and position reads return 0 unless the player is playing.
     */
    private boolean isLoading = false;
    private Binder mBinder = new MusicServiceBinder();
    private Intent durIntent;
    private int currentPlaying;
    private TaskStackBuilder tStackBuilder;
    private PlaylistHolder playlistHolder;
    private Event event;
    private MusicItem item;
    private MusicItem next;
    private MusicItem prev;
    private Intent response;
    private Intent notifIntent;
    private NotificationCompat.Builder builder;
    private Notification notif;
    private PendingIntent result;
    private PendingIntent pPrevIntent;
    private PendingIntent pPlayIntent;
    private PendingIntent pNextIntent;
    private PendingIntent pCloseIntent;
    private Intent prevIntent;
    private Intent playIntent;
    private Intent nextIntent;
    private Intent closeIntent;
    private Timer timer;
    private TimerTask tTask;
    /**
     * Delay before prepareAsync; replaced on every playMusic so only the latest request prepares.
     */
    private CountDownTimer cdt = null;

    /**
     * Sends an MP_PLAY start command with the track; its action "startforeground" matches none of
     * the action branches in onStartCommand, so only the COMMAND extra is acted on.
     */
    public static void startMusicService(Context context, MusicItem musicItem) {
        Log.e(TAG, "Start Media Service");
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("COMMAND", Event.MP_PLAY);
        intent.putExtra("ITEM", musicItem);
        intent.setAction("startforeground");
        context.startService(intent);
    }

    /**
     * Sends MP_PAUSE, which pauses a playing track or, if nothing is playing, shuts the service
     * down.
     */
    public static void pauseMusicService(Context context) {
        Log.e(TAG, "Pause Media Service");
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("COMMAND", Event.MP_PAUSE);
        intent.setAction("stopforeground");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // Restores the persisted repeat and shuffle settings; shuffle is kept in PlaylistHolder,
        // repeat in this service.
        isLooping = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("repeat", false);
        setShuffleMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("shuffle", false));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent);
        if (intent != null) {
            // Intents with extras come from the static helpers and the notification's close
            // button; a missing COMMAND leaves event null, and the resulting exception is caught
            // and printed.
            if (intent.getExtras() != null) {
                try {
                    event = (Event) intent.getSerializableExtra("COMMAND");
                    item = intent.getParcelableExtra("ITEM");

                    if (event.equals(Event.MP_PLAY)) {
                        // Play on the paused track resumes from the paused position; any other
                        // track, or one that is not paused, starts from the beginning. Example:
                        // paused on id 7, MP_PLAY for id 7 resumes, for id 8 plays id 8.
                        if (isPaused && item.get_id() == PlaylistHolder.getInstance().getLastPlaying().get_id()) {
                            resumeMusic();
                        } else {
                            playMusic(item);
                        }
                    } else if (event.equals(Event.MP_STOP)) {
                        killMusicService();
                    } else if (event.equals(Event.MP_PAUSE)) {
                        // A playing track is paused; otherwise the pause request ends the service
                        // altogether.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pauseMusic();
                        } else {
                            killMusicService();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Notification buttons carry only an action; "play" toggles between pause and resume
            // based on the live player state.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("prev")) {
                    playPrevious();
                } else if (intent.getAction().equals("play")) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pauseMusic();
                    } else {
                        resumeMusic();
                    }
                } else if (intent.getAction().equals("next")) {
                    playNext();
                }
            }
        }
        // Every start command, whatever it did, answers with MP_PREPARING and whether the player
        // is playing, so receivers learn the current play state.
        response = new Intent("music").putExtra("service_command", Event.MP_PREPARING);
        if (mediaPlayer != null) {
            response.putExtra("EX_IS_PLAYING", mediaPlayer.isPlaying());
        } else {
            response.putExtra("EX_IS_PLAYING", false);
        }
        sendBroadcast(response);
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Order: remove the foreground notification, stop playback and broadcast MP_STOP, then
     * stopSelf, after which onDestroy, once no client is bound, releases the player.
     */
    private void killMusicService() {
        stopForeground(true);
        stopMusic();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives a newly bound client the track to show (the playing one first, else the last
        // played) and the pause state, then starts position ticks for it.
        response = new Intent("music").putExtra("service_command", Event.MP_PREPARING).putExtra("EX_IS_PAUSED", isPaused);
        try {
            if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                Log.d(TAG, "onBind: getItemPlaying");
                response.putExtra("ITEM", PlaylistHolder.getInstance().getItemPlaying());
            } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                Log.d(TAG, "onBind: getLastPlaying");
                response.putExtra("ITEM", PlaylistHolder.getInstance().getLastPlaying());
            }
            sendBroadcast(response);
            startPositionTicker();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBinder;
    }

    /**
     * Same announcement as onBind; this path is taken because onUnbind returns true.
     */
    @Override
    public void onRebind(Intent intent) {
        response = new Intent("music").putExtra("service_command", Event.MP_PREPARING).putExtra("EX_IS_PAUSED", isPaused);
        if (PlaylistHolder.getInstance().getItemPlaying() != null) {
            Log.d(TAG, "onReBind: getItemPlaying");
            response.putExtra("ITEM", PlaylistHolder.getInstance().getItemPlaying());
        } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
            Log.d(TAG, "onReBind: getLastPlaying");
            response.putExtra("ITEM", PlaylistHolder.getInstance().getLastPlaying());
        }
        sendBroadcast(response);
        startPositionTicker();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        finishTimer();
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again; ticks stop while no client is bound.
        return true;
    }

    // Broadcast the current playback position every 10 ms
    private void startPositionTicker() {
        // Any earlier timer is cancelled first, so at most one ticker broadcasts at a time.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                durIntent = new Intent("music");
                // Runs on the Timer's own thread; getCurrentPosition is synchronized, as are the
                // seek methods, so these reads and the seeks do not interleave.
                durIntent.putExtra("service_command", Event.MP_TICK).putExtra("PROG_MILLIS", getCurrentPosition());
                sendBroadcast(durIntent);
            }
        };
        timer.schedule(tTask, 0, 10);
    }

    // Stop timer
    private void finishTimer() {
        Log.d(TAG, "finishTimer");
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so startPositionTicker always creates a new
            // one.
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDestroy() {
        // releaseMP also cancels the position ticker before the player is released.
        releaseMP();
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops playback and the service.
        killMusicService();
    }

    public void playMusic(final MusicItem item) {
        try {
            File dir = this.getCacheDir();
            // The cache directory is emptied before every track; a failure here is printed and
            // does not block playback.
            Helper.deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // isLoading blocks pause, resume and position reads until onPrepared; isPaused clears
        // because a new track is not paused.
        isLoading = true;
        isPaused = false;
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        // reset returns a reused player to the idle state, which setDataSource requires; a fresh
        // player is already idle.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (item != null) {
            try {
                PlaylistHolder.getInstance().setItemPlaying(item);
                // An empty uri selects streaming from the url; without network, or with a null
                // url, no data source is set and the later prepareAsync throws.
                if (item.getUri().equals("")) {
                    Log.e(TAG, "Play from url");
                    if (Helper.getInstance(getApplicationContext()).isNetworkReady()) {
                        if (item.getUrl() != null) {
                            mediaPlayer.setDataSource(item.getUrl());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "Play from uri: " + item.getUri());
                    mediaPlayer.setDataSource(item.getUri());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mediaPlayer.setOnPreparedListener(MusicService.this);
        mediaPlayer.setOnCompletionListener(MusicService.this);
        mediaPlayer.setOnErrorListener(MusicService.this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (cdt != null) {
            cdt.cancel();
            cdt = null;
        }
        // Waits 999 ms, with a single tick, before preparing; a new playMusic in that window
        // cancels this timer, so quick skips prepare only the last track. Example: next pressed at
        // 0 ms and at 400 ms prepares only the second track, at about 1399 ms.
        cdt = new CountDownTimer(999, 999) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (mediaPlayer != null) {
                    try {
                        // Asynchronous prepare; success arrives in onPrepared, which starts
                        // playback.
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No data source was set, so nothing loads: the track shows as stopped.
                        isLoading = false;
                        stopMusic();
                        setNotification(null, item.getArtist(), item.getTitle(), false);
                    }
                }
            }
        }.start();

        // The notification shows the pause icon at once, while the track is still loading; the
        // broadcast tells clients which track is loading.
        setNotification(item.getImage(), item.getArtist(), item.getTitle(), true);
        response = new Intent("music").putExtra("service_command", Event.MP_PREPARING)
                .putExtra("ITEM", item).putExtra("EX_IS_PAUSED", isPaused);
        sendBroadcast(response);
    }

    public void pauseMusic() {
        MusicItem lastPlayingItem = PlaylistHolder.getInstance().getLastPlaying();
        // A track still loading has not started, so pausing is refused; on success the
        // notification switches to the play icon.
        if (mediaPlayer != null && mediaPlayer.isPlaying() && !isLoading) {
            mediaPlayer.pause();
            isPaused = true;
            PlaylistHolder.getInstance().setStopped();
            setNotification(null, lastPlayingItem.getArtist(), lastPlayingItem.getTitle(), false);
        }
    }

    public void resumeMusic() {
        try {
            MusicItem lastPlayingItem = PlaylistHolder.getInstance().getLastPlaying();
            // A released or never-created player restarts the last track from the beginning
            // through playMusic.
            if (mediaPlayer == null) {
                if (lastPlayingItem != null)
                    playMusic(lastPlayingItem);
            } else if (isPaused && !isLoading) {
                PlaylistHolder.getInstance().setItemPlaying(lastPlayingItem);
                mediaPlayer.start();
                isPaused = false;
                setNotification(null, lastPlayingItem.getArtist(), lastPlayingItem.getTitle(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            // stop is called only while playing, but MP_STOP is broadcast and the holder marked
            // stopped whenever a player exists.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            response = new Intent("music").putExtra("service_command", Event.MP_STOP);
            sendBroadcast(response);
            PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
            if (playlistHolder != null) {
                playlistHolder.setStopped();
            }
        }
    }

    public void releaseMP() {
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.release();
                // Nulling the field makes a later resumeMusic go through playMusic and makes
                // position reads return 0.
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void seekForward() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Only a playing track seeks. Example: at 179000 ms of a 180000 ms track, 179000 +
            // 2000 = 181000 is not below the duration, so the seek goes to 180000.
            int duration = mediaPlayer.getDuration();
            int position = mediaPlayer.getCurrentPosition();
            position += SEEK_TIME_FORWARD;
            if (position < duration) {
                mediaPlayer.seekTo(position);
            } else {
                mediaPlayer.seekTo(duration);
            }
        }
    }

    public synchronized void seekBack() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Example: at 2500 ms, 2500 - 3000 = -500, so the seek clamps to 0.
            int position = mediaPlayer.getCurrentPosition();
            position -= SEEK_TIME_BACKWARD;
            if (position > 0) {
                mediaPlayer.seekTo(position);
            } else {
                mediaPlayer.seekTo(0);
            }
        }
    }

    public void setShuffleMode(boolean isShuffle) {
        if (PlaylistHolder.getInstance() != null) {
            PlaylistHolder.getInstance().setShuffleMode(isShuffle);
        }
    }

    public void setRepeatMode(boolean isRepeat) {
        isLooping = isRepeat;
    }

    public boolean playNext() {
        boolean played = false;
        playlistHolder = PlaylistHolder.getInstance();
        // Returns false and plays nothing when the list is empty; otherwise the next index wraps.
        // Example: 5 tracks, current index 4, 5 is not below 5, so index 0 plays.
        if (playlistHolder != null && playlistHolder.getPlaylist().size() != 0) {
            currentPlaying = playlistHolder.getCurrentPlaying();

            if (currentPlaying + 1 < playlistHolder.getPlaylist().size()) {
                next = playlistHolder.getPlaylist().get(currentPlaying + 1);
            } else {
                next = playlistHolder.getPlaylist().get(0);
            }
            playMusic(next);
            played = true;
        }
        return played;
    }

    public void playHere(int progress) {
        Log.e(TAG, "playHere: " + progress);
        if (mediaPlayer != null) {
            // Seeks whether playing or paused; progress is in milliseconds, as MediaPlayer.seekTo
            // expects.
            mediaPlayer.seekTo(progress);
        }
    }

    public boolean playPrevious() {
        boolean played = false;
        Log.d(TAG, "playPrevious: ");
        // More than 3000 ms into the track restarts it; earlier presses go to the previous track.
        // Example: at 5000 ms seek to 0, at 2000 ms previous track. getCurrentPosition gives 0
        // while loading, so a press then always changes track.
        if (getCurrentPosition() > SEEK_TIME_BACKWARD) {
            mediaPlayer.seekTo(0);
        } else {
            playlistHolder = PlaylistHolder.getInstance();
            Log.e("SIZE", String.valueOf(playlistHolder.getPlaylist().size()));
            if (playlistHolder != null && playlistHolder.getPlaylist().size() != 0) {
                currentPlaying = playlistHolder.getCurrentPlaying();
                Log.e("CURRENT", String.valueOf(currentPlaying));
                // Index 0 wraps to the last track.
                if (currentPlaying - 1 >= 0) {
                    prev = playlistHolder.getPlaylist().get(currentPlaying - 1);
                } else {
                    prev = playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size() - 1);
                }
                Log.e("PREV", String.valueOf(prev));

                // An empty url plays without a network check; otherwise the network must be ready,
                // else only a toast is shown. played is true in both cases once the list is
                // non-empty.
                if (prev.getUrl().equals("")) {
                    playMusic(prev);
                } else {
                    if (Helper.getInstance(getApplicationContext()).isNetworkReady()) {
                        playMusic(prev);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
                    }
                }
                played = true;
            }
        }
        return played;
    }

    public synchronized int getCurrentPosition() {
        // Live position while playing, or while paused after loading; 0 when there is no player,
        // while loading, or when stopped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        } else if (mediaPlayer != null && isPaused && !isLoading) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    private void setNotification(String image, String artist, String title, boolean isPlaying) {

        // Rebuilt from scratch on each call from the status_bar layout, which holds title, artist
        // and four buttons.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
        views.setTextColor(R.id.title_status, Color.DKGRAY);
        views.setTextColor(R.id.artist_status, Color.DKGRAY);
        views.setInt(R.id.status_bar, "setBackgroundColor", Color.TRANSPARENT);

        // Each button is a PendingIntent back into onStartCommand; prev, play and next are told
        // apart by action, close by its MP_STOP extra. All use request code 0, but their differing
        // actions keep the PendingIntents distinct.
        prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction("prev");
        pPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        playIntent = new Intent(this, MusicService.class);
        playIntent.setAction("play");
        pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction("next");
        pNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        closeIntent = new Intent(this, MusicService.class);
        closeIntent.putExtra("COMMAND", Event.MP_STOP);
        pCloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        views.setOnClickPendingIntent(R.id.sb_play, pPlayIntent);
        views.setOnClickPendingIntent(R.id.sb_next, pNextIntent);
        views.setOnClickPendingIntent(R.id.sb_previous, pPrevIntent);
        views.setOnClickPendingIntent(R.id.sb_close, pCloseIntent);

        // The play button shows the pause icon while playing and the play icon otherwise.
        if (isPlaying) {
            views.setImageViewResource(R.id.sb_play, R.drawable.notif_pause);
        } else {
            views.setImageViewResource(R.id.sb_play, R.drawable.notif_play);
        }
        if (artist != null) {
            views.setTextViewText(R.id.artist_status, artist);
            views.setTextColor(R.id.artist_status, ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        }
        if (title != null) {
            views.setTextViewText(R.id.title_status, title);
            views.setTextColor(R.id.title_status, ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        }

        notifIntent = new Intent(this, PlayerActivity.class);
        notifIntent.setAction("main");
        builder = new NotificationCompat.Builder(this, Constant.NOTIFICATION_PLAYER_CHANNEL_ID);
        // TaskStackBuilder adds PlayerActivity's declared parent stack, so back from a tapped
        // notification leads to the parent rather than out of the app.
        tStackBuilder = TaskStackBuilder.create(this);
        tStackBuilder.addParentStack(PlayerActivity.class);
        tStackBuilder.addNextIntent(notifIntent);
        result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(result);
        builder.setSmallIcon(R.drawable.note);
        builder.setContent(views);
        notif = builder.build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the builder's. IMPORTANCE_LOW posts without sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Constant.NOTIFICATION_PLAYER_CHANNEL_ID, Constant.NOTIFICATION_CHANNEL_NAME, importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // A fixed id, so each call replaces the previous notification and keeps the service in
        // the foreground.
        startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared: ");
        // Playback starts as soon as preparation completes. isLoading clears here.
        mp.start();
        isLoading = false;
        response = new Intent("music");
        response.putExtra("service_command", Event.MP_PREPARED);
        // Announces that playback has actually started.
        sendBroadcast(response);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion: ");
        // Without repeat the next track plays, wrapping to the first; with repeat the same track
        // replays, a streamed one only when the network is ready.
        if (!isLooping) {
            playNext();
        } else {
            if (PlaylistHolder.getInstance().getItemPlaying() != null && PlaylistHolder.getInstance().getItemPlaying().getUrl().equals("")) {
                playMusic(PlaylistHolder.getInstance().getItemPlaying());
            } else if (Helper.getInstance(getApplicationContext()).isNetworkReady()) {
                playMusic(PlaylistHolder.getInstance().getItemPlaying());
            } else {
                Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which advances or repeats.
        return false;
    }

    /**
     * Lets a client in the same process call the service's public methods directly after binding.
     */
    public class MusicServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

}
