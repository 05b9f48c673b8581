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

/**	An application service which manages playlists on a background thread.
 */
public class Audioplayer_1589909815_299d975aad_PlaylistManager extends IntentService {
	
	// Constants for actions this service can perform.
	private static final String PACKAGE_NAME = "com.example.Audioplayer_1589909815_299d975aad";
	/**
	 * Commands sent to the service use the ".action." prefix and results sent back use
	 * ".broadcast.", so a receiver filtering on result actions never matches a command.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String ACTION_PREFIX_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	/**
	 * Extra keys use their own prefix, not PACKAGE_NAME, so senders and receivers must use these
	 * constants rather than build the keys themselves.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.example.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.PlaylistManager.extra.STATUS";
	
	// Status variable, for synchronization across threads
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set when a cancel request arrives
	volatile private boolean cancelled;
	
	// The broadcaster messages are sent from this service
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// References to stores/expanders involved in playlist operations
	volatile private Playlist.PlaylistFile store;
	/**
	 * These fields are volatile because onStartCommand writes to them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	volatile private Playlist.PlaylistBuilder expander;
	
	// Playlist currently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	// Accessor for the currentPlaylist (allows us to hide it)
	static void setCurrentPlaylist(Playlist p)	{ currentPlaylist = p; }
	
	// Accessor for the currentPlaylist (allows us to hide it)
	static Playlist getCurrentPlaylist()	{ return currentPlaylist; }
	
	
	/**	Constructor.
	 * 	Simply call base constructor with a name for our thread, 
	 * 	for debugging.
	 */
	public Audioplayer_1589909815_299d975aad_PlaylistManager() {
		// IntentService runs queued intents one at a time, in arrival order, on one worker thread;
		// this name labels that thread.
		super("Audioplayer_1589909815_299d975aad_PlaylistManager");
	}
	
	
	/**	Set up the broadcaster.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	/**	Cleanup.
	 * 	Cancel any PlaylistStore or PlaylistExpander operations if necessary, 
	 * 	then call the superclass.
	 */
	@Override
	public void onDestroy() {
		// A store is not marked cancelled while the status is SAVING, so a save started through
		// savePlaylist is allowed to run on here.
		if (status != PlaylistStatus.SAVING &&
			store != null && 
			(store.isReading() || store.isWriting()))
			store.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null &&
				(expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	/**	Process service invocation
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int StartId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect even
		// while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the flag as a signal to cancel
				cancelled = true;
				// Also stop any store or expander operation in session
				if (store != null)
					store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();				
			}
		}
		// The base class still queues every intent, including CANCEL, which onHandleIntent then
		// ignores. The cancelled flag is only ever set to true, so later LOAD and EXPAND intents
		// in this instance also report cancelled.
		return super.onStartCommand(intent, flags, StartId);
	}
	
	
	/**	"Main"
	 * 	Process the specified command in intent
	 * 	@param intent	the requested action incl. parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Start loading
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86400000.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default: up to 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try to load this playlist from file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// store and expander stay set from earlier intents in this instance, so an
					// earlier cancelled expand also makes this test true.
					if (cancelled || 
						(store != null && store.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast failure with status so interested componenents
						// can take appropriate action
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the store failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// Broadcast success with playlist contents and status
						// so interested components can take appropriate action.
						// ...But set this var beforehand in case an activity is launched
						currentPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Receivers get only the id. The playlist itself is read through
						// getCurrentPlaylist.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}				
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Start expanding
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static current playlist, so it needs a successful LOAD or a
				// setCurrentPlaylist call first.
				Playlist unexpandedList = currentPlaylist;
				if (unexpandedList == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the expander parameters from the specified intent
				String playlist_id = unexpandedList.id;
				Playlist playlist = null;
				// All four ids must be supplied. A missing one stays 0, which is not a valid
				// resource id, and getStringArray then throws Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// An empty filename turns saving off. A missing (null) filename does not, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the playlist which is globally current
				String[] files, titles, descriptions, trackTypes;
				Resources resources;
				// Only a cancel that arrived before this point is seen here. A later cancel is
				// seen through expander.isCancelled below.
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedList.id);
					return;
				} else if ((resources = getResources()) != null) {
					// The field is replaced before expand runs, so a CANCEL handled on the main
					// thread reaches this expander.
					expander = new Playlist.PlaylistBuilder(unexpandedList.id, unexpandedList.title);
					if (expander != null) {
						// Get the playlist components to expand
						files = resources.getStringArray(filesResourceId);
						titles = resources.getStringArray(titlesResourceId);
						descriptions = resources.getStringArray(descriptionsResourceId);
						trackTypes = resources.getStringArray(trackTypesResourceId);
						// Copy the settings of the existing playlist
						expander.server = unexpandedList.server;
						expander.user = unexpandedList.user;
						expander.password = unexpandedList.password;
						expander.directory = unexpandedList.directory;
						// Build the new list
						playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					// Cancelled while performing expand operation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist != null) {
					// Expanded
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know the playlist was expanded
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast success so interested components can take 
					// action with the new resultant playlist
					if (playlist != null) {
						// ...But set this var beforehand in case an activity is launched
						currentPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// This is where we may save the expanded list
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					// Not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Start saving
				setStatus(PlaylistStatus.SAVING);
				// Save the curently loaded playlist to the specified filename
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}		
	}
	
	
	/**	Load a playlist into memory from a file (on the phone).
	 * 	If the playlist exists on the phone but is older than the given age,
	 * 	it is considered stale (status STALE).
	 *	@param filename	the filename to load from
	 * 	@param maxAgeMillisecs the maximum age of the playlist in milliseconds;
	 * 	can be zero or less, in which case the file age is not taken into account
	 * 	@return	Playlist from file or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		// The field is assigned before the blocking load, so onStartCommand and onDestroy can
		// cancel this store.
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				// Call thread-blocking routine
				store.read(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					// Cancelled or failed
					p = null;
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long fileAge = now - store.timestamp;
					// For example, with maxAge 86400000 a file written 25 hours ago has an age of
					// 90000000 and is STALE. A timestamp in the future gives a negative age and is
					// STALE too. A maxAge of zero or less skips the check.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Inform components of this new playlist
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file only sets NOT_FOUND. Other I/O errors are also logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
				
		}
		return p;
	}
	
	
	/**	Save a loaded playlist to a file.
	 * 	The file will be created if necessary, or overwritten if exists.
	 *	@param filename	the filename to save to
	 */
	private void savePlaylist(Playlist p, String filename) {
		
		// If nothing is loaded yet, or no name is given, no file is touched and ERROR_SAVING is
		// broadcast.
		if (p == null || filename == null || "".equals(filename)) {
			// Error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Start saving
			setStatus(PlaylistStatus.SAVING);
			// Save this object to a file
			store = new Playlist.PlaylistFile(p);
			if (store == null)
				return;
			try {
				// Call thread-blocking routine
				store.write(this, filename);
				// Broadcast success with status so interested components
				// can take appropriate action
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Return successfully
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Error
			}
			// Error processing
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	
	/**	Update the internal status variable and status preference value.
	 * 	@param newStatus	the new status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status when it builds the error
		// intent.
		status = newStatus;
		putStatus("STATUS", newStatus);
	}	
	
	
	/**	Store a <PlaylistStatus> value in the status preference.
	 *	@param key		PlaylistStatus key
	 *	@param value	value to be stored
	 */
	private void putStatus(String key, PlaylistStatus value) {
		// This file name and the "STATUS" key must match readStatus. commit() writes
		// synchronously, so the new value is stored once it returns.
		SharedPreferences pref = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				prefEditor.commit();
			}
		}
	}	
	
	
	/**	Read the status preference value and return the <PlaylistStatus> stored therein.
	 * 	@param c	Calling context; cannot be null
	 * 	@return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a rename.
			retVal = PlaylistStatus.valueOf(statusString);
		}
		return retVal;
	}
	
	
	/**	Return true if playlist is currently expanding.
	 * 	This is based on browsing the status preference value.
	 * 	@param c	Calling context (usually an activity); cannot be null
	 */
	static boolean isExpanding(ContextWrapper c) {
		// The preference outlives the service, so a process that ends mid-expand keeps reporting
		// EXPANDING until setStatus runs again.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	
	/**	Return true if playlist is currently either expanding or loading.
	 * 	This is based on browsing the status preference value.
	 * 	@param c	Calling context (usually an activity); cannot be null
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	
	/**	Return true if playlist is currently either saving or expanding.
	 * 	This is based on browsing the status preference value.
	 * 	@param c	Calling context (usually an activity); cannot be null
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Builds a LOAD intent with a max age of 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1589909815_299d975aad_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No limit on age of existing list
		return intent;
	}
	
	
	/**	Broadcast a "playlist saved" message to any components that
	 * 	are listening, so they can optionally act upon it.
	 * 	@param filename	the filename that was saved
	 */
	private void broadcastSaved(String filename) {
		// Broadcast success with status so interested components
		// can take appropriate action
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
		
	}
	
	
	/**	Broadcast an "error" message to any components that
	 * 	are listening, so they can optionally act upon it.
	 * 	@param filename	the filename that was loaded or saved; can be null
	 * 	@param list_id	the id of the playlist which was being expanded 
	 * 	(or was in the case of an unsuccessful load op); can be null
	 */
	private void broadcastError(String filename, String list_id) {
		// Broadcast failure with status so interested componenents
		// can take appropriate action
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (list_id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list_id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		// This prefix matches both the ".action." and the ".broadcast." actions.
		return PACKAGE_NAME + ".PlaylistManager.";
	}
	

	
}
