package com.renmevia.almuslim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renmevia.almuslim.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService is the common service that stores all the relevant information about the files stored in the audio cache.
 * Bound clients can obtain the AudioCacheService instance and use the API.
 * 
 * Responsibilities include the following:
 * 
 * 1. Load the audio cache from an external source.
 * 2. Save the audio cache to an external source.
 * 3. Provide services and API access methods to operate on the audio cache.
 * 4. Manage related service requests and private data access.  
 * 
 * Use AudioCacheService via startService() or bindService().
 * You would use startService() when you're sending a one way message and do not want to 
 * interact with the response.  e.g. requesting a download of an audio file.
 * 
 * Alternatively, you can bind to the service and access the public methods of the service.
 **/
public class AudioCacheService extends Service implements CacheStore {
    
    // Default broadcast handlers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    // Audio File Cache (URL mapped to local file path). 
    private String loadedFile = "";     // RULE: file is fully loaded into memory once this file is not empty
    
    private CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    
    // Client Listener for audio events
    private CacheListener statusListener;
    
    // Single threaded cache load and save queues...
    // Only one file can be loaded or saved at a time. 
    private boolean loading;
    private boolean saving;
    private String loadingFile;  // this can be "" or file path.
    private String savingFile;   // this can be "" or file path.
    private String pendingFile = "";    // RULE: One pendingFile allowed.
                                        // When pendingFile is not empty, it means it should be loaded next.

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, the flag keeps these receivers from getting broadcasts sent by other apps.
        // Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    private void saveCache(String saveFile) {
        
