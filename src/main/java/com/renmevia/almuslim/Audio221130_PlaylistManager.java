/*
 * Background worker that loads, expands and saves one shared playlist, sending a broadcast for
 * each outcome and keeping a persisted status. onStartCommand handles each request first on the
 * calling thread, where a CANCEL request flags the running file or expander. IntentService then
 * passes intents one at a time to onHandleIntent on its worker thread. LOAD reads a file into the
 * static currentPlaylist when it is recent enough. EXPAND builds a new playlist from
 * currentPlaylist's metadata and four string-array resources and can save it, and SAVE writes
 * currentPlaylist out. Every change of state goes through setStatus, which lets the static
 * getStatus helpers report progress to other components.
 */
package com.renmevia.almuslim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221130_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; error and NOT_LOADED broadcasts copy its name and
	 * onDestroy reads it, while the static helpers use the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * File currently being read or written, held so the main-thread callbacks can set its state to
	 * CANCEL while the worker uses it; volatile makes each new object visible across threads.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request in onStartCommand and cleared nowhere in this class;
	 * onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist shared by every instance and caller: LOAD and a successful EXPAND replace it,
	 * EXPAND reads it as the source, and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Preferences file storing the status as an enum name under MANAGER_PREFS_KEY_STATUS.
	 */
	static final String MANAGER_PREFS			= "com.renmevia.almuslim.Audio221130.PlaylistManager";
	static final String MANAGER_PREFS_KEY_STATUS= "STATUS";
	
	static final String ACTION_LOAD				= "com.renmevia.almuslim.Audio221130.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE				= "com.renmevia.almuslim.Audio221130.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND			= "com.renmevia.almuslim.Audio221130.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL			= "com.renmevia.almuslim.Audio221130.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_LOADED		= "com.renmevia.almuslim.Audio221130.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED	= "com.renmevia.almuslim.Audio221130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_SAVED			= "com.renmevia.almuslim.Audio221130.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_EXPANDED		= "com.renmevia.almuslim.Audio221130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR			= "com.renmevia.almuslim.Audio221130.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS				= "com.renmevia.almuslim.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME				= "com.renmevia.almuslim.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID			= "com.renmevia.almuslim.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS		= "com.renmevia.almuslim.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.renmevia.almuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID			= "com.renmevia.almuslim.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID			= "com.renmevia.almuslim.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.renmevia.almuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID	= "com.renmevia.almuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	

	public Audio221130_PlaylistManager() {
		super("Audio221130_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Opens filename and reads it only if its last-modified time is within maxAge of the time
	 * taken just before opening; a maxAge of zero or less disables the check. Returns null, with
	 * status unchanged, when the file is cancelled or stopped after opening. Also returns null
	 * when the file is stale, missing or fails with an I/O error, and each of those sets its own
	 * status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();

		try {
			long timeInMillisec = System.currentTimeMillis();
			playlistFile.open(this, filename);
			
			if (playlistFile.isCancelled() || playlistFile.isStopped())	return null;
				
			long interval = timeInMillisec - playlistFile.lastModified;
			// Example: maxAge 86,400,000 (one day) against a file changed 25 hours ago gives an
			// interval of 90,000,000, so the status is STALE and nothing is read. A modification
			// time in the future gives a negative interval and counts as stale too.
			if (maxAge > 0 && (interval < 0 || interval > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for
			// NOT_FOUND to be reported instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts SAVED with the name; a null playlist, or a null
	 * or empty name, gives ERROR_SAVING and an error broadcast with no file written.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistFile lets a CANCEL that arrives mid-write reach this file object.
		playlistFile = new Playlist.PlaylistFile(playlist);

		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the last persisted status, or UNKNOWN when preferences are unavailable or nothing is
	 * stored yet; any ContextWrapper, such as an activity, can ask without a service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) 
			return status;
		
		if (!prefs.contains(MANAGER_PREFS_KEY_STATUS))
			return status;
		
		status = PlaylistStatus.valueOf(prefs.getString(MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Sets the in-memory field, then persists it; commit is synchronous, so the stored value is
	 * there before any following broadcast, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) 
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString(MANAGER_PREFS_KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * The broadcast carries the current status name, so setStatus has to run first for the cause
	 * to be correct; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) 
			return true;
		else
			return false;

	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) 
			return true;
		else
			return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Flags an unfinished file operation as cancelled unless status is SAVING, leaving a save in
	 * progress unflagged; a pending or running expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.Action.CANCEL;
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before it is queued for the worker, which
	 * is how a CANCEL reaches work already running there; every intent, CANCEL included, still
	 * goes to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.Action.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread one intent at a time; each branch sets its starting status first,
	 * so getStatus callers can see the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {	
		Playlist playlist;
		Playlist sourcePlaylist;
		Resources res;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, maxAge defaults to one day in milliseconds.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
					// as it was.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else {
						if (playlist != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(sendIntent);
						} else {
							// A null result without cancellation: EXTRA_STATUS carries whatever
							// status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
							// so receivers can tell the cause.
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_NOT_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent.putExtra(EXTRA_STATUS, status.name());
							sendIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(sendIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already held in currentPlaylist; without one, status
				// becomes ERROR_EXPANDING and the error has neither filename nor id.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.playlistId;
					// All four extras must name string-array resources; an absent extra yields 0,
					// which is not a resource ID.
					final int urisRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING if a save was requested.
					boolean saveAfter = (!"".equals(filename)) 
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);						
						playlist = null;
						// An earlier expansion's expander is not this request's.
						playlistExpander = null;
					} else if (sourcePlaylist != null &&
									((res = getResources()) != null) &&
									((playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.name)) != null)) {
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.imageUri = sourcePlaylist.imageUri;
						playlistExpander.category = sourcePlaylist.category;
						// Description, author, image and category are copied from the source onto
						// the expander before expand gets the four arrays; build returns the new
						// playlist.
						playlist = playlistExpander.expand(res.getStringArray(urisRes), res.getStringArray(titlesRes), 
								res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes)).build();
					} else {
						playlist = null;
					}
					// Worked case: with cancelled already set, the expander was nulled above and
					// playlist is null, so this branch and the error branch are both skipped and
					// only one CANCELLED_EXPANDING broadcast is sent.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so a receiver calling
						// getCurrentPlaylist gets the expanded playlist.
						currentPlaylist = playlist;
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						sendBroadcast(sendIntent);
						// Saving happens after EXPANDED is broadcast and moves status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist handles a null currentPlaylist or a missing filename on its own.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}		
		}
	}

}
