/*
 * Loads, expands and saves a Playlist as an IntentService, so each request runs in turn on a
 * background worker thread and each outcome goes out as a broadcast with CATEGORY_DEFAULT. The
 * last playlist loaded or expanded is kept in a static field, and later expand and save requests
 * read it, so an expand needs a prior load or a call to setCurrentPlaylist. Every status change
 * goes through setStatus, which also writes the PlaylistStatus name to shared preferences so other
 * components can read it through getStatus and the isX helpers. Cancel intents are caught in
 * onStartCommand on the main thread, where they set a flag and signal the running store or builder
 * before the queue reaches them.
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

public class Audio160738_PlaylistManager extends IntentService {

	// the playlist most recently loaded, expanded or saved
	private static Playlist currentPlaylist = null;

	/**
	 * Store for the load or save in progress; volatile because onStartCommand and onDestroy run on
	 * the main thread and flag it for cancel while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistStore playlistFile;

	/**
	 * Builder for the expansion in progress; volatile for the same reason as playlistFile, since
	 * cancel reaches it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// indicates if the user has canceled any in-progress loading/expansion
	private volatile boolean cancelled = false;

	// the status of the service + playlist file
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// predefined intent actions
	static final String ACTION_LOAD = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.action.LOAD";

	/**
	 * Public, unlike LOAD, SAVE and CANCEL, so code outside this package can request expansion and
	 * listen for its result.
	 */
	public static final String ACTION_EXPAND = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.action.CANCEL";

	// predefined broadcast actions
	static final String ACTION_PLAYLIST_LOADED = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_ERROR = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_PLAYLIST_SAVED = "com.jaldarel.ceramah.tentang.kematian" + ".Audio160738.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * predefined extras keys for intents
	 */
	static final String EXTRA_FILENAME = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.FILENAME";

	static final String EXTRA_STATUS = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under
	 * that filename after the EXPANDED broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The four resource-ID extras name string arrays read through Resources.getStringArray; each
	 * defaults to 0 when absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// the ID of the (expanded) playlist
	static final String EXTRA_PLAYLIST_ID = "com.jaldarel.ceramah.tentang.kematian" + ".PlaylistManager.extra.PLAYLIST_ID";

	// default for how many millisecs old the playlist file may be before it is
	// considered stale (values <= 0 disable the check)
	private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public Audio160738_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio160738_PlaylistManager");
	}

	/** Returns the most recently loaded, expanded or saved playlist. */
	static Playlist getCurrentPlaylist() {
		// Null until a playlist has been loaded, expanded or set in this process.
		return Audio160738_PlaylistManager.currentPlaylist;
	}

	/**
	 * Loads the playlist from the given file; returns null if the file is
	 * stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null when the file is stale, missing, unreadable or the load was cancelled; the
		// status set below tells the caller which.
		Playlist playlist = null;

		// load the playlist file
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// Time is taken before loading, so the age is measured from the request rather
				// than from the end of a slow load.
				long now = System.currentTimeMillis();

				// actually load the file and get the playlist from it
				playlistFile.load(this, filename);
				// A cancelled load keeps the LOADING status set by onHandleIntent, which then reports
				// the cancel; a failed one gives ERROR_LOADING. Both return null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// With the one-day default of 86,400,000 ms, a file stamped 25 hours ago gives
					// age 90,000,000, above maxAge, so STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					long age = now - playlistFile.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Returns the last-known status kept in the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// The stored string must be an exact PlaylistStatus constant name, otherwise
				// valueOf throws IllegalArgumentException; renaming a constant affects values
				// stored before.
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/** Sets the most recently loaded or saved playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio160738_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist in the given file.
	 * 
	 * @param playlist
	 *            Playlist to save
	 * @param filename
	 *            Name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING also makes onDestroy leave the store running instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The error broadcast reports ERROR_SAVING in EXTRA_STATUS because the status
					// is set just before.
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Sets the status and keeps it in the shared preferences. */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is what broadcastError and the NOT_LOADED broadcast report; the stored copy
		// serves other components.
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160738.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows; apply would return before writing.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/** Broadcasts the current status together with the filename and/or playlist ID, if given. */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the stored status rather than the field, so any component can call them
	 * with only a ContextWrapper and no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.LOADING //
		|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.SAVING //
		|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any loading still in progress (unless we are saving)
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.action = Playlist.PlaylistStore.StoreAction.CANCEL;
				}
			}
		}

		// cancel any expansion in progress
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() == true || playlistExpander.isPending() == true) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first; loadPlaylist leaves it in place on cancel, and the
				// cancel branch below replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day default when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// playlistExpander may still hold the builder of an earlier expand request, so
					// its cancelled state also turns this load into CANCELLED_LOADING.
					boolean playlistFileCancelled = (playlistFile != null //
					&& playlistFile.isCancelled());
					boolean playlistExpanderCancelled = (playlistExpander != null //
					&& playlistExpander.isCancelled());
					if (cancelled || playlistFileCancelled || playlistExpanderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so a receiver that
								// calls getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(resultIntent);
							}
						} else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean savePlaylist = false;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever currentPlaylist holds when this intent is handled;
				// null leads to ERROR_EXPANDING with no playlist ID.
				Playlist compressedPlaylist = currentPlaylist;
				if (compressedPlaylist != null) {
					// The ID is taken before expansion so that the cancel and error broadcasts can
					// name the playlist.
					String playlistId = compressedPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four array extras must be given, since 0 is not a valid resource ID and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then reports
					// ERROR_SAVING after the expansion succeeds.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before building returns here after one
					// CANCELLED_EXPANDING broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
						return;
					} else if (compressedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while addTracks and build run.
							playlistExpander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.activityClassName);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// carry the properties of the compressed
								// playlist over to the expanded one
								playlistExpander.folder = compressedPlaylist.folder;
								playlistExpander.expandMode = compressedPlaylist.expandMode;
								playlistExpander.shuffleMode = compressedPlaylist.shuffleMode;
								playlistExpander.repeatMode = compressedPlaylist.repeatMode;

								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after build, so a cancel during the build gives
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null //
					&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored and broadcast before any save, so a failed save then
						// sends its own ERROR broadcast after the EXPANDED one.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compressed one, so a later
							// ACTION_SAVE saves the expanded form.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(result);
						}
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist as it stands when this intent reaches the queue, so a load
				// or expand queued before it decides what is saved.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Read by the worker thread through the volatile field after a load and before an
				// expand builds.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.action = Playlist.PlaylistStore.StoreAction.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels a store or builder that is
				// still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued, and onHandleIntent ignores
		// ACTION_CANCEL when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
