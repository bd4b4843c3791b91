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

/**
 * PlaylistManager is responsible for loading, expanding and saving playlists of tracks.
 * It is started as an IntentService and can be given different Actions with
 * corresponding extras to read or write a playlist file.
 */
public class Audio160739_PlaylistManager extends IntentService {

	/** The playlist is currently loading. */
	static final PlaylistStatus IS_LOADING = PlaylistStatus.LOADING;
	/** The playlist is currently saving. */
	static final PlaylistStatus IS_SAVING = PlaylistStatus.SAVING;
	/** Error loading the playlist. */
	static final PlaylistStatus IS_ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
	/** Error saving the playlist. */
	static final PlaylistStatus IS_ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
	/** Loading was cancelled. */
	static final PlaylistStatus IS_CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
	/** Expanding was cancelled. */
	static final PlaylistStatus IS_CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
	/** The playlist is currently expanding. */
	static final PlaylistStatus IS_EXPANDING = PlaylistStatus.EXPANDING;
	/** The playlist file is older than the allowed age. */
	static final PlaylistStatus IS_STALE = PlaylistStatus.STALE;
	/** The playlist file was read. */
	static final PlaylistStatus IS_FRESH = PlaylistStatus.FRESH;
	/** The specified playlist file was not found. */
	static final PlaylistStatus IS_NOT_FOUND = PlaylistStatus.NOT_FOUND;

	/**
	 * The status of the last playlist operation. The status is also stored in the
	 * shared preferences named {@link #PREF_STATUS}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The loaded or built playlist. */
	private static Playlist m_current;

