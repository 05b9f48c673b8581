/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves a playlist to a file. Each request moves
 * a status through values such as LOADING, FRESH, STALE or SAVED. That status lives in a volatile
 * field and in private preferences, so static helpers can read it from any context. Results go out
 * as local broadcasts carrying a filename, playlist id or status name, while the playlist itself
 * is kept in a static field. ACTION_CANCEL is handled on the main thread in onStartCommand, which
 * flags the file operation and the expander that the worker checks.
 */
package com.obsaTec;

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
 * An {@link IntentService} subclass for playlist maintenance operations.
 */
public class Audioplayer_1589909815_f54cb3b8da_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; local broadcasts reach only receivers registered in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;											// local broadcast sender
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;										// a playlist file 
	private volatile Playlist.PlaylistBuilder expander;											// an object that expands playlists
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;															// an operation was cancelled	
	/**
	 * Static so it outlives a service instance and can be read through getCurrentPlaylist without
	 * a service reference.
	 */
	private static Playlist currentPlaylist;													// currently loaded/expanded playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;							// status
	
	/**
	 * Name of the private preferences file where updateStatus persists the status under
	 * STATUS_KEY.
	 */
	private static final String PREFS_KEY = "com.obsaTec.Audioplayer_1589909815_f54cb3b8da.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_PREFIX = "com.obsaTec.Audioplayer_1589909815_f54cb3b8da.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.obsaTec.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Long extra; a value of zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.obsaTec.Audioplayer_1589909815_f54cb3b8da.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/* 
	 * Setter for the playlist currently loaded or being expanded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* 
	 * Getter for the playlist currently loaded or being expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Creates the service, naming its worker thread after the class.
	 */
	public Audioplayer_1589909815_f54cb3b8da_PlaylistManager() {
		super(Audioplayer_1589909815_f54cb3b8da_PlaylistManager.class.getSimpleName());
	}
	
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * A file operation is not cancelled while SAVING, so a write already under way is left to
	 * finish; a started or running expander is cancelled in every case.
	 */
	public void onDestroy() {		
		// if exiting while a file operation is in progress, cancel it
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
 		super.onDestroy();		
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The cancel intent still reaches onHandleIntent
     * afterwards, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {        
        if(intent != null) {
	    	String action = intent.getAction();
	        if(action != null && ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(playlistFile != null) {
		        	playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		        }
		        if(expander != null) {
		        	expander.cancel();
		        }
	        	stopSelf();
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }	
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				Playlist newPlaylist = null;
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// if invalid file name, inform caller and return				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				// loadPlaylist leaves status at FRESH, STALE, NOT_FOUND, ERROR_LOADING or, for a
				// cancelled read, LOADING, and returns a playlist only for FRESH.
				newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// propagate error if cancelled			
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(expander != null) && expander.isCancelled()) {
					// Tested before the null check so that a cancelled read reports
					// CANCELLED_LOADING rather than the not-loaded broadcast.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);	
					broadcastError(filename, null);
					return;
				}
				// if unable to load from disk, inform caller and return
				if(newPlaylist == null) {
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, the last also if the read
					// reported an error without throwing.
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell a stale file from a missing or
					// unreadable one.
					errorIntent.putExtra(EXTRA_STATUS, status.name());	
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errorIntent);
					return;
				}			
				// otherwise inform caller and return
				if (newPlaylist != null) {					
					Intent callerIntent = new Intent();
					callerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = newPlaylist;	
				    callerIntent.putExtra(EXTRA_FILENAME, filename);
				    callerIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				    broadcaster.sendBroadcast(callerIntent);
				}
				return;
				
			} else if(ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;	
				updateStatus(PlaylistStatus.EXPANDING);
				// work on a snapshot of the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// A missing extra yields 0, and getStringArray is called on all four ids, so
					// callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING and an error broadcast.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {	
						// propagate cancel
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand or onDestroy can cancel it
							// while build runs.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist; only the tracks
								// come from the resource arrays.
								expander.description = sourcePlaylist.description;
								expander.location = sourcePlaylist.location;
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();					
							} 
						}
					}
					// Checked before newPlaylist, so a cancelled build reports CANCELLED_EXPANDING
					// whatever build returned.
					if (expander != null && expander.isCancelled()) {
						// propagate cancel and return
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {	
						updateStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist and runs before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						// message caller
						if (newPlaylist != null) {
							Intent callerIntent = new Intent();
							callerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers read the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = newPlaylist;
							callerIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(callerIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers learn of the
						// expansion before any save result.
						if(save) {
							savePlaylist(newPlaylist, filename);
						}
						return;
						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}						
				} else {				
					// Reached when no playlist has been loaded or expanded yet, so there is
					// nothing to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}		
				
			} else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// When no playlist is loaded or the filename is null or empty, savePlaylist ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					
			} else if(ACTION_CANCEL.equals(action)) {				
			} // NOP
        }       
	}

	/* 
	 * Load a playlist from disk.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;	
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// Taken before the read so the age is measured from when the request started, not
				// from when reading finished.
				long startTimestampMillisecs = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A read that was cancelled without failing matches neither branch, so status
				// stays LOADING and null is returned.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {						
					long playlistAgeMillisecs = startTimestampMillisecs - playlistFile.timestamp;				
					// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
					// ms before the start is STALE. A timestamp later than the start gives a
					// negative age, which is also STALE unless the limit is zero or less.
					if(maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {				
						playlist = playlistFile.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told from inside the load, before the caller stores the
						// playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);								
					}
				} else if(playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {			
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {				 
				e.printStackTrace();					
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/* 
	 * Save a playlist file.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Success returns early; a null playlist, a null or empty filename, or a failed write
		// falls through to ERROR_SAVING.
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if(playlistFile == null) {
				return;
			}
			try {				
				playlistFile.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
				
			} catch (IOException e) {				 
				e.printStackTrace();
			}	
		} 
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Update internal playlist status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is updated first for reads inside this instance; commit then writes the
		// preference synchronously on the calling thread.
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	/*
	 * Persist playlist status to private preferences.
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = 
				getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if(settings != null) {		
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}			
		}
	}
	
	/*
	 * Get private playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Stays UNKNOWN when no status has ever been persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = 
				wrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
						settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/*
	 * Getter for the action name prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* 
	 * Return true if an expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/* 
	 * Return true if an expansion or a load is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// Reads the persisted value, so the answer reflects the last status written by any
		// instance, including one stopped part way through an operation.
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || 
				(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/* 
	 * Return true if an expansion or a save is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || 
				(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Return an intent to queue to this service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589909815_f54cb3b8da_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file read through this intent is
		// FRESH whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/* 
	 * Notify the client that a playlist was saved.	 
	 */
	private void broadcastSaved(String filename) {		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/* 
	 * Notify the client that an error occurred.	 
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field; every caller updates status before calling, so the
		// broadcast carries the failure just recorded.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
