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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio160741 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Reconciles the cache states of the playlist items with the player state.
    final class PlaylistCacheTask extends AsyncTask {
        Audio160741 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if(owner.playlist != null && owner.audioCacheService != null)
            {
                boolean checkFiles = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isCacheAvailable();
                if(owner.audioService != null)
                {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used when another playlist is playing, so that
                    // isCurrent is false for every item here.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() on every item, so cancelling the task in
                    // onStop ends the pass early. Entries that were already changed stay changed.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String s = audioitem.uri;
                            boolean isCurrent = audioitem.matches(currentItem);
                            if(owner.audioCacheService.contains(s))
                            {
                                CacheItem cacheitem = owner.audioCacheService.getItem(s);
                                // An entry that is marked downloaded has that flag cleared, unless
                                // file checks are on and a cached file exists at its path.
                                if(cacheitem.downloaded && !(checkFiles && owner.needsFileDeleted(s)))
                                {
                                    owner.audioCacheService.setDownloaded(s, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for remote tracks that are not live streams. QUEUED entries
                                // are never moved to STOPPED by this branch.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isCacheable() && !audioitem.trackType.isLiveStream())
                                        owner.audioCacheService.download(audioitem.uri, false, false);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
                                {
                                    owner.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs after the STOPPED reset above, so the current item always
                            // ends with the live service state. STREAMING versus PLAYING follows
                            // isStreaming(). When the service is neither playing nor paused, the
                            // current item is left unchanged.
                            if(playingPlaylist && isCurrent)
                            {
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String s = audioitem.uri;
                            if(owner.audioCacheService.contains(s) && owner.audioCacheService.getItem(s).downloaded
                                && !(checkFiles && owner.needsFileDeleted(s)))
                            {
                                owner.audioCacheService.setDownloaded(s, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // The result is boxed because this AsyncTask is raw-typed. onPostExecute unboxes it
            // again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The adapter is not touched when the task was cancelled, which happens in onStop.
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
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private TextView totalTimeView;
    private Toast toast = null;
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private int toolbarColor;
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible;
    private int pendingPermissionRequest;
    private int pendingPermissionItem;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private PlaylistCacheTask cacheTask;

    // Service and playlist items
    private Playlist playlist;

    // Service binding
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private CacheLoader pendingCacheLoad;
    private BlinkTimer blinkController;
    private final Handler handler;
    private Runnable progressUpdater;
    private int lastRotation;
    volatile String lastBadHtml;

    // Track info
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;

    // Player type
    private PlayerType streamType;
    private static boolean autoPlayEnabled = true;

    // Theme
    int accentColor;

    // Activity framework
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    public Audio160741() {
        lastRotation = -1;
        streamType = PlayerType.STREAM;
        accentColor = -1;
        serviceBound = false;
        serviceStarting = false;

        blinkVisible = false;

        handler = new Handler();

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;

        retainingInstance = false;

        // When the service binds, its playlist is adopted if it is the same as this one. That
        // keeps the service's current index and state. If the service has no playlist or an empty
        // one, it receives this activity's playlist instead.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder holds the service through serviceReference. The cast assumes the binder
                // comes from this app's AudioService.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                // If playback was already paused before binding, the current-time view starts
                // blinking straight away.
                if(audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                    blinkController.start();
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    // Checking for a non-empty service playlist keeps an idle service from
                    // replacing the activity's list with nothing.
                    if(playlist1 != null && playlist1.size() != 0)
                    {
                        if(playlist.isSamePlaylist(playlist1))
                        {
                            // The local reference is swapped for the service's instance, so that
                            // index changes made by the service are seen here and in the adapter.
                            playlist = playlist1;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter audiolistadapter = (AudioListAdapter)recycler.getAdapter();
                            if(audiolistadapter != null)
                                audiolistadapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }
                    // refreshList may have asked for playback before the service was bound. The
                    // deferred request is served here, starting from track 0.
                    if(refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                // The cache service persists its state under a file name specific to this
                // activity.
                audioCacheService.scheduleSave("Audio160741_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // Any pending cache load is dropped because the service it would have used is
                // gone.
                pendingCacheLoad = null;
            }

        };

        // Each tick toggles the visibility of the current-time view between VISIBLE (0) and
        // INVISIBLE (4). INVISIBLE keeps the layout from shifting while paused.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run()
            {
                if(currentTimeView == null)
                    return;
                if(blinkVisible)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                boolean flag;
                if(!blinkVisible)
                    flag = true;
                else
                    flag = false;
                blinkVisible = flag;
            }
        });

        // This updater reschedules itself once a second, but only while the service reports that
        // it is playing. Pausing or stopping therefore ends the loop without any explicit cancel.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    // A position of -1 means no position is available. The bar then gets -1 and
                    // the text shows "0:00".
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text "Title (artist, album, year)" and leaves out any missing parts. For
     * example, title "A" with year "2001" only gives "A (2001)". The uri is appended only when the
     * item is sharable. With no title, the uri alone is used, and with neither, an empty string is
     * passed into listening_to.
     */
    private String describeTrack(AudioItem audioitem) {
        StringBuilder stringbuilder;
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0) {
            boolean flag1 = audioitem.artist != null && audioitem.artist.length() > 0;
            boolean flag;
            boolean flag2;
            if ((audioitem.album != null) && (audioitem.album.length() > 0))
                flag = true;
            else
                flag = false;
            if ((audioitem.year != null) && (audioitem.year.length() > 0))
                flag2 = true;
            else
                flag2 = false;

            stringbuilder = new StringBuilder(audioitem.title);
            if (flag1 || flag || flag2) {
                stringbuilder.append(" (");

                if(flag1) {
                    stringbuilder.append(audioitem.artist);
                    if(flag)
                        stringbuilder.append(", ").append(audioitem.album);
                    if(flag2)
                        stringbuilder.append(", ").append(audioitem.year);

                } else if (flag) {
                    stringbuilder.append(audioitem.album);
                    if(flag2)
                        stringbuilder.append(", ").append(audioitem.year);

                } else if (flag2)
                    stringbuilder.append(audioitem.year);

                stringbuilder.append(")");
            }

            if (audioitem.isStreamable())
                stringbuilder.append(" ").append(audioitem.uri);

        } else if(audioitem != null && audioitem.uri != null && audioitem.uri.length() > 0) {
            stringbuilder = new StringBuilder(audioitem.uri);

        } else {
            stringbuilder = new StringBuilder("");
        }

        return getString(R.string.listening_to, stringbuilder.toString());
    }

    /**
     * The request code and item index are stored first, because the result arrives later through
     * onRequestPermissionsResult or the rationale dialog. Every path that ends here resets both
     * fields to -1 once it is finished.
     */
    private void ensureStorageThenSet(final int msgid, final int itemId) {
        pendingPermissionRequest = msgid;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the permission request is sent only after the
            // user agrees in the confirm dialog. A negative answer or a cancel clears the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {

                            switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio160741.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                        }
                    },
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
                return;

            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    msgid);
                return;
            }

        } else {
            // Request codes 1-3 map to the sound types 1, 2 and 4.
            switch(msgid) {
            // Request codes 1, 2 and 3 are the context menu groups. The values passed to
            // setAsSound (1, 2, 4) are the sound types that soundTypeName accepts. Any other value
            // there throws.
            case 1:
                setAsSound(itemId, 1);
                break;

            case 2:
                setAsSound(itemId, 2);
                break;

            case 3:
                setAsSound(itemId, 4);
                break;

            default:
                // ignore
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to
     * expandPlaylist().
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
     * Called from loader callbacks, so the dialog work is posted to the UI thread. The task and
     * pending item are cleared first, so that the progress dialog's cancel listener has nothing
     * left to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    final String property = System.getProperty("line.separator");
                    // The comparison with StreamMetadata.empty() is a reference check. It treats
                    // the shared empty instance as having no stream data.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        if(metadata.getSongTitle().length() > 0) {
                            // Stream metadata adds the current song under the item title,
                            // separated by a blank line.
                            trackInfoTitle = item.title + property + property + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string
                            .metadata_status_offline)) + property + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }) + property + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        }) + property + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        }) + property + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        });

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentLastHtml(item.uri);
                }
            });
    }

    /** Clears the track-info fields, so that fields not set next keep no values from a previous track. */
    static void resetTrackInfo(Audio160741 a)
    {
        a.trackInfoTitle = null;
        a.trackInfoAlbum = null;
        a.trackInfoArtist = null;
        a.trackInfoYear = null;
        a.trackInfoShoutcast = null;
        a.trackInfoDescription = null;
        a.trackInfoScrollY = 0;
    }

    /** Copies the track-info fields into the info view of dialog 2. */
    static void updateTrackInfoViews(final Audio160741 a)
    {
        // Each row (artist, album, year, stream info, description) is shown only when its text
        // is non-empty, and hidden with GONE otherwise.
        if(a.trackInfoView != null)
        {
            TextView titleView = (TextView)a.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                if(a.trackInfoTitle != null && a.trackInfoTitle.length() > 0)
                    titleView.setText(a.trackInfoTitle);
                else
                    titleView.setText(a.getString(R.string.track_has_no_title));
            }
            View artistHeading = a.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = a.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)a.trackInfoView.findViewById(R.id.artist_text);
            if(a.trackInfoArtist != null && a.trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(a.trackInfoArtist);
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
            View albumHeading = a.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = a.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)a.trackInfoView.findViewById(R.id.album_text);
            if(a.trackInfoAlbum != null && a.trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(a.trackInfoAlbum);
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
            View yearHeading = a.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = a.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)a.trackInfoView.findViewById(R.id.year_text);
            if(a.trackInfoYear != null && a.trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(a.trackInfoYear);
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
            View shoutcastHeading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = a.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)a.trackInfoView.findViewById(R.id.shoutcast_text);
            if(a.trackInfoShoutcast != null && a.trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(a.trackInfoShoutcast);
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
            View descriptionHeading = a.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = a.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)a.trackInfoView.findViewById(R.id.description_text);
            if(a.trackInfoDescription != null && a.trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(a.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)a.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, a.trackInfoScrollY);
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
    static void dismissInfoState(Audio160741 a)
    {
        a.trackInfoTask = null;
        a.pendingTrackItem = null;
    }

    /**
     * The shuffle mode is applied to both the activity's playlist and the service's playlist. The
     * service's copy is shuffled again only when it does not already share its order with the
     * local list, so that one shared order is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shufflemode, String message)
    {
        Playlist playlist1 = null;
        if(playlist != null) {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        if(playlist1 != null) {
            playlist1.shuffleMode = shufflemode;

            if(shufflemode == ShuffleMode.SHUFFLE && (playlist == null || !playlist1.hasSameOrder(playlist))) {
                playlist1.shuffle();
            }
        }

        updateShuffleIcon(shufflemode);

        android.content.SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // renaming an enum constant breaks saved preferences.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            switch(shufflemode)
            {
            // The SHUFFLE case only recolours the icon and does not reset the drawable.
            case SHUFFLE:
                imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * The mode is pushed to the service before the local playlist. The preference written here is
     * what getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);

        android.content.SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatmode)
            {
            default:
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This first setColorFilter is replaced straight away by the next call.
                imageview.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
            .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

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
     * Returns false for a null uri, or when the uri equals lastBadHtml. Otherwise it returns true.
     */
    private boolean isDifferentLastHtml(String s)
    {
        boolean flag = true;
        if(s != null)
        {
            if(s.equals(lastBadHtml))
                flag = false;
        } else
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Returns true when the cache service maps the uri to a path that currently exists on disk. It
     * returns false without a service or with an empty uri.
     */
    private boolean needsFileDeleted(String s)
    {
        if(audioCacheService != null && s != null && s.length() > 0)
            return (new File(audioCacheService.getFilePath(s))).exists();
        else
            return false;
    }

    /**
     * The user is sent to the system write-settings screen with request code 50. onActivityResult
     * picks up the stored request and item from there.
     */
    private void requestWriteSettingsThenSet(final int msgid, int itemid) {
        pendingPermissionRequest = msgid;
        pendingPermissionItem = itemid;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {

                    switch(whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
            new android.content.DialogInterface.OnCancelListener() {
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
                if(!servicePlaylist.matches(playlist))
                {
                    // A service playlist that is not the same as newPlaylist is left alone and the
                    // method returns without replacing it.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in newPlaylist, first by item
                    // and then by uri.
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied before the swap, so that the new list reports the
                // same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String s)
    {
        if(s == null)
            return;
        if(s.length() == 0)
            return;
        // A single Toast is reused, so that rapid messages replace each other instead of queueing.
        if(toast == null)
            toast = Toast.makeText(this, "", 0);
        if(toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    /**
     * The argument -1 means "take the colour from the toolbar theme". Indicators such as shuffle
     * and repeat get the theme's secondary text colour derived from controlColor, while play,
     * pause, prev, next and the times use controlColor.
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

        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.pause);
        if(imageview != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(controlColor);
        textview = (TextView)findViewById(R.id.time_current);
        if(textview != null)
            textview.setTextColor(controlColor);
        imageview = (ImageView)findViewById(R.id.prev);
        if(imageview != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.next);
        if(imageview != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview != null)
            imageview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            imageview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView)findViewById(R.id.time_total);
        if(textview != null)
            textview.setTextColor(controlColor);
    }

    /**
     * msgid here is a sound type (1 ringtone, 2 notification, 4 alarm), not a request code.
     * External storage has to be mounted, live streams are refused, and a ringtone needs
     * telephony. The work itself is done by SetRingtoneService.
     */
    private void setAsSound(int itemId, int msgid)
    {
        AudioItem audioitem = null;
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                soundTypeName(msgid)
            }), 1).show();
            return;
        }

        if(playlist != null) {
            if(playlist.isValidIndex(itemId)) {
                audioitem = playlist.getItem(itemId);
            }
            if(audioitem != null)
            {
                if(audioitem.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        soundTypeName(msgid)
                    }), 1).show();
                } else
                if(!hasTelephony() && msgid == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_TYPE", msgid);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The index is set on the playlist before reading the adapter item. An invalid position or a
     * missing service returns early, after the index may already have been changed.
     */
    private void playTrackAt(int pos) {
        if(playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter audiolistadapter = (AudioListAdapter)recycler.getAdapter();
        final AudioItem item = audiolistadapter == null ? null : (AudioItem)audiolistadapter.getItem(pos);
        if(item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", pos);

        startService(intent);

        // Clearing the cached title view makes updateSeekBar fill the title again.
        trackTitleView = null;

        // If the service is not yet bound, it is bound here. onServiceConnected then refreshes the
        // seek bar.
        if(!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private String soundTypeName(int i)
    {
        String s;
        switch(i)
        {
        case 2:
            s = getString(R.string.notification_sound);
            break;

        case 1:
            s = getString(R.string.ringtone);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return s;
    }

    /**
     * A new empty playlist shell is published to the manager before the EXPAND request. The
     * manager fills it from the resource arrays and then saves it. The progress indicator stays
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING is received.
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

    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * The adapter is created once and then only given the new playlist. The saved scroll position
     * is restored afterwards.
     */
    private void refreshList() {
        if(recycler == null)
            return;

        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio160741));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recycler.getAdapter();
            if(audiolistadapter != null)
                audiolistadapter.setPlaylist(playlist);
        }

        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }

        final boolean playingPlaylist;

        // Playback starts at track 0 only for a pending refresh, and only if the service is
        // stopped, or paused on another playlist.
        if(refreshPending && playlist != null && audioService != null) {
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                playTrackAt(0);
            refreshPending = false;
        }
    }

    /**
     * The stored preference always wins, defaulting to OFF. valueOf throws on an unknown stored
     * name instead of returning null, so the fallbacks below are used only when there are no
     * preferences.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatmode = null;

        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", 0);
        if(sharedpreferences != null)
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if(repeatmode == null) {
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = RepeatMode.OFF;
        }

        return repeatmode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shufflemode = null;

        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", 0);
        if(sharedpreferences != null)
            shufflemode = ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if(shufflemode == null) {
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = ShuffleMode.SEQUENTIAL;
        }

        return shufflemode;
    }

    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            // If no row is fully visible (-1), position 0 is saved.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        // The player state and current track are saved next to the scroll position
                        // under the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        // Before API 23 the write-settings permission is granted at install, so it counts as held.
        if(Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
        // Phone type 0 means no radio. A missing TelephonyManager is treated as having telephony.
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * If the menu is not built yet, the request is remembered in progressPending.
     * onCreateOptionsMenu applies it later.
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

    private void hideProgressIndicator()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * The seek bar is disabled and left as is unless the service plays this activity's playlist.
     * The max is set before the progress, so the position is not clamped to an old duration.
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

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
            {
                // Only changes made by the user seek. Programmatic setProgress calls pass false
                // and are ignored.
                if(!flag || audioService == null)
                    return;
                if(isPlayingPlaylist())
                    audioService.seekTo(i);
                setCurrentTimeText(TimeFormatter.format(i));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        });

        // This point is reached only when a playlist is being played, so audioService is not null
        // here.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.SAVE", null, this,
            Audio160741_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME",
            "Audio160741_playlist.json");
        Audio160741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i)
    {
        if(i >= 0)
            playTrackAt(i);
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // The menu group ids are the actions handled in onContextItemSelected, and the
                // item id carries the list position.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony.
            if(ringtoneEnabled && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Request code 50 comes back from the write-settings screen. If permission is now granted,
        // the flow goes on to the storage check with the stored request. Otherwise the pending
        // request is dropped.
        if(i == 50)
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
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        final Intent intent;

        if(view == null) {
            return;
        }

        final int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
                // Without a playlist, play asks for track index 0.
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
            // Prev and Next go through the service only when it plays this list. Otherwise just
            // the local index moves and the list is redrawn.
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
            ShuffleMode shufflemode = getShuffleMode();
            if(shufflemode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            RepeatMode repeatmode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch(repeatmode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // An item id of -1 carries no list position, so handling passes to the superclass.
        if(i == -1) {
            return super.onContextItemSelected(menuitem);
        }

        switch(menuitem.getGroupId()) {
        case 1:
            if(ringtoneEnabled)
            {
                // Setting a sound needs write-settings first, then storage permission. Each branch
                // starts that chain at the first step that is missing.
                if(canWriteSettings())
                    ensureStorageThenSet(1, i);
                else
                    requestWriteSettingsThenSet(1, i);
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    ensureStorageThenSet(2, i);
                else
                    requestWriteSettingsThenSet(2, i);
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    ensureStorageThenSet(3, i);
                else
                    requestWriteSettingsThenSet(3, i);
            }
            break;

        case 4:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if(audioitem1 != null)
                    {
                        String s = describeTrack(audioitem1);
                        // An empty description falls back to a name derived from the accent
                        // colour.
                        if(s.length() == 0)
                            s = getString(R.string.listening_to, new Object[] {
                                ColorNames.getName(this, accentColor)
                            });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                {
                    // This result is not used. A live stream is still handled by the track-info
                    // dialog.
                    audioitem.trackType.isLiveStream();
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(i);
                if(audioitem2 != null && audioitem2.isCacheable() && !audioitem2.trackType.isLiveStream())
                {
                    // With a bound cache service, the download is started directly. Otherwise an
                    // intent starts the service, and AUTOPLAY reflects the menu group: 11 plays
                    // after the download, 12 does not.
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem2.uri, false, true);
                        break;
                    }
                    Intent intent3 = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioitem2.uri);
                    intent3.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                    startService(intent3);
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null && audioitem3.isCacheable() && !audioitem3.trackType.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem3.uri, false, false);
                        break;
                    }
                    Intent intent4 = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent4.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioitem3.uri);
                    intent4.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", false);
                    startService(intent4);
                }
            }
            break;

        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem4 = playlist.getItem(i);
                if(audioitem4 != null)
                    audioCacheService.cancelDownload(audioitem4.uri);
            }
            break;

        case 14:
            playTrackAt(i);
            break;

        case 15:
            playTrackAt(i);
            break;

        case 16:
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseActionName(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopActionName(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed;
                // Restart seeks to 0 only for the current playing track. The saved cache progress
                // is reset either way when the cache service is bound.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                    changed = true;
                } else if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(i), 0);
                    changed = true;
                } else
                {
                    changed = false;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter1 = recycler.getAdapter();
                    if(adapter1 != null)
                        adapter1.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioitem5.uri);
                        break;
                    }
                    Intent intent5 = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent5.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", audioitem5.uri);
                    startService(intent5);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio160741_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated id of -1 keeps the ViewStub's own id, and onToolbarSwatchReady looks up
            // R.id.music_controls.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.next);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setRecycler also expects the R.id.recycler view to be present, because the next calls do
        // not check for null.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = ColorNames.getDefault(this);
        boolean startingAfterInitialUse = false;
        if(bundle != null)
        {
            boolean flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            startingAfterInitialUse = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                startingAfterInitialUse = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // While the manager is still loading, no new load is started. The PLAYLIST_LOADED
        // broadcast delivers the list.
        if(!Audio160741_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160741_track_types, R.array.Audio160741_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // The initial load accepts a saved playlist up to 0x5265c00 ms old (86,400,000 ms,
                // which is 24 hours). When the activity is coming back to show track info, or a
                // track-info lookup was still pending, the age limit stays 0 and is passed that
                // way to the playlist manager.
                if(!showingTrackInfo && !startingAfterInitialUse)
                    maxAgeMillis = 0x5265c00L;
                loadPlaylist(maxAgeMillis);
            } else
            {
                // Non-expandable playlists are built directly from the resource arrays and shown
                // at once, without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio160741/playlist_631534_622955_160741";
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
            if(bundle == null)
            {
                boolean flag1 = Playlist.isExpandable(this, R.array.Audio160741_track_types, R.array.Audio160741_track_files);
                playlistExpandable = flag1;
                needRefreshAction = playlistExpandable;
            }
            if(Audio160741_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }
        // Stream 3 is the music stream, so the volume keys adjust playback volume.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog d;
        switch(i)
        {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = (new AlertDialog.Builder(this))
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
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
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running loader and clears the pending item, so the
                        // lookup is not resumed after a restart.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(i);
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean flag;
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. If a progress indicator was
        // requested earlier, it is shown now that the item exists.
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
        flag = super.onCreateOptionsMenu(menuinflater, menu, false);
        return flag;
    }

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
        // Only the reference is dropped. Unbinding happens in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.share:
            String s = "";
            if(audioService != null && audioService.isPrepared())
            {
                String s1 = audioService.getNowPlayingText();
                // The placeholder "no track" text is not shared.
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, new Object[] {
                        s1
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isStreamable())
                {
                    if(s.length() > 0)
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s = describeTrack(playlist.getCurrentItem());
            if(s.length() == 0)
                s = getString(R.string.listening_to, new Object[] {
                    ColorNames.getName(this, accentColor)
                });
            Intent intent1 = new Intent("android.intent.action.SEND");
            intent1.setType("text/plain");
            intent1.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent1);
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

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            // Returning false for the shuffle items lets the superclass also see the selection.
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

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo)
                updateTrackInfoViews(this);
        } else
        if(i == 3)
        {
            // Dialog 3 starts the track-info lookup. Live streams query remote stream metadata,
            // assets are read by file descriptor, and other items are read as files. Each callback
            // opens dialog 2.
            final AudioItem audioitem = pendingTrackItem;
            if(audioitem != null)
            {
                if(audioitem.trackType.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the remote query and shows
                    // the track info with empty metadata.
                    if(isDifferentLastHtml(audioitem.uri))
                    {
                        pendingTrackItem = audioitem;
                        RemoteTrackInfoLoader remotetrackinfoloader = new RemoteTrackInfoLoader(new MetadataDownloadListener(this, audioitem));
                        trackInfoTask = remotetrackinfoloader;
                        remotetrackinfoloader.execute(new String[] {
                            audioitem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioitem, StreamMetadata.empty());
                    }
                } else
                {
                    pendingTrackItem = audioitem;
                    InfoListener trackinfotaskcallback = new InfoLoadListener(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        LocalTrackInfoTask localtrackinfotask = new LocalTrackInfoTask(trackinfotaskcallback);
                        trackInfoTask = localtrackinfotask;
                        try
                        {
                            String s1 = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + s1 : s1;
                            localtrackinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new ShowInfoRunnable(this, audioitem));
                        }
                    } else
                    {
                        FileMetadataTask filemetadatatask = new FileMetadataTask(trackinfotaskcallback);
                        trackInfoTask = filemetadatatask;
                        filemetadatatask.execute(new String[] {
                            audioitem.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new InfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                int i;
                MenuItem menuitem1;
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    i = R.id.shuffle_mode_off;
                else
                    i = R.id.shuffle_mode_on;
                menuitem1 = submenu.findItem(i);
                if(menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null)
        {
            SubMenu submenu1 = menuitem.getSubMenu();
            if(submenu1 != null)
            {
                int k;
                MenuItem menuitem2;
                switch(getRepeatMode())
                {
                case OFF:
                    k = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    k = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    k = R.id.repeat_mode_all;
                    break;

                default:
                    k = R.id.repeat_mode_off;
                    break;
                }
                menuitem2 = submenu1.findItem(k);
                if(menuitem2 != null)
                    menuitem2.setChecked(true);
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
            // Result code 0 is PERMISSION_GRANTED. Request codes 1, 2 and 3 map to sound types 1,
            // 2 and 4, the same as in ensureStorageThenSet. The pending request is cleared
            // whatever the result.
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingPermissionItem, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingPermissionItem, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingPermissionItem, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playliststatus = Audio160741_PlaylistManager.readStatus(this);
            // A playlist that was expanded but not saved is expanded again. A saved one is
            // reloaded if it is at most 24 hours old.
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved so that onCreate reopens the lookup state after recreation.
        // Its presence also keeps the initial load age at 0.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The live scroll offset is read from the view only while the dialog is showing.
                // Otherwise the last stored value is written.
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

    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting keeps a second bind from being issued while the first is still pending.
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;

            final Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when not already registered. onStop unregisters them and
        // sets them to null, so each start/stop pair balances.
        if(audioServiceReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            intentfilter1.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter1.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            intentfilter1.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            intentfilter1.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter1);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter2);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentfilter4 = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter4.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter4.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter4.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter4.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.ERROR");
            intentfilter4.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentfilter4);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The manager saves expandable playlists on stop unless a save is already running.
        if(playlistExpandable && !Audio160741_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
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
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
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
            String s = intent.getAction();
            if(!"com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                final boolean playingPlaylist;
                // The playlist counts as playing when there is no service, when the service has no
                // list, or when the service's list is the same as the old one. In that case the
                // service is moved to the newly loaded instance.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingPlaylist = false;
                } else {
                    playingPlaylist = true;
                }

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio160741_PlaylistManager.getCurrentPlaylist();
                if(playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list that was just loaded is saved back right away.
                    savePlaylist();
                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                        blinkController.start();
                }
            } else
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
                expandPlaylist();
            else
            if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean playingPlaylist;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingPlaylist = false;
                else
                    playingPlaylist = true;
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist4 = Audio160741_PlaylistManager.getCurrentPlaylist();
                if(playlist4 != null)
                {
                    playlist = playlist4;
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
                hideProgressIndicator();
            } else
            if(!"com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                && "com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    // valueOf throws on a status name it does not recognise. Only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch(playliststatus)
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Service broadcasts are ignored unless the service plays this activity's playlist.
            if(isPlayingPlaylist())
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(s))
                {
                    String s2 = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or unknown.
                    switch(AudioService.PlaybackState.valueOf(s2))
                    {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(0);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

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
                            currentTimeView.setVisibility(0);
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
                            currentTimeView.setVisibility(0);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null)
                            blinkController.start();
                        break;

                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(s))
                {
                    if(seekBar != null)
                    {
                        int i = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                } else
                if("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                {
                    String s1 = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                    if(s1 != null && s1.length() != 0)
                    {
                        // While stopped, a new now-playing text clears the title, unless the title
                        // already shows the no-track placeholder.
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            s1 = "";
                    } else
                    {
                        // An empty or missing text is replaced by the no-track placeholder.
                        s1 = getString(R.string.no_track);
                    }
                    setTrackTitle(s1);
                } else
                if(!"com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(s)
                    && "com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(s))
                {
                    String s3 = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                    if(s3 != null)
                        setTrackTitle(s3);
                }
        }
    }

}
