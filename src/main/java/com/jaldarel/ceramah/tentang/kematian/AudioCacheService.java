/*
 * Holds a map of audio items keyed by source URI and drives their download, deletion, loading and
 * saving through separate started services, reporting results as app broadcasts. Requests come
 * either as direct calls through the binder returned by onBind or as intents handled by
 * onStartCommand. Three inner receivers, registered once in onCreate, take the downloader, loader
 * and saver result broadcasts, update the held cache and rebroadcast under this service's own
 * action names. The pending and queued name fields let scheduleSave save the current cache before
 * a different one is loaded. A status listener attached to each cache sends every status change as
 * a STATUS_CHANGE broadcast and passes it on to the outside listener.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method delegates to the held cache. When the cache is null, as it is after
 * onDestroy, each falls back to an empty item, an empty string, false, NONE or doing nothing.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Maps FileDownloader result broadcasts onto item status. A broadcast is ignored unless its
     * source URI is non-null, non-empty and already a key in the cache, so a broadcast for an
     * unknown URI never adds an entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromFile;
            String toFile;
            String error;

            // Moves the item from QUEUED to DOWNLOADING and rebroadcasts the target path, so
            // listeners learn where the file will be written before it finishes.
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {

                fromFile = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromFile != null) && (fromFile.length() > 0) && cache.contains(fromFile)) {

                    toFile = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromFile, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromFile, toFile);

                }

            }

            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action))  {

                fromFile = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromFile != null) && (fromFile.length() > 0) && cache.contains(fromFile)) {

                    toFile = intent.getStringExtra(EXTRA_TO_PATH);

                    // The downloaded flag is set before the status, so the item is already marked
                    // downloaded when the DOWNLOADED status is applied.
                    cache.setDownloaded(fromFile, true);
                    cache.setStatus(fromFile, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag is relayed unchanged from the downloader and defaults to
                    // false when the extra is absent.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    broadcastDownloaded(fromFile, toFile, autoPlay);

                }

            }
            else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {

                // For a download cancellation only the item status changes; this receiver sends no
                // CANCELLED broadcast of its own.
                fromFile = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0) && cache.contains(fromFile)) {

                    cache.setStatus(fromFile, CacheItem.CacheState.CANCELLED);

                }

            }
            else if (FileDownloader.BROADCAST_ERROR.equals(action)) {

                fromFile = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromFile != null) && (fromFile.length() > 0) && cache.contains(fromFile)) {

                    // The item is marked ERROR before anything is broadcast. Neither error
                    // broadcast carries the failing URI.
                    cache.setStatus(fromFile, CacheItem.CacheState.ERROR);

                    if ( ((error = intent.getStringExtra(EXTRA_ERROR_MESSAGE)) != null) &&
                         (error.length() > 0) ) {

                        // The downloader's own message is relayed only when it is non-empty.
                        // Otherwise the no-argument form is sent, which carries an empty
                        // EXTRA_FILE.
                        broadcastError(error);

                    }
                    else {

                        broadcastError();

                    }

                }

            }

        }

    }
    /** List of broadcast messages that can be sent by the AudioCacheService class */
    public final static String BROADCAST_ERROR            = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_STATUS_CHANGE    = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_DOWNLOADED       = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING      = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_LOADED           = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED            = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED        = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DELETED          = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.jaldarel.ceramah.tentang.kematian.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** List of public actions that can be sent to the AudioCacheService class */
    public final static String ACTION_DOWNLOAD   = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE     = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.DELETE";
    public final static String ACTION_SET_ITEM   = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.SET_ITEM";
    public final static String ACTION_SAVE_CACHE = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_START      = "com.jaldarel.ceramah.tentang.kematian.AudioCache.action.START";

    /** List of extras used by the public actions that can be sent to the AudioCacheService class */
    public final static String EXTRA_FROM_URI         = "com.jaldarel.ceramah.tentang.kematian.extra.FROM_URI";
    public final static String EXTRA_TO_PATH          = "com.jaldarel.ceramah.tentang.kematian.extra.TO_PATH";
    public final static String EXTRA_FILENAME         = "com.jaldarel.ceramah.tentang.kematian.extra.FILENAME";
    public final static String EXTRA_ACCEPT_HEADER    = "com.jaldarel.ceramah.tentang.kematian.extra.ACCEPT_HEADER";
    public final static String EXTRA_AUDIO_CACHE      = "com.jaldarel.ceramah.tentang.kematian.extra.AUDIO_CACHE";
    public final static String EXTRA_OVERWRITE        = "com.jaldarel.ceramah.tentang.kematian.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY         = "com.jaldarel.ceramah.tentang.kematian.extra.AUTOPLAY";
    public final static String EXTRA_FILE             = "com.jaldarel.ceramah.tentang.kematian.extra.FILE";
    public final static String EXTRA_STATUS           = "com.jaldarel.ceramah.tentang.kematian.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE    = "com.jaldarel.ceramah.tentang.kematian.extra.ERROR_MESSAGE";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jaldarel.ceramah.tentang.kematian.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used by SAVE_CACHE and LOAD_CACHE in onStartCommand when the intent has no filename extra or
     * an empty one.
     */
    public final static String DEFAULT_CACHE_FILE = "com.jaldarel.ceramah.tentang.kematian_cache.dat";

    private final Handler handler = new Handler();

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The live item map. It is replaced wholesale when a loaded cache arrives and set to null in
     * onDestroy, which is why every delegate checks it for null.
     */
    private CacheLoader cache;
    /**
     * Name of the file a save has been started for, or empty when none is pending. Saver results
     * for any other name are ignored, and saveCache drops a repeat request for this same name.
     */
    private String pendingSaveName;
    /**
     * Name of the file a load has been started for, or empty when none is pending. Loader results
     * are matched against it in the same way as pendingSaveName.
     */
    private String pendingLoadName;
    /**
     * Set only when a load completes. Empty means no cache file has been loaded yet, so
     * scheduleSave loads directly without saving first, and onDestroy's saveCache returns without
     * saving.
     */
    private String cacheFileName = "";
    /**
     * File to load once the current save ends, whether it is saved, cancelled or fails. It is
     * cleared when that load starts.
     */
    private String queuedLoadName = "";
    /**
     * Set when a save or load is started and cleared on its result or in onCreate and onDestroy.
     * The shown methods do not read these flags to decide anything.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Outside listener. It is kept on the service rather than the cache, so it survives cache
     * replacement because each new cache's relay reads this field.
     */
    private Listener listener;

    /**
     * An empty map is built here so the delegates work even before onCreate. onCreate replaces it
     * only if it is null or the EMPTY instance.
     */
    public AudioCacheService()   {

        cache = new AudioCacheMap();

    }

    /**
     * Returns CacheItem.empty() instead of null when there is no cache, so callers need not check
     * for null.
     */
    @Override
    public final CacheItem getItem(String key) {

        return ( (cache != null) ? cache.getItem(key) : CacheItem.empty() );

    }

    @Override
    public final void updateItem(String key, int millis, CacheItem.CacheState status) {

        if (cache != null) {

            cache.updateItem(key, millis, status);

        }

    }

    @Override
    public final String generatePath(String key) {


        return ( (cache != null) ? cache.generatePath(key) : "" );

    }

    @Override
    public final boolean contains(String key)  {

        return ( (cache != null) ?  cache.contains(key) : false );

    }

    @Override
    public final boolean hasFile(String key) {

        return ( (cache != null) ? cache.hasFile(key) : false );

    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {

        return ( (cache != null) ? cache.getStatus(key) : CacheItem.CacheState.NONE );

    }

    @Override
    public final String getFilePath(String key) {

        return ( (cache != null) ? cache.getFilePath(key) : "" );

    }

    @Override
    public final String cacheDirectory() {

        return ( (cache != null) ?  cache.cacheDirectory() : "" );

    }

    @Override
    public final void setListener(Listener listener)   {

        this.listener = listener;

    }

    @Override
    public final String getFileName(String key) {

        return ( (cache != null) ? (cache.getFileName(key)) : "" );

    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {

        if (cache != null) {

            cache.setDownloaded(key, downloaded);

        }

    }

    @Override
    public final void setFilePath(String key, String file) {

        if (cache != null) {

            cache.setFilePath(key, file);

        }

    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {

        if (cache != null)  {

            cache.setStatus(key, status);

        }

    }

    @Override
    public final void setProgress(String key, int millis) {

        if (cache != null)  {

            cache.setProgress(key, millis);

        }

    }


    /**
     * Starts a file download
     * @param uriString String - The location from which to get the file to download
     *                           This would be a remote location such as a web address
     * @param overWrite boolean - TRUE to download regardless if a file is already in the cache
     *                            overwriting any previous file, FALSE to only download if there is
     *                            not already a file in the cache ready for use.
     * @param autoPlay boolean - passed along with the download request and the resulting
     *                           broadcasts
     * @return boolean - TRUE if the file is already in the cache or a download for it is
     *                   successfully started, otherwise FALSE
     */
    public final boolean download(String uriString, boolean overWrite, boolean autoPlay) {

        String toFile;
        Intent intent;
        ArrayList<String> badContentTypes;

        // Bad input or no cache returns false without any broadcast or status change.
        if ((cache == null) || (uriString == null) || (uriString.length() <= 0) ) {

            return(false);

        }

        // With overWrite off, the shortcut is taken only when the entry reports a file and that
        // file still exists on disk. An entry whose file was removed falls through to a fresh
        // download.
        if ( (! overWrite) &&
             cache.hasFile(uriString) ) {

            toFile = cache.getFilePath(uriString);
            File file = new File(toFile);

            if (file.exists()) {

                // ALREADY_IN_CACHE is sent in place of DOWNLOADED with the same three extras, so a
                // receiver can treat both cases alike.
                cache.setStatus(uriString, CacheItem.CacheState.READY);

                intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra(EXTRA_TO_PATH, toFile);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return(true);

            }

        }

        // If cache storage is unavailable, the method returns false and leaves the item status
        // untouched.
        if (CacheSettings.isCacheAvailable()) {

            // The item stays QUEUED until the downloader's DOWNLOADING broadcast reaches
            // FileDownloaderReceiver.
            cache.setStatus(uriString, CacheItem.CacheState.QUEUED);

            // force creation of the cache directory
            File cacheDir = new File(cache.cacheDirectory());
            cacheDir.mkdirs();

            // create cached file name for the audio file
            toFile = cache.generatePath(uriString);
            // The generated path is stored before the intent is built, and the TO_PATH extra reads
            // it back from the cache.
            cache.setFilePath(uriString, toFile);

            // start download service to handle this
            intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uriString);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uriString));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader is always sent overwrite false. The overWrite argument only decides
            // whether the existing-file shortcut above is taken.
            intent.putExtra(EXTRA_OVERWRITE, false);
            badContentTypes = new ArrayList<>();
            badContentTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badContentTypes);
            // Returns true once the service start is requested. A later failure arrives only as a
            // FileDownloader ERROR broadcast.
            startService(intent);
            return (true);

        }

        return(false);

    }

    final void broadcastDownloading(String uriString, String toFile)    {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        sendBroadcast(intent);

    }

    final void broadcastDownloaded(String uriString, String toFile, boolean autoPlay)    {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);

    }

    /**
     * The status is sent as the enum's name string and the key goes under EXTRA_FILE, not
     * EXTRA_FROM_URI. A receiver turns the status back with CacheState.valueOf.
     */
    final void broadcastStatusChange(String uriString, CacheItem.CacheState status) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uriString);
        sendBroadcast(intent);

    }

    /**
     * Used for loader and saver cancellations, so the value under EXTRA_FILENAME is a cache file
     * name passed in as uriString.
     */
    final void broadcastCancelled(String uriString)  {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, uriString);
        sendBroadcast(intent);

    }

    /**
     * Sends no message. EXTRA_FILE is the empty string, so a receiver cannot tell which item or
     * file failed.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);

    }

    /**
     * Carries only the message, with no file or key extra.
     */
    final void broadcastError(String error)   {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);

    }

    /**
     * Starts AudioCacheLoader for filename. Nothing happens if the name is null or empty, there is
     * no cache, or a load of the same name is pending. The loading flag and pending name are set
     * before startService so the result broadcast can be matched.
     */
    final void loadCache(String filename) {

        if (filename == null) {

            return;

        }

        if (cache == null) {

            return;

        }

        if (filename.length() <= 0) {

            return;

        }

        if (filename.equals(pendingLoadName)) {

            return;

        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A load of a different name replaces the pending name. For example, with "a" pending,
        // loadCache("b") sets it to "b", so a LOADED result for "a" is then ignored.
        loading = true; pendingLoadName = filename;
        startService(intent);

        // If this is the queued load, the queue is cleared so the saver receiver does not start it
        // again.
        if (filename.equals(queuedLoadName)) {

            queuedLoadName = "";

        }

    }

    /**
     * Hands the whole cache to AudioCacheSaver as a parcelable extra under EXTRA_AUDIO_CACHE. The
     * cast requires the held cache to be an AudioCacheMap, which is the type the constructor,
     * onCreate and the loader receiver assign. A save of the same name that is already pending is
     * dropped.
     */
    private void saveCache(String filename)   {

        if (filename == null) {

            return;

        }

        if (cache == null) {

            return;

        }

        if (filename.length() <= 0) {

            return;

        }

        if (filename.equals(pendingSaveName)) {

            return;

        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        saving = true; pendingSaveName = filename;
        startService(intent);

    }

    // loads the given cache file, first saving the current cache if another one is in use
    public final void scheduleSave(String filename) {

        // filename must not be null because length() is called first. Example: with cacheFileName
        // empty, "b" loads at once. With cacheFileName "a", "b" is queued and "a" saved, and the
        // saver receiver then loads "b". With cacheFileName "b", the queue is cleared and nothing
        // is started.
        if (filename.length() > 0) {

            if ( (cacheFileName == null) ||
                 (cacheFileName.length() == 0) ) {

                loadCache(filename);

            }
            else if (! filename.equals(cacheFileName)) {

                queuedLoadName = filename;
                saveCache(cacheFileName);

            }
            else {

                queuedLoadName = "";

            }

        }

    }

    /**
     * Acts only when the item's status is exactly DOWNLOADING. QUEUED and every other state return
     * with nothing sent.
     */
    public final void cancelDownload(String uriString) {

        CacheItem.CacheState status;
        Intent intent;

        if ((cache == null) || (uriString == null) || (uriString.length() <= 0)) {

            return;

        }

        status = cache.getStatus(uriString);
        if ((status == CacheItem.CacheState.QUEUED) ||
                (status != CacheItem.CacheState.DOWNLOADING)) {

            return;

        }

        // tell the FileDownloader to cancel any download for the specified uriString
        intent = new Intent( FileDownloader.ACTION_CANCEL, null, getApplicationContext(),
                FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        // The item's status is not changed here. It becomes CANCELLED when the downloader's
        // CANCELLED broadcast reaches FileDownloaderReceiver.
        startService(intent);

    }

    /**
     * Returns false when there is nothing it may delete. It returns true when the recorded path is
     * empty, which changes nothing, and when the file is already gone, which resets the item at
     * once. When the file exists, deletion runs on a FileDeleteTask and its outcome arrives only
     * as a later DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {

        final String file;
        FileDeleteTask deleteTask;

        if ( (cache == null) ||
             (key == null) ||
             (key.length() <= 0) ||
             (! CacheSettings.isCacheAvailable()) ||
             (! cache.hasFile(key)) ) {

            return(false);

        }

        file = cache.getFilePath(key);
        if ( (file == null) ||
                (file.length() <= 0) ) {

            return(true);

        }

        File fileToDelete = new File(file);
        if (fileToDelete.exists()) {

            // delete the cached file on a separate thread
            deleteTask = new FileDeleteTask(
                    new FileDeleteTask.Callback() {
                        // Runs after the task ends. On success the entry is kept but marked not
                        // downloaded and READY, so a later download will fetch it again.
                        @Override
                        public void onComplete(boolean success) {

                            if (success) {

                                setDownloaded(key, false);
                                setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, file);

                            }
                            else {

                                Intent errorIntent = new Intent();
                                errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The message names the file path, while EXTRA_FILE carries the
                                // cache key so receivers can find the item.
                                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_delete_file, file));
                                errorIntent.putExtra(EXTRA_FILE, key);
                                sendBroadcast(errorIntent);

                            }

                        }

            });
            deleteTask.execute(file);

        }
        else {

            // The file is already missing, so the entry gets the same reset as a successful delete
            // but no DELETED broadcast is sent.
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);

        }

        return(true);

    }

    final void broadcastDeleted(String key, String file) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, file);
        sendBroadcast(intent);

    }

    /**
     * Bound clients get a binder wrapping this instance, so they can call download, scheduleSave
     * and the CacheLoader methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<AudioCacheService>(this);

    }

    @Override
    public void onCreate() {

        // The cache is rebuilt only if it is missing or the shared EMPTY instance, so a map built
        // in the constructor is kept.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {

            cache = new AudioCacheMap();

        }

        // relay status changes from the AudioCacheMap via the listener
        cache.setListener(new Listener() {
            public final void onStatusChanged(String key, CacheItem.CacheState status) {

                broadcastStatusChange(key, status);
                if (listener != null) {

                    listener.onStatusChanged(key, status);

                }

            }
        });

        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance cannot register it twice. onDestroy nulls the fields again.
        if (downloaderReceiver == null)   {

            // register the file downloader receiver
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)   {

                registerAppReceiver(downloaderReceiver, filter);

            }

        }

        if (saverReceiver == null)   {

            // register the audio cache saver receiver
            IntentFilter filter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)   {

                registerAppReceiver(saverReceiver, filter);
                // Save state is reset only when the saver receiver is newly registered, so no
                // earlier pending name can block a first save.
                saving = false; pendingSaveName = "";

            }

        }

        if (loaderReceiver == null)   {

            // register the audio cache loader receiver
            IntentFilter filter = new IntentFilter("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)   {

                registerAppReceiver(loaderReceiver, filter);
                loading = false; pendingLoadName = "";

            }

        }

    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
     * reach it. Older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        }
        else {

            registerReceiver(receiver, filter);

        }

    }

    @Override
    public boolean onUnbind(Intent intent)  {

        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return(true);

    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered and the pending names cleared before the final saveCache
        // below. That save therefore starts even if a save of the same name was pending, and no
        // receiver here is left to take its result.
        if (downloaderReceiver != null)   {

            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }

        if (saverReceiver != null)   {

            unregisterReceiver(saverReceiver);
            saverReceiver = null; saving = false; pendingSaveName = "";

        }

        if (loaderReceiver != null)   {

            unregisterReceiver(loaderReceiver);
            loaderReceiver = null; loading = false; pendingLoadName = "";

        }

        // Nothing is saved unless a cache file was loaded earlier, because an empty cacheFileName
        // makes saveCache return at once.
        saveCache(cacheFileName);

        if (cache != null) {

            cache.setListener(null);

        }

        // From here on every delegate returns its empty default.
        cache = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every branch returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it. START only ensures the service is running.
        String action = intent.getAction();
        String fileName;

        if (action.equals(AudioCacheService.ACTION_START)) {

            return(Service.START_NOT_STICKY);

        }

        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {

            // A missing or empty filename falls back to DEFAULT_CACHE_FILE.
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ( (fileName == null) ||
                    (fileName.length() == 0) ) {

                fileName = DEFAULT_CACHE_FILE;

            }

            saveCache(fileName);

            return(Service.START_NOT_STICKY);

        }

        if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {

            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ( (fileName == null) ||
                 (fileName.length() == 0) ) {

                fileName = DEFAULT_CACHE_FILE;

            }

            loadCache(fileName);

            return(Service.START_NOT_STICKY);

        }

        if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

            return(Service.START_NOT_STICKY);

        }

        if (action.equals( AudioCacheService.ACTION_DOWNLOAD ) ) {

            // Missing boolean extras default to false, and download rejects a missing URI itself.
            download(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                     intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                     intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

            return(Service.START_NOT_STICKY);

        }

        if (action.equals(AudioCacheService.ACTION_DELETE)) {

            // The boolean result is discarded. Callers learn the outcome only from the broadcasts
            // deleteCachedFile sends.
            deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

            return(Service.START_NOT_STICKY);

        }

        return(Service.START_NOT_STICKY);

    }

    /**
     * Accepts a result only when its filename equals pendingLoadName, so results for loads that
     * were replaced or never started are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( (filename != null) &&
                     (filename.equals(pendingLoadName)) )    {

                    cacheFileName = filename;
                    // The parcelled map replaces the current cache entirely, and items that were
                    // not saved are no longer held.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(queuedLoadName)) {

                        queuedLoadName = "";

                    }

                    // The new map arrives without a listener, so the same relay as in onCreate is
                    // attached again; otherwise status changes would stop reaching broadcasts and
                    // the outside listener.
                    cache.setListener(new Listener() {

                        public final void onStatusChanged(String key, CacheItem.CacheState status) {

                            broadcastStatusChange(key, status);
                            if (listener != null) {

                                listener.onStatusChanged(key, status);

                            }

                        }

                    });
                    // LOADED is sent before the loading flag and pending name are cleared.
                    broadcastLoaded(filename);

                    loading = false; pendingLoadName = "";

                }

            }
            else if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( (filename != null) &&
                     (filename.equals(pendingLoadName)) )    {

                    // The cancelled and error outcomes only clear the load state. The previous
                    // cache and cacheFileName stay in use.
                    broadcastCancelled(filename);

                    loading = false; pendingLoadName = "";

                }

            }
            else if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( (filename != null) &&
                     (filename.equals(pendingLoadName)) )    {

                    broadcastError();

                    loading = false; pendingLoadName = "";

                }

            }

        }

    }

    private void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);

    }

    /**
     * On any outcome for the pending name, whether saved, cancelled or error, the save state is
     * cleared and the queued load is started. The switch scheduled by scheduleSave therefore goes
     * ahead whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.SAVED".equals(action))   {

                filename = intent.getStringExtra(EXTRA_FILENAME);

                if ( (filename != null) &&
                     (filename.equals(pendingSaveName)) ) {

                    broadcastSaved(filename);

                    saving = false; pendingSaveName = "";
                    if ( (queuedLoadName != null) &&
                         (queuedLoadName.length() > 0) ) {

                        loadCache(queuedLoadName);
                        queuedLoadName = "";

                    }

                }

            }
            else if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.CANCELLED".equals(action))   {

                filename = intent.getStringExtra(EXTRA_FILENAME);

                if ( (filename != null) &&
                     (filename.equals(pendingSaveName)) ) {

                    broadcastCancelled(filename);

                    saving = false; pendingSaveName = "";
                    if ( (queuedLoadName != null) &&
                         (queuedLoadName.length() > 0) ) {

                        loadCache(queuedLoadName);
                        queuedLoadName = "";

                    }

                }

            }
            else if ("com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.ERROR".equals(action))   {

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( (filename != null) &&
                     (filename.equals(pendingSaveName)) ) {

                    // Sends the generic error broadcast, which carries neither the file name nor a
                    // message.
                    broadcastError();

                    saving = false; pendingSaveName = "";
                    if ( (queuedLoadName != null) &&
                         (queuedLoadName.length() > 0) ) {

                        loadCache(queuedLoadName);
                        queuedLoadName = "";

                    }

                }

            }

        }

    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);

    }

}
