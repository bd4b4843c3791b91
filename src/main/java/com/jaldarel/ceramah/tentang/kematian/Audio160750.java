/*
 * Drives a screen that lists audio tracks and controls their playback through a bound playback
 * service and a bound cache service. onCreate either builds the playlist directly from array
 * resources or, when tracks can be expanded, sends load and expand intents to a playlist manager
 * service whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds the
 * playback service and registers three broadcast receivers, and onStop unbinds and unregisters
 * them again. When the service already plays the same list, the shared playlist field is replaced
 * by the service's instance, so the list, seek bar and play or pause buttons reflect what is
 * actually playing. Shuffle and repeat modes are kept in shared preferences, and track-info dialog
 * state survives recreation through the saved-instance bundle.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the transport and mode buttons and as both listener interfaces
 * of its own AudioListAdapter. Taps on list rows arrive in onItemClick and long presses in
 * onItemContextMenu. onClick dispatches on the view id, and unknown ids are ignored.
 */
public class Audio160750
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each value must be
     * written and read under the same key, so renaming one side alone silently loses that piece of
     * state after a rotation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastHtml, the stream URI that isNewHtml compares against when deciding whether a
     * live stream needs a new remote lookup.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Key for showProgressPending, so a refresh spinner requested before the options menu existed
     * is still shown after recreation.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each id
     * once, and onPrepareDialog fills or starts it before every display. Any other id goes to the
     * superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFirstLaunch = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last accent color other than -1 received in onToolbarSwatchReady, used as the music controls
     * background.
     */
    private int toolbarColor;

    // The track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * updateTrackInfoViews scrolls back to it after setting the description, so a long description
     * keeps its place across rotation.
     */
    int trackInfoScrollY;

    // Track info shown in the track info dialog
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

    // For getting track info
    AudioItem pendingTrack;
    /**
     * Running lookup for the track-info dialog; non-null means a lookup is in progress, which the
     * progress dialog's cancel listener can stop. It is cleared when results arrive through
     * showTrackInfo or dismissInfoState, when the lookup fails to start, and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared with a stream URI by isNewHtml: a live stream whose URI equals this value gets
     * empty metadata instead of a new remote lookup. Volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastHtml;

    // Whether track info dialog is displayed
    boolean showingTrackInfo;

    // Whether the refresh progress indicator should be shown once the refresh action is available
    private boolean showProgressPending;

    // Whether the action bar needs the refresh action
    private boolean needRefresh;

    // Whether the playlist can be expanded dynamically
    private boolean playlistExpandable;

    // Whether to start playing the playlist once it is bound
    private boolean resumePlayback;

    // Set when a non-configuration instance is retained, cleared in onPause
    private boolean configRetained;

    // The list of available tracks
    private Playlist playlist;

    private CacheLoader cacheObserver;

    // Audio playback service
    private AudioService audioService;

    // Audio cache service
    private AudioCacheService cacheService;

    /**
     * View references are looked up lazily with findViewById. onStop drops titleView and seekBar
     * so references into an old layout are not reused, and the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView titleView;

    /**
     * Only one of this pair is visible at a time: updatePlayPauseButtons shows pause only while
     * this activity's own playlist is playing and shows play in every other case.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background sync of cache item states with the playlist; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, non-null only after onCreateOptionsMenu kept the refresh action.
     * showRefreshProgress swaps its action view for an indeterminate spinner, and
     * hideRefreshProgress removes it.
     */
    private MenuItem refreshItem;

    // The text shown in the track title view
    private String statusText;

    /**
     * -1 means unset. onCreate replaces it with the default from ColorNames, and share text falls
     * back to the name derived from this color when no track label is available.
     */
    int accentColor = -1;

    /**
     * Tint colors for the controls and the mode icons. applyToolbarColor recomputes both during
     * onCreate and on each swatch, and the mode icons use the active color for an enabled mode and
     * the inactive color otherwise.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;

    /**
     * Permission flow state carried across dialogs, the settings screen and the system prompt: the
     * request code (1 ringtone, 2 notification, 3 alarm) and the playlist position it applies to.
     * -1 in both means nothing is pending, and every end of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Gate the context menu entries and the toolbar share action. All start true and are only read
     * in this class.
     */
    private boolean shareEnabled = true, shareOptionEnabled = true, ringtoneEnabled = true,
                    notificationEnabled = true, alarmEnabled = true;

    // The type of playback engine being used
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another behind it.
     */
    private Toast toast = null;

    /**
     * Blink phase: the next blinker tick shows the time view when true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it uses the main thread's looper and runnables
     * posted to it may change views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    // True if bound to the playback service
    private boolean serviceBound = false;

    // True if an intent has been used to start the playback service
    private boolean serviceStarted = false;

    // True if bound to the cache service
    private boolean cacheBound;

    // Interface to the audio playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // From here on, service calls go straight to the service object; state changes still
            // come back to this activity as broadcasts.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because bindSeekBar only enables the bar when
            // isPlayingThisPlaylist can compare against the service's list.
            bindSeekBar();
            // Restores the blinking time display when the activity reconnects while playback is
            // paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service plays the same list, this activity
            // adopts the service's instance so index and state changes made by the service show
            // here. If the service has no list or an empty one, it receives this activity's list
            // instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the instance that is being played
                        playlist = servicePlaylist;
                        // Each time this class hands the service a list, it also sets player type
                        // 0 and turns autoplay off, so binding alone never starts playback.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Starts at the first track when playback was requested before the service was
                // bound, then clears the flag so it happens once.
                if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
            // Repaints the shuffle and repeat indicators, whose load methods can fall back on the
            // now-bound service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // Interface to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same ServiceBinder pattern as the playback
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Hands the cache service the file name under which it saves cache state for this
            // screen.
            cacheService.scheduleSave("Audio160750_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is left as it is; only the bound flag and the observer are
            // cleared.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skipped until the time view has been found, so early ticks do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick gives one visible and one hidden phase per two ticks of
                // the BlinkTimer.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop and bindSeekBar has to start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Checked after the update, so the last position before a pause is still drawn
                    // before the loop stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio160750.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the label used when sharing a track from the context menu or the toolbar. Example:
     * title "A", empty album, artist "B", year "2001" and a streamable URI "u" give "A (B, 2001)
     * u", which is then inserted into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        // Returns a label for the given track, which is suitably descriptive for use within contexts like share
        String label, album, artist, year;
        boolean validAlbum, validArtist, validYear;

        if(item == null) {
            label = "";
        } else {
            // Build label from title
            label = item.title;
            // Without a title, album, artist and year are skipped entirely; the label is the URI
            // alone, or empty if the URI is missing too.
            if(label == null || label.length() == 0) {
                // No title
                label = item.uri;
                if(label == null || label.length() == 0) {
                    // No URI
                    label = "";
                } else {
                    // Use the URI
                    label = item.uri;
                }
            } else {
                // Got a title, start constructing the label
                album = item.album;
                artist = item.artist;
                year = item.year;

                // A field counts only when it is non-null and non-empty, so empty strings never
                // produce stray commas or empty parentheses.
                validAlbum = (album == null || album.length() == 0) ? false : true;
                validArtist = (artist == null || artist.length() == 0) ? false : true;
                validYear = (year == null || year.length() == 0) ? false : true;

                // Parentheses are added only if at least one of the three fields is valid; a title
                // alone stays bare.
                if(validAlbum || validArtist || validYear) {
                    // Additional detail is present so append it
                    label += " (";

                    // The first valid field leads and each later one is prefixed by ", ", in the
                    // fixed order album, artist, year. Example: only year "1999" gives "Title
                    // (1999)".
                    if(validAlbum) {
                        // Album name is present
                        label += album;
                        if(validArtist) {
                            label += ", " + artist;
                        }
                        if(validYear) {
                            label += ", " + year;
                        }
                    } else if(validArtist) {
                        // Album name is not present, but artist is
                        label += artist;
                        if(validYear) {
                            label += ", " + year;
                        }
                    } else if(validYear) {
                        label += year;
                    }

                    label += ")";
                }

                // Finally add the URL
                if(item.isStreamable()) {
                    if(label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        // The label is always passed through the listening_to format string, so callers receive
        // the formatted resource text rather than the bare label.
        return getString(R.string.listening_to, label);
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
        // Parent activity class names come from an array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing how old the
     * saved data may be: one day from onCreate and onRestart, or 0 when onCreate is restoring an
     * info dialog. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.LOAD", null,
                this, Audio160750_PlaylistManager.class);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160750_playlist.json");
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of an info lookup. The lookup state is cleared at once, while closing
     * the progress dialog and filling the info fields happen in a posted runnable.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrack = null;

        // Posting through the handler runs the dialog work on the main thread, whatever thread
        // calls showTrackInfo.
        if(handler != null) {
            // Show the track info dialog from the handler
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No metadata, or the shared empty instance, leaves only the item title and no
                    // stream status text.
                    if(metadata == null || metadata == StreamMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line. Example: "Station" and "Song" give "Station", two line separators,
                        // then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // The status text stacks five lines: online or offline (chosen by status
                        // being non-zero), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        infoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + LINE_SEPARATOR + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + LINE_SEPARATOR + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + LINE_SEPARATOR + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so updateTrackInfoViews hides those
                    // rows; only the title, the status text and the description can appear for
                    // this path.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // A newly shown dialog starts at the top; onSaveInstanceState later overwrites
                    // this with the real offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog on first use and then
                    // calls onPrepareDialog, which fills the views only because showingTrackInfo
                    // was set just before.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Clears the six info fields and the scroll offset, so fields not set afterwards keep no
     * values from a previous track.
     */
    static void resetTrackInfo(Audio160750 activity) {
        activity.infoTitle = null;
        activity.infoAlbum = null;
        activity.infoArtist = null;
        activity.infoYear = null;
        activity.infoShoutcast = null;
        activity.infoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Copies the info fields into the info dialog's views; nothing is done before the dialog has
     * been created.
     */
    static void updateTrackInfoViews(final Audio160750 activity) {
        TextView title;
        View headingView, headingLine;
        TextView text;

        if (activity.trackInfoView != null) {
            title = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title shows the track_has_no_title text rather than a blank
                // heading.
                if (activity.infoTitle != null && activity.infoTitle.length() > 0) {
                    title.setText(activity.infoTitle);
                } else {
                    title.setText(activity.getString(R.string.track_has_no_title));
                }
            }

            // Artist
            headingView = activity.trackInfoView.findViewById(R.id.artist_heading);
            headingLine = activity.trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
            // Each of the five sections below follows the same rule: heading, divider line and
            // text become visible together when the value is non-empty and are all set to GONE
            // otherwise, so the dialog closes up instead of leaving gaps. Each missing view is
            // skipped on its own.
            if(activity.infoArtist != null && activity.infoArtist.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if(text != null) {
                    text.setText(activity.infoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if(text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Album
            headingView = activity.trackInfoView.findViewById(R.id.album_heading);
            headingLine = activity.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
            if(activity.infoAlbum != null && activity.infoAlbum.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if(text != null) {
                    text.setText(activity.infoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if(text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Year
            headingView = activity.trackInfoView.findViewById(R.id.year_heading);
            headingLine = activity.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
            if(activity.infoYear != null && activity.infoYear.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if(text != null) {
                    text.setText(activity.infoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if(text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Shoutcast info
            headingView = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
            if(activity.infoShoutcast != null && activity.infoShoutcast.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if(text != null) {
                    text.setText(activity.infoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if(text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Description
            headingView = activity.trackInfoView.findViewById(R.id.description_heading);
            headingLine = activity.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
            // The description section is the only one that restores the scroll offset, since it is
            // the part that can be long enough to scroll.
            if(activity.infoDescription != null && activity.infoDescription.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if(text != null) {
                    text.setText(activity.infoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout has measured the new text;
                    // ScrollView clamps scrollTo to the current content height, so scrolling at
                    // once could land short.
                    final ScrollView scrollView = (ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if(headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if(text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the lookup: the task has finished, so it and the pending track are dropped and
     * onSaveInstanceState no longer saves a track to resume.
     */
    static void dismissInfoState(Audio160750 activity) {
        activity.infoTask = null;
        activity.pendingTrack = null;
    }


    /**
     * Applies a shuffle mode to both the displayed list and the service's list, repaints the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if one is given. The menu passes
     * null and gets no toast, while the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            // Update the list being displayed
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders the list; switching to SEQUENTIAL just changes the mode and
            // leaves the current order for the Playlist to handle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled only when it is not already in the same order as the
        // displayed one, which avoids a second shuffle when both hold matching orders.
        if (servicePlaylist != null) {
            // Update the playlist being played
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Same preferences file and key as loadShuffleMode. commit writes synchronously, so the
        // stored mode is in place before the method returns.
        SharedPreferences settings = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();

            }
        }

        // The toast is shown last, after every state change has been applied.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repaints the shuffle indicator: SHUFFLE only tints the existing drawable with the active
     * color, while SEQUENTIAL and any other value reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle;
        shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks below are reached only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle;
        SharedPreferences settings;
        String shuffleModeStr;
        shuffle = null;
        settings = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // ShuffleMode.
            shuffleModeStr = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Repaints the repeat indicator: ONE_TRACK uses the repeat-one drawable, while OFF and
     * ALL_TRACKS share the plain repeat drawable and differ only in color, inactive for OFF and
     * active otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat;
        repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next line replaces this filter, so in ALL_TRACKS the icon ends up in the
                    // active color.
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved repeat mode under REPEAT_MODE, defaulting to OFF. valueOf throws on a stored
     * name that is not a RepeatMode constant, and the playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat;
        SharedPreferences settings;
        String repeatModeStr;
        repeat = null;
        settings = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatModeStr = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Applies a repeat mode to the service, the displayed list, the icon and the REPEAT_MODE
     * preference, then toasts the message if one is given. Unlike shuffle, the service gets the
     * mode through its own setter rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();

            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both buttons, so callers switch on BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE. cancelListener covers Back and touches outside, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        dialogBuilder.create().show();
    }


    /**
     * Shows pause only when playing is true and the service plays this activity's list; otherwise
     * play is shown. Example: another screen's list playing still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisList;

        if(playing) {
            // Looked up only when playing, so a stopped or paused state needs no list comparison.
            thisList = isPlayingThisPlaylist();
        } else {
            thisList = false;
        }

        // Update Play button
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(thisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update Pause button
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file at the path the service
     * maps that URI to. The order of the checks keeps getFilePath from being called without a
     * service or a URI.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * onPrepareDialog uses this to choose between a new remote metadata lookup and showing empty
     * metadata at once. Example: lastHtml "x" and uri "x" give false.
     */
    private boolean isNewHtml(String html) {
        // Returns true if the html String parameter is not null and is different
        // than the last one received
        return (html != null && !(html.equals(lastHtml)));
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            // Any other type throws, so callers must pass only the ringtone, notification or alarm
            // type.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult uses to continue the flow; Cancel, Back
     * or any other button clear the pending pair so a later result does nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                // Only the positive button leaves the pending pair in place, for onActivityResult
                // to pick up.
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the system Manage Write Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldarel.ceramah.tentang.kematian"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no write-settings grant to check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Three paths. If storage permission is already held, setAsRingtone runs at once and the
     * pending state is cleared. If the system suggests a rationale, an explanation dialog comes
     * first. Otherwise the system prompt appears directly, and onRequestPermissionsResult finishes
     * the job under the same request code.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The pending pair is stored before the check so both asynchronous paths can read it
        // later.
        if (ContextCompat.checkSelfPermission(this, permissionStr) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is suggested after the user has denied the permission before; the dialog
            // explains why it is needed before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        // The positive branch passes pendingRequestCode because this callback runs
                        // later; it still holds the code stored at the start unless another
                        // request replaced it.
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system dialog; the result arrives in onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audio160750.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Passes the method's own requestCode, which is the value just stored in
                // pendingRequestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1 to 3 are the same ones onContextItemSelected creates and
                // onRequestPermissionsResult handles; any other code does nothing.
                case 1: // Ringtone
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default: // Unknown! Do nothing!
                    break;
            }

            // Cleared after the direct call, since no asynchronous step is left to need it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Treats a missing TelephonyManager as having phone service; only PHONE_TYPE_NONE reports
     * none. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices without a telephony radio.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Phone service is disabled
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and phone service when the type is ringtone. The first failing check
     * shows a long toast and stops. Only when all pass does SetRingtoneService receive the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                // An index outside the list yields null here and the could-not-get-item toast.
                if(item != null) {
                    // A live stream has no finite file to use as a sound, so it is refused for
                    // every type.
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without phone service cannot use a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start an instance of the background service that actually does the work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent with the item so the service can resolve the track's
                        // path from the playlist folder.
                        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.AUDIO_ITEM", item);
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
            // No external storage is available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created with an empty text once and then only has its text replaced.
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
     * If the menu has not been built yet, the request is remembered in showProgressPending and
     * replayed by onCreateOptionsMenu once refreshItem exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgressPending = false;
        } else {
            showProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not show a spinner for work that
     * has already finished.
     */
    protected void hideRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        // Cancel pending action to show progress indicator
        showProgressPending = false;
    }

    /**
     * Starts the timer that makes the current time blink while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible whatever phase the blink was in when it stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Both the service and the list must exist; isSamePlaylist decides sameness, so two separate
     * instances describing the same list still count.
     */
    private boolean isPlayingThisPlaylist() {
        // Returns true if the current playlist is playing
        boolean result = false;

        if(audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Hands a freshly loaded list to the service while keeping its current track. If the service's
     * list does not match this activity's list and is not the same playlist as the new one, the
     * method returns early. Otherwise the index comes from the service's list, or, when that index
     * no longer points at the playing item, from searching the new list by item and then by URI.
     * Example: the playing item at index 4 now at 2 gives setCurrentIndex(2).
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's list matches the displayed one, the index search is skipped
                // and only the state is carried over.
                if (!current.matches(playlist)) {
                    // An unrelated playlist playing in the service is left untouched; the return
                    // also skips setPlaylist.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing current in the new list
                    int index = current.getCurrentIndex();
                    // An index of -1, or one whose item differs from what the service is playing,
                    // means the index has to be found again in the new list.
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index still at -1 after both searches leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so the state is not lost
                // when the old list object is replaced.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached either when the service had no list, or after the index and state have been
            // carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks up the seek bar again and, only when the service plays this list, enables it, sets its
     * maximum to the duration, shows current and total times, installs the seek listener, syncs
     * the play or pause buttons, and restarts progressUpdater if playing. In every other case the
     * bar is disabled.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Use seekbar to indicate current playing time
            if (audioService != null && isPlayingThisPlaylist()) {
                // Enabled even before the service is prepared, in which case the progress is held
                // at 0.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, so the now-playing text is
                    // applied once here when the title has not been set since.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00; otherwise TimeFormatter turns
                    // the value into text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the once-a-second loop, which ends by itself when playback stops.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared service has no duration yet, so the bar stays at 0.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by progressUpdater and
                        // by broadcasts, which must not seek. A drag while another list plays only
                        // moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and current time back to zero, looking up the bar first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist, then
     * scrolls to the first fully visible row saved by savePosition, or row 0 if none was saved.
     */
    private void bindPlaylistView() {
        SharedPreferences settings;

        if(playlistView != null) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            // The adapter receives this activity three times, as context, item click listener and
            // context menu listener.
            if(adapter == null) {
                playlistView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio160750));
            } else {
                if(adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            // The activity's own preferences, separate from the shared file that holds the modes.
            settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                int firstItem = settings.getInt("listIndex", 0);

                if(layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }

            // Start playing if supposed to do so
            if(resumePlayback && playlist != null && audioService != null) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts at track 0 only when the service is stopped, or paused on another list,
                // so ongoing playback of this list is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                resumePlayback = false;
            }
        }
    }

    /**
     * Saves, in the activity's own preferences, the top row (a -1 from the layout manager becomes
     * 0), the playlist's player state name and its current index. It runs from onPause and before
     * a refresh.
     */
    private void savePosition() {
        int firstItem;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if(layoutManager != null) {
            // -1 is returned when no row is completely visible, for example when the list is
            // empty.
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1) {
                firstItem = 0;
            }

            settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Without a playlist only the scroll row is saved.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts a playlist built without tracks, carrying this screen's folder, modes and class name,
     * into the manager's static slot. It then sends the four array resource ids so the service can
     * build and expand the tracks and save them to the JSON file. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        Context context;

        context = getApplicationContext();
        intent = new Intent(
                "com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.EXPAND", null,
                context, Audio160750_PlaylistManager.class);
        // The modes come from preferences, so an expanded list starts with the user's saved
        // shuffle and repeat choices.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio160750/playlist_631534_622955_160750";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();

        // The slot is filled before startService, so it is already set when the intent is sent.
        Audio160750_PlaylistManager.setLoadedPlaylist(
                builder.build());

        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160750_track_files);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160750_track_titles);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160750_track_descriptions);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160750_track_types);
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160750_playlist.json");
        // The expanded list is also written to the same file that loadPlaylist reads.
        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current list into the manager's static slot and asks the manager to save it to the
     * same JSON file that loadPlaylist reads; the resulting PLAYLIST_SAVED broadcast needs no
     * handling.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.SAVE", null,
                this, Audio160750_PlaylistManager.class);


        intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", "Audio160750_playlist.json");

        // Set before startService, as in expandPlaylist.
        Audio160750_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Plays a position of the displayed list. The index becomes current first, then, if the
     * adapter has an item there and the service exists, the service receives this list and a play
     * intent with the index.
     */
    private void playTrack(int index) {
        // Make the index the current one
        if(playlist != null) {
            // The index is marked current even when no item is found or the service is missing, so
            // the list still shows the selection.
            playlist.setCurrentIndex(index);
        }

        // Start the Playback Service so it can transition to the desired state
        AudioListAdapter listAdapter = (AudioListAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        // The item comes from the adapter, so the position must be valid for the list the adapter
        // currently holds.
        if(listAdapter != null) {
            item = listAdapter.getItem(index);
        }

        // Without a bound service nothing is sent; the tap only changed the current index.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;

            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayActionName(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next bindSeekBar looks up the title view and sets the now-playing
            // text again.
            titleView = null;
            // When not bound, the play intent doubles as the bind intent and serviceStarted
            // prevents a second bind from onStart. When already bound, the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Looks up the time view lazily and ignores the call while the layout has none.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Save the title in case need to re-fetch titleView due to screen rotation
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant and a complete pending pair the flow moves on
     * to the storage permission step; without the grant both are cleared. Every code is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are needed: a code without an index, or an index without a code, is
                // not resumed.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the playlist position, as added in onItemContextMenu, and the
        // group id holds the action.
        int itemIndex = item.getItemId();
        boolean handled;
        RecyclerView.Adapter adapter;

        // -1 carries no playlist position, so the item is left to the superclass.
        if(itemIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // Handle the pressed menu item
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    // Ringtone, notification and alarm share one path. With write-settings access
                    // (always given below API 23) they go to the storage permission step;
                    // otherwise write settings are asked for first. The codes 1, 2 and 3 travel
                    // with the position through either path.
                    if (ringtoneEnabled) {
                        final int REQUEST_CODE = 1;
                        if (canWriteSettings()) {
                            // Need to handle dangerous permission
                            requestStoragePermission(REQUEST_CODE, itemIndex);
                        } else {
                            // Need write settings permission
                            requestWriteSettingsPermission(REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        final int REQUEST_CODE = 2;
                        if (canWriteSettings()) {
                            // Need to handle dangerous permission
                            requestStoragePermission(REQUEST_CODE, itemIndex);
                        } else {
                            // Need write settings permission
                            requestWriteSettingsPermission(REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        final int REQUEST_CODE = 3;
                        if (canWriteSettings()) {
                            // Need to handle dangerous permission
                            requestStoragePermission(REQUEST_CODE, itemIndex);
                        } else {
                            // Need write settings permission
                            requestWriteSettingsPermission(REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 4: // Share
                    // Sharing from the context menu uses the chosen row's label, not the track
                    // that is playing.
                    if (shareEnabled) {
                        Intent intent = null;
                        // getItem is not bounds-checked here; the position comes from the menu
                        // built in onItemContextMenu.
                        if (playlist != null) {
                            // getItem is called without an index check; onItemContextMenu only
                            // offers positions that were valid when the menu opened.
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                String shareText = buildTrackLabel(trackItem);
                                // An empty label falls back to the listening_to text with the name
                                // derived from the accent color.
                                if (shareText.length() == 0) {
                                    // Use app name
                                    shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                }

                                // ACTION_SEND with text/plain lets the system show its chooser of
                                // apps that accept text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // starts the lookup for whatever track it finds there.
                            pendingTrack = audioItem;

                            // Showing the progress dialog is what starts the lookup, through
                            // onPrepareDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Case 11 downloads and asks to play when ready, while case 12 below only
                // downloads; the third download argument and the AUTOPLAY extra carry that
                // difference. Non-cacheable items and live streams are skipped.
                case 11: // Cache then play
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(itemIndex);
                        if (itemToCache != null && itemToCache.isCacheable()) {
                            if (!itemToCache.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(itemToCache.uri, false, true);
                                } else {
                                    // Start an instance of the background service that actually does the work
                                    Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // Without a bound cache service, the same request goes to the
                                    // service as a DOWNLOAD intent, which also starts it.
                                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", itemToCache.uri);
                                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Same checks as case 11, but autoplay is false on both the direct call and the
                // intent.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(itemIndex);
                        if (itemToCache != null && itemToCache.isCacheable()) {
                            if (!itemToCache.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(itemToCache.uri, false, false);
                                } else {
                                    // Start an instance of the background service that actually does the work
                                    Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", itemToCache.uri);
                                    intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling requires a bound cache service; there is no intent path for it.
                case 13: // Stop caching
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Cases 14 and 15 both play the chosen position through playTrack.
                case 14:
                    playTrack(itemIndex);
                    break;

                case 15:
                    playTrack(itemIndex);
                    break;

                // Pause and stop act only when this list is playing and the chosen row is its
                // current track; any other row is ignored.
                case 16: // Pause playback
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseActionName(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17: // Stop playback
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopActionName(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Restart on the current playing track seeks to 0 and also zeroes its cache
                // progress when the cache service is bound. On any other row only the cache
                // progress is zeroed, and only with a bound cache service. The list is redrawn
                // when either happened.
                case 18: // Restart
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        // Both checks are needed: the same row index in another playing list is a
                        // different track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            restarted = true;

                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            // Go to beginning of track
                            audioService.seekTo(0);

                            // Reset cache position
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        } else if (cacheService != null) {
                            // Reset cache position
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            restarted = true;
                        }

                        // Redraws every row so the restarted track's progress shows at once.
                        if (restarted) {
                            adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly with a bound cache service, or otherwise
                // through a DELETE intent carrying the URI.
                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem itemToRemove = playlist.getItem(itemIndex);
                        if (itemToRemove != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(itemToRemove.uri);
                            } else {
                                // Start an instance of the background service that actually does the work
                                Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI", itemToRemove.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly, skipping handled = true.
                default:
                    return super.onContextItemSelected(item);
            } // End switch statement

            // Every group handled above counts as handled, even when its checks skipped the
            // action.
            handled = true;
        }

        return handled;
    }

    /**
     * Wires the controls, sets up the list view, restores dialog and menu state from the bundle,
     * and either builds the playlist here or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio160750_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout. A
        // null result from inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy, so the buttons found below belong to the
            // inflated controls.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them; the
        // other buttons only need listeners.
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

        // Set handlers for shuffle and repeat indicators
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // The mode indicators are buttons too: shuffle toggles and repeat cycles in onClick.
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the view is used without a null check.
        // setHasFixedSize lets RecyclerView skip resizing itself when only its items change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // Kept in a field so savePosition and bindPlaylistView can read and restore the scroll
        // row.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The -1 sentinel is replaced once, so the default accent is set the first time through.
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null bundle means the activity is being recreated, for example after rotation.
        if (savedInstanceState != null) {
            // Retrieve info dialog status
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            // If was showing "getting track info" dialog, resume getting track info
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending track means the progress dialog was open. The framework shows its
            // managed dialogs again, and onPrepareDialog then restarts the lookup for this track.
            if(pendingTrack != null) {
                gettingTrackInfo = true;
            }

            // Get track info
            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Re-apply status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved status text into the newly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Replayed by onCreateOptionsMenu once the refresh item exists.
            showProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);

            // Retrieve whether or not the activity needs the Refresh option
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);

            // Retrieve whether the playlist can be expanded dynamically
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Always reset here, so recreating the activity never starts playback on its own.
        resumePlayback = false;

        // When the manager is idle, an expandable list is loaded from the saved JSON, while a
        // fixed list is built here from the four arrays and bound at once.
        if (!Audio160750_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio160750_track_types, R.array.Audio160750_track_files);

            // Expandable playlists always need the refresh action.
            if (playlistExpandable) {
                // Playlist is expandable
                needRefresh = true;
                // Example: rotation while the info dialog is open gives reloadRequired false and
                // loadPlaylist(0); a normal start gives a one-day limit.
                boolean reloadRequired = !showingTrackInfo && !gettingTrackInfo;

                loadPlaylist(reloadRequired ? TimeUnit.DAYS.toMillis(1) : 0);
            } else {
                // Playlist is not expandable; create it from the array resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio160750/playlist_631534_622955_160750";
                // The four arrays are read in parallel by index, giving each track its file,
                // title, description and type.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio160750_track_files,
                        R.array.Audio160750_track_titles, R.array.Audio160750_track_descriptions,
                        R.array.Audio160750_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                // The saved modes are applied to the built list before it is bound.
                playlist = resourceBuilder.build();

                bindPlaylistView();
            }
        } else {
            // PlaylistManager is still busy with the playlist
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio160750_track_types, R.array.Audio160750_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion already running shows the spinner now, or once the menu exists.
            if(Audio160750_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume buttons control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, hence the check.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors to the controls
        applyToolbarColor(-1);
    }

    /**
     * The framework calls this once per id and keeps the dialog for later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so updateTrackInfoViews and onSaveInstanceState can reach the
                // dialog's views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both ways of closing the dialog clear showingTrackInfo, so a closed dialog is
                // not saved as open.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User touched the Dismiss button
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // User touched outside the dialog or pressed Back
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog stays until showTrackInfo removes it or the
                // user cancels it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup, drops pendingTrack and removes the
                        // dialog so the next request builds it again. With no task running, the
                        // dialog is only cancelled.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
     * when needRefresh is set, and a spinner requested earlier is applied now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share branch pins the item to the bar and gives it the share icon.
        if (shareOptionEnabled) {
            // Show Share option in action bar
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide Share option in action bar
            menu.removeItem(R.id.share);
        }

        // refreshItem is reset on every menu build, so it always refers to the current menu's
        // item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressPending) {
                showRefreshProgress();
            }
        } else {
            // Remove the Refresh option
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity receives the inflater and the menu that have been set up here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running lookup and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean up in case still running
        if (infoTask != null) {
            // cancel(true) also interrupts a lookup in progress.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // Only the reference is dropped; unbinding happened in onStop.
        audioService = null;
    }

    /**
     * Handles the toolbar actions; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;

        AudioItem trackItem;

        switch (itemId) {
            // Shares the playing track when the service is prepared, otherwise the displayed
            // list's current track, and otherwise the accent color name in the listening_to text.
            case R.id.share:
                // Share the current track
                String shareText = "";

                // The service's now-playing text is used even when it comes from another screen's
                // list.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    trackItem = audioService.getCurrentItem();
                    // Only a streamable item adds its URI, after a space if text is already
                    // present.
                    if (trackItem != null && trackItem.isStreamable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, so the else branch is not
                    // taken.
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                // Any route that ends empty falls back to the accent color name.
                if (shareText.length() == 0) {
                    // Use app name
                    shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            // The stop intent goes to the service's own class using the action name the service
            // reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopActionName(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first, so bindPlaylistView can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only with a playlist; without one they change
            // nothing here and go to the superclass.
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

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Anything not handled above goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Set again by onRetainCustomNonConfigurationInstance when the framework keeps an instance
        // across a change.
        configRetained = false;
    }

    /**
     * Runs before each display of a managed dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog's views are filled only while showingTrackInfo is set.
        if(id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews(this);
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // If a track is pending, start the background task that gets its track info
            final AudioItem trackItem = pendingTrack;
            // Starts the lookup for pendingTrack. Live streams with a new URI go to a remote
            // metadata loader, and a URI already seen shows empty metadata at once. Assets are
            // read from the app's assets under the playlist folder, and any other track is read by
            // its URI.
            if(trackItem != null) {
                // Only live streams are looked up remotely; other tracks have their metadata read
                // from the file or asset.
                if (trackItem.trackType.isLiveStream()) {
                    // Stream
                    if (isNewHtml(trackItem.uri)) {
                        // The task is stored so the cancel listener and onDestroy can stop it.
                        pendingTrack = trackItem;
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(
                                new Audio160750_MetadataDownloadListener(this, trackItem));
                        infoTask = loader;
                        loader.execute(trackItem.uri);
                    } else {
                        // showTrackInfo closes the progress dialog itself, so no task is started
                        // here.
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    // The track is stored again so a rotation during the lookup can resume it.
                    pendingTrack = trackItem;

                    InfoListener listener = new Audio160750_InfoLoadListener(this, trackItem);

                    // Assets are opened through the AssetManager and handed over as a file
                    // descriptor instead of a URI.
                    if (trackItem.isAsset()) {
                        LocalTrackInfoTask loader = new LocalTrackInfoTask(listener);
                        infoTask = loader;
                        try {
                            String path = trackItem.uri;
                            // Example: folder "f" and uri "a.mp3" open asset "f/a.mp3"; a null or
                            // empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing, which ends the
                            // lookup below.
                            loader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // The lookup state is cleared and Audio160750_ShowInfoRunnable is
                            // posted for the track, so the progress dialog does not stay open.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio160750_ShowInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their URI.
                        FileMetadataTask loader = new FileMetadataTask(listener);
                        infoTask = loader;
                        loader.execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending track there is nothing to look up, so
                // Audio160750_InfoErrorRunnable is posted.
                if (handler != null) {
                    handler.post(new Audio160750_InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries are checked to match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        final SubMenu shuffleSubMenu = item != null ? item.getSubMenu() : null;
        if (shuffleSubMenu != null) {
            // Check the appropriate shuffle mode
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            item = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
                item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        final SubMenu repeatSubMenu = item != null ? item.getSubMenu() : null;
        if (repeatSubMenu != null) {
            // Check the appropriate repeat mode
            int subItemId;
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // OFF and any other value check the repeat-off entry.
            switch (repeatMode) {
                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    subItemId = R.id.repeat_mode_off;
                    break;
            }
            item = repeatSubMenu.findItem(subItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. The playlist position comes from
     * pendingItemIndex, set before the prompt appeared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, given when the request is interrupted, counts as denied,
                // as does any denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is finished either way
        pendingRequestCode = -1;
        // Both are reset for every code, including those passed to the superclass.
        pendingItemIndex = -1;
    }


    /**
     * When the activity returns from stopped, an expandable list is expanded again if the manager
     * last expanded it, or reloaded with a one-day limit if it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists built from resources need nothing here.
        if(playlistExpandable) {
            AdLoader.refresh();

            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Audio160750_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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

    /**
     * Marks that the framework is keeping an instance across a configuration change; onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves each key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being fetched (if in progress)
        if (pendingTrack != null) {
            // Only saved while a lookup is running; its presence is what makes onCreate treat the
            // progress dialog as still active.
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        // Save contents of track info dialog
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The offset is read from the live dialog only while it shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the scroll position
                trackInfoScrollY = scrollView.getScrollY();
                // Stored in the field too, so this instance uses the same value.
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);

        // Save start progress flag
        savedInstanceState.putBoolean(STATE_START_PROGRESS, showProgressPending);

        // Save the need refresh flag
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefresh);

        // Save whether the playlist can be expanded dynamically
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once per start and registers the three receivers, each only if it
     * is not already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted prevents a second bind while the first connection is still on its way.
        if(!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Start the audio service
            Intent intent = new Intent("com.jaldarel.ceramah.tentang.kematian.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
            // onServiceConnected, so the bindSeekBar call below can only use a service reference
            // kept from earlier.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts from the playback service: state, now-playing text, position, track change
        // and error.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Rebind the SeekBar if possible
        bindSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * the service and unregisters each receiver registered in onStart. The flags are cleared so
     * the next onStart binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping while a save is running avoids sending a second save request for the same file.
        if (playlistExpandable && !Audio160750_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service
        if (serviceBound || serviceStarted) {
            // Unbinding leaves audioService set until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false; // To restart the Service
        }

        // A receiver left registered after the activity stops would leak, so each is unregistered
        // and its field cleared.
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

        // Drop view references; they are fetched again when needed
        titleView = null;
        // The next lookup finds the views again, and a null titleView lets bindSeekBar reapply the
        // now-playing text.
        seekBar = null;

        // Hide the Refresh action progress indicator
        hideRefreshProgress();
    }

    /**
     * An accent of -1 leaves the controls background unchanged. The translucent color always goes
     * through applyToolbarColor, where -1 means the colors are taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int translucentColor) {
        // -1 marks a swatch without an accent color.
        if(accentColor != -1) {
            toolbarColor = accentColor;

            // Set the music controls background to the toolbar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(translucentColor);
    }

    /**
     * The transport buttons, the title and both time texts get the active color. The shuffle and
     * repeat indicators get the inactive color until updateShuffleIcon or updateRepeatIcon tints
     * them for an enabled mode.
     */
    private void applyToolbarColor(int swatch) {
        // With no new color, the active color comes from the toolbar theme, and is left unchanged
        // when that theme attribute resolves to 0.
        if(swatch == -1) {
            // No new color given; take the active color from the toolbar theme
            int activityTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme attribute is not set.
            if (activityTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, activityTheme));
            }
        } else {
            activeColor = swatch;
        }

        // The inactive color defaults to activeColor in case it can't be retrieved from the toolbar theme
        inactiveColor = activeColor;

        // The inactive color is derived from the active one in the toolbar theme's context; with
        // no theme it stays equal to the active color.
        int activityTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (activityTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, activityTheme), activeColor);
        }

        // Now apply the colors to the controls
        ImageView icon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to inactive here, so a later mode repaint has to follow to
        // show an enabled mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the list, the controls stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches button taps by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View v) {

        if(v != null) {
            int id = v.getId();

            // Play gives the service this list and plays its current index, or index 0 without a
            // list.
            if(id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Start the Playback Service so it can transition to Playing state
                    Intent playIntent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
                    // The current index is taken from the displayed list, so the track selected
                    // with prev or next while stopped is the one played.
                    playIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if(id == R.id.pause) {
                // Pause and stop go to the service whichever list it plays.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseActionName(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopActionName(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // While this list plays, the service handles the rewind. Otherwise only the
                // displayed current index moves back and the rows are redrawn, without starting
                // playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindActionName(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        // Moving the index without the service changes only the highlight in this
                        // screen.
                        playlist.previous();

                        // Don't start playing, since the user did not tell us to
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                // The same split applies to next: skip through the service, or a manual advance of
                // the displayed list.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipActionName(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user rather than from a
                        // track ending.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Don't start playing, since the user did not tell us to
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggle shuffle mode between Sequential and Shuffle
                final Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with its own toast.
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set to Shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set to Sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if(id == R.id.indicator_repeat) {
                // Cycle through three states: no repeat, repeat one track (current), repeat all tracks
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        // No repeat, so change to repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat current track, so change to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Repeat all tracks, so change to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a row's context menu: the group id carries the action and the item id the position,
     * both read back in onContextItemSelected.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Positions outside the list get no entries at all.
        if(playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playback service broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service plays this list, so another screen's
            // playback never moves this seek bar or title.
            final String action = intent.getAction();

            // Handle broadcasts that are only relevant if the current list is playing
            if (isPlayingThisPlaylist()) {
                // A state change updates the controls and then redraws every row of the list.
                if ("com.jaldarel.ceramah.tentang.kematian.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.STATE");
                    intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra is null and an unknown name is not a constant, and
                    // valueOf throws for both, so the sender must put a PlaybackState name in the
                    // extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (playbackState) {
                        // Preparing shows the new title, switches to pause, stops blinking and
                        // zeroes the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar, switches to play and stops blinking.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared unless it already shows no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing rebinds the seek bar, which sets the new duration and restarts
                        // the once-a-second updater.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused switches to play and blinks the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Update the list
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // Redraws every row so their playing marks follow the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives position 0.
                        int currentPosition = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // playback is stopped, unless the title already shows no_track.
                    String newText = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Playback is stopped, so clear the text
                                    newText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jaldarel.ceramah.tentang.kematian.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Background task that syncs the cache states with the playlist and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its fields without a null check.
         */
        Audio160750 activity;

        /**
         * Runs on a background thread and returns true when any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result;

            // Without a list or a cache service there is nothing to sync, and the result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = new Boolean(false);
            } else {
                boolean currentListIsPlaying;
                AudioItem currentItem;
                boolean cacheChanged;
                boolean queueDownloads;
                boolean autoDeleteEnabled;

                // Both settings are read once per run and apply to every track.
                autoDeleteEnabled = CacheSettings.isAutoDeleteEnabled();
                queueDownloads = CacheSettings.isCacheAvailable();

                // With a service, the current item is the one it is playing when this list plays;
                // otherwise it is the empty item, which no entry is expected to match.
                if (activity.audioService != null) {
                    currentListIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentListIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Starts false and becomes true at each state change below.
                    cacheChanged = false;

                    int size = activity.playlist.size();
                    // isCancelled is checked at each step, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Worked out once per track, for use in both the cache sync and the
                            // playback marks.
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only tracks the cache service knows about have cache state to sync.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the delete flag unless the cached file is still present
                                if (cacheItem.downloaded && !(autoDeleteEnabled && activity.cachedFileExists(uri))) {
                                    // The downloaded mark is cleared unless auto-delete is on and
                                    // the cached file still exists. Example: auto-delete off with
                                    // the file present also clears it.
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }

                                // Sync the cache
                                CacheItem.CacheState status = cacheItem.state;
                                // With the cache available, queued tracks that can be cached and
                                // are not live streams are downloaded without autoplay.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    // Live streams and non-cacheable items stay queued.
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        // Download it but do not play when ready
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentListIsPlaying || !isCurrentItem)) {
                                    // Set non-current items that are marked as playing/streaming to stopped
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current playing track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state alone.
                            if (currentListIsPlaying && isCurrentItem) {
                                // Mark the current item with the playback state
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming picks between the two playing states.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the delete flags
                    cacheChanged = false;
                    // Without a service only the downloaded marks are checked, using the same rule
                    // as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // contains is checked before getItem, so getItem is called only for
                            // URIs the service knows.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(autoDeleteEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }

                // true makes onPostExecute redraw the list.
                result = new Boolean(cacheChanged);
            }

            return result;
        }


        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; it redraws the list only for an
         * uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task skips the redraw.
            if(!isCancelled()) {
                if (cacheChanged) {
                    if (activity.playlistView != null) {
                        // Update the view
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED adopt the new list, NOT_LOADED
     * falls back to expanding, SAVED needs nothing, and ERROR hides the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String statusStr;
            final PlaylistStatus status;

            // The loaded list replaces the displayed one and is handed to the service.
            if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean currentListIsPlaying;
                // The service counts as playing this list when it has no list yet or holds the
                // same playlist. This is worked out before the playlist field is replaced below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentListIsPlaying = true;
                } else {
                    currentListIsPlaying = false;
                }

                // Modes are read before the swap, and the saved ones override whatever the loaded
                // list carried.
                final Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                // The manager hands the result over through its static slot rather than through
                // the intent.
                final Playlist loadedPlaylist = Audio160750_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // updateServicePlaylist runs before the adapter is rebound, so the new list
                    // has the service's current index and state before the rows are drawn.
                    updateServicePlaylist(playlist);
                    // Rebinding also scrolls back to the saved row.
                    bindPlaylistView();
                    updateModeIcons();
                    // The adopted list is saved straight back through the manager.
                    savePlaylist();

                    // audioService is non-null here, since currentListIsPlaying is true only when
                    // it was checked above.
                    if (currentListIsPlaying) {
                        // Update the version of the list that is currently playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Reset the seek bar to reflect the current state
                    bindSeekBar();
                    // Rebinding the seek bar stops blinking only when playback resumes; a paused
                    // state is blinked again here.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion, which builds the list from the array
                // resources and shows the spinner.
                expandPlaylist();
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean currentListIsPlaying;
                // Same check and adoption as for LOADED, but the list is not saved here because
                // the expand request already asked the manager to save it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentListIsPlaying = true;
                } else {
                    currentListIsPlaying = false;
                }

                final Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio160750_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    updateServicePlaylist(playlist);
                    bindPlaylistView();
                    updateModeIcons();

                    if (currentListIsPlaying) {
                        // Update the version of the list that is currently playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when no list was handed over.
                hideRefreshProgress();
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has a handler; other statuses are ignored.
                statusStr = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
