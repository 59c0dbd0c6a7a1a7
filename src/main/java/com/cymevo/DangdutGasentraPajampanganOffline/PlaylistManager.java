/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, while a CANCEL intent is caught in onStartCommand on the main thread and marks the
 * running store or builder cancelled. Each status change is kept in a field and also written to
 * shared preferences, so other components can query it through the static getStatus helpers
 * without binding to the service. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist is shared state: load and expand results
 * replace it, and expand and save read it.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand on the main thread and onHandleIntent
	 * on the worker thread both read and write them.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded
	 * overwrite it as well as setPlaylist.
	 */
	static private Playlist currentPlaylist;

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Store work is marked cancelled unless the job is saving, so a running save is left alone
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.state == Playlist.PlaylistStore.StoreState.LOADING ||
					loader.state == Playlist.PlaylistStore.StoreState.SAVING) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING || builder.state == Playlist.PlaylistBuilder.BuilderState.EXPANDING) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must act here rather than in onHandleIntent, which would only see it after the
		// current job ends. The intent is still handed to super and queued, but onHandleIntent
		// matches no branch for it. The cancelled flag is never reset, so it holds for the rest of
		// this service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
				// Without the extra the maximum age is one day; createLoadIntent puts 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PlaylistManager.MILLISECS_IN_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newCurrentPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// reports CANCELLED_LOADING instead of whatever status the store reached.
				if (cancelled || (loader != null && loader.isCancelled()) || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newCurrentPlaylist != null) {
					broadcastLoaded(filename, newCurrentPlaylist);
					return;
				}
				// Reached with a null playlist and no cancellation; the status sent is the one
				// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// if the store finished in another state.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getPlaylist();
				String currentPlaylistId = null;
				// Expanding needs a current playlist; without one the job ends as ERROR_EXPANDING
				// with neither filename nor id in the broadcast.
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfter = false;
					final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
					// The save-after flag is read only when the filename is not the empty string;
					// savePlaylist later rejects null or empty names itself.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newCurrentPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes id, folder, timestamp, description, name and kind
							// from the current playlist, so the expanded playlist keeps its
							// metadata and only the entries come from the four string-array
							// resources.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
							if (builder != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.timestamp = currentPlaylist.timestamp;
								builder.description = currentPlaylist.description;
								builder.name = currentPlaylist.name;
								builder.kind = currentPlaylist.kind;
								newCurrentPlaylist = builder.withEntries(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Assigning builder to the field lets a CANCEL on the main thread reach it
					// while build runs; this check turns that into CANCELLED_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (newCurrentPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast, which also
						// makes it the current playlist; with saveAfter the save runs in the same
						// job and sends its own status and broadcast.
						AudioService.onPlaylistExpanded(newCurrentPlaylist);
						broadcastExpanded(newCurrentPlaylist);
						if (saveAfter) {
							savePlaylist(newCurrentPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent is handled, which may be the
				// result of an earlier expand job in the queue.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getPlaylist();
				final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newCurrentPlaylist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading so the load's own duration does not add to the
				// age. Example with the one-day default of 86,400,000 ms: a playlist stamped
				// 90,000,000 ms before now is STALE, one stamped later than now gives a negative
				// age and is also STALE, and a maximum age of 0 or less accepts any stamp.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state == Playlist.PlaylistStore.StoreState.LOADED) {
					long timestamp = now - loader.timestamp;
					// a positive maximum age marks playlists that are too old (or dated in the future) as stale
					if (maxAgeMillis > 0 && (timestamp < 0 || timestamp > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newCurrentPlaylist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newCurrentPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newCurrentPlaylist;
	}

	private void savePlaylist(Playlist currentPlaylist, final String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again because the expand branch calls this method while the status is EXPANDED;
		// SAVING also stops onDestroy from cancelling the store created next.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistStore(currentPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// Persisted with commit, which writes synchronously, so a component reading the
		// preferences right after sees the new value.
		saveStatus("STATUS", s);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PlaylistManager.PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy both here and in isBusySaving, since an expand job replaces the
		// current playlist and may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PlaylistManager.PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(context, PlaylistManager.class);
		intent.setAction(PlaylistManager.ACTION_LOAD);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the playlist whatever its timestamp.
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Broadcasting also installs the playlist as the shared current playlist, so receivers
			// can fetch it with getPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure or cancellation occurred; filename and
		// playlist id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Every action and broadcast string shares the prefix from getActionPrefix, so senders and
	 * receivers must use these constants to match exactly.
	 */
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.STATUS";

	final private static String PREFERENCE_FILE = "com.cymevo.DangdutGasentraPajampanganOffline.Audioplayer_1603781688_dd0610345e.PlaylistManager";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default maximum playlist age for a load.
	 */
	public final static long MILLISECS_IN_DAY = 86_400_000L;

	public static String getActionPrefix() {
		return "com.cymevo.DangdutGasentraPajampanganOffline.Audioplayer_1603781688_dd0610345e.PlaylistManager.";
	}
}
