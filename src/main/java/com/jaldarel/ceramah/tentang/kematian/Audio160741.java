/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, binds to AudioService for playback and reads download state from
 * AudioCacheService once cacheServiceConnection has supplied it. Playback commands go to the bound
 * service as intents through startService. The service reports back through broadcasts, which
 * AudioServiceReceiver turns into title, seek bar, play/pause and blink updates. Loading and
 * expanding run in Audio160741_PlaylistManager, whose broadcasts PlaylistManagerReceiver uses to
 * replace the playlist and push it to the service; shuffle and repeat modes are kept in shared
 * preferences and mirrored into both the local and the service playlists.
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

import com.jaldarel.ceramah.tentang.kematian.Playlist.RepeatMode;
import com.jaldarel.ceramah.tentang.kematian.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the click listener for the control buttons. refreshList passes it to
 * AudioListAdapter as the item-click and context-menu listener, so row taps arrive in onItemClick
 * and long-presses in onItemContextMenu.
 */
public class Audio160741 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Reconciles the cache states of the playlist items with the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The Activity whose playlist, services and recycler the task reads and changes. It must
         * be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio160741 owner;

        /**
         * Runs off the UI thread and returns TRUE when any cache entry was changed, which tells
         * onPostExecute whether to redraw the list. When the playlist or the cache service is
         * missing, nothing is touched and the result is FALSE.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if(owner.playlist != null && owner.audioCacheService != null)
            {
                // Both settings are read once per run, so every item in the pass is judged by the
                // same values even if a setting changes meanwhile.
                boolean checkFiles = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isCacheAvailable();
                if(owner.audioService != null)
                {
                    // When the service is playing a different playlist, currentItem is
                    // AudioItem.empty(), so no row of this list counts as current. Any PLAYING or
                    // STREAMING mark on this list is then reset to STOPPED below.
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop also ends early once the task is cancelled, as onStop does. A
                    // cut-short pass still returns the changed flag it had reached, but
                    // onPostExecute skips redrawing for a cancelled task.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A downloaded entry is marked not downloaded unless file checking
                                // is on and the cached file exists. Example: with checkFiles true
                                // and the file missing, !(true && false) is true, so the flag is
                                // cleared; with checkFiles false the flag is cleared whatever is
                                // on disk.
                                if(cacheItem.downloaded && !(checkFiles && owner.cachedFileExists(uri)))
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only when auto-download is on, and
                                // only for cacheable items that are not live streams. download is
                                // called with both flags false.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.trackType.isLiveStream())
                                        owner.audioCacheService.download(item.uri, false, false);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
                                {
                                    // Reached when the entry is not a queued entry picked up for
                                    // auto-download. A PLAYING or STREAMING mark survives only on
                                    // the current item of the playlist the service is playing; any
                                    // other row is set back to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current item of the playing list, the status follows the
                            // service: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused, and untouched otherwise. These calls are made even when the
                            // uri has no cache entry yet.
                            if(playingPlaylist && isCurrent)
                            {
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a connected audio service only the downloaded flags are checked,
                    // using the same rule as above. Play states are left alone, because there is
                    // no player to compare them with.
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).downloaded
                                && !(checkFiles && owner.cachedFileExists(uri)))
                            {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // The result is boxed because the task is a raw AsyncTask whose results travel as
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the pass. The list is redrawn only when something changed,
         * the task was not cancelled and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // The unboxing cannot meet null, because doInBackground returns a Boolean on every
            // path.
            Boolean result = (Boolean)resultObject;
            if(!isCancelled() && result && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Global references
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Like audioServiceReceiver, this and setRingtoneReceiver are created and registered in
     * onStart only while null, and unregistered and set back to null in onStop. A non-null value
     * therefore means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cached lookup of R.id.track_title. playTrackAt and onStop clear it, and updateSeekBar treats
     * null as a sign to reload the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Re-read from the layout on every updateSeekBar call and cleared in onStop. The progress
     * updater and the position broadcasts skip their seek bar work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. It is also the view that blinkController makes blink
     * while playback is paused.
     */
    private TextView currentTimeView;
    /**
     * The track list. Its adapter is created by the first refreshList call, so code reading
     * getAdapter has to allow null until then.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string when the player stops.
     */
    private String statusText;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so successive messages replace the text of the same toast
     * object.
     */
    private Toast toast = null;
    /**
     * The refresh action item, held only while needRefreshAction is true. showProgressIndicator
     * replaces its action view with a spinner.
     */
    private MenuItem refreshItem;
    /**
     * When true, the next service connection or refreshList starts playback at track 0 and then
     * clears the flag.
     */
    private boolean refreshPending;
    /**
     * Records that the spinner was requested before the options menu existed; onCreateOptionsMenu
     * shows it once refreshItem is known. It is carried across recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resource arrays allow expansion. The playlist is then loaded, expanded
     * and saved through the playlist manager instead of being built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Background colour from the toolbar swatch, used for the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons and for the title and time labels. The
     * starting constant is replaced by applyToolbarColors from onCreate and onToolbarSwatchReady.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons in their off state. applyToolbarColors derives it
     * from controlColor.
     */
    private int indicatorColor = -536870913;
    /**
     * Cached by onCreate and updatePlayPauseButtons, which shows one of the two buttons and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink: the next tick applies this value to the time view and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Request code (1, 2 or 3) of a sound-setting action waiting for a permission answer, or -1
     * when none is pending. pendingPermissionItem holds the playlist index that the action applies
     * to.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionItem;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the context menu and for
     * the share action. The constructor sets all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Cache reconciliation task. onStop cancels it and clears the reference.
     */
    private PlaylistCacheTask cacheTask;

    // Service and playlist items
    private Playlist playlist;

    // Service binding
    private AudioService audioService;
    /**
     * Taken from the binder in cacheServiceConnection. It is null until that connection arrives,
     * so each use is guarded.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    /**
     * serviceBound is set on connection. serviceStarting is set when a bind is requested and
     * cleared by the unbind in onStop, so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private CacheLoader pendingCacheLoad;
    /**
     * Drives the blinking of currentTimeView. It is started on the Paused state and stopped on
     * Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkController;
    /**
     * Created on the thread that runs the constructor, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler;
    /**
     * Refreshes the seek bar and the current time once, then posts itself again one second later
     * while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * A uri for which isDifferentLastHtml returns false, so that no remote metadata request is
     * made for it. It is saved and restored across recreation. Being volatile, a write from any
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    // Track info
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. updateTrackInfoViews fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved so that a recreated dialog returns
     * to the same place.
     */
    int trackInfoScrollY;
    /**
     * This and the following strings are the fields shown in dialog 2. A null or empty value hides
     * its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. Non-null means a lookup is in progress, and it is
     * saved so that a recreated Activity can start it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoLoader trackInfoTask;

    // Player type
    private PlayerType streamType;
    private static boolean autoPlayEnabled = true;

    // Theme
    int accentColor;

    // Activity framework
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    /**
     * Sets up the state that needs no Context: default flags, the Handler, the callbacks of both
     * service connections, the blink timer and the progress updater. Views are looked up later
     * because the layout does not exist yet.
     */
    public Audio160741() {
        lastRotation = -1;
        streamType = PlayerType.STREAM;
        accentColor = -1;
        serviceBound = false;
        serviceStarting = false;

        blinkVisible = false;

        handler = new Handler();

        // -1 in both fields means that no permission request and no item are pending.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;

        retainingInstance = false;

        audioServiceConnection = new ServiceConnection() {
            // On connection, the Activity takes over the service's playlist when it is the same
            // list, so that both share one object, or hands its own playlist to a service whose
            // list is null or empty. Then the seek bar, blink and mode icons are brought up to
            // date.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder holds the service through serviceReference. The cast assumes the binder
                // comes from this app's AudioService.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                // updateSeekBar runs first, so progress, title and buttons reflect the service as
                // soon as it is bound.
                updateSeekBar();
                // A service that is already paused starts the time blink on this screen too.
                if(audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                    blinkController.start();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with a null or empty playlist gets this Activity's list. A service
                    // holding a different, non-empty list keeps it.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Replacing the local playlist with the service's instance keeps the
                            // current index and state shared, and the adapter is pointed at that
                            // same object.
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh that was waiting for the service starts track 0 now that playback
                    // can be started.
                    if(refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // The icons follow the modes stored in preferences, which getShuffleMode and
                // getRepeatMode read first.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            // Takes the cache service from the binder and asks it to schedule saving to the named
            // data file.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.scheduleSave("Audio160741_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Losing the cache service also drops any pending cache load.
                cacheBound = false;
                pendingCacheLoad = null;
            }

        };

        // Each tick toggles the visibility of the current-time view between VISIBLE and
        // INVISIBLE. INVISIBLE keeps the layout from shifting while paused.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run()
            {
                // A tick that arrives before the time view was looked up does nothing.
                if(currentTimeView == null)
                    return;
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flips the phase so that ticks alternate. Starting from false, successive ticks
                // give INVISIBLE, VISIBLE, INVISIBLE.
                boolean nextVisible;
                if(!blinkVisible)
                    nextVisible = true;
                else
                    nextVisible = false;
                blinkVisible = nextVisible;
            }
        });

        // Posted on the seek bar one second apart. It reschedules itself only while the service
        // reports playing, so pausing or stopping ends the chain at the next tick.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar still receives -1,
                    // which ProgressBar clamps to 0, and the label shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Uses the seek bar's own post queue, so the updates run on the UI thread.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses,
     * then the uri for streamable items, all placed into the listening_to string. Example: title
     * "A", artist "B" and year "2" give "A (B, 2)". Without a title the uri alone is used, and
     * without either an empty string is placed into the template.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder builder;
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum;
            boolean hasYear;
            if ((item.album != null) && (item.album.length() > 0))
                hasAlbum = true;
            else
                hasAlbum = false;
            if ((item.year != null) && (item.year.length() > 0))
                hasYear = true;
            else
                hasYear = false;

            builder = new StringBuilder(item.title);
            // The parentheses appear only when at least one of the three extra fields is present,
            // and commas separate only the fields that exist. Example: album "C" alone gives "A
            // (C)".
            if (hasArtist || hasAlbum || hasYear) {
                builder.append(" (");

                if(hasArtist) {
                    builder.append(item.artist);
                    if(hasAlbum)
                        builder.append(", ").append(item.album);
                    if(hasYear)
                        builder.append(", ").append(item.year);

                } else if (hasAlbum) {
                    builder.append(item.album);
                    if(hasYear)
                        builder.append(", ").append(item.year);

                } else if (hasYear)
                    builder.append(item.year);

                builder.append(")");
            }

            if (item.isStreamable())
                builder.append(" ").append(item.uri);

        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            builder = new StringBuilder(item.uri);

        } else {
            builder = new StringBuilder("");
        }

        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is settled. It stores the request and
     * item, then asks for external storage write permission if needed. With permission already
     * granted it calls setAsSound at once and clears the pending pair; otherwise the answer
     * arrives in onRequestPermissionsResult, which uses the stored item.
     */
    private void ensureStorageThenSet(final int requestCode, final int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, it is shown first. Only the positive button goes
            // on to the system request; the negative button or cancelling clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {

                            switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can tell which sound type to
                                // set.
                                ActivityCompat.requestPermissions(Audio160741.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
                return;

            } else {
                // No rationale is needed, so the system request is made at once with requestCode
                // as its request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                return;
            }

        } else {
            // Request codes 1-3 map to the sound types 1, 2 and 4.
            switch(requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // ignore
            }

            // Clearing here keeps onActivityResult from running this request a second time.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its maximum-age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.LOAD", null,
            this, Audio160741_PlaylistManager.class);

        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
            "Audio160741_playlist.json");
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Last step of a track-info lookup, called with the item and possibly empty stream metadata.
     * It clears the lookup state at once. Then, on the handler, it removes progress dialog 3,
     * fills the info fields and shows dialog 2, whose onPrepareDialog copies the fields into the
     * views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posting moves the dialog work onto the handler's thread, whichever thread the lookup
        // finished on.
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    final String newline = System.getProperty("line.separator");
                    // Metadata counts as present only when it is neither null nor the shared empty
                    // instance, compared by reference. With a song title, the shown title becomes
                    // the item title, a blank line and then the song title.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The trackInfoShoutcast block lists the status, current and unique
                        // listeners, peak, maximum and bitrate on separate lines. Any non-zero
                        // status shows as online.
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string
                            .metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        ) + newline + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)
                        ) + newline + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)
                        ) + newline + getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)
                        );

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so their rows are
                    // hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentLastHtml(item.uri);
                }
            });
    }

    /** Clears the track-info fields, so that fields not set next keep no values from a previous track. */
    static void resetTrackInfo(Audio160741 activity)
    {
        activity.trackInfoTitle = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /** Copies the track-info fields into the info view of dialog 2. */
    static void updateTrackInfoViews(final Audio160741 activity)
    {
        if(activity.trackInfoView != null)
        {
            TextView titleView = (TextView)activity.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                // A missing or empty title is replaced by track_has_no_title, so the title row is
                // never blank.
                if(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0)
                    titleView.setText(activity.trackInfoTitle);
                else
                    titleView.setText(activity.getString(R.string.track_has_no_title));
            }
            // Each optional field follows the same pattern. Heading, divider and text are made
            // VISIBLE together when the value is non-empty and GONE together otherwise, so no
            // heading is left without its value.
            View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
            if(activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(activity.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
            if(activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(activity.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
            if(activity.trackInfoYear != null && activity.trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(activity.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
            if(activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(activity.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
            if(activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(activity.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored in a post, so it runs after the new text has been
                    // laid out and the scroll view can reach trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the track-info lookup; the task has already finished, so it is not cancelled. */
    static void dismissInfoState(Audio160741 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, stores it under
     * PLAYLIST_MODE and shows an optional toast. Turning shuffle on reshuffles the local list. The
     * service list is reshuffled only when there is no local list or its order differs from the
     * local one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist = null;
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tints the shuffle button: controlColor while shuffling, or the default icon in the dimmer
     * indicatorColor otherwise. The SHUFFLE case keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            switch(shuffleMode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the icon and stores
     * the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending up tinted with controlColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            switch(repeatMode)
            {
            default:
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. Dismissing by back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while the service plays this Activity's playlist and play otherwise, so a
     * service playing another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingPlaylist = false;
        if(playing && isPlayingPlaylist()) {
            isPlayingPlaylist = true;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false. Example:
     * with lastBadHtml null, any non-null uri gives true. onPrepareDialog uses it to skip the
     * remote metadata request for that uri.
     */
    private boolean isDifferentLastHtml(String uri)
    {
        boolean different = true;
        if(uri != null)
        {
            if(uri.equals(lastBadHtml))
                different = false;
        } else
        {
            different = false;
        }
        return different;
    }

    /**
     * Checks whether the cache service's file path for uri exists on disk. Without the service, or
     * with a null or empty uri, the answer is false, which the cache task treats as a missing
     * file.
     */
    private boolean cachedFileExists(String uri)
    {
        if(audioCacheService != null && uri != null && uri.length() > 0)
            return (new File(audioCacheService.getFilePath(uri))).exists();
        else
            return false;
    }

    /**
     * First step of setting a sound when the app may not write system settings. It stores the
     * request, asks for confirmation and opens the system write-settings screen for this package
     * with request code 50. onActivityResult then goes on to ensureStorageThenSet if the
     * permission was granted.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {

                    switch(whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldarel.ceramah.tentang.kematian"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    // Sets the playlist of the service and keeps its current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                // If the service's list is not the current local one but is the same list as
                // newPlaylist, the service's current track is carried over. If it is a different
                // list altogether, the method returns and the service is left as it is.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is used only when it points at the item the service
                    // reports as current. Otherwise the item is looked up in newPlaylist, first as
                    // the same item and then by uri. Example: index 3 holding an item other than
                    // getCurrentItem leads to newPlaylist.indexOf of the current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the player's state, so it records whether the
                // service is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet; newPlaylist is then handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created on first use with empty text, and later
     * calls only replace its text and show it.
     */
    private void showToast(String message)
    {
        if(message == null)
            return;
        if(message.length() == 0)
            return;
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Works out two tints and applies them. A -1 argument takes the active colour of the toolbar
     * theme, and keeps the previous controlColor when there is no such theme; any other value
     * becomes controlColor directly. indicatorColor is the theme's inactive variant of
     * controlColor, or controlColor itself without a toolbar theme.
     */
    private void applyToolbarColors(int backgroundColor)
    {
        if(backgroundColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                controlColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            controlColor = backgroundColor;
        }

        indicatorColor = controlColor;

        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }

        // Play, pause, previous, next, the title and both time labels get controlColor; shuffle
        // and repeat get indicatorColor. Views missing from the layout are skipped.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if(icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if(icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView label = (TextView)findViewById(R.id.track_title);
        if(label != null)
            label.setTextColor(controlColor);
        label = (TextView)findViewById(R.id.time_current);
        if(label != null)
            label.setTextColor(controlColor);
        icon = (ImageView)findViewById(R.id.prev);
        if(icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if(icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(icon != null)
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if(icon != null)
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        label = (TextView)findViewById(R.id.time_total);
        if(label != null)
            label.setTextColor(controlColor);
    }

    /**
     * soundType is a RingtoneManager type (ringtone, notification or alarm), not a request code.
     * External storage has to be mounted, live streams are refused, and a ringtone needs
     * telephony. The work itself is done by SetRingtoneService.
     */
    private void setAsSound(int itemId, int soundType)
    {
        AudioItem item = null;
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(soundType)
            ), Toast.LENGTH_LONG).show();
            return;
        }

        // itemId is a playlist index. An invalid index leaves item null and gives the
        // could-not-get-item toast.
        if(playlist != null) {
            if(playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
            if(item != null)
            {
                if(item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(soundType)
                    ), Toast.LENGTH_LONG).show();
                } else
                if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    // The item, the playlist folder and the sound type go to SetRingtoneService.
                    // onStart registers a receiver for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at playlist index pos. It makes pos current, hands the whole playlist to the
     * service and sends the play action with TRACK_INDEX. If the adapter has no item at pos or the
     * service is not connected, only the current index changes.
     */
    private void playTrackAt(int pos) {
        if(playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // recycler is used without a null check; onCreate assigns it.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        final AudioItem item = adapter == null ? null : adapter.getItem(pos);
        if(item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", pos);

        startService(intent);

        // Clearing the cached title view makes the next updateSeekBar reload the title from the
        // service.
        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and serviceStarting keeps
        // onStart from binding again. When already bound, the seek bar is refreshed at once.
        if(!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int soundType)
    {
        String name;
        switch(soundType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
        }
        return name;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * builder with the folder and the current modes, but no tracks added, becomes the manager's
     * current playlist. The intent names the four arrays and the save file, and the spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio160741_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio160741/playlist_631534_622955_160741";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio160741_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio160741_track_files);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio160741_track_titles);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio160741_track_descriptions);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio160741_track_types);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
            "Audio160741_playlist.json");
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressIndicator();
    }

    /**
     * Stores the title in statusText even when the view is missing, so that it still reaches the
     * saved state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Binds the current playlist to the list. The first call creates the adapter with this
     * Activity as item and context-menu listener; later calls swap the playlist in the existing
     * adapter. It then scrolls to the position saved by savePlaylistPosition.
     */
    private void refreshList() {
        if(recycler == null)
            return;

        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio160741));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        final boolean playingPlaylist;

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on
        // another list. Because && binds tighter than ||, a stopped service starts track 0
        // whatever list it holds. refreshPending is cleared in both cases.
        if(refreshPending && playlist != null && audioService != null) {
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                playTrackAt(0);
            refreshPending = false;
        }
    }

    /**
     * Preferences decide first, defaulting to OFF when the key is missing; the playlist and the
     * service are asked only if no preferences object is returned. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current track, in the Activity's private preferences.
     * refreshList reads listIndex back.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as this Activity, judged by isSamePlaylist,
     * whether or not it is playing. onClick uses it to choose between sending service actions and
     * moving the local current index.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there was no runtime check for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showProgressIndicator()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending in every case, so a hide that comes before the menu exists cancels a
     * pending show.
     */
    private void hideProgressIndicator()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    /**
     * Re-reads the seek bar. When the service holds this playlist, it sets the range to the track
     * duration, shows position and total time, starts the one-second updates while playing,
     * installs the seek listener and updates the buttons. For another list, or with no service,
     * the bar is disabled and the method returns before the listener and buttons are touched.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
        } else {
            seekBar.setEnabled(false);
            return;
        }

        // Before the service is prepared, duration and position are not read and the bar stays at
        // 0.
        if(audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if(trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            final int duration = audioService.getDuration();
            if(duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek. Programmatic setProgress calls from the updater and
                // the receivers fire this callback too and are ignored here.
                if(!fromUser || audioService == null)
                    return;
                // The label follows the drag in every case, but seekTo is sent only while the
                // service holds this playlist.
                if(isPlayingPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist object to the manager through its static holder and asks it to
     * write the named JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.SAVE", null, this,
            Audio160741_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
            "Audio160741_playlist.json");
        Audio160741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position >= 0)
            playTrackAt(position);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id picks the action, and its item
     * id carries the playlist position, which onContextItemSelected reads back. The info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsThenSet. If the permission is now granted, the stored request goes on to
     * the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                    ensureStorageThenSet(pendingPermissionRequest, pendingPermissionItem);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        final Intent intent;

        if(view == null) {
            return;
        }

        final int id = view.getId();
        if(id == R.id.play) {
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist. Without a connected service the tap does nothing.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);

                startService(intent);
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                intent = new Intent(audioService.getPauseActionName(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                intent = new Intent(audioService.getStopActionName(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // they move the local current index and redraw the list, without starting playback.
            if(isPlayingPlaylist()) {
                intent = new Intent(audioService.getRewindActionName(), null, this, audioService.getClass());

                startService(intent);
            } else if(playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                intent = new Intent(audioService.getSkipActionName(), null, this, audioService.getClass());

                startService(intent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, starting from the stored mode.
            ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a
            // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
            default:
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                return;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
            }
        }

    }

    /**
     * Handles a context entry: the group id picks the action and the item id is the playlist
     * position set by onItemContextMenu. Item id -1 and unknown groups go to the superclass; every
     * handled group returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        // Groups 1 to 3 set the ringtone, notification or alarm sound. With WRITE_SETTINGS allowed
        // they go straight to the storage step; otherwise they go through the write-settings
        // screen first.
        case 1:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    ensureStorageThenSet(1, position);
                else
                    requestWriteSettingsThenSet(1, position);
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    ensureStorageThenSet(2, position);
                else
                    requestWriteSettingsThenSet(2, position);
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    ensureStorageThenSet(3, position);
                else
                    requestWriteSettingsThenSet(3, position);
            }
            break;

        case 4:
            if(shareEnabled)
            {
                // Sharing uses the describeTrack text and falls back to the accent colour's name
                // only when that text is empty.
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        String shareText = describeTrack(audioItem);
                        if(shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                ColorNames.getName(this, accentColor)
                            );
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
                    // starts the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Groups 11 and 12 download a cacheable item that is not a live stream; the third download
        // argument and the AUTOPLAY extra are true for 11 and false for 12. Without the cache
        // service the request goes to AudioCacheService as a DOWNLOAD intent.
        case 11:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true);
                        break;
                    }
                    Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                    startService(intent);
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, false);
                        break;
                    }
                    Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

        // Cancels a download only through the connected cache service; without it nothing happens.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Groups 14 and 15 both play the row.
        case 14:
            playTrackAt(position);
            break;

        case 15:
            playTrackAt(position);
            break;

        // Pause (16) and stop (17) act only on the row that is current in the list the service
        // holds.
        case 16:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseActionName(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopActionName(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 returns a track to its start. The current row of the service's list is also
        // seeked to 0, and the cache progress is set to 0 whenever the cache service is present.
        // Without the cache service a non-current row is left unchanged and the list is not
        // redrawn.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                } else if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                } else
                {
                    changed = false;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached file through the cache service, or through a DELETE intent when the
        // service is not connected.
        case 19:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        break;
                    }
                    Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
     * It then obtains the playlist in one of three ways: loading through the manager for
     * expandable playlists, building it from the resource arrays otherwise, or, while the manager
     * is already loading, waiting for its broadcast. It ends by setting the volume stream, loading
     * ads, recording the rotation and applying the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio160741_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the ViewStub's own id, and onToolbarSwatchReady looks up
            // R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden.
            if(viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        // recycler is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // The constructor sets accentColor to -1, so the default colour is taken here.
        if(accentColor == -1)
            accentColor = ColorNames.getDefault(this);
        boolean startingAfterInitialUse = false;
        // startingAfterInitialUse becomes true when info was on screen or a lookup was pending,
        // and it decides the load age below.
        if(savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            startingAfterInitialUse = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                startingAfterInitialUse = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once.
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated Activity never replays a pending refresh.
        refreshPending = false;
        // When the manager is not loading, the playlist is started here. Otherwise the manager's
        // broadcast delivers it, and only the expandable flag and the spinner are restored.
        if(!Audio160741_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160741_track_types, R.array.Audio160741_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // The initial load accepts a saved playlist up to DAY_IN_MILLIS old (86,400,000 ms,
                // which is 24 hours). When the activity is coming back to show track info, or a
                // track-info lookup was still pending, the age limit stays 0 and is passed that
                // way to the playlist manager.
                if(!showingTrackInfo && !startingAfterInitialUse)
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio160741/playlist_631534_622955_160741";
                // A non-expandable playlist comes straight from the four track arrays and the
                // stored modes, and refreshList shows it at once.
                Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this, R.array.Audio160741_track_files, R.array.Audio160741_track_titles, R.array.Audio160741_track_descriptions, R.array.Audio160741_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else
        {
            // Saved state already holds these flags, so they are worked out again only on a fresh
            // start.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio160741_track_types, R.array.Audio160741_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio160741_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }
        // With the music stream, the volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme's active colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs managed by the Activity. Dialog 2 shows the track info view and
     * clears showingTrackInfo when closed by OK or cancel; dialog 3 is an indeterminate progress
     * dialog shown while the lookup runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops a running lookup, and removeDialog
                        // discards dialog 3. Without a running task the cancel changes nothing.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu and pins share to the action bar when it is enabled. The refresh
     * item is kept only while needRefreshAction is true, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showProgressIndicator();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info lookup and drops the lookup item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service's now-playing text, skipped when it equals no_track, followed
     * by the uri of a streamable current item. Without a prepared service the local current track
     * is described instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        case R.id.share:
            String shareText = "";
            if(audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to,
                        nowPlaying
                    );
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isStreamable())
                {
                    if(shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(currentItem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = describeTrack(playlist.getCurrentItem());
            // An empty text falls back to listening_to with the accent colour's name.
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                    ColorNames.getName(this, accentColor)
                );
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopActionName(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;

        // The shuffle items return false after applying the mode, so the superclass also gets the
        // call. The repeat items return true only when a playlist exists.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // This item only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state every time the Activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the info fields each time it is shown, but only while
     * showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo)
                updateTrackInfoViews(this);
        } else
        if(id == 3)
        {
            // Dialog 3 starts the track-info lookup. Live streams query remote stream metadata,
            // assets are read by file descriptor, and other items are read as files. Each callback
            // opens dialog 2.
            final AudioItem audioItem = pendingTrackItem;
            // Without a pending item, InfoErrorRunnable is posted instead of starting a lookup.
            if(audioItem != null)
            {
                if(audioItem.trackType.isLiveStream())
                {
                    // For a live stream whose uri equals lastBadHtml, no request is made and
                    // dialog 2 opens with empty metadata.
                    if(isDifferentLastHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(new MetadataDownloadListener(this, audioItem));
                        trackInfoTask = loader;
                        loader.execute(audioItem.uri);
                    } else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else
                {
                    pendingTrackItem = audioItem;
                    InfoListener infoListener = new InfoLoadListener(this, audioItem);
                    if(audioItem.isAsset())
                    {
                        LocalTrackInfoTask asyncTask = new LocalTrackInfoTask(infoListener);
                        trackInfoTask = asyncTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else the uri alone. Example: folder "F" and uri "a.mp3" give
                            // "F/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            asyncTask.execute(getAssets().openFd(path));
                        }
                        catch(IOException e)
                        {
                            // An asset that cannot be opened ends the lookup, and ShowInfoRunnable
                            // is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new ShowInfoRunnable(this, audioItem));
                        }
                    } else
                    {
                        FileMetadataTask asyncTask = new FileMetadataTask(infoListener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.uri);
                    }
                }
            } else
            if(handler != null)
                handler.post(new InfoErrorRunnable(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int checkedId;
                MenuItem checkedItem;
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int checkedId;
                MenuItem checkedItem;
                switch(getRepeatMode())
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            // Request codes 1, 2 and 3 map to sound types 1,
            // 2 and 4, the same as in ensureStorageThenSet. The pending request is cleared
            // whatever the result.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;

        // Other codes go to the superclass, but the pending pair is cleared after every code.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable playlists, the manager's last status decides what happens when the Activity
     * comes back: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio160741_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup item, info fields, status text and menu flags under the keys that onCreate
     * reads back. The scroll position is taken from the live view only while info is shown;
     * otherwise no scroll value is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a connection exists or is pending, registers the three
     * receivers and refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // This START intent is used only for binding; it is not passed to startService.
            final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters the receivers and drops the view references, so that onStart can redo
     * all of it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio160741_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting also covers a bind still in progress, so that binding is released too.
        if(serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged. The foreground colour, possibly
     * -1, then drives applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, sync it to the service and redraw; NOT_LOADED falls back to
     * expanding; an ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playingPlaylist;
                // playingPlaylist is worked out before the playlist is replaced. It is false when
                // there is no service or the service holds a different, non-null list; a service
                // with no list counts as playing this one.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingPlaylist = false;
                } else {
                    playingPlaylist = true;
                }

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio160741_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch calls savePlaylist; the expanded branch does not.
                    savePlaylist();
                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink when the service is paused on this list.
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                        blinkController.start();
                }
            } else
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingPlaylist = false;
                else
                    playingPlaylist = true;
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio160741_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else
            if(!"com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws if the status name matches no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this Activity's
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingPlaylist())
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; a null name makes valueOf throw
                    // NullPointerException, and an unknown name throws IllegalArgumentException.
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing sets the title, shows pause, stops the blink and resets the time
                    // to 0:00 before the track starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, shows play and stops the blink; the title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null)
                            blinkController.start();
                        break;

                    default:
                        break;
                    }
                    // The list is redrawn after every state change, so the row markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // the service is stopped and the title is not no_track, the same rule the
                    // Stopped case applies.
                    if(text != null && text.length() != 0)
                    {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else
                if(!"com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(action))
                {
                    // ERROR shows its message in place of the title when one is supplied.
                    String message = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                    if(message != null)
                        setTrackTitle(message);
                }
        }
    }

}