	/** The name of the shared preferences that store the playlist manager status. */
	public static final String PREF_STATUS =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager";
	/** The key of the shared preference that stores the playlist manager status. */
	public static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Action to load a playlist from the file given in {@link #EXTRA_FILENAME}.
	 * The optional long extra {@link #EXTRA_MAX_AGE_MILLISECS} gives the maximum age of the
	 * file in milliseconds relative to the current time.
	 * <p>Broadcasts {@link #BROADCAST_PLAYLIST_LOADED} if the file is loaded; otherwise
	 * broadcasts {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
	 */
	public static final String ACTION_LOAD =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.LOAD";
	/** String extra with the playlist file name. */
	public static final String EXTRA_FILENAME =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME";
	/** Optional long extra with maximum age of the playlist file in milliseconds. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Action to save the currently loaded or built playlist to the file given in
	 * {@link #EXTRA_FILENAME}.
	 * <p>Broadcasts {@link #BROADCAST_PLAYLIST_SAVED} if the file is saved;
	 * otherwise broadcasts {@link #BROADCAST_ERROR}.
	 */
	public static final String ACTION_SAVE =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.SAVE";

	/**
	 * Action to expand the current playlist with the tracks given by string array resources.
	 * The int extra {@link #EXTRA_FILES_RES_ID} gives the string array of file names or URLs,
	 * {@link #EXTRA_TITLES_RES_ID} the track titles, {@link #EXTRA_DESCRIPTIONS_RES_ID} the
	 * track descriptions and {@link #EXTRA_TRACK_TYPES_RES_ID} the track types.
	 * If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set, the playlist is saved to the file given
	 * in {@link #EXTRA_FILENAME}.
	 * <p>If the playlist is expanded, broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED};
	 * otherwise broadcasts {@link #BROADCAST_ERROR}.
	 */
	public static final String ACTION_EXPAND =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.EXPAND";
	/** Resource ID of string array of file names or URLs. */
	public static final String EXTRA_FILES_RES_ID =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of string array of titles. */
	public static final String EXTRA_TITLES_RES_ID =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of string array of descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** If set, specifies that the playlist should be saved after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action to cancel the running load or expand and stop the service.
	 */
	public static final String ACTION_CANCEL =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.action.CANCEL";

	/** Broadcast action sent out when a playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action sent out when a playlist could not be loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action sent out when a playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action sent out when a playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action sent out when an error occurs loading, saving, or expanding a playlist. */
	public static final String BROADCAST_ERROR =
		"com.jaldarel.ceramah.tentang.kematian.Audio160739.PlaylistManager.broadcast.ERROR";
	/** Status extra given with the broadcasted error. */
	public static final String EXTRA_STATUS =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS";
	/** Optional playlist ID extra given with the broadcasted error. */
	public static final String EXTRA_PLAYLIST_ID =
		"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID";

	/** A PlaylistStore for loading and saving playlists. */
	private volatile Playlist.PlaylistStore store;

	/** A PlaylistBuilder for expanding playlists. */
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * A boolean flag indicating that cancellation has been requested, but does not
	 * reflect whether cancellation succeeded in stopping the currently running task.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a PlaylistManager service.
	 */
	public Audio160739_PlaylistManager() {
		// The string names the IntentService worker thread; each intent runs on it one at a time,
		// in the order it arrives.
		super("Audio160739_PlaylistManager");
	}

	/**
	 * Returns the loaded or built playlist.
	 * @return The loaded or built playlist, or null if no playlist is loaded or built.
	 */
	static Playlist getCurrent() {
		return m_current;
	}

	/** Loads the specified playlist file, checking to make sure the file is not too old if maxAge > 0.
	 * Returns the playlist or null if there was an error.
	 * Sets the playlist manager's status accordingly. */
	private Playlist loadFile(String filename, long maxAge) {
		Playlist playlist = null;

		// Keeping the store in a field lets onStartCommand and onDestroy set its pending abort
		// while the load runs on the worker thread.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The current time is read before loading, so a file saved during the load gives a
				// negative age and counts as stale.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the store was cancelled, no status is set here; a failed load gives
				// ERROR_LOADING. Null is returned, so the caller sees a cancel or a not-loaded result.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A maxAge of zero or less turns off the age check. Example: with maxAge
					// 86400000 and a file saved 90000000 ms ago, the status becomes STALE and null
					// is returned.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// a missing file gets its own status.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the stored status of the playlist manager.
	 * @param context
	 * @return Status flag.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_STATUS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
			// constant breaks reading an older stored status.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrent(Playlist playlist) {
		m_current = playlist;
	}

	/** Saves the specified playlist using the specified filename. */
	private void saveFile(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, skips saving and falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast the fact that this was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				// This return is what keeps a successful save from reaching the error status and
				// broadcast below.
				return;	// success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it as the status extra; the
		// preference mirrors it for other components through readStatus.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// send a broadcast that the playlist could not be loaded, expanded or saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		sendBroadcast(broadcastIntent);
	}

	/** Returns true if the stored status is expanding. */
	static boolean isExpanding(ContextWrapper context) {
		// EXPANDING counts as both loading and saving in the two checks below, since an expand may
		// end in a save.
		return readStatus(context) == IS_EXPANDING;
	}

	/** Returns true if the stored status is loading or expanding. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == IS_LOADING || status == IS_EXPANDING;
	}

	/** Returns true if the stored status is saving or expanding. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == IS_SAVING || status == IS_EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// a running save is not aborted
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.action = Playlist.PlaylistStore.StoreAction.CANCEL;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(IS_LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadFile(filename, maxAge);
				// A cancel coming from onStartCommand sets these flags while the load is running;
				// any of them turns the result into CANCELLED_LOADING.
				if (!cancelled && (store == null || !store.isCancelled())
					&& (builder == null || !builder.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// send a broadcast to inform that the playlist is available
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// m_current is static, so the loaded playlist stays reachable through
							// getCurrent after the service is destroyed.
							m_current = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// send a broadcast to inform that a playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one loadFile left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(IS_CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(IS_ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(IS_EXPANDING);
			Playlist currentPlaylist = m_current;
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				Playlist playlist;
				// Zero means the extra is missing; getStringArray throws for resource ID 0, so all
				// four IDs must be given.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and saveFile then reports ERROR_SAVING.
				final boolean saveWhenExpanded = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(IS_CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (currentPlaylist != null) {
					playlist = null;
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the current id, class name, folder and modes,
						// and takes its tracks from the four arrays.
						builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.activityClassName);
						if (builder != null) {
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							builder.folder = currentPlaylist.folder;
							builder.expandMode = currentPlaylist.expandMode;
							builder.shuffleMode = currentPlaylist.shuffleMode;
							builder.repeatMode = currentPlaylist.repeatMode;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					playlist = null;
				}
				// A cancel from onStartCommand during build shows up here even when build returned
				// a playlist, and the result is dropped.
				if (builder != null && builder.isCancelled()) {
					setStatus(IS_CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// send a broadcast to inform that the playlist is available
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						m_current = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveWhenExpanded) {
						// The save runs only after the EXPANDED broadcast, so receivers may see
						// the expanded playlist before it is on disk.
						saveFile(playlist, filename);
					}
				} else {
					// can't send playlist, send an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Expanding needs a current playlist; load or set one first.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(IS_SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			saveFile(m_current, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so this flag and the aborts reach a job
			// still running on the worker thread instead of waiting behind it in the queue.
			cancelled = true;
			if (store != null) { store.action = Playlist.PlaylistStore.StoreAction.CANCEL; }
			if (builder != null) { builder.cancel(); }
			stopSelf(); // triggers call to onDestroy()
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
