/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast. onStartCommand runs on the main thread and acts on CANCEL at once by flagging
 * the shared store and builder. onHandleIntent takes LOAD, EXPAND and SAVE one at a time. Status
 * is kept both in a volatile field and in SharedPreferences, so other components can poll it
 * through the static helpers. The working playlist sits in a static field, so EXPAND and SAVE act
 * on whatever an earlier LOAD or EXPAND put there.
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

public class Audio160750_PlaylistManager extends IntentService {

	/**
	 * Holds the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * store and builder are volatile because the main thread reads them in onStartCommand and
	 * onDestroy while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only a CANCEL intent sets this, and nothing shown clears it. Once it is set, later LOAD and
	 * EXPAND requests handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any one service instance for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;

	public Audio160750_PlaylistManager() {
		super("Audio160750_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
	    	if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (store != null) {
	    			store.action = Playlist.PlaylistStore.StoreAction.CANCEL;
	    		}
	    		if (builder != null) {
	    			builder.cancel();
	    		}
	    		stopSelf();
	    	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The store is not cancelled while SAVING, so a save in progress can finish writing. A
		// pending or running builder is cancelled in every case.
		if(status != PlaylistStatus.SAVING && store!=null && (store.isPending() || store.isRunning())) {
			store.action = Playlist.PlaylistStore.StoreAction.CANCEL;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) {
			return;
		}
		final String action = intent.getAction();
    	if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.LOAD".equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
    		// Default age limit is one day; a value of 0 or less turns the age check off in
    		// loadPlaylist.
    		final long maxAgeMillisecs = intent.getLongExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    				DateUtils.DAY_IN_MILLIS);
			// An empty or missing filename fails as ERROR_LOADING before any store is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist playlist = this.loadPlaylist(
					filename, maxAgeMillisecs);
	    	// Cancellation is checked after the load returns. A cancelled load therefore reports
	    	// CANCELLED_LOADING and never publishes its playlist, even when one was read.
	    	if (cancelled==true || 
	    			(store != null && store.isCancelled()) ||
	    			(builder != null && builder.isCancelled()) ) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename,null);
	    		return;
	    	}
	    	if (playlist!=null) {
	    		Intent newIntent;
				newIntent = new Intent();
				newIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers can fetch the playlist with
				// getLoadedPlaylist.
				setLoadedPlaylist(playlist);
				newIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", 
						filename);
				sendBroadcast(newIntent);
	    	} else {
	    		Intent newIntent = new Intent();
				newIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// can tell an old file from a missing one.
				newIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", 
						status.name());
				newIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", 
						filename);
				sendBroadcast(newIntent);
	    	}
	    	return;
	
    	} else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from an earlier LOAD or EXPAND. Without one it fails with no
			// playlist id.
			Playlist currentPlaylist = getLoadedPlaylist();
    		String playID = null;
    		if (currentPlaylist!=null) {
    			playID = currentPlaylist.id;
    		} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null,playID);
	    		return;
    		}
    		// All four extras must name string-array resources; any extra that is missing defaults
    		// to 0.
    		int filesResID = intent.getIntExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesResID = intent.getIntExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsResID = intent.getIntExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypesResID = intent.getIntExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		String filename = intent.getStringExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
    		// saveIt is true only when SAVE_AFTER_EXPANDING is true and the filename is not empty.
    		// A null filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
    		boolean saveIt = (!"".equals(filename) &&
    				intent.getBooleanExtra(
    				"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    		Playlist expanded = null;
    		if (cancelled==true) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null,playID);
	    		return;
	    	} else if (currentPlaylist != null) {
	    		Resources res = getResources();
	    		if(res != null) {
		    		builder = new Playlist.PlaylistBuilder(playID, currentPlaylist.activityClassName);
		    		if (builder != null) {
		    			String fileNames[] = res.getStringArray(filesResID);
		    			String titles[] = res.getStringArray(
		    					titlesResID);
		    			String descriptions[] = res.getStringArray(
		    					descriptionsResID);
		    			String trackTypes[] = res.getStringArray(
		    					trackTypesResID);
		    			builder.folder = currentPlaylist.folder;
		    			builder.expandMode = currentPlaylist.expandMode;
		    			builder.shuffleMode = currentPlaylist.shuffleMode;
		    			builder.repeatMode = currentPlaylist.repeatMode;
		    			
		    			expanded = builder.addTracks(fileNames, titles,
		    					descriptions, trackTypes).build();
		    		}
	    		}
	    	}
	    	// The builder may have been cancelled from the main thread while build() ran.
	    	if (builder != null && builder.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null,playID);
	    		return;
	    	} else if (expanded != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
		    	if (expanded != null) {
		    		Intent newIntent = new Intent();
					newIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expanded);
					newIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", 
							expanded.id);
					sendBroadcast(newIntent);
		    	}
		    	// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
		    	// first and then PLAYLIST_SAVED or ERROR.
		    	if (saveIt==true) {
		    		savePlaylist(expanded, filename);
		    	}
		    	return;
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null,playID);
    			return;
    		}
    	} else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.SAVE".equals(action)) {
    		 
    		setStatus(PlaylistStatus.SAVING);
    		// SAVE writes the static playlist; savePlaylist rejects a null playlist or a missing
    		// filename.
    		savePlaylist(
    				Audio160750_PlaylistManager.getLoadedPlaylist(), 
    				intent.getStringExtra(
    						"com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME"));
    		return;
    	} else if ("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.action.CANCEL".equals(action)) {
    		// CANCEL was already handled in onStartCommand.
    		return;
    	}
	}
	

	/**
	 * Reads the persisted status, so it works from any ContextWrapper without a running service.
	 * It returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref!=null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name())
					);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(
				"com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref!=null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor!=null) {
				editor.putString("STATUS",
						newStatus.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets exactly one status for a load that neither fails nor is cancelled, and returns a
	 * playlist only when it is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so CANCEL and onDestroy can reach the store during the load.
		store = new Playlist.PlaylistStore();
		if (store == null) {
			return playlist;
		}
		try {
			// now is taken before reading, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			store.load(this,filename);
			if (!store.isCancelled() && !store.hasFailed()) {
				long age = now - store.timestamp;
				// Example: a limit of 86,400,000 ms with a timestamp 90,000,000 ms old gives STALE
				// and no playlist. A timestamp in the future gives a negative age, which is also
				// STALE. A limit of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// the playlist file hasn't been saved yet
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// something went wrong
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field with status SAVING, which stops onDestroy from cancelling the write.
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", 
					filename);
			sendBroadcast(intent);
			return;
		} catch (IOException e) {
			// something went wrong
			e.printStackTrace();
		}
		// Reached only when store.save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
    }

	/**
	 * Reports the current status field, so callers set the status first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playID) {
		Intent intent = new Intent();
		intent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160750.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename!=null) {
			intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playID!=null) {
			intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", 
					playID);
		}
		sendBroadcast(intent);
	}

	// UTILITY FUNCTIONS
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Also true during EXPANDING.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds in this process.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		Audio160750_PlaylistManager.loadedPlaylist = newLoadedPlaylist;
	}
}
