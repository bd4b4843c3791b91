/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and keeps the result in a static current playlist that other code reads
 * and replaces. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static helpers can report progress from any context, and the outcome is
 * announced by broadcasts such as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED and ERROR. EXPAND and SAVE work on the current playlist, so they need an earlier
 * LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, which
 * sets a flag and cancels the store or builder in use; the worker checks these after loading and
 * while expanding.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio160744_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared by this class, so once set, later LOAD and
     * EXPAND work in this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio160744_PlaylistManager() {
        super("Audio160744_PlaylistManager");
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from the given file; returns null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before load, so time spent reading the file does not add to
                // the computed age.
                long curTime = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A failed load records ERROR_LOADING and returns null; a cancelled load returns
                // null and leaves the status at LOADING, and onHandleIntent then sees the
                // cancelled store and records CANCELLED_LOADING.
                if (this.playlistStore.hasFailed()) this.updateStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistStore.isCancelled() || this.playlistStore
                        .hasFailed()) return playlist;
                // Example: a stored timestamp of 1,000 and curTime 5,000 gives an age of 4,000 ms,
                // well within the one-day default, so the playlist is created and marked FRESH.
                long age = curTime - this.playlistStore.timestamp;
                // A maxAgeMillis of zero or less turns the age check off; a negative age, meaning
                // the stored timestamp is later than now, counts as stale.
                if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                    playlist = this.playlistStore.createPlaylist(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                } else {
                    this.updateStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, which onHandleIntent passes on in the
                // PLAYLIST_NOT_LOADED broadcast.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name matches the one used by updateStatus; when no STATUS key has been
        // written yet, UNKNOWN is returned.
        if ((prefs = context.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager", Context.MODE_PRIVATE)) != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Without a playlist or a filename there is nothing to write, so ERROR_SAVING is recorded
        // and an error is broadcast with whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before writing so that isSavingOrExpanding reports it and onDestroy
        // leaves this store running instead of cancelling it.
        this.updateStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) return;
        try {
            this.playlistStore.save(this, filename);
            this.updateStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException; a successful save returns earlier after
        // broadcasting PLAYLIST_SAVED.
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first so that a following broadcastError reports the new status; commit
        // writes synchronously, so readStatus sees the value as soon as this returns.
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) return;
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /*
     * Broadcasts the current status together with the filename and/or playlist ID, where given
     */
    private void broadcastError(String filename, String playlistIDOrNull) {
        // Callers record the new status with updateStatus first, because the STATUS extra is taken
        // from the status field.
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", filename);
        if (playlistIDOrNull != null) broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", playlistIDOrNull);
        this.sendBroadcast(broadcast);
    }

    /**
     * Whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio160744_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio160744_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio160744_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /***************************************************************
     *****                                                    ******
     *****          Service Lifecycle Events / Hooks         ******
     *****                                                    ******
     ***************************************************************
     */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is cancelled only when no save is in progress, so a write that has started can
        // finish; a pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) this.playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // for the whole request, including the error path.
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An absent or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without touching the current playlist.
                if (filename == null || "".equals(filename)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation through the service flag, the store or the builder wins over a
                // loaded playlist: the result is dropped, the current playlist stays as it was,
                // and CANCELLED_LOADING is broadcast.
                if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (
                        this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            Audio160744_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the reason recorded by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is recorded first, so isExpanding, isLoading and isSavingOrExpanding
                // all report true while the tracks are built.
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio160744_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String id = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent and is passed to
                    // getStringArray as it is.
                    int filesRes = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
                    // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this test and savePlaylist then records
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before building ends the request with CANCELLED_EXPANDING,
                    // reporting the current playlist's ID.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the current playlist's ID and activity class name,
                            // and then its folder and modes are copied, so the expanded playlist
                            // keeps those settings and gets its tracks from the four string
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.activityClassName);
                            if (this.playlistExpander != null) {
                                String[] expandedFiles = resources.getStringArray(filesRes);
                                String[] expandedTitles = resources.getStringArray(titlesRes);
                                String[] expandedDescriptions = resources.getStringArray(descriptionsRes);
                                String[] expandedTrackTypes = resources.getStringArray(trackTypesRes);
                                Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.expandMode = playlist.expandMode;
                                playlistBuilder.shuffleMode = playlist.shuffleMode;
                                playlistBuilder.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistBuilder.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over any playlist it returned, so a
                    // cancelled expansion never replaces the current playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // current playlist replaced by the expanded one
                            Audio160744_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) this.savePlaylist(expandedPlaylist, filename);
                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist ID.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.SAVE".equals(action)) {
                // When no current playlist exists, savePlaylist turns this SAVING into
                // ERROR_SAVING and broadcasts an error.
                this.updateStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio160744_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME"));
            } else if ("com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches work already
        // running on the worker thread through the volatile flag and the store and builder fields.
        if (intent != null && "com.jaldarel.ceramah.tentang.kematian.Audio160744.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
            if (this.playlistExpander != null) this.playlistExpander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation of whatever store or
            // builder is still pending or running.
            this.stopSelf();
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
