/*
 * Runs as a background intent service that loads a saved playlist from a file, rebuilds the
 * current playlist from string-array resources, and saves it back, handling one intent at a time
 * on its worker thread. Each step writes a status name to private shared preferences through
 * updateStatus, so the static isLoading, isSaving and isExpanding checks can read progress from
 * any context. Each request then ends with a broadcast for loaded, not loaded, expanded, saved or
 * error. The static currentPlaylist is shared state: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is
 * acted on in onStartCommand before it is queued: it flags the running store or builder and stops
 * the service.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio160741_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty, and stays
	 * readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile; it is never reset within an instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder for the EXPAND action, kept in a field so onStartCommand and onDestroy can cancel it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Store for the current load or save; each loadPlaylist and savePlaylist call replaces it, so
	 * a cancel reaches whichever one is active.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * In-memory copy of the last status written by updateStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	public Audio160741_PlaylistManager() {
		super("Audio160741_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load finished without cancel or failure and the file is
	 * young enough; otherwise it returns null and records STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load returns null and leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String fileNameStr, long maxPlaylistAgeMilliSecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if(loader != null){
			long playlistAgeMilliSecs = 0;
			try {
				// Captured before reading, so the time spent loading is not counted in the age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, fileNameStr);
				if(!loader.isCancelled() && !loader.hasFailed()){
					playlistAgeMilliSecs = nowMilliSecs - loader.timestamp;
					// A max age of zero or less disables the check, and a negative age (a
					// timestamp in the future) counts as stale. Example: a max of 86400000 ms and
					// a file 90000000 ms old gives STALE.
					if(maxPlaylistAgeMilliSecs <= 0 || (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxPlaylistAgeMilliSecs)){
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. The stored string must match a constant
	 * name, since valueOf throws on anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileNameStr){
		// A null playlist, or a null or empty name, skips the store and falls through to
		// ERROR_SAVING with an error broadcast.
		if(playlist != null && fileNameStr != null && !"".equals(fileNameStr)){
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if(loader != null){
				try {
					loader.save(this, fileNameStr);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", fileNameStr);
					sendBroadcast(intent);
					// Returning here skips the error reporting below, which every other path
					// reaches, including an IOException from save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileNameStr, null);
	}
	
	/**
	 * Updates the field and the stored copy together; commit is synchronous, so the value is
	 * written before the worker moves on.
	 */
	private void updateStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null){
			Editor prefsEdit = prefs.edit();
			if(prefsEdit != null){
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}		
	}
	

	/**
	 * Carries the current status name so receivers learn which step failed; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filePathStr, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", status.name());
		if(filePathStr != null) intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", filePathStr);
		if(playlistId != null) intent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING both count as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	/**
	 * Except during a save, a pending or running load is flagged to cancel. A pending or running
	 * builder is always cancelled before teardown.
	 */
	@Override
	public void onDestroy(){
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isRunning() || loader.isPending())) loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles one LOAD, EXPAND or SAVE request per call. Any other action, including CANCEL (which
	 * onStartCommand already handled), does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			
			Playlist playlist = null;
			
			String action = intent.getAction();
			if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.LOAD".equals(action)){
				updateStatus(PlaylistStatus.LOADING);
				String fileNameStr = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(fileNameStr != null && !"".equals(fileNameStr)){
					playlist = loadPlaylist(fileNameStr, maxAgeMilliSecs);
					// A cancel wins over a result: even a loaded playlist is discarded and
					// reported as CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileNameStr, null);
					}
					else if(playlist != null){
						if(playlist != null){
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", fileNameStr);
							sendBroadcast(resultIntent);
						}
					}
					else{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						resultIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME", fileNameStr);
						sendBroadcast(resultIntent);
					}
				}
				else{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileNameStr, null);
				}
			}
			else if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.EXPAND".equals(action)){
				updateStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// This local copy cannot change during the expand, even if the static field is
				// replaced.
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null){
					String currentPlaylistId = currentPlaylist.id;
					// Each resource id comes from the intent and defaults to 0 when absent.
					int trackFilesResId = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsResId = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameStr = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
					// Needs the SAVE_AFTER_EXPANDING flag and a name that is not empty. A missing
					// name still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean expandAndSave = !"".equals(filenameStr) && intent.getBooleanExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before building returns early, leaving the shared
					// playlist untouched.
					if(cancelled){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null){
						Resources res = getResources();
						if(res != null){	
							// The new builder keeps the current playlist's id and activity class,
							// so the result replaces it under the same id.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.activityClassName);
							if(expander != null){
								String[] trackFiles = res.getStringArray(trackFilesResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypesStr = res.getStringArray(trackTypesResId);
								
								expander.folder = currentPlaylist.folder;
								expander.expandMode = currentPlaylist.expandMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								// The folder and modes are copied so the expanded playlist
								// resolves and plays tracks the same way as the current one.
								expander.repeatMode = currentPlaylist.repeatMode;
								playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypesStr).build();
							}
						}
					}
					// A builder cancelled mid-build wins over a built playlist, which is then
					// dropped.
					if(expander != null && expander.isCancelled()){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(playlist != null){
						updateStatus(PlaylistStatus.EXPANDED);
						if(playlist != null){
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio160741_PlaylistManager.currentPlaylist = playlist;
							resultIntent.putExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(resultIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see the expand
						// before SAVING or SAVED is written.
						if(expandAndSave) savePlaylist(playlist, filenameStr);
					}
					else{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else{
					// With no current playlist there is nothing to expand, so no id is reported.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.SAVE".equals(action)){
				// SAVING is also written inside savePlaylist, so a null playlist still passes
				// through SAVING before ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filenameStr = intent.getStringExtra("com.jaldarel.ceramah.tentang.kematian.PlaylistManager.extra.FILENAME");
				// Saves the static playlist, so a LOAD or EXPAND must have set it first.
				savePlaylist(currentPlaylist, filenameStr);
			}
			else if("com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.CANCEL".equals(action)){

			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Handled here on the main thread because onHandleIntent only runs after the request ahead
		// of it finishes. Setting the flags makes the running load or build stop.
		if(intent != null && "com.jaldarel.ceramah.tentang.kematian.Audio160741.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if(loader != null) loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
			if(expander != null) expander.cancel();
			// Ends the service, which leads to onDestroy and its own cancel checks.
			stopSelf();
		}
		// The intent is still passed to super, so CANCEL is also queued and reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
