/*
 * Runs an audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService. The play/pause buttons, seek bar
 * and time labels mirror that service's state. Loading and expansion happen in a separate
 * playlist-manager service, whose broadcasts PlaylistManagerReceiver turns into a new Playlist
 * that is then synced to the audio service. Binding and the registration of all three receivers
 * happen in onStart and are undone in onStop. Setting a track as ringtone, notification or alarm
 * sound runs through a write-settings step and then a storage-permission step, with the choice
 * carried in pendingType and pendingIndex.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and the list adapter's item-click
 * and context-menu listener. Row taps therefore reach playTrack, and long presses reach
 * onItemContextMenu and onContextItemSelected.
 */
public class Audio160739 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only acts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every action is dropped unless audioService and playlist are both set and the
            // service holds this same playlist. Broadcasts sent before the service connects, or
            // about another playlist, leave this screen unchanged.
            if (isPlayingThisPlaylist()) {

                if ("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent
                            .getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra(
                            "com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    // A missing state extra ends handling. An unknown name makes
                    // PlaybackState.valueOf throw IllegalArgumentException, which is caught and
                    // also ends handling, so a bad broadcast cannot crash the receiver.
                    if (stateString == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState
                                .valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the pause button and stops any blinking so the time
                        // label stays visible. It resets progress to zero because the new track
                        // has no position yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Stopped can arrive after onStop has nulled seekBar, so the bar is
                            // looked up again before it is reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it does not already hold the no-track
                            // string, so that placeholder survives a stop.
                            if ((statusText != null)
                                    && (!statusText
                                    .equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing rereads duration and position through updateSeekBar, which
                            // also starts the one-second progressUpdater polling while the service
                            // plays.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused starts blinkTimer, whose runnable flips the current-time
                            // label between visible and invisible on each tick until another state
                            // stops it.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // After any recognised state, every row is redrawn so the adapter can reflect
                    // the new playing state. recyclerView is assigned in onCreate before any
                    // receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service duration. A missing extra reads as 0, so
                    // the bar and label go back to the start.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra(
                                "com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }

                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // This local shadows the statusText field, which is reached through
                    // Audio160739.this. A null or empty text becomes the no-track string. A real
                    // text is blanked while the service is stopped, unless the field already shows
                    // no-track, matching the Stopped branch above.
                    String statusText = intent
                            .getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (Audio160739.this.statusText != null)
                                && (!Audio160739.this.statusText
                                .equals(getString(R.string.no_track)))) {
                            statusText = "";
                        }
                    }
                    setTrackTitle(statusText);

                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.

                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the track title with the service's message. A
                    // broadcast without a message changes nothing.
                    String errorMsg = intent
                            .getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the playlist field. A
     * failed load starts an expansion from the resource arrays. An expansion error only hides the
     * refresh spinner. The new playlist is taken from the manager's static current slot, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // This is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one. A service with no playlist also counts as a
                // match and will receive the loaded one below.
                boolean audioServicePlaylistMatches = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Need to save these
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                // The loaded playlist's own modes are overwritten with the values read just above.
                // getRepeatMode and getPlaylistMode can fall back to the playlist field, so
                // reading them before the swap keeps the screen's current shuffle and repeat
                // choice instead of whatever the stored file held.
                Playlist loaded = Audio160739_PlaylistManager.getCurrent();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    // syncServicePlaylist may already hand the new playlist to the service while
                    // keeping the service's current track selected. Only afterwards is the list
                    // adapter pointed at it and the mode icons redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back through the manager, which also stores it
                    // in the manager's current slot. The expanded branch below skips this because
                    // the expand request already asks the manager to save after expanding.
                    savePlaylist();

                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        // A player type of 0 is set after every playlist hand-over in this
                        // class.
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // When the service is paused on this playlist, the time label resumes
                    // blinking, as a Paused broadcast would have done.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from the resource arrays.
                // The result comes back later as PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();

            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean audioServicePlaylistMatches = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Need to save these
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                Playlist expanded = Audio160739_PlaylistManager.getCurrent();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager has no current playlist, so
                // a failed expansion does not leave it spinning.
                hideRefreshProgress();

            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.

            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING is acted on. A missing status, an unknown status name, or
                // any other status is ignored.
                String statusString = intent.getStringExtra(
                        "com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the audio
     * service. It clears downloaded flags, queues downloads, and sets PLAYING, STREAMING, PAUSED
     * or STOPPED to match what is playing. It returns whether any record changed, and
     * onPostExecute then redraws the list. Both loops check isCancelled on each row, so the cancel
     * in onStop ends the pass early.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean playlistChanged = false;

            // Without a playlist or a connected cache service nothing is examined, and the task
            // reports no change.
            if ((playlist != null) && (cacheService != null)) {

                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoQueue = CacheSettings.isCacheAvailable();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // When the service is playing another playlist, isPlayingThisPlaylist is
                    // false. That alone excludes every row from the PLAYING, STREAMING and PAUSED
                    // writes below, and lets any PLAYING or STREAMING record be reset to STOPPED.
                    AudioItem currentTrack =
                            (isPlayingThisPlaylist) ? audioService.getCurrentItem() : AudioItem
                                    .empty();

                    int count = playlist.size();
                    for (int i = 0;
                         (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameAsCurrent = item.matches(currentTrack);

                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(fromUri);

                                // A downloaded record is reset unless auto-delete is on and the
                                // cached file still exists. With auto-delete off, every downloaded
                                // flag met here is cleared.
                                if ((cacheItem.downloaded) && !(autoDelete && cachedFileExists(fromUri))) {
                                    cacheService.setDownloaded(fromUri, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With the cache available, a QUEUED record is handed to download
                                // unless the track is not cacheable or is a live stream. Otherwise
                                // a record left in PLAYING or STREAMING is set to STOPPED unless
                                // it is the current track of the playlist the service is playing.
                                if (autoQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Live streams are not downloaded
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        cacheService
                                                .download(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) && (
                                        !isPlayingThisPlaylist || !sameAsCurrent)) {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // This block runs whether or not the cache service already had a
                            // record for the uri. Example: the service streams row 1 of this
                            // playlist while row 0's record still says STREAMING. Row 0 is set to
                            // STOPPED, row 1 to STREAMING, and the task returns true. A stopped
                            // service leaves the current row's record as it is.
                            if (isPlayingThisPlaylist && sameAsCurrent) {
                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected only the downloaded-flag check runs;
                    // playback states in the cache records are left untouched.
                    int count = playlist.size();
                    for (int i = 0;
                         (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (cacheService.contains(fromUri)
                                    && cacheService.getItem(fromUri).downloaded
                                    && !(autoDelete && cachedFileExists(fromUri))) {
                                cacheService.setDownloaded(fromUri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object. onPostExecute casts it
            // back to Boolean.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache skips the redraw. Otherwise the whole list is
            // refreshed, since any row's cache state may have changed.
            Boolean playlistChanged = (Boolean) result;

            if (!isCancelled() && playlistChanged.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Primary toolbar color last received in onToolbarSwatchReady, used as the background of the
     * player controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText across recreation and compared
     * with the no-track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy. After onStop unbinds,
     * it can still point at the service while serviceBound is false.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;

    /**
     * Every use here null-checks it. Several context-menu actions fall back to starting
     * AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService cacheService;

    private CacheRefreshTask cacheTask;

    private TextView titleView;

    /**
     * serviceBound is set once the connection arrives. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending. onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * The seek bar, time labels and buttons are found lazily by their setters. onStop nulls
     * seekBar and titleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private boolean shareInActionBar = true;

    private View trackInfoView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Contents of track info dialog 2. They are filled by showTrackInfoDialog or the info
     * listeners, saved and restored across recreation, and copied into the dialog view by
     * updateTrackInfoViews.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. While it is set, dialog 3 has something to look up, and
     * saving it in the instance state makes onCreate treat a lookup as in progress.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * A stream uri whose metadata lookup is recorded as unavailable. isNewHtml returns false for
     * it, so dialog 3 shows empty metadata instead of downloading again. It is volatile so a write
     * from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays hold tracks that need expansion. It decides between loading
     * the saved playlist and building a static one, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * Shared by every instance and created once in the static block; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * When set, refreshList or the audio connection plays track 0 once both the playlist and the
     * service are ready, then clears the flag.
     */
    private boolean expandPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    private static boolean sEnabledFlag;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        sEnabledFlag = true;
    }

    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and the row it applies
     * to. Both are -1 when nothing is pending. The type doubles as the storage permission request
     * code, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingType = -1;

    private int pendingIndex = -1;

    private Toast toast = null;

    /**
     * Tints used until applyTheme replaces them at the end of onCreate. The indicators use
     * inactiveTint for off states and activeTint for on states.
     */
    private int activeTint = -536870913;

    private int inactiveTint = -536870913;

    /**
     * The list shown on this screen. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own copy when audioConnection finds the same playlist there.
     */
    private Playlist playlist;

    private CacheLoader pendingTask;

    /**
     * Menu switches checked both when building the long-press menu and again when its items are
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while track info dialog 2 is open. It is saved across recreation and cleared by the
     * dialog's OK button and by cancel.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps a refresh item; expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it then. It is also saved across recreation.
     */
    private boolean progressActive;

    private boolean blinkVisible = false;

    protected LinearLayoutManager layoutManager;

    private int lastRotation = -1;

    /**
     * Main-thread handler used to post dialog changes from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate fills in the default. Its color name stands in for the track in share text
     * when nothing else is available.
     */
    int accentColor = -1;

    /**
     * Takes the cache service from the binder's reference and asks it to schedule saving its data
     * to Audio160739_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.scheduleSave("Audio160739_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // On disconnect cacheService itself is kept; only the bound flag and pendingTask are
            // reset.
            pendingTask = null;
        }
    };

    /**
     * On connect, the screen adopts the service's playlist when it is the same one, or hands its
     * own playlist to a service whose playlist is null or empty. A service busy with a different
     * non-empty playlist keeps it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and play/pause state are refreshed first so the controls match the
            // service before any playlist change.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's object means this screen and the service share one
                // Playlist, including its current index. The adapter is pointed at the same object
                // so rows show the service's current track.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives this one without
                    // auto-play and nothing starts playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            // Icons are redrawn because getPlaylistMode and getRepeatMode may now fall back to the
            // newly set playlist or service.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips on every tick, so the label alternates between visible and
                // invisible at the BlinkTimer's interval.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
     * service is playing. It stops once isPlaying is false and is restarted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "T", no album, artist "R", year "Y"
     * gives "T (R, Y)". A streamable item then gets a space and its uri appended. With an empty
     * title the uri alone is used. The text is finally wrapped in the listening_to string,
     * including when it is empty.
     */
    private String formatNowPlaying(AudioItem item) {

        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackDisplay = "";

        if (item != null) {
            // Fill in "Title", "Title (Album)", "Title (Album, Artist)",
            // "Title (Album, Artist, Year)", "Title (Artist)", or
            // "Title (Artist, Year)" as appropriate.
            trackDisplay = item.title;
            if ((trackDisplay != null) && (trackDisplay.length()
                    > 0)) {
                String album = item.album;
                hasAlbum = (album != null) && (album.length()
                        > 0);
                String artist = item.artist;
                hasArtist = (artist != null) && (artist.length()
                        > 0);
                String year = item.year;
                hasYear = (year != null) && (year.length()
                        > 0);

                if (hasAlbum || hasArtist || hasYear) {

                    trackDisplay += " (";

                    if (hasAlbum) {
                        trackDisplay += album;
                        if (hasArtist) {
                            trackDisplay += ", " + artist;
                        }
                        if (hasYear) {
                            trackDisplay += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDisplay += artist;
                        if (hasYear) {
                            trackDisplay += ", " + year;
                        }

                    } else if (hasYear) {
                        trackDisplay += year;
                    }

                    trackDisplay += ")";
                }

                if (item.isStreamable()) {
                    if (trackDisplay.length() > 0) {
                        trackDisplay += " ";
                    }
                    trackDisplay += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDisplay = item.uri;
                } else {
                    trackDisplay = "";
                }
            }
        }

        return getString(R.string.listening_to, trackDisplay);
    }

    /**
     * Storage step of the set-as-sound chain. It records type and index, then either requests
     * WRITE_EXTERNAL_STORAGE with type as the request code (after a rationale dialog when the
     * system asks for one), or, if the permission is already granted, calls setAsSound at once.
     */
    private void requestStoragePermission(int type, int fileIndex) {

        pendingType = type;
        pendingIndex = fileIndex;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio160739.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingType);

                                        // pendingType is handled in onRequestPermissionsResult
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);

                // pendingType remains to be handled in onRequestPermissionsResult
            }
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other type sets nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(fileIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(fileIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read Audio160739_playlist.json, passing maxAgeMillis as its
     * maximum-age extra. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.LOAD",
                null, this, Audio160739_PlaylistManager.class);
        intent.putExtra(
                "com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                "Audio160739_playlist.json");
        intent.putExtra(
                "com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a stream's metadata. The lookup state is cleared at once, then on the main thread
     * progress dialog 3 is replaced by info dialog 2. Null or empty metadata shows only the item
     * title. Otherwise the song title follows after a blank line, and status, listener counts and
     * bitrate fill the shoutcast section, one per line.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if ((metadata == null) || (metadata == StreamMetadata
                            .empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the metadata lines shown in the
                        // dialog.
                        String NEWLINE = System
                                .getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE
                                    + NEWLINE + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                ((metadata.status != 0) ? getString(
                                        R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + NEWLINE + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + NEWLINE + getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + NEWLINE + getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + NEWLINE
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // Artist, album and year are blank for streams, so updateTrackInfoViews hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml. Dialog 3 uses it to skip a
     * lookup already known to yield nothing.
     */
    private boolean isNewHtml(String fromUri) {
        return ((fromUri != null) && !fromUri.equals(lastBadHtml));
    }

    /**
     * On API 33 and later, receivers are registered with RECEIVER_NOT_EXPORTED. Older releases use
     * the two-argument call, which has no export flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported: only this app's own broadcasts are delivered
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * False without a cache service or with a null or empty uri. Otherwise it checks whether the
     * file exists at the path the cache service maps the uri to.
     */
    private boolean cachedFileExists(String fromUri) {
        return (cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's playlist still matches the playlist field, no index needs
                // carrying over. A different playlist ends the method with no hand-over. For the
                // same playlist, the service's index is kept if it still points at the service's
                // current item; otherwise that item is searched in newPlaylist first by identity,
                // then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service plays the item at its index 2, which now sits at index
                    // 5 in newPlaylist. indexOf returns 5 and newPlaylist's current index becomes
                    // 5. If neither lookup finds the item, index stays -1 and the current index is
                    // left unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that savePosition stores the right
                // playerState for this playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so an idle service always
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by whichButton. Back presses and
     * outside taps go to cancelListener. Every caller clears the pending values on anything but
     * OK.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The pause button is shown only while playing and while the service holds this playlist; in
     * every other case the play button is shown. Both views are found lazily, and missing views
     * are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if ((playing) && (isPlayingThisPlaylist())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the set-as-sound chain when Settings.System.canWrite is false. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int fileIndex) {

        pendingType = type;
        pendingIndex = fileIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:" + getPackageName()));
                                startActivityForResult(intent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
     * text shows nothing.
     */
    private void showToast(String toastString) {
        if ((toastString != null) && (toastString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private void applyTheme(int primaryColor) {
        // onCreate passes exactly this value; it makes the active tint come from the toolbar
        // theme's active color when the theme attribute resolves. Any other value, such as an
        // accent from onToolbarSwatchReady, is used directly.
        if (primaryColor == 0xFFFFFFFF) {
            int toolbarThemeRes = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                activeTint = ThemeUtils
                        .getActiveColor(context);
            }
        } else {
            activeTint = primaryColor;
        }

        // The inactive tint starts equal to the active one and is derived from it through the
        // toolbar theme when that theme resolves. Buttons and time labels get the active tint; the
        // shuffle and repeat indicators get the inactive one until their update methods recolor
        // them.
        inactiveTint = activeTint;
        PorterDuff.Mode inactiveTintMode = PorterDuff.Mode.SRC_IN;

        int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            inactiveTint = ThemeUtils.getInactiveColor(context, activeTint);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, inactiveTintMode);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, inactiveTintMode);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, inactiveTintMode);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, inactiveTintMode);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, inactiveTintMode);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, inactiveTintMode);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony when setting a ringtone. The first failed check shows a toast. Only when all
     * pass does SetRingtoneService receive the item, the playlist folder and the type. An
     * out-of-range index gives the could-not-get-item toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(Audio160739.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(Audio160739.this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type
                        == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio160739.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio160739.this, SetRingtoneService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                }
            } else {
                Toast.makeText(Audio160739.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Audio160739.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Sets the playlist's current index, then, if the adapter has an item at that index and the
     * service is set, hands over the playlist and starts the service's play action with
     * TRACK_INDEX. A null audioService means nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = ((AudioListAdapter)
                recyclerView
                        .getAdapter());
        AudioItem item = (adapter != null)
                ? adapter
                .getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayActionName(),
                    null, Audio160739.this,
                    audioService.getClass());
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Clearing titleView makes updateSeekBar, which checks for a null view, refresh the
            // title from the service.
            titleView = null;
            // The bind branch runs when audioService is still set but serviceBound is false, as
            // after onStop unbinds without clearing audioService. The new connection then updates
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved as StatusText.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * @return Localized name of the given ringtone type.
     */
    private String getSoundTypeName(int soundType) {
        String localizedTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                localizedTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                localizedTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                localizedTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return localizedTypeName;
    }

    /**
     * Puts a template in the manager's current slot, built without tracks and carrying the folder,
     * current modes and this activity's class name. It then asks the manager to expand it from the
     * four resource arrays and save the result to the playlist file. The spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio160739_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio160739/playlist_631534_622955_160739";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlistTemplate = builder.build();

        Audio160739_PlaylistManager.setCurrent(playlistTemplate);

        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio160739_track_files);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio160739_track_titles);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio160739_track_descriptions);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio160739_track_types);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                "Audio160739_playlist.json");
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call; later calls point the existing adapter at the current
     * playlist. It then scrolls to the row savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio160739));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex lives in this activity's own preferences, while the shuffle and repeat
            // modes live in the shared AudioActivity preferences file.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (expandPending && (playlist != null) && (audioService !=
                    null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // With expandPending, track 0 starts if the service is stopped, or if it is paused
                // on a different playlist. A service playing, or paused on this playlist, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * playlist and then the service's shuffle mode as fallbacks.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode orderMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            orderMode = Playlist.ShuffleMode
                    .valueOf(preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences. The layout manager reports -1 when no row is fully visible, and
     * that is stored as 0. Nothing is written before onCreate sets layoutManager. commit writes
     * synchronously.
     */
    private void savePosition() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState
                                        .name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires audioService and playlist to be set, and the service's playlist to be the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 writing system settings needs no special grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     * This hides the ringtone menu item on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * With the menu built, the refresh item is replaced by an indeterminate progress view. Before
     * that, progressActive defers the request.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true; // Will be checked in onCreateOptionsMenu
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, null);
        }

        progressActive = false;
    }

    /**
     * Always looks the seek bar up again. While the service holds this playlist the bar is
     * enabled. Once the service is prepared, the maximum is the duration, the position and total
     * time are shown with -1 as 0:00, and polling starts if the service is playing. When the
     * service is not on this playlist, the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view is not cached, as after playTrack
                    // or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks the service only for the user's
                // own drags and only on this playlist, but always updates the time label for a
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(
                                        TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The buttons follow the service's isPlaying; updatePlayPauseButtons also checks
                // that the service is on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so setCurrent must run before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.SAVE",
                null, Audio160739.this,
                Audio160739_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                "Audio160739_playlist.json");
        Audio160739_PlaylistManager.setCurrent(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. Every other mode sets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor = 0;
            switch (mode) {
                case SHUFFLE:
                    filterColor = activeTint;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveTint;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveTint;
            }

            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when shuffle
     * is turned on. The service's copy is not reshuffled when it already has the same order as
     * this playlist. The mode is saved under PLAYLIST_MODE, which getPlaylistMode reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
                                 String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                ((audioService != null) ? audioService.getPlaylist()
                        : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unknown mode use the plain repeat drawable with the inactive tint. ONE_TRACK
     * uses the repeat-one drawable and ALL_TRACKS the plain one, both with the active tint from
     * the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor = 0;
            switch (mode) {
                case OFF:
                    filterColor = inactiveTint;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    filterColor = activeTint;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeTint;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveTint;
            }

            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, then onto the playlist and into
     * preferences under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each menu item uses its group id as the action code and its item id as the row position;
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only with
     * telephony), 2 notification, 3 alarm and 4 share. Invalid positions get no items.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources()
                .getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted, the storage
     * step resumes for the saved type and index; otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                // Result of the WRITE_SETTINGS request
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist over again and starts at its current index, or 0 without a playlist.
     * Prev and next go through the service only when it holds this playlist; otherwise they just
     * move this playlist's index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startBgAudioServiceIntent = new Intent(
                            audioService.getPlayActionName(), null,
                            Audio160739.this,
                            audioService.getClass());
                    startBgAudioServiceIntent.putExtra(
                            "com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX",
                            (playlist != null) ? playlist
                                    .getCurrentIndex() : 0);
                    startBgAudioServiceIntent.putExtra(
                            "com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    startService(startBgAudioServiceIntent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent startBgAudioServiceIntent = new Intent(
                            audioService.getPauseActionName(), null,
                            Audio160739.this,
                            audioService.getClass());
                    startService(startBgAudioServiceIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent startBgAudioServiceIntent = new Intent(
                            audioService.getStopActionName(), null,
                            Audio160739.this,
                            audioService.getClass());
                    startService(startBgAudioServiceIntent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindActionName(), null, Audio160739.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio160739.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipActionName(), null, Audio160739.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio160739.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.indicator_shuffle) {

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Each tap cycles repeat from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS, and
                // from ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        int index = item.getItemId();
        // The item id is the row index from onItemContextMenu, and -1 goes to the base class. The
        // group id selects the action. Groups 1 to 3 go to the storage step when settings can be
        // written, and to the write-settings step first when they cannot.
        if (index != -1) {

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                // If the formatted text is empty, the accent color's name is
                                // shared instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorNames.getName(this,
                                                    accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio160739.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio160739.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in the autoplay flag. With a connected cache
                // service, download is called directly. Otherwise an explicit DOWNLOAD intent to
                // AudioCacheService carries the uri and AUTOPLAY. Live streams and non-cacheable
                // items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD");
                                intent.setData(null);
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD");
                                intent.setData(null);
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Auto-play is turned off first.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent startBgAudioServiceIntent = new Intent(
                                audioService.getPauseActionName(),
                                null,
                                Audio160739.this,
                                audioService
                                        .getClass());
                        startService(startBgAudioServiceIntent);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent startBgAudioServiceIntent = new Intent(
                                audioService.getStopActionName(),
                                null,
                                Audio160739.this,
                                audioService
                                        .getClass());
                        startService(startBgAudioServiceIntent);
                    }
                    break;

                // For the service's current track, reset seeks to 0 and clears the cached
                // progress. For any other row, only the cached progress is cleared, which needs
                // the cache service. The list redraws only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE");
                                intent.setData(null);
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the base class's answer directly, skipping the handled
                // flag below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores dialog and title
     * state. It then either waits for a manager that is already loading, loads the saved
     * expandable playlist, or builds a static playlist from resources and shows it. Theme tints
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio160739_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of receiving a
            // new one.
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflated = controlsViewStub.inflate();
            if (inflated == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog counts as getting track info. Either makes
            // the load below pass 0 instead of a day as the maximum age.
            gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;
        // If the manager is already loading, no new request is sent; the result arrives through
        // the receiver registered in onStart, and the spinner is shown if it is expanding. The
        // expandable flag is recomputed there only on a fresh start; after recreation the saved
        // values are kept.
        if (!Audio160739_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio160739_track_types, R.array.Audio160739_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // Build a static playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A static playlist gets its tracks directly from the four resource arrays, so no
                // manager round trip or refresh action is needed.
                builder.folder = "Audio160739/playlist_631534_622955_160739";
                builder = builder.addTracks(this, R.array.Audio160739_track_files,
                        R.array.Audio160739_track_titles,
                        R.array.Audio160739_track_descriptions,
                        R.array.Audio160739_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }

        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio160739_track_types, R.array.Audio160739_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio160739_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(0xFFFFFFFF);
    }

    /**
     * Managed dialogs. Dialog 2 is track info, built around a fresh audio_track_info view kept in
     * trackInfoView; OK and cancel both clear showingTrackInfo. Dialog 3 is the indeterminate
     * lookup progress. Cancelling it cancels the running task and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
     * showRefreshProgress appears now. Without it, refreshMenuItem is nulled so the spinner
     * methods skip the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The info lookup is cancelled here. audioService is cleared only at this point, not in
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Share text comes from the service's now-playing title (skipped when it is the
            // no-track string), plus the stream uri for streamable items. Without a prepared
            // service, the playlist's current track is used. If both give nothing, the accent
            // color's name is used.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStreamable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex()
                        != -1)) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startBgAudioServiceIntent = new Intent(
                            audioService.getStopActionName(), null,
                            Audio160739.this,
                            audioService.getClass());
                    startService(startBgAudioServiceIntent);
                }

                handled = true;
                break;

            // The scroll position is saved before expanding so refreshList can return to the same
            // row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle menu items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio160739.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll row and playback index are saved on every pause, so refreshList can restore
        // them after a reload.
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /** Clears the info fields, so fields not set afterwards keep no values from a previous track. */
    static void resetTrackInfo(Audio160739 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /** Copies the info fields into the info dialog's views, if that view exists yet. */
    static void updateTrackInfoViews(Audio160739 activity) {
        View trackInfoView = activity.trackInfoView;
        String trackInfoTitle = activity.trackInfoTitle;
        String trackInfoArtist = activity.trackInfoArtist;
        String trackInfoAlbum = activity.trackInfoAlbum;
        String trackInfoYear = activity.trackInfoYear;
        String trackInfoShoutcast = activity.trackInfoShoutcast;
        String trackInfoDescription = activity.trackInfoDescription;
        if (trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows track_has_no_title instead of a blank line.
                if ((trackInfoTitle != null) && (trackInfoTitle.length()
                        > 0)) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(
                            activity.getString(
                                    R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(
                    R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
            // Each optional section hides its heading, divider and text together when the field is
            // empty, so a missing field leaves no gap in the dialog.
            if ((trackInfoArtist != null) && (trackInfoArtist.length()
                    > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView
                            .setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(
                            View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(
                            View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView
                            .setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(
                            View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView
                            .setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(
                            View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(
                            View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView
                            .setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(
                            View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(
                            View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length()
                    > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the layout is done
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Ends the lookup: the finished task and the pending item are forgotten. */
    static void dismissInfoState(Audio160739 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while it is marked as showing; otherwise the views keep
                // what they had.
                if (showingTrackInfo) {
                    updateTrackInfoViews(this);
                }
                break;

            case 3:

                // Each showDialog(3) starts the lookup that fits the item. A stream whose uri is
                // not recorded as bad gets a remote metadata loader. A stream recorded as bad goes
                // straight to the info dialog with empty metadata. A bundled asset is read through
                // an asset descriptor, and any other uri through a file metadata task.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.trackType.isLiveStream()) {

                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            RemoteTrackInfoLoader.DownloadListener listener = new Audio160739_MetadataDownloadListener(this, item);

                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);

                        } else {
                            // The metadata is known to be unavailable
                            showTrackInfoDialog(item, StreamMetadata
                                    .empty());
                        }

                    } else {

                        trackInfoItem = item;

                        InfoListener listener = new Audio160739_InfoLoadListener(this, item);

                        if (item.isAsset()) {

                            LocalTrackInfoTask task = new LocalTrackInfoTask(
                                    listener);
                            trackInfoTask = task;

                            try {
                                String path = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "F" and uri "a.mp3" give the asset path
                                // "F/a.mp3". A null or empty folder uses the uri as it is.
                                if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                    path = playlistFolder + "/" + path;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // Audio160739_ShowInfoRunnable is posted for the item instead of
                                // running the task.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio160739_ShowInfoRunnable(this, item));
                                }
                            }

                        } else {

                            FileMetadataTask task = new FileMetadataTask(
                                    listener);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is removed and an error shown.
                    if (handler != null) {
                        handler.post(new Audio160739_InfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu item that matches the stored shuffle mode, so the radio group
        // reflects getPlaylistMode each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {

            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = subMenu.findItem(id);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {

            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id;

                // Any mode outside the three known ones checks the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem selectedMenuItem = subMenu.findItem(id);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The request code is the sound type given to requestPermissions. A grant runs setAsSound
        // with the saved row. A denial or an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, including denials and codes
        // handled by the base class.
        pendingType = -1;
        pendingIndex = -1;

    }

    /**
     * For expandable playlists, rereads the manager's saved status. EXPANDED starts a fresh
     * expansion, SAVED a load with a maximum age of one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio160739_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing. Otherwise no scroll
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind happens only once per start; bindRequested covers the time before the
        // connection callback sets serviceBound. The START intent asks for player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START", null,
                    Audio160739.this, AudioService.class);
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
        // updateSeekBar runs now with whatever service reference is left, and again from
        // audioConnection when the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio160739_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens even when only a request was made, because bindService was already
        // called with this connection. audioService itself stays set after this.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // hidden.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        // Only a primary color other than the sentinel paints the player controls container. The
        // tints then follow the accent color through applyTheme.
        if (primaryColor != 0xFFFFFFFF) {
            toolbarColor = primaryColor;

            LinearLayout playerControlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlContainer != null) {
                playerControlContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Hook used by the base activity to choose the audio_main layout.
        setContentView(R.layout.audio_main);
    }

}