        if (saveFile != null && saveFile.length() > 0) {
            // A repeated request for the file already being saved is dropped. savingFile must be
            // reset to "" after every outcome, or that file could never be saved again.
            if ( cache != null && !saveFile.equals(savingFile) ) {  // everything valid and not currently saving this file
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires cache to be an AudioCacheMap. Every assignment in this class
                // produces one.
                intent.putExtra("com.renmevia.almuslim.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.renmevia.almuslim.extra.FILENAME", saveFile);
                saving = true; 
                savingFile = saveFile;
                startService(intent);
            }
        }
    }
    
    final void broadcastStatus(String file, CacheItem.Status status) {

        final Intent intent = new Intent();
        intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmevia.almuslim.extra.STATUS", status.name());
        intent.putExtra("com.renmevia.almuslim.extra.FILE", file);
        sendBroadcast(intent);
        
    }
    
    final void broadcastError() {

        final Intent intent = new Intent();
        intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This error is not tied to a file, so FILE is empty.
        intent.putExtra("com.renmevia.almuslim.extra.FILE", "");
        sendBroadcast(intent);
        
    }

    /**
     * Broadcast that loading or saving of the given file was cancelled
     */
    final void broadcastCancelled(final String file) {
        
        final Intent intent = new Intent();
        intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmevia.almuslim.extra.FILENAME", file);
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Only create a new cache if there is none yet or it is the empty one.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache is both broadcast and passed to the bound client's
        // listener. statusListener may be null.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String fileName, final Status status) {
                broadcastStatus(fileName, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileName, status);
                }
            }
        });
        
        // Initialize downloader receiver...
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilters = new IntentFilter("com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilters.addAction("com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilters.addAction("com.renmevia.almuslim.FileDownloader.broadcast.CANCELLED");
            downloaderFilters.addAction("com.renmevia.almuslim.FileDownloader.broadcast.ERROR");
            downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilters);
            }
        }
        // Initialize saver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilters = new IntentFilter("com.renmevia.almuslim.AudioCacheSaver.broadcast.SAVED");
            saverFilters.addAction("com.renmevia.almuslim.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.renmevia.almuslim.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilters);
                // The saving state is reset only when the receiver is newly registered, so no
                // result of an earlier save is still expected.
                saving = false;
                savingFile = "";
            }
        }
        // Initialize loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilters = new IntentFilter("com.renmevia.almuslim.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.renmevia.almuslim.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.renmevia.almuslim.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilters);
                // The loading state is reset only when the receiver is newly registered, for the
                // same reason as the saving state.
                loading = false; // nothing is being loaded
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers, save the cache and drop the listener...
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before the final saveCache below, so that save is not rejected
            // as a duplicate of one still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This runs after the saver receiver is gone, so its result is not handled here. If no
        // file was ever loaded, loadedFile is empty and nothing is saved.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the API methods return their fallback values and download, delete and load
        // requests do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        
        if (action.equals("com.renmevia.almuslim.AudioCache.action.START")) {
            // nothing to do
        }
        else
        if (action.equals("com.renmevia.almuslim.AudioCache.action.SAVE_CACHE")) {
            String saveFile = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
            if (saveFile == null || saveFile.length() == 0) {
                // An absent or empty name falls back to the default cache file.
                saveFile = "com.renmevia.almuslim_cache.dat"; // use default
            }
            saveCache(saveFile);
        }
        else
        if (action.equals("com.renmevia.almuslim.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
            if (loadFile == null || loadFile.length() == 0) {
                // An absent or empty name falls back to the same default file used for saving.
                loadFile = "com.renmevia.almuslim_cache.dat"; // use default
            }
            loadCache(loadFile);
        }
        else
        if (action.equals("com.renmevia.almuslim.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else    
        if (action.equals("com.renmevia.almuslim.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.renmevia.almuslim.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.renmevia.almuslim.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        }
        else    
        if (action.equals("com.renmevia.almuslim.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        // The service is not restarted by the system after being killed while no start requests
        // are pending.
        return START_NOT_STICKY;
    }
    
    /**
     * Loads a cache from file storage
     * @param file name of the cache file
     */
    final void loadCache(final String file) {
        
        if (file != null && file.length() > 0) {
            // A second request for the file already being loaded is dropped. A request for a
            // different file starts a new load and replaces loadingFile, so only the newest load's
            // result is accepted.
            if (cache != null && !file.equals(loadingFile)) {  // everything valid and not currently loading this file
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renmevia.almuslim.extra.FILENAME", file);
                loading = true; 
                loadingFile = file;
                startService(intent);
                // The pending file is cleared once its load has started, so a later save does not
                // start loading it a second time.
                if (file.equals(pendingFile)) {
                	pendingFile = ""; // pending is now loading
                }
            }
        }
    }
    /**
     * Queue a file for loading.
     * 
     * Loading and saving are single threaded across all files,
     * so loadCache() can't be called until the current file is saved via saveCache().
     * 
     * RULE:  One pendingFile allowed.
     * 
     * RULE: When pendingFile is not empty, it means it should be loaded next.
     * 
     * @param loadFile name of the cache file to load
     */
    public final void queueCache(final String loadFile) {
    
    	// loadFile must not be null. An empty name is ignored.
    	if (loadFile.length() > 0) {
	    	// An empty loadedFile means nothing has been loaded yet. There is nothing to save
	    	// first, so the load starts at once.
	    	if (loadedFile == null || loadedFile.length() == 0) {
	    	
	    		// If loadedFile is empty, we know cache is not loaded. 
	    		loadCache(loadFile);
	    	}
	    	else {
	    		// Only load the file if it is not the file we currently have loaded.
	    		// otherwise, don't do anything.
	    		if (!loadFile.equals(loadedFile)) {
	    			// Only one file can wait, so a newer request replaces an older one. Example:
	    			// with A loaded, queueCache(B) sets pending to B and saves A. Calling
	    			// queueCache(C) before A's SAVED arrives makes pending C, and B is never
	    			// loaded.
	    			pendingFile = loadFile;		// set the file to be loaded... we know it's not loaded in memory yet.
	    			// The pending file is loaded only from AudioCacheSaverReceiver, once this save
	    			// reports SAVED, CANCELLED or ERROR. Loading first would discard unsaved
	    			// changes to the current file.
	    			saveCache(loadedFile);		// save cache... then later, when cache is saved, will load the next file.
	    		}
	    		else {
	    			// Queuing the file already in memory drops any file that was waiting, since
	    			// the newest request wins.
	    			pendingFile = "";		// reset this.
	    		}
	    	}
    	}
    }

	public final void cancelDownload(String fromUri) {
	    if (cache != null && fromUri != null && fromUri.length() > 0) {
	        final Status status = cache.getStatus(fromUri);
	        // Only a download in progress is sent a cancel request. QUEUED items and every other
	        // status are left alone.
	        if (status != Status.QUEUED) {
		        if (status == Status.DOWNLOADING) {
		            final Intent intent = new Intent("com.renmevia.almuslim.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		            intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", fromUri);
		            startService(intent);
		        }
	        }
	    }
	}

	public final boolean deleteDownload(final String fromUri) {
	    // true is also returned when the entry has no local path, or the file is missing and only
	    // the entry is reset.
	    boolean ok = true;
	    if (cache != null && fromUri != null && fromUri.length() > 0) {
	        // Deletion is attempted only while the network is available. Otherwise false is
	        // returned and the file stays.
	        if (NetworkUtils.isAvailable()) {
		        if (cache.isInCache(fromUri)) {
		            final String localPath = cache.getFilePath(fromUri);
		            if (localPath != null && localPath.length() > 0) {
		                File f = new File(localPath);
		                // Deletion runs in DeleteFileTask, and the entry is updated only in
		                // onDeleted. A failed delete leaves the entry marked downloaded and
		                // broadcasts ERROR with the path.
		                if (f.exists()) {
		                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
		                        @Override
		                        public final void onDeleted(final boolean deleted) {
		                            if (deleted) {
		                                // The service's setters, as the cache is gone once onDestroy has run.
		                                setDownloaded(fromUri, false);
		                                setStatus(fromUri, Status.READY);
		                                final Intent intent = new Intent();
		                                intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.DELETED");
		                                intent.addCategory(Intent.CATEGORY_DEFAULT);
		                                intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", fromUri);
		                                intent.putExtra("com.renmevia.almuslim.extra.TO_PATH", localPath);
		                                sendBroadcast(intent);
		                            }
		                            else {
		                                String error = getString(R.string.unable_to_delete_file, localPath);
		                                final Intent intent = new Intent();
		                                intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.ERROR");
		                                intent.addCategory(Intent.CATEGORY_DEFAULT);
		                                intent.putExtra("com.renmevia.almuslim.extra.ERROR_MESSAGE", error);
		                                intent.putExtra("com.renmevia.almuslim.extra.FILE", fromUri);
		                                sendBroadcast(intent);
		                            }
		                        }
		                    }).execute(localPath);
		                }
		                else {
		                    // Reset link to non-existent file locally.
		                    cache.setDownloaded(fromUri, false);
		                    // A missing file only resets the entry and sends no DELETED broadcast.
		                    cache.setStatus(fromUri, Status.READY);
		                }
		            }
		        }
		        else {
		            ok = false;
		        }
	        }
	        else {
	            ok = false;
	        }
	    }
	    else {
        	ok = false;
        }
	    return ok;
	}

	/**
	 * Receives Downloader broadcasts
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String fromUriLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
	            if (fromUriLocal != null && fromUriLocal.length() > 0) {
	                // Broadcasts for URLs without a cache entry are ignored, so the downloader
	                // cannot add items here.
	                if (cache.hasItem(fromUriLocal)) {
	                    String toPath = intent.getStringExtra("com.renmevia.almuslim.extra.TO_PATH");
	                    cache.setStatus(fromUriLocal, Status.DOWNLOADING);
	                    final Intent broadcast = new Intent();
	                    broadcast.setAction("com.renmevia.almuslim.AudioCache.broadcast.DOWNLOADING");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra("com.renmevia.almuslim.extra.FROM_URI", fromUriLocal);
	                    broadcast.putExtra("com.renmevia.almuslim.extra.TO_PATH", toPath);
	                    sendBroadcast(broadcast);
	                }
	            }
	        }
	        if ("com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            String fromUriLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
	            if (fromUriLocal != null && fromUriLocal.length() > 0) {
	                if (cache.hasItem(fromUriLocal)) {
	                    String toPath = intent.getStringExtra("com.renmevia.almuslim.extra.TO_PATH");
	                    cache.setDownloaded(fromUriLocal, true);                    
	                    cache.setStatus(fromUriLocal, Status.DOWNLOADED);                    
	                    boolean autoplay = intent.getBooleanExtra("com.renmevia.almuslim.extra.AUTOPLAY", false);
	                    final Intent broadcast = new Intent();
	                    broadcast.setAction("com.renmevia.almuslim.AudioCache.broadcast.DOWNLOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra("com.renmevia.almuslim.extra.FROM_URI", fromUriLocal);
	                    broadcast.putExtra("com.renmevia.almuslim.extra.TO_PATH", toPath);
	                    broadcast.putExtra("com.renmevia.almuslim.extra.AUTOPLAY", autoplay);
	                    sendBroadcast(broadcast);
	                }
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String fromUriLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
	            if (fromUriLocal != null && fromUriLocal.length() > 0) {
	                if (cache.hasItem(fromUriLocal)) {
	                    cache.setStatus(fromUriLocal, Status.CANCELLED);
	                }
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.FileDownloader.broadcast.ERROR".equals(action)) {
	            String fromUriLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FROM_URI");
	            if (fromUriLocal != null && fromUriLocal.length() > 0) {
	                if (cache.hasItem(fromUriLocal)) {
	                    cache.setStatus(fromUriLocal, Status.ERROR);
	                    final String errorMessage = intent.getStringExtra("com.renmevia.almuslim.extra.ERROR_MESSAGE");
	                    if (errorMessage != null && errorMessage.length() > 0) {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction("com.renmevia.almuslim.AudioCache.broadcast.ERROR");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The ERROR broadcast carries the downloader's message when there is
	                        // one. broadcastError is used when the message is missing or empty.
	                        broadcast.putExtra("com.renmevia.almuslim.extra.ERROR_MESSAGE", errorMessage);
	                        broadcast.putExtra("com.renmevia.almuslim.extra.FILE", fromUriLocal);
	                        sendBroadcast(broadcast);
	                    }
	                    else {
	                        broadcastError();
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Responds to broadcast when an {@link AudioCacheLoader} is finished loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();        
	        if ("com.renmevia.almuslim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            final String loadedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            // Results for any file other than the one in flight are ignored, so a late or
	            // stale LOADED broadcast cannot overwrite the cache. The same check guards
	            // CANCELLED and ERROR below.
	            if (loadedFileLocal != null && loadedFileLocal.equals(loadingFile)) {
		        	loadedFile = loadedFileLocal;
		        	// The loaded cache replaces the map object wholesale, so any entries changed
		        	// in memory since the last save of another file are gone from here on.
		        	// queueCache relies on saving the old file before this happens.
		        	cache = (AudioCacheMap)intent.getParcelableExtra("com.renmevia.almuslim.extra.AUDIO_CACHE");
		        	if (loadedFile.equals(pendingFile)) {
		        		pendingFile = ""; // reset it.
		        		// Don't load anything else... we just received the data for it.
		        	}
		        	// Set original listener back...
			        cache.setListener(new CacheListener() {
			            @Override
			            public final void onStatusChanged(final String fileName, final Status status) {
			                broadcastStatus(fileName, status);
			                if (statusListener != null) {
			                    statusListener.onStatusChanged(fileName, status);
			                }
			            }
			        });
		            final Intent broadcast = new Intent();
		            broadcast.setAction("com.renmevia.almuslim.AudioCache.broadcast.LOADED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra("com.renmevia.almuslim.extra.FILENAME", loadedFileLocal);
		            sendBroadcast(broadcast);
		            loading = false;
		            loadingFile = "";
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            final String loadedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            if (loadedFileLocal != null && loadedFileLocal.equals(loadingFile)) {
	                broadcastCancelled(loadedFileLocal);
	                loading = false; // nothing is being loaded.
	                loadingFile = ""; // must reset the loadingFile variable
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            final String loadedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            if (loadedFileLocal != null && loadedFileLocal.equals(loadingFile)) {
	                broadcastError();
	                loading = false; // nothing is being loaded.
	                loadingFile = ""; // must reset the loadingFile variable
	            }
	        }
	    }
	}

	/**
	 * Responds to broadcast when the {@link AudioCacheSaver} is done. 
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String action = intent.getAction();
	        if ("com.renmevia.almuslim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            final String savedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            if (savedFileLocal != null && savedFileLocal.equals(savingFile)) {
	            	final Intent broadcast = new Intent();
	            	broadcast.setAction("com.renmevia.almuslim.AudioCache.broadcast.SAVED");
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcast.putExtra("com.renmevia.almuslim.extra.FILENAME", savedFileLocal);
	            	sendBroadcast(broadcast);
	                saving = false;
	                savingFile = "";
	                // After saved, load pending file.
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            final String savedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            if (savedFileLocal != null && savedFileLocal.equals(savingFile)) {
	                broadcastCancelled(savedFileLocal);
	            	saving = false;
	                savingFile = "";
	                // After cancellation, load the pending file.
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	        else
	        if ("com.renmevia.almuslim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            final String savedFileLocal = intent.getStringExtra("com.renmevia.almuslim.extra.FILENAME");
	            if (savedFileLocal != null && savedFileLocal.equals(savingFile)) {
	                broadcastError();
	            	saving = false;
	                savingFile = "";
	                // After error, load the pending file.
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	    }
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// API for AudioCacheService

	@Override
	public final boolean hasItem(String fromUri) { return cache != null ? cache.hasItem(fromUri) : false; }
	/**
	 * Like hasItem, these accessors return a neutral value (false, NONE, "" or an empty item) and
	 * setters do nothing while cache is null, as after onDestroy.
	 */
	@Override
	public final boolean isInCache(String fromUri) { return cache != null ? cache.isInCache(fromUri) : false; }
	@Override
	public final Status getStatus(String fromUri) { return cache != null ? cache.getStatus(fromUri) : Status.NONE; }
	@Override
	public final String getFilePath(String fromUri) { return cache != null ? cache.getFilePath(fromUri) : ""; }
	@Override
	public final String getLocalName(String fromUri) { return cache != null ? cache.getLocalName(fromUri) : ""; }
	@Override
	public final String createFileName(String fromUri) { return cache != null ? cache.createFileName(fromUri) : ""; }
	@Override
	public final String getCachePath() { return cache != null ? cache.getCachePath() : ""; }
	@Override
	public final CacheItem getItem(String fromUri) { return cache != null ? cache.getItem(fromUri) : CacheItem.empty(); }
	/**
	 * The client listener is kept in the service, not in the cache, so it survives the cache being
	 * replaced on load.
	 */
	@Override
	public final void setListener(CacheListener listener) { statusListener = listener; }
	@Override
	public final void setPosition(String fromUri, int position) { if (cache != null) cache.setPosition(fromUri, position); }
	@Override
	public final void updateItem(String fromUri, int position, Status status) { if (cache != null) cache.updateItem(fromUri, position, status); }
	@Override
	public final void setStatus(String fromUri, Status status) { if (cache != null) cache.setStatus(fromUri, status); }
	@Override
	public final void setFilePath(String fromUri, String filePath) { if (cache != null) cache.setFilePath(fromUri, filePath); }
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) { if (cache != null) cache.setDownloaded(fromUri, downloaded); }
	
	////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param url address of the file to download
	 * @param overwrite true if an existing download should be downloaded again
	 * @param autoExec true if playback should start automatically
	 * @return true if the download was queued or the file is already in the cache; false otherwise.
	 */
	public final boolean download(final String url, final boolean overwrite, final boolean autoExec) {
	    boolean ok = true;
	    if (cache != null && url != null && url.length() > 0) {
	    	// A download is started when forced, when the URL has no cache entry, or when the
	    	// entry points at a file no longer on disk.
	    	if (overwrite || !cache.isInCache(url) || !new File(cache.getFilePath(url)).exists()) {
		        if (NetworkUtils.isAvailable()) {
		            cache.setStatus(url, Status.QUEUED);
		            // The cache directory must exist before the downloader writes into it. mkdirs
		            // does nothing if it already exists.
		            new File(cache.getCachePath()).mkdirs(); // create cache path if it doesn't exist.
		            String localFile = cache.createFileName(url);
		            // The local path is stored before the download starts. TO_PATH is read back
		            // from the cache, and the DOWNLOADED broadcast later carries it.
		            cache.setFilePath(url, localFile);
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", url);
					intent.putExtra("com.renmevia.almuslim.extra.TO_PATH", cache.getFilePath(url));
					intent.putExtra("com.renmevia.almuslim.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.renmevia.almuslim.extra.AUTOPLAY", autoExec);
					intent.putExtra("com.renmevia.almuslim.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					// The downloader is asked for audio, and text/html is listed as a type it
					// should not accept.
					intent.putStringArrayListExtra("com.renmevia.almuslim.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
	            }
	            else {
	            	// No network: nothing is queued, the status is left unchanged, and false is
	            	// returned.
	            	ok = false;
	            }
	    	}
	    	else {
	         	// The file is already present: the status goes back to READY and listeners get
	         	// ALREADY_IN_CACHE, and the method still returns true.
	         	final String cacheFilePath = cache.getFilePath(url);
	            cache.setStatus(url, Status.READY);
				final Intent intent =  new Intent();
				intent.setAction("com.renmevia.almuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", url);
				intent.putExtra("com.renmevia.almuslim.extra.TO_PATH", cacheFilePath);
				intent.putExtra("com.renmevia.almuslim.extra.AUTOPLAY", autoExec);
				sendBroadcast(intent);
	    	}
	    }
	    else {
	    	ok = false;
	    }
	    return ok;
	}
	
}
