/*
 * An Android screen that lists a fixed set of audio tracks from resource arrays and plays them
 * through a bound AudioService, with per-track context actions (ringtone, notification or alarm
 * sound, share, track info and cache control). The playlist is either built directly from the
 * resource arrays or, when the arrays are expandable, loaded, expanded and saved by the
 * Audio160744_PlaylistManager service, which answers with broadcasts handled by
 * PlaylistManagerReceiver. Player progress reaches the screen through AudioServiceReceiver
 * broadcasts and a one-second progressUpdater loop on the seek bar. Shuffle and repeat modes are
 * stored in a shared preferences group and copied into both the activity's playlist and the
 * service's playlist. The service, the three receivers and the playlist save are tied to onStart
 * and onStop, and track-info lookups are started from onPrepareDialog and finished on the handler
 * through showTrackInfoDialog.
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
 * The activity is its own click listener for the transport buttons and is passed three times to
 * AudioListAdapter in updateTrackList, so row taps arrive in onItemClick and row long-presses in
 * onItemContextMenu.
 */
public class Audio160744
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Sent as the FILENAME extra on every load, expand and save request to the playlist manager,
     * so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio160744_playlist.json";
    /**
     * Given to the cache service through scheduleSave as soon as cacheConnection is connected.
     */
    private static final String CACHE_FILENAME = "Audio160744_cache.dat";
    /**
     * Assigned to the builder's folder in both playlist builders. The playlist's folder is later
     * put in front of asset paths when reading track info and sent as the AUDIO_FOLDER extra when
     * setting a ringtone.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio160744/playlist_631534_622955_160744";
    /**
     * Named preferences file that holds only the repeat and shuffle modes; the list position,
     * player state and current track go to the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_GROUP = "com.jaldarel.ceramah.tentang.kematian.AudioActivity";
    /**
     * Written by savePlaybackPosition into getPreferences; the list index is read back by
     * updateTrackList to scroll the list to where the user left it.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYLIST_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Both mode keys store an enum constant's name(), and getRepeatMode and getPlaylistMode turn
     * it back with valueOf, so only real constant names may be written under them.
     */
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * These five broadcast actions form the filter that onStart registers for
     * PlaylistManagerReceiver, and that receiver compares incoming actions against the same
     * constants.
     */
    private static final String PLAYLIST_LOADED =
            "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
            "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR =
            "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.ERROR";
    /**
     * Context menu group ids: onItemContextMenu puts the action in the group id and the track
     * position in the item id. The ringtone, notification and alarm values also serve as
     * permission request codes, which onRequestPermissionsResult matches.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Cache actions, dispatched by group id in onContextItemSelected exactly like the other track
     * actions, with the item id read as the track position.
     */
    private static final int MENU_CACHE_DOWNLOAD_FILE = 11;
    private static final int MENU_CACHE_DOWNLOAD_STREAM = 12;
    private static final int MENU_CACHE_STOP_DOWNLOAD = 13;
    private static final int MENU_CACHE_PLAY = 14;
    private static final int MENU_CACHE_PACTL = 15;
    private static final int MENU_CACHE_PAUSE = 16;
    private static final int MENU_CACHE_STOP = 17;
    private static final int MENU_CACHE_RESET_POSITION = 18;
    private static final int MENU_CACHE_DELETE = 19;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsThenSet and
     * checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, its text and scroll, the progress request and the title survive recreation.
     */
    private static final String STATE_LAST_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Title shown after playback stops, set by AudioServiceReceiver unless the title already shows
     * the no-track text.
     */
    private static final String BLANK_TRACK_TITLE = "";
    /**
     * Sentinel meaning "no explicit colour": applyThemeColors then reads the accent from the
     * toolbar theme, and onCreate swaps a defaultTheme of this value for ColorNames.getDefault.
     */
    private static final int FIXED_THEME = -1;
    private static boolean cachingEnabled = true;
    /**
     * Shared helper behind isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    int defaultTheme = FIXED_THEME;
    /**
     * Menu action and track position remembered while a permission dialog or the settings screen
     * is open; -1 means nothing is pending, and every exit path of the permission flow resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private int toolbarColor;
    /**
     * Colours used to tint the controls; their starting values are replaced by applyThemeColors,
     * which onCreate always calls.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindStarted is set when a
     * bind is requested; onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;
    /**
     * Switches for the context menu entries; each is checked again when an entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides whether
     * onCreate loads through the manager, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both a playlist and the service are
     * present, either in onServiceConnected or in updateTrackList, and the flag is then cleared.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * Set when showProgressIndicator runs before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is there, and the flag is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Phase of the paused blink, flipped on every BlinkableRunnable run.
     */
    private boolean blinkVisible = false;
    /**
     * Track-info dialog state: showingTrackInfo is true while the info dialog is meant to be up,
     * and the strings are the texts updateTrackInfoViews copies into it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the wait dialog is showing, and
     * onSaveInstanceState keeps it so the lookup can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentTrackInfoHtml: a stream whose uri equals it
     * is shown at once with empty metadata instead of being fetched again. Being volatile, a write
     * from another thread is seen here.
     */
    volatile String lastTrackInfoHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * Created while the activity is constructed, so it posts to the main thread; lookup results
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Cached title view; playTrack and onStop set it to null so that the next updateSeekBar writes
     * the service's now-playing text again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * The playlist this screen shows; onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so index and state are shared.
     */
    private Playlist playlist;
    /**
     * The info dialog's content view, inflated in onCreateDialog; until then updateTrackInfoViews
     * does nothing.
     */
    private View trackInfoView;
    private CacheLoader pendingCacheLoad;
    private int lastRotation = -1;
    /**
     * Links the activity to AudioService: on connect it takes the service out of the binder and
     * reconciles the two playlists before refreshing the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to an AudioService;
            // a different binder would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The service is known now, so the seek bar, times and buttons can be filled in.
            updateSeekBar();
            // Reconnecting to a paused player starts the blinking time display at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: if the service already holds a non-empty playlist that is the same
            // as ours, its instance is adopted; if it holds a different non-empty one, both are
            // left alone; if it holds none or an empty one, ours is given to it.
            if (playlist != null && audioService != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A start requested before the service was bound happens now, from the first
                // track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Links the activity to AudioCacheService, used by the cache context actions and
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Hands the cache file name to the service once bound.
            cacheService.scheduleSave(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // A pending cache load has no meaning without the service, so it is dropped.
            pendingCacheLoad = null;
        }
    };
    /**
     * Makes the current-time text blink while playback is paused; startBlinking and stopBlinking
     * drive it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new BlinkableRunnable(this));
    /**
     * Refreshes the seek bar and current time once a second; it re-posts itself only while the
     * service is playing, so the loop ends by itself on pause or stop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 stands for "no position", so the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share or status text for one track. A title with details becomes "title
     * (details)", for example title "Talk", no artist, album "Vol 2" and year "1999" give "Talk
     * (Vol 2, 1999)". A streamable item then gets a space and its uri appended. Without a title
     * only the uri is used, or an empty string, and the result is always wrapped in the
     * listening_to string resource.
     */
    private String formatNowPlaying(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one of artist, album or year is non-empty,
                // and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Stream addresses are added so the shared text contains something the receiver
                // can open.
                if (item.isStreamable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the uri stands alone, without details or the streamable check.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound when write-settings access already exists. The menu action and
     * track are stored, then the storage permission is asked for with the menu action as the
     * request code, so onRequestPermissionsResult can tell the three sound types apart. With the
     * permission already granted the sound is set at once.
     */
    private void requestStoragePermissionThenSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own explanation comes first; the
            // real request is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    // Uses the stored type, not the parameter, as request code;
                                    // the dialog listener runs later but the field still holds the
                                    // same value.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio160744.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        // Cancel, any other button and dismissing the dialog all
                                        // clear the pending action, so a stale track is never used
                                        // by a later permission result.
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu type to RingtoneManager type; any other type does nothing here.
            switch (type) {
                case MENU_RINGTONE:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action is done, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * in milliseconds. PlaylistManagerReceiver handles the reply; PLAYLIST_NOT_LOADED there leads
     * to a full expand from the resource arrays. onCreate passes 0 when a track-info dialog was
     * open and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.LOAD",
                null, this, Audio160744_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a track from stream metadata. With metadata, the title gets the
     * current song after a blank line, for example "Morning Radio" and song "News" give "Morning
     * Radio", two line breaks, then "News". A status block of online state, listeners, peak,
     * maximum and bitrate is also built. Artist, album and year are always set to empty, so
     * updateTrackInfoViews hides those sections.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // An identity comparison: only the exact object returned by StreamMetadata.empty() counts
        // as empty here.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status is "online" for any non-zero status value; each listener and bitrate line
            // comes from a formatted string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and shows its result. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the main thread. onPrepareDialog also
     * calls it directly for a live stream whose uri matches lastTrackInfoHtml.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed, not dismissed, so the next showDialog for it
                    // recreates it and runs onPrepareDialog, which starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    // A new result starts at the top; only a restored dialog keeps its saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the info fields, so fields not set afterwards keep no values from a previous track.
     */
    static void resetTrackInfo(final Audio160744 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Copies the info fields into the info dialog's views; does nothing before that dialog exists.
     */
    static void updateTrackInfoViews(final Audio160744 activity) {
        if (activity.trackInfoView != null) {
            final TextView textView;
            textView = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0) {
                    textView.setText(activity.trackInfoTitle);
                } else {
                    textView.setText(activity.getString(R.string.track_has_no_title));
                }
            }
            // Each optional section has a heading, a divider line and a text view; all three are
            // shown when the value is non-empty and set to GONE otherwise, so no empty heading is
            // left on screen. The same pattern repeats for album, year, stream status and
            // description.
            View heading = activity.trackInfoView.findViewById(R.id.artist_heading);
            View line = activity.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
            if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(activity.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            heading = activity.trackInfoView.findViewById(R.id.album_heading);
            line = activity.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
            if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(activity.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            heading = activity.trackInfoView.findViewById(R.id.year_heading);
            line = activity.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
            if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(activity.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            heading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = activity.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text);
            if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(activity.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            heading = activity.trackInfoView.findViewById(R.id.description_heading);
            line = activity.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
            if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(activity.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // restore the saved scroll position
                    final ScrollView scroll = (ScrollView) activity.trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scroll != null) {
                        final Runnable scrollAction = new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, activity.trackInfoScrollY);
                            }
                        };
                        scroll.post(scrollAction);
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the lookup: the task has finished, so it is only forgotten, not cancelled.
     */
    static void dismissInfoState(final Audio160744 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * SEQUENTIAL and unknown modes put back the normal shuffle icon in the inactive colour;
     * SHUFFLE only tints the current icon with the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the icon and the stored preference. A non-empty message is shown as a toast; the
     * menu passes null, so those changes are silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Our list is reshuffled on every switch into SHUFFLE.
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from ours or we have no
            // playlist. When both refer to the same instance it was just shuffled above and has
            // the same order, so it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the icon and the stored
     * preference, and toasts the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * playing this screen's playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file at the path the service
     * maps that uri to.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri gives false; a non-null uri with no saved value gives true.
     */
    private boolean isDifferentTrackInfoHtml(final String uri) {
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * First step when write-settings access is missing: after OK the system's write-settings
     * screen for this package opens, and onActivityResult continues with the storage permission
     * when the user allowed it.
     */
    private void requestWriteSettingsThenSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldarel.ceramah.tentang.kematian"));
                                startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's list does not match the new one and is not the same playlist, nothing is
     * changed. Otherwise the index is taken from the service's list when it still points at the
     * playing item, or found in the new list by item and then by uri; for example an item playing
     * at index 4 before that is now sixth is found at 5. The service's player state is copied over
     * before the playlist is set.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.isSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // check for item by index, then URI
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; the new one is then given to
            // it as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the colours and tints the controls. FIXED_THEME, which is -1, reads the accent from
     * the toolbar theme when the attribute is set, else keeps the current accent; any other value
     * is used as the accent directly. The inactive colour starts equal to the accent and is then
     * derived from the toolbar theme when one exists. onCreate calls it with FIXED_THEME and
     * onToolbarSwatchReady with the foreground colour, so a foreground of -1 takes the theme path.
     */
    private void applyThemeColors(final int color) {
        if (color == FIXED_THEME) {
            final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        defaultIconColor = accentColor;
        final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
                    accentColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order, each with its own long toast: external storage mounted, a playlist
     * present, a valid item at the index, not a live stream, and for the ringtone type a device
     * with telephony. Only if all pass is SetRingtoneService started with the item, the playlist
     * folder and the ringtone type.
     */
    private void setRingtoneForTrack(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track. The index is set on the activity's playlist even when nothing plays.
     * Playback needs an adapter row at that index and a service reference; the playlist is then
     * given to the service and a play intent with TRACK_INDEX is sent. If the service is not
     * bound, the same intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayActionName(), null, this,
                    audioService.getClass());
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes the next updateSeekBar fetch the service's now-playing text for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are allowed; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(final int type) {
        final String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * holding folder, modes and activity class is registered with the manager first, then the
     * intent carries the array resource ids and asks for a save afterwards. The spinner runs until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio160744_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio160744_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio160744_track_files);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio160744_track_titles);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio160744_track_descriptions);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio160744_track_types);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showProgressIndicator();
    }

    private void setTrackTitle(final String text) {
        // The text is also kept in statusText, which onSaveInstanceState stores and the receivers
        // compare against the no-track text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as all
     * three listeners, later calls only swap its playlist. The list scrolls to the saved
     * first-visible row.
     */
    private void updateTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio160744));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped player, or one
                // paused on another playlist, is started at the first track; a player paused on
                // this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF if none is stored. valueOf returns a constant or throws,
     * so the fallback chain below runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREFERENCE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write-settings access cannot be revoked at runtime, so it counts
     * as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * No TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a tablet without
     * telephony, counts as not a phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's icon is replaced by an indeterminate spinner. If the menu does not exist
     * yet, the request is remembered in progressPending and applied in onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Clearing the action view brings back the refresh icon; any pending request is dropped too.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the seek bar, times and buttons from the service. The view is looked up again on
     * each call because onStop clears it. The bar is enabled only when the service plays this
     * playlist, and duration, position and the one-second update loop are used only once the
     * service is prepared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every refresh, replacing the earlier listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                            final boolean fromUser) {
                        // Only user drags seek; the progress set by the update loop and receivers
                        // arrives with fromUser false and is ignored. A drag on another playlist's
                        // playback only moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Back to the start after a stop; the bar is looked up only if none is cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME; the playlist
     * is handed over through the manager's static setCurrentPlaylist first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.SAVE",
                null, this, Audio160744_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio160744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the current-time view; it is made visible after stopping so the blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for a row. The group id carries the action and the item id the
     * row position, which onContextItemSelected reads back with getItemId. Track info is offered
     * only for an existing item, the ringtone entry only on telephony devices, and an invalid
     * position gives an empty menu.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu,
            final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: canWriteSettings is checked directly instead of the
     * result code, and if access was granted the pending action goes on to the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode,
            final Intent data) {
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(
                            pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play gives the playlist to the service and plays its current
     * index, or index 0 without a playlist. Prev and next drive the service only when it plays
     * this playlist; otherwise they just move this playlist's cursor and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayActionName(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseActionName(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopActionName(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service's rewind action is used for the previous button while this playlist
                // is the one playing.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getRewindActionName(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    // skip to the previous track even though we won't
                    // be playing it
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getSkipActionName(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    // skip to the next track even though we won't
                    // be playing it
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven for Playlist.next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString
                                        (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row long-press actions. The item id is the row position, and -1 passes the item
     * to the superclass. The three sound actions need write-settings access first, then the
     * storage permission. Unknown groups also go to the superclass, every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // With write-settings access missing, the settings screen is asked for
                        // first and onActivityResult continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_RINGTONE, id);
                        } else {
                            requestWriteSettingsThenSet(MENU_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsThenSet(MENU_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsThenSet(MENU_ALARM_SOUND, id);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The wait dialog is shown here; onPrepareDialog, run by showDialog,
                            // starts the actual lookup for this pending item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD_FILE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Live streams and non-cacheable items are ignored. The "file"
                            // download passes autoplay true and the "stream" variant false;
                            // without a bound cache service the request goes to AudioCacheService
                            // as a started-service intent.
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                final String uri = audioItem.uri;
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true);
                                } else {
                                    final Intent serviceIntent =
                                            new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                            uri);
                                    serviceIntent.putExtra(
                                            "com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case MENU_CACHE_DOWNLOAD_STREAM: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                final String uri = audioItem.uri;
                                if (cacheService != null) {
                                    cacheService.download(uri, false, false);
                                } else {
                                    final Intent serviceIntent =
                                            new Intent(
                                                    "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                            uri);
                                    serviceIntent.putExtra(
                                            "com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case MENU_CACHE_STOP_DOWNLOAD:
                    // Stopping a download needs the bound service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_CACHE_PLAY:
                    playTrack(id);
                    break;
                // Both entries just start playing the row's track.
                case MENU_CACHE_PACTL:
                    playTrack(id);
                    break;
                case MENU_CACHE_PAUSE:
                    // Pause and stop act only when that row is the current item of the playlist
                    // the service is playing, so a long-press on another row does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseActionName(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopActionName(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding a row: for the playing row the player seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset, which
                // needs the cache service. The list redraws only if something changed.
                case MENU_CACHE_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String uri = playlist.getUri(id);
                                cacheService.setProgress(uri, 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                final String uri = playlist.getUri(id);
                                cacheService.setProgress(uri, 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(uri);
                            } else {
                                final Intent serviceIntent =
                                        new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI",
                                        uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final AudioItem listItem = playlist.getItem(id);
                            if (listItem == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                final String nowPlaying = formatNowPlaying(listItem);
                                final String msg;
                                // Falls back to a listening_to text built from the ColorNames name
                                // for defaultTheme when the track text is empty.
                                if (nowPlaying.length() == 0) {
                                    msg = getString(
                                            R.string.listening_to,
                                            ColorNames.getName(Audio160744.this,
                                                    defaultTheme));
                                } else {
                                    msg = nowPlaying;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        msg);
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the screen in a fixed order: control views, list, state restore, then the playlist
     * source, then volume, ad, rotation and colours. The state must be restored first because
     * showingTrackInfo decides the playlist load's age limit. If the manager is not already
     * loading, an expandable playlist is loaded through it and any other is built at once from the
     * resource arrays; if it is loading, only the flags are set and the spinner is shown while it
     * expands.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio160744_activity_title);

        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // When the stub inflates nothing the space is hidden.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so setHasFixedSize lets the view skip layout passes.
        trackList.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = ColorNames.getDefault(this);
        }

        boolean progressShown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState
                    .getString(STATE_LAST_TRACK_INFO_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // Either a pending lookup or an open info dialog counts as a dialog showing.
            progressShown = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Never carried over from an earlier instance.
        refreshPending = false;

        if (!Audio160744_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio160744_track_types,
                            R.array.Audio160744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // if eligible for playlist expansion, check freshness
                final long maxAgeMillis;
                if (showingTrackInfo || progressShown) {
                    // With a dialog open, 0 is passed as the allowed age for the saved playlist.
                    maxAgeMillis = 0;
                } else {
                    // A saved playlist older than one day is rebuilt.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_STORAGE_KEY;
                // The non-expandable case: tracks come straight from the four resource arrays, and
                // the stored modes are applied before the list is shown.
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio160744_track_files,
                        R.array.Audio160744_track_titles,
                        R.array.Audio160744_track_descriptions,
                        R.array.Audio160744_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // A fresh start while the manager is already loading still needs the expandability
            // flags; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio160744_track_types,
                                R.array.Audio160744_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio160744_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, kept in lastRotation.
            lastRotation = display.getRotation();
        }

        applyThemeColors(FIXED_THEME);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates its content into trackInfoView for
     * updateTrackInfoViews, and both its OK button and cancel clear showingTrackInfo. Cancelling
     * the wait dialog cancels a running lookup and removes the dialog, so a later showDialog
     * builds it again and runs onPrepareDialog afresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        final DialogInterface.OnCancelListener dialogCancel;
        dialogCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
            }
        };
        final DialogInterface.OnClickListener dialogButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                showingTrackInfo = false;
            }
        };
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, dialogButtonClick)
                        .setOnCancelListener(dialogCancel)
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener dialogCancelCallback;
                dialogCancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(dialogCancelCallback);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed. Refresh is kept only when needRefreshAction is
     * set, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is the handle showProgressIndicator and hideProgressIndicator work on;
        // without the item it stays null and requests are only remembered.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running lookup is cancelled, and the service reference is dropped with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position, then rebuilds the playlist
     * through the manager. The shuffle items set the mode and still return false, so the
     * superclass sees them too. The repeat items need a playlist. Share builds its text from the
     * service's now-playing text when prepared, otherwise from this playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackPosition();
                requestPlaylistExpand();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopActionName(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    result = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    result = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    result = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared; a streamable item adds its uri after
                    // a space.
                    if (title != null && title.length() > 0 && !title
                            .equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    msg = formatNowPlaying(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ColorNames.getName(Audio160744.this, defaultTheme));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The list position and playlist state are saved whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog, so it both refreshes the info dialog and starts the lookup for the
     * wait dialog. A live stream is fetched remotely unless its uri matches lastTrackInfoHtml, in
     * which case it is shown at once with empty metadata. Other tracks are read locally, from an
     * asset descriptor or by uri.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews(this);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isDifferentTrackInfoHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        final RemoteTrackInfoLoader.DownloadListener callback =
                                new Audio160744_MetadataDownloadListener(this, audioItem);
                        final RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    final InfoListener callback = new Audio160744_InfoLoadListener(this, audioItem);
                    // Asset tracks are read through a descriptor, with the playlist folder
                    // prefixed when set; a missing asset shows the title and description only.
                    if (audioItem.isAsset()) {
                        final LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for a missing asset and also for one stored compressed
                            // in the package, so such tracks take the catch branch.
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio160744_ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the wait dialog
                // is closed and an "unable to get track info" toast is shown.
                if (handler != null) {
                    handler.post(new Audio160744_InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu shows the current
     * shuffle and repeat choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            final SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final int id;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                final MenuItem playlistModeItem = modeMenu.findItem(id);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu activityRepeatModeMenu = repeatModeItem.getSubMenu();
            if (activityRepeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem activityRepeatModeItem =
                        activityRepeatModeMenu.findItem(repeatModeId);
                if (activityRepeatModeItem != null) {
                    activityRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu action values given by requestStoragePermissionThenSet. An
     * empty result array counts as denial. Whatever the outcome, the pending action is cleared at
     * the end.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back to an expandable playlist: the ad is refreshed and the manager's stored status
     * decides what happens. EXPANDED rebuilds the playlist, SAVED reloads a saved file up to one
     * day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            // if eligible for playlist expansion, check freshness
            final PlaylistStatus status = Audio160744_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining the instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the stored trackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the service once per start, registers the three receivers, then refreshes the seek
     * bar. onStop undoes all of it, so each onStart sees unbound, unregistered fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            // bind to Service
            final Intent serviceIntent =
                    new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START",
                            null,
                            this, AudioService.class);
            // PLAYER_TYPE is sent as 0, the same value every play request in this class uses.
            serviceIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter filter =
                    new IntentFilter("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync task, unbinds and unregisters. Cached views are dropped so later
     * calls look them up again, and the spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio160744_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means a bind was made, and only one unbind is allowed, so both are cleared
        // together.
        if (serviceBound || serviceBindStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * A background of -1 leaves the control bar's background alone; the foreground goes to
     * applyThemeColors, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor,
            final int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * player, returning whether any record changed. The activity field must be set before execute.
     * With the service present, queued items are started, stale playing or streaming marks become
     * STOPPED, and the current item gets PLAYING, STREAMING or PAUSED from the player. Without it
     * only the downloaded marks are checked.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio160744 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                final boolean autoQueue = CacheSettings.isCacheAvailable();
                if (activity.audioService != null) {
                    final boolean isAudioServicePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (isAudioServicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so onStop's cancel ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isThisTheCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded keeps that mark only while auto
                                // delete is on and the cached file exists; any other case clears
                                // it and counts as a change.
                                if (cacheItem.downloaded
                                        && !(autoDelete && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With caching available, a QUEUED record starts downloading,
                                // unless the item is not cacheable or is a live stream.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false,
                                                false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isAudioServicePlaylist
                                        || !isThisTheCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the player: streaming gives
                            // STREAMING, other playback PLAYING, paused PAUSED; a stopped player
                            // leaves the mark as it is.
                            if (isAudioServicePlaylist && isThisTheCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(autoDelete && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when a record changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(final Object resultObject) {
            final Boolean result = (Boolean) resultObject;
            final boolean changed = result.booleanValue();
            if (!isCancelled() && changed && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; it does nothing before the view has been looked up.
     */
    class BlinkableRunnable
            implements Runnable {
        Audio160744 activity;

        BlinkableRunnable(final Audio160744 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity.currentTimeView != null) {
                if (activity.blinkVisible) {
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    activity.currentTimeView.setVisibility(View.INVISIBLE);
                }
                activity.blinkVisible = !activity.blinkVisible;
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are ignored. Every state change ends by
     * redrawing the list, so row markers follow the player.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // only react to messages about this activity's playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(action)) {
                    final String state =
                            intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so the service must send
                    // a PlaybackState constant name.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A track starting to load: title from the service, pause shown, blinking
                        // stopped and the time reset to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // After a stop the title is blanked, unless it already shows the
                            // no-track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(BLANK_TRACK_TITLE);
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Pausing shows play and starts the blinking time display.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        final int position = intent.getIntExtra(
                                "com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                        // update seek bar
                        seekBar.setProgress(position);
                        // update time text view
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra(
                            "com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track text; a text arriving while the player is
                    // stopped is replaced with the blank title, unless no-track is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService
                            .getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = BLANK_TRACK_TITLE;
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(action)) {
                    final String text = intent.getStringExtra(
                            "com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored modes, sync it with the service and redraw. LOADED also saves it
     * and refreshes the seek bar; EXPANDED hides the spinner. NOT_LOADED triggers a full expand,
     * SAVED changes nothing, and an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Decided before the swap: true only when the service exists and holds no playlist
                // or the same playlist as ours, so afterwards the new playlist is handed to it.
                boolean isAudioServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isAudioServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist =
                        Audio160744_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist starts the blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // try loading it from scratch
                requestPlaylistExpand();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isAudioServicePlaylist = true;
                // Same test as for PLAYLIST_LOADED, made before this playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isAudioServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Audio160744_PlaylistManager
                        .getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if (!PLAYLIST_SAVED.equals(action) && ERROR.equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name, so the manager must send a
                    // PlaylistStatus constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
