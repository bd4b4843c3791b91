/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound playback service and an audio cache service through intents and direct calls. The playlist
 * is either built at once from resource arrays or loaded and expanded by a playlist manager
 * service, which answers with broadcasts that swap in the new playlist and hand it to the playback
 * service. Receivers registered in onStart and dropped in onStop turn playback-service broadcasts
 * into seek bar, title, button and list updates. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local and the service playlist. Setting a track as
 * ringtone, notification or alarm sound passes through write-settings and storage permission
 * steps, with the pending request held in two fields between callbacks.
 */
package com.jaldarel.ceramah.tentang.kematian;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; the adapter calls onItemClick with a row position and onItemContextMenu
 * to fill a row's long-press menu.
 */
public class Audio160738 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sEnabledFlag = true;
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate replaces it with ColorNames.getDefault, and its color name is
     * the fallback text for shared "listening to" messages.
     */
    private int accentColor = -1;
    /**
     * -1 means no ringtone request is waiting. The other values are 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers the context menu groups use and the request code
     * passed to the storage permission request.
     */
    private int pendingRingtoneType = -1;
    /**
     * List position of the track waiting for a ringtone request, or -1. It is set together with
     * pendingRingtoneType and cleared together with it after a grant, a denial or a cancelled
     * dialog.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. When the playback service already holds a playlist that
     * isSamePlaylist accepts, this field is replaced by the service's own instance so both share
     * one current index.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Tint for enabled or active controls; the starting value is kept until applyThemeColors reads
     * the toolbar theme or receives a swatch color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when their mode is off; applyThemeColors derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Text last shown as the track title, kept even when the title view is missing so it can be
     * saved in instance state and restored in onCreate.
     */
    private String statusText;
    private CacheLoader pendingLoad;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheTask;
    /**
     * True only between onServiceConnected and unbinding or disconnection; guards against binding
     * twice together with bindRequested.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind again while the first bind is still pending; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Connection to the playback service, bound in onStart and in playTrack. On connect it
     * refreshes the seek bar, starts blinking when paused, reconciles the local and service
     * playlists, and restores the shuffle and repeat icons.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is read once here and
            // kept in audioService for direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar could not be filled before the service was known, so it is refreshed
            // now that position and duration can be read.
            updateSeekBar();
            // A paused service makes the current-time text blink, the same signal the Paused
            // broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Reconciles playlists: a non-empty service list that isSamePlaylist matches replaces
            // the local one and is pushed into the adapter; an empty or missing service list gets
            // the local one. A non-empty but different service list is left alone so the other
            // list keeps playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Player type 0 is the value every call in this screen sets, and autoplay
                        // is switched off so handing over the list does not start playback by
                        // itself.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback to start waits until the service is connected;
                // the first track is then played once and the flag cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Both icons are drawn from the saved preferences, since the service may have changed
            // its own modes while this screen was away.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; while connected, cacheService is used for direct download,
     * cancel, delete and progress calls instead of intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to save its state under this screen's cache file name.
            cacheService.scheduleSave("Audio160738_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnected cache service leaves no load in progress, so the pending loader
            // reference is dropped.
            pendingLoad = null;
        }
    };
    /**
     * Each timer tick toggles the current-time text between visible and invisible. The timer runs
     * while playback is paused and is stopped on Preparing, Playing and Stopped, which also force
     * the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the first tick after a start, with
                // blinkVisible false, hides the text and the next shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and moves the seek bar and current-time
     * text; it stops reposting itself as soon as the service is not playing or the seek bar
     * reference has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newProgress = audioService.getPosition();
                    // -1 is the service's "position unknown" value; the bar gets -1, which the
                    // SeekBar clamps to its minimum, and the text shows 0:00.
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText(TimeFormatter.format(newProgress));
                    } else {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the repeat to that view's message queue;
                        // updateSeekBar starts this chain after it has read the first position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate; -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Scroll offset of the track-info dialog's scroll view, saved with the instance state and
     * reapplied after the dialog is prepared; 0 for a freshly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track-info dialog (id 2); they are filled by
     * the info loaders, saved in onSaveInstanceState and read back in onCreate so the dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is open; non-null
     * means a fetch is in flight. It is saved as a parcelable so onCreate can treat the dialog as
     * open.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL of the last stream whose status page could not be read; hasNewHtml returns false for it
     * so that stream is shown without a new fetch. Written from loader callbacks, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager service rather than built here.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, or null when the menu has not been created or has no
     * refresh action; the progress spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before refreshMenuItem existed, so onCreateOptionsMenu
     * can show it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * True while the track-info dialog is meant to be open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Every entry added here uses the group id as the action and the item id as the row position,
     * which onContextItemSelected reads back; group 6 is track info and groups 1 to 4 are
     * ringtone, notification sound, alarm sound and share.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for an invalid position or when there is no playlist, so the
        // menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // A row with an item gets its title as header and a track-info entry; a missing
                // item only gets the generic header.
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report a phone type, since
                // setRingtoneForTrack rejects ringtones elsewhere.
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        // Class names of the screens that may act as this screen's parent, read from an array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x32 is the request code used when the system write-settings screen is opened in
        // requestWriteSettingsPermission. The grant is read back from canWriteSettings rather than
        // from resultCode.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                // With the setting now granted, the stored request moves on to the storage
                // permission step.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Without the grant the waiting request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; each branch returns as soon as its action
     * is sent.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service first, so the service plays
                    // this list even if it was on another one.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 0;
                    // The action string comes from the service and the component is the service's
                    // own class, so the intent reaches the running service.
                    Intent intent = new Intent(this.audioService.getPlayActionName(), null, this, this.audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent only when a service is connected; otherwise the
                    // click is ignored.
                    Intent intent = new Intent(this.audioService.getPauseActionName(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous is a rewind command to the
                // service; otherwise only the local selection moves back and the list is redrawn.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getRewindActionName(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                // Same pattern as previous: a skip command to the service, or a local move marked
                // MANUAL with a list redraw.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getSkipActionName(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * The menu item's id is the row position and its group id picks the action. Groups 1 to 4 and
     * 6 match the entries added in onItemContextMenu; groups 11 to 19 cover caching, playback and
     * progress actions for the same row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // Items without a position go straight to the superclass.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    handled = true;
                    // Ringtone, notification and alarm follow the same path: with write-settings
                    // access the storage check runs next, otherwise the user is asked for that
                    // access first. The group number is passed on as the ringtone type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    handled = true;
                    if (shareEnabled) {
                        String shareText;
                        Intent shareIntent = null;
                        // Share builds the text from the chosen row's item; a missing playlist or
                        // item only shows an error toast and nothing is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog for id 3 starts the loader from this field.
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts it. Group 11 passes
                        // true as the third argument and sets AUTOPLAY true; group 12 passes false
                        // for both.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    handled = true;
                    // Cancelling a download needs the bound cache service; without it the request
                    // is ignored.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the chosen row.
                    this.playTrack(position);
                    handled = true;
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    handled = true;
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // chosen row is its current track.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseActionName(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Resetting progress on the current track also seeks the service to 0; for
                        // any other row only the cache's stored progress is reset, which needs the
                        // bound cache service. The list is redrawn only when something changed.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    handled = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting a cached file uses the bound cache service, or a DELETE
                            // intent when it is not bound.
                            if (this.cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups are returned to the superclass directly rather than through
                    // handled.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track-info dialog, or a fetch for one, must be restored; it selects the
        // playlist age limit below.
        boolean showingTrack = false;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio160738_activity_title);

        // Inflates the music controls into the stub's place; NO_ID keeps the inflated layout's own
        // id instead of giving it the stub's.
        ViewStub mcStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.music_controls);
            mcStub.setInflatedId(View.NO_ID);
            View inflated = mcStub.inflate();
            if (inflated == null)
                mcStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip relayout
        // when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The sentinel -1 is replaced with the default accent color.
        if (accentColor == -1)
            accentColor = ColorNames.getDefault(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrack = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch in progress also counts as an open track-info dialog.
            if (gettingTrackInfoItem != null) {
                showingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown again at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen never resumes an earlier request to start playback.
        pendingRefresh = false;

        // When the playlist manager is not already loading or expanding, this screen either asks
        // it to load the expandable playlist or builds a fixed playlist itself from the resource
        // arrays.
        if (!Audio160738_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160738_track_types, R.array.Audio160738_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day on a fresh open. When the track-info dialog is being
                // restored the limit is 0.
                this.startPlaylistLoad(!showingTrackInfo && !showingTrack ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // playlist isn't expandable, so load it here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder of the tracks; it is also used to find a track's asset file for
                // track info and is sent to the ringtone service.
                builder.folder = "Audio160738/playlist_631534_622955_160738";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio160738_track_files,
                        R.array.Audio160738_track_titles,
                        R.array.Audio160738_track_descriptions,
                        R.array.Audio160738_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, so the new list starts
                // in the user's last modes.
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                // A directly built playlist is shown at once; expandable ones appear when the
                // manager's broadcast arrives.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so no new request is made. Only a fresh start recomputes
            // whether the list is expandable; a recreation keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio160738_track_types, R.array.Audio160738_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; if the menu is not built yet, the
            // request waits in startProgressWhenReady.
            if (Audio160738_PlaylistManager.isExpanding(this))
                this.showProgressSpinner();
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display exists.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
        // other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated content is kept in infoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                // Both closing the dialog and cancelling it mark it as no longer
                                // showing, so it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader, forgets the item and removes
                // the dialog so the next showDialog(3) builds and prepares it afresh. Nothing
                // happens when no loader is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = this.getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is promoted to an always-visible action with a share icon, or removed
        // from the menu.
        if (showShareAction) {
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
        // The refresh entry is kept only for expandable playlists and stored so the spinner can be
        // shown on it; a spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showProgressSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info loader is cancelled so it does not call back into a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        if (audioService != null) {
            audioService = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Options that depend on a playlist set handled only when one exists; the result is
        // combined with the superclass below.
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                String nowPlayingText = "";
                // With a prepared service the text is its now-playing text wrapped in "listening
                // to", plus the stream URI for streamable items; a no_track text is not shared.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // Without a prepared service, the local playlist's current item is used when
                    // it has one.
                    if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                // Any empty result falls back to the accent color's name inside the "listening to"
                // string.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position and playback state are saved before the list is rebuilt by
                // expansion.
                this.savePlaybackState();
                this.expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                // This entry only reports that there is no current track.
                Toast.makeText(Audio160738.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are saved each time the screen leaves the foreground.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Artist, album, year, trackInfoShoutcast
        // and description are each shown with their heading and divider only when non-empty, and
        // hidden as a group otherwise; an empty title shows a "no title" string.
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView view;
                view = (TextView) infoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                view = (TextView) infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                view = (TextView) infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                view = (TextView) infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                view = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                view = (TextView) infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // description's height is known; trackInfoScrollY is 0 for a new dialog
                        // and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for gettingTrackInfoItem each time it is prepared.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // For live streams the stream's status page is fetched unless this URL failed
                // before, in which case the dialog is built from empty metadata at once.
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        RemoteTrackInfoLoader.DownloadListener infoListener = new RemoteTrackInfoLoader.DownloadListener() {
                            @Override
                            public final void onDownloaded(StreamMetadata result) {
                                showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // -1 and -3 mean the stream has no status page: it is not asked again.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                            }
                        };
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(infoListener);
                        // The loader is kept so cancelling the progress dialog or destroying the
                        // screen can stop it.
                        trackInfoTask = loader;
                        loader.execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = audioItem;
                    // For regular tracks the listener closes the progress dialog, fills the fields
                    // from the tag info with "" for anything missing, resets the scroll and opens
                    // dialog 2.
                    InfoListener infoListener = new InfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                            trackInfoAlbum = info != null && info.album != null ? info.album : "";
                            trackInfoYear = info != null && info.year != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets. The
                    // path is the playlist folder, a slash and the item's URI, or the URI alone
                    // when there is no folder; folder "F" and URI "t.mp3" give "F/t.mp3".
                    if (audioItem.isAsset()) {
                        LocalTrackInfoTask asyncTask = new LocalTrackInfoTask(infoListener);
                        trackInfoTask = asyncTask;
                        try {
                            String fileName = audioItem.uri;
                            String folderName;
                            String folderContext = this.playlist != null ? this.playlist.folder : null;
                            if (folderContext != null && !"".equals(folderContext))
                                folderName = folderContext + "/" + fileName;
                            else
                                folderName = fileName;
                            asyncTask.execute(getAssets().openFd(folderName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets have their metadata read from their URI.
                        FileMetadataTask asyncTask = new FileMetadataTask(infoListener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, for example after a restore without one, the progress
                // dialog is removed in a posted step so it is not removed while it is still being
                // prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the entry matching the saved mode each time the
        // menu opens; an unknown repeat mode checks "off".
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(idToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int idToCheck;
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(idToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions in
     * checkStoragePermissionThenSet, so each maps to its RingtoneManager type. Only a grant sets
     * the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0x01: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 0x02: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 0x03: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the answer, including for codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, ads are refreshed and the manager status decides
        // the reload: EXPANDED expands again, SAVED loads the saved file if it is at most one day
        // old, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio160738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the screen is being recreated for a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only when present, which onCreate uses to restore the
        // fetch.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and auto-create so the service exists while this screen is
        // visible; the two flags keep a second start from binding again before the first
        // connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            // The default category matches broadcasts sent with it or with no category.
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcasts);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcasts);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcasts.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcasts);
            }
        }

        // Refreshed here too, since the service may already be connected from an earlier bind.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable) { // current playlist is expandable
            if (!Audio160738_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache scan is cancelled because its results only update this screen's list.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound or when a bind is still pending, then clears both flags so onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(playlistConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes setTrackTitle and updateSeekBar look them up again, and a
        // null seek bar stops progressUpdater from reposting itself.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideProgressSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        // -1 means no swatch color; otherwise the color becomes the music controls' background.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The dark swatch color tints the controls, or -1 falls back to the toolbar theme.
        applyThemeColors(colorDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and the
     * shared preferences under REPEAT_MODE, then shows the optional toast. commit writes
     * synchronously so loadRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // =======
    // HELPERS
    // =======
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = this.audioService != null ?
                this.audioService.getPlaylist() :
                null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist == null ||
                        !serviceList.hasSameOrder(this.playlist);
                if (needsShuffle)
                    serviceList.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; any other mode resets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon with the active
     * tint, and OFF the same icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts and the parentheses when all
     * three are empty, then appends the URI for streamable items; an item without a title gives
     * just its URI. Title "T", empty album, artist "A" and year "Y" give "T (A, Y)", which is then
     * wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear)
                                nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isStreamable()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after write-settings access: the request is stored, and
     * without storage permission either a rationale dialog or the system prompt follows, with the
     * type as request code so onRequestPermissionsResult knows which sound to set.
     */
    private void checkStoragePermissionThenSet(int type, int itemId) {
        pendingRingtoneType = type;
        pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRingtoneType still holds the type stored at the
                                        // start of this method when the user confirms.
                                        ActivityCompat.requestPermissions(Audio160738.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission the sound is set at once: 1 is ringtone, 2 notification and
            // 3 alarm; other values set nothing. The pending request is then cleared.
            switch (type) {
                case 0x01: {
                    setRingtoneForTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 0x02: {
                    setRingtoneForTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 0x03: {
                    setRingtoneForTrack(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void startPlaylistLoad(long playlistMaxAgeMillisecs) {
        Intent load = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.action.LOAD", null, Audio160738.this, Audio160738_PlaylistManager.class);
        load.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160738_playlist.json");
        load.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillisecs);
        startService(load);
    }

    /**
     * Ends the fetch state at once, then builds and opens the info dialog in a step posted to the
     * handler, which was created with the screen, whatever thread the loader calls back on.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata result) {
        trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String ls = System.getProperty("line.separator");
                    // StreamMetadata.empty() stands for "no stream data" and is compared by
                    // identity.
                    if (result != null && result != StreamMetadata.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            // A stream title with a current song reads as the item title, a blank
                            // line and the song title.
                            trackInfoTitle = audioItem.title + ls + ls + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The trackInfoShoutcast block has five lines: online or offline from the
                        // status value, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                ls +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                ls +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                ls +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                ls +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, apps hold write-settings access without asking, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound when write-settings access is missing: the request is stored
     * and, after confirmation, the system screen for this package opens with request code 0x32,
     * which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRingtoneType = type;
        pendingTrackIndex = itemId;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.jaldarel.ceramah.tentang.kematian"));
                                startActivityForResult(settingsIntent, 0x32);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service is on this playlist; exactly one
        // of play and pause is visible.
        boolean showPauseButton = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused so quick toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 takes the active color from the toolbar theme; when the theme attribute is absent,
        // the previous active color stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is derived from it when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon change it to match the mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    private void setRingtoneForTrack(int trackIndex, int type) {
        // Setting a sound requires mounted external storage, a playlist and a valid row. Live
        // streams are refused, and a ringtone is refused on devices without a phone type;
        // otherwise the ringtone service receives the item, the asset folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name used in error toasts; only the three RingtoneManager types used here are accepted and
     * any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name;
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
     * The total and current time views are looked up lazily and kept in fields.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Selects the row in the local playlist, and when the adapter has an item there and a service
     * is known, hands the playlist to the service and sends a play command with the position.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar fetch the service's now-playing
            // text.
            trackTitleView = null;
            // If the service was not yet bound, the same play intent is used to bind; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts an expansion in the playlist manager: a playlist with this screen's folder and modes
     * is stored as the manager's current one, and the resource array ids tell it which tracks to
     * expand. It saves the result to the playlist file, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio160738_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio160738/playlist_631534_622955_160738";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio160738_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160738_track_files);
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160738_track_titles);
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160738_track_descriptions);
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160738_track_types);
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160738_playlist.json");
        expand.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showProgressSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved under listIndex by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio160738));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a pending refresh plays the first track when the
                // service is stopped, or when it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The saved name is parsed with valueOf, which throws for a name that is not a RepeatMode; a
     * missing entry gives OFF. The playlist and service are consulted only when the preferences
     * object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL when nothing is saved.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on
    private void updateLoadedPlaylist(Playlist loadedPlaylist) {
        // With a service and a loaded list: when the service playlist neither matches the local
        // list nor isSamePlaylist with the loaded one, the method returns and the service keeps
        // its list. Otherwise the loaded list gets the service's state and, unless the service
        // list matches the local one, the service's current track.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only when its item is the service's
                    // current item; otherwise the current item is looked up in the loaded list by
                    // item, then by URI. Index 3 whose item no longer matches, with the item found
                    // at 5, gives 5.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist receives the loaded list directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    private boolean hasCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the cache
        // path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URL and for the URL whose status page failed last.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            hasNew = true;
        }
        return hasNew;
    }

    /**
     * Checks whether the service's playlist is this screen's list per isSamePlaylist, not whether
     * audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as "not a phone". CDMA and SIP devices return true here.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        // Devices without a TelephonyManager count as phones.
        return hasTelephony;
    }

    private void showProgressSpinner() {
        // Without a refresh item the request is remembered and onCreateOptionsMenu shows the
        // spinner once the menu exists.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideProgressSpinner() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops it. It is enabled only
     * while the service is on this playlist; max, position, times and title come from a prepared
     * service, and polling starts when it is playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                int duration;
                if (audioService.isPrepared()) {
                    duration = audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // -1 is the service's "duration unknown" value, shown as 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags seek, and only while the
                // service is on this playlist, though the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist to save from its static current playlist, set just before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.action.SAVE", null, Audio160738.this, Audio160738_PlaylistManager.class);
        save.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160738_playlist.json");
        Audio160738_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    // ==============================
    // INNER CLASSES and CALLBACKS
    // ==============================


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers: loaded or expanded lists replace the local one,
         * not-loaded starts an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchPlaylist is true when a service exists and either has no playlist or holds
                // one isSamePlaylist matches with the local list, tested before the local list is
                // replaced; the service is then moved to the new list.
                boolean switchPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio160738_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved modes, is handed to the service by
                    // updateLoadedPlaylist and shown in the list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded list is saved again at once.
                    savePlaylist();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blinking time text, as on connect.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else {
                if ("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was saved, so the playlist is built by expansion instead.
                    expandPlaylist();
                } else {
                    if ("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Expansion is handled like a load, except that nothing is saved here and
                        // the spinner is hidden, even when no playlist was returned.
                        boolean switchPlaylist = !(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                        Playlist loadedPlaylist = Audio160738_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            updateLoadedPlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIcon(loadShuffleMode());
                            updateRepeatIcon(loadRepeatMode());

                            if (switchPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                            }
                        }
                        hideProgressSpinner();
                    } else {
                        if ("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String status = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    // The status name is parsed with valueOf; only ERROR_EXPANDING
                                    // changes the screen, by stopping the spinner.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING: {
                                            hideProgressSpinner();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service is on this playlist; broadcasts
     * for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    // The state name is parsed with valueOf, so it must be a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to 0:00.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Paused shows the play button and starts the blinking time text.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows' state marks follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // A missing position extra counts as 0.
                            int seekPosition = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        if ("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                            // An empty now-playing text shows no_track; while the service is
                            // stopped, any other title is replaced with an empty one.
                            if (nowPlayingText == null || nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.no_track);
                            else {
                                if (audioService != null) {
                                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                        if (statusText != null) {
                                            if (!statusText.equals(getString(R.string.no_track))) {
                                                nowPlayingText = "";
                                            }
                                        }
                                    }
                                }
                            }
                            setTrackTitle(nowPlayingText);
                        } else {
                            if ("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                if ("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(action)) {
                                    // Playback errors are shown in the title line.
                                    String errorMessage = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with playback; the activity field must be set before the task runs. It returns whether
     * anything changed, and onPostExecute redraws the list in that case.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio160738 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // verifyFiles comes from the auto-delete setting and checkQueue from cache
                // availability.
                boolean verifyFiles = CacheSettings.isAutoDeleteEnabled();
                boolean checkQueue = CacheSettings.isCacheAvailable();
                if (this.activity.audioService != null) {
                    boolean dataForCurrentStream = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    AudioItem currentPlaylistItem;
                    // When the service plays another list, a placeholder item stands in for its
                    // current item, and marks for the current track are set only when
                    // dataForCurrentStream is true.
                    if (dataForCurrentStream) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int i = 0, itemCount = this.activity.playlist.size();
                    // Cancellation is checked before each item so onStop can stop the pass early.
                    while (i < itemCount && !this.isCancelled()) {
                        currentPlaylistItem = this.activity.playlist.getItem(i);
                        if (currentPlaylistItem != null) {
                            String uri = currentPlaylistItem.uri;
                            boolean current = currentPlaylistItem.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                // a downloaded entry stays marked only when its file is verified to exist
                                if (item.downloaded && !(verifyFiles && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With the cache available, queued cacheable non-live entries are
                                // downloaded again; other entries marked PLAYING or STREAMING are
                                // set to STOPPED unless they are the current track of this list.
                                if (checkQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentPlaylistItem.isCacheable() && !currentPlaylistItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(currentPlaylistItem.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!(dataForCurrentStream && current)) {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while it is paused.
                            if (dataForCurrentStream && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked against the
                    // files.
                    int i = 0, itemCount = this.activity.playlist.size();
                    while (i < itemCount && !this.isCancelled()) {
                        AudioItem currentPlaylistItem = this.activity.playlist.getItem(i);
                        if (currentPlaylistItem != null) {
                            String uri = currentPlaylistItem.uri;
                            if (this.activity.cacheService.contains(uri)
                                    && this.activity.cacheService.getItem(uri).downloaded
                                    && !(verifyFiles && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    if (this.activity.cacheService == null) {
                    }
                }
            }
            // Returned boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed;
            changed = (Boolean) result;
            // A cancelled task does not touch the list, and the list is redrawn only when the pass
            // changed something.
            if ((!this.isCancelled()) && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
