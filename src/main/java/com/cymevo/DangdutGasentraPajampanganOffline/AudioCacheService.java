/*
 * Runs as an Android service that owns the active audio cache map and drives downloads, cache-file
 * saves and cache-file loads through separate helper services, then turns their results into
 * AudioCache broadcasts. Commands arrive as intents in onStartCommand or as direct calls from
 * bound clients. Results come back over LocalBroadcastManager to four receivers registered in
 * onCreate, and these update item states, pendingUrls and activeDownloads. audioCache and
 * currentFileName pick the active map. pendingSaveName and pendingLoadName keep one save and one
 * load per name in flight, and lastChangeTime against lastSaveTime decides whether a save is owed.
 * A static name-to-map registry lets a map outlive a switch and be found by name.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * SharedPreferences file written by markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * markNotFound stores true under this prefix joined to the cache file name, e.g. "notfound_" +
     * "library".
     */
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Sent as the FILE extra of the generic ERROR broadcast from notifyError.
     */
    private static final String NO_FILE = "";
    /**
     * Used both for startForeground and for the PROGRESS notify call, so progress updates replace
     * the foreground notification instead of posting a second one.
     */
    private static final int FOREGROUND_ID = R.id.audio_download_notification;

    /**
     * Handed to every map this service creates or adopts, so a deletion done inside the map
     * becomes a DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String file, boolean result) {
            if (result)
                notifyDeleted(key, file);
            else
                notifyFileError(key, getString(R.string.unable_to_delete_file, file));
        }
    } ;

    /**
     * Built at construction with the default capacity; it gets no status callback until onCreate,
     * because cacheStatusCallback is declared further down and is still null while this
     * initializer runs.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    /**
     * Name of the cache file whose map is active. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE, and it tags each download so receivers can tell their own downloads apart.
     */
    String currentFileName = "";

    /**
     * Stamped by every item state change and after loads; compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED, so a cancelled or failed save leaves the changes
     * counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight. startSaveService ignores a second request for the same name
     * until a saver broadcast resets this to "".
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight. Loader broadcasts for any other name are ignored, and a handled
     * result resets this to "".
     */
    private String pendingLoadName;
    /**
     * Load held back until the running save finishes; the saver receiver starts it and clears it.
     */
    private String queuedLoadName = "";
    /**
     * URLs with an outstanding download. The set is created lazily and set back to null when it
     * empties, so null means none.
     */
    private Set<String> pendingUrls;
    /**
     * Count of foreground download starts not yet matched by a finish. When it reaches 0 or less
     * it is clamped to 0, the cache is saved if changed, and the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Each receiver is non-null only while registered; onDestroy unregisters it and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused for the start notification and every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Carries all inbound results and all outbound notify broadcasts; these stay inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When set, gets each state change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusCallback statusListener;

    /**
     * Static and lazily created, so the registry is shared by every instance in the process.
     * onDestroy does not clear it, so registered maps outlive the service.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Creates the notification channel, makes sure a usable map is active with callbacks attached,
     * and registers the four receivers before any command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives the checker a context before downloadFile asks it for connectivity.
        ConnectivityChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26 and later require a channel; the id "audio_cache" must match the one passed to
        // the builder in getDownloadNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A quiet channel: low importance, hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so a new one is made here only if the field
        // is null or holds AudioCacheMap.EMPTY.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // From here on, every state change stamps lastChangeTime and is broadcast.
        audioCache.statusCallback = cacheStatusCallback;

        // All five FileDownloader actions go to one receiver, which dispatches by action.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }

        }

        // The saver receiver handles SAVED, CANCELLED and ERROR results for startSaveService
        // requests.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaveService call for any name
                // goes through.
                pendingSaveName = "";
            }
        }

        // The loader receiver handles results for startLoadService and for merge-and-delete loads.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadName = "";
            }
        }

        // The updater receiver handles downloads that FileDownloaderReceiver forwarded because
        // they belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty. START_NOT_STICKY means the system does not recreate the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_NOT_STICKY;

        final String action = intent.getAction();
        if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra and an empty currentFileName, file stays null and saveCache
            // returns without doing anything.
            String file = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                file = currentFileName;
            // ONLY_IF_CHANGED skips the save unless changes are newer than the last save; e.g.
            // change at 5000 ms and save at 4000 ms gives a save, while change at 3000 ms gives
            // none.
            boolean saveOptional = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.ONLY_IF_CHANGED", false);
            if (!saveOptional || hasUnsavedChanges()) {
                saveCache(file);
            }

        } else if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                file = currentFileName;
            // A name still empty after the fallback makes startLoadService return at once.
            startLoadService(file);
        } else if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT is passed on to FileDownloader and sent once the file has
            // arrived.
            String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.OVERWRITE", false);
            boolean startPlaying = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY", false);
            PendingIntent startPlayingIntent = intent.getParcelableExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, startPlaying, startPlayingIntent);
        } else if (action.equals("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the cache key, the same key downloadFile uses.
            String file = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
            deleteFromCache(file);
        }

        return result;
    }

    /**
     * Lazily creates the ongoing, alert-once builder on the "audio_cache" channel; callers set the
     * content text before each build.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call adds one to activeDownloads, and each download end in the receivers removes one.
     * Calling startForeground again with the same id only updates the notification.
     */
    private void startForegroundDownload(Notification notification) {
        activeDownloads += 1;
        startForeground(FOREGROUND_ID, notification);
    }


    /**
     * Writes the active map under currentFileName only when hasUnsavedChanges is true; an empty
     * name makes startSaveService do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaveService(currentFileName, audioCache);
        }
    }


    /**
     * Saves without the change check, unlike saveIfChanged.
     */
    final void saveCache(String name) {
        startSaveService(name, audioCache);
    }

    /**
     * The intent carries only the name, so the map is put into the static registry under that name
     * first, where the saver can reach it through findCache. The same name is not started twice
     * while its save is pending. On API 26 and later, startForegroundService requires the started
     * service to call startForeground soon.
     */
    private void startSaveService(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0 || cache == null) return;
        if (!name.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, cache);
            intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME", name);
            pendingSaveName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Started with plain startService and deduplicated on pendingLoadName. A queued load for the
     * same name is cleared, because it is now running.
     */
    final void startLoadService(String name) {
        if (name == null || name.length() <= 0) return;
        if (!name.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME", name);
            pendingLoadName = name;
            startService(intent);
            if (name.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Maps a cache file name to its map; passing null removes the entry. Empty names are ignored.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0) return;
        if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if (cachesByName == null) return;
        if (cache != null)
            cachesByName.put(name, cache);
        else
            cachesByName.remove(name);
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap findCache(String name) {
        if (name != null && name.length() > 0 && cachesByName != null)
            return cachesByName.get(name);
        else
            return null;
    }

    /**
     * Makes the map for name active. If none is registered, a fresh map is created, registered and
     * filled by a load. Otherwise the registered map is adopted and rewired, and when mergeCurrent
     * is set the outgoing map is passed to its mergeFrom before the switch. Either way
     * currentFileName becomes name.
     */
    final void selectFile(String name, boolean mergeCurrent) {
        AudioCacheMap cache = findCache(name);
        if (cache == null) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            audioCache.statusCallback = cacheStatusCallback;
            registerCache(name, audioCache);
            startLoadService(name);
        } else {
            // Callbacks move to the adopted map so its state changes and deletions reach this
            // service.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = cacheStatusCallback;
            if (mergeCurrent && audioCache != null && cache != audioCache)
                cache.mergeFrom(audioCache);
            audioCache = cache;
        }
        currentFileName = name;
    }


    /**
     * A normal LOADED result counts only when it matches pendingLoadName. A MERGE_AND_DELETE
     * result instead folds the named file into the current one: the loaded map takes in the active
     * one, becomes active under currentFileName, and the named file is deleted and dropped from
     * the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean updated = false;
                        // A file is never merged into itself and deleted, because the current
                        // file's name is excluded.
                        if (name != null && name.length() > 0 && !name.equals(currentFileName)) {
                            AudioCacheMap cache = findCache(name);
                            // The merge happens only if the loader registered a map under the
                            // loaded name.
                            updated = cache != null;
                            if (updated) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusCallback = cacheStatusCallback;
                                    if (cache != audioCache && audioCache != null)
                                        cache.mergeFrom(audioCache);
                                    audioCache = cache;
                                    // Re-registered under the current name so the next save of
                                    // currentFileName writes the merged map.
                                    registerCache(currentFileName, audioCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is not used.
                                File file = getFileStreamPath(name);
                                String cachePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                        }
                                    });
                                    task.execute(cachePath);
                                }
                                // Records the merged file as gone in preferences, then removes its
                                // registry entry so findCache(name) returns null afterwards.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && cachesByName != null)
                                    cachesByName.remove(name);
                            }
                        }
                        // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged result.
                        if (updated) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(name);
                        }
                    } else if (name.equals(pendingLoadName)) {
                        // pendingLoadName still equals name at this point, so if selectFile finds
                        // no registered map, its startLoadService call is skipped as a duplicate;
                        // the field is reset only afterwards.
                        selectFile(name, true); // moves audioCache to the new found or created one

                        if (name.equals(queuedLoadName))
                            queuedLoadName = "";
                        // A freshly loaded map counts as changed, so a later ONLY_IF_CHANGED save
                        // still writes it.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(name);
                        pendingLoadName = "";
                    }

                }
            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for a name no longer awaited is ignored.
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                if (name != null && name.equals(pendingLoadName)) {
                    notifyCancelled(name);
                    pendingLoadName = "";
                }
            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge-and-delete load, a missing source file is only recorded, with no
                // error broadcast; pendingLoadName is left untouched.
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(pendingLoadName)) {
                        notifyError();
                        pendingLoadName = "";
                    }
                }
            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-and-delete loads are dropped without any broadcast.
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (name != null && name.equals(pendingLoadName)) {
                        notifyError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a true flag for the cache file name; apply writes to disk asynchronously. Empty or
     * null names are ignored.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREFS_NOTFOUND + cacheFileName, true);
                editor.apply();
            }
        }
    }

    /**
     * All three outcomes clear pendingSaveName and then start any queued load, but only SAVED
     * stamps lastSaveTime. After CANCELLED or ERROR, hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(name);
                    pendingSaveName = "";
                    // Starts the load that was held back until this save ended.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoadService(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    notifyCancelled(name);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoadService(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    notifyError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoadService(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }


    /**
     * E.g. change at 1300 ms and save at 1200 ms gives true; a save confirmed at 1400 ms makes it
     * false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Adding the same URL twice has no effect, since the set holds each value once.
     */
    private void markPending(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists (marked
     * READY and broadcast as ALREADY_IN_CACHE), or when a new download was started. Returns false
     * with no map, an empty URL, or no connectivity.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean startPlaying, PendingIntent startPlayingIntent) {
        // A second request for a URL still in flight returns true without starting another
        // download.
        if (isPending(url)) return true;

        if (audioCache == null || url == null || url.length() <= 0)
            return false;

        // With overwrite set, or when the file behind a cached entry is gone, control falls
        // through to a fresh download.
        if (!overwrite && audioCache.isCached(url)) {
            String filename = audioCache.getFilePath(url);
            File filenameFile = new File(filename);
            if (filenameFile.exists()) {
                audioCache.setState(url, CacheItem.CacheState.READY);
                notifyAlreadyInCache(url, filename);
                return true;
            }
        }

        // The offline check comes before any state change or foreground start, so a false result
        // leaves everything untouched.
        if (!ConnectivityChecker.isConnected())
            return false;

        Notification downloadingNotification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();

        // This start is counted in activeDownloads, and the DOWNLOADED, CANCELLED or ERROR
        // handling later removes it.
        startForegroundDownload(downloadingNotification);

        // Setting QUEUED goes through the status callback, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        audioCache.setState(url, CacheItem.CacheState.QUEUED);
        String cacheDir = audioCache.getDirectory();
        File cacheDirFile = new File(cacheDir);
        // mkdirs returns false when the directory already exists; its result is not checked.
        cacheDirFile.mkdirs();
        String downloadPath = audioCache.createDownloadPath(url);
        audioCache.setDownloadPath(url, downloadPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI", url);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH", audioCache.getFilePath(url));
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY", startPlaying);
        // Records which cache file was active, so receivers can spot downloads whose file has
        // since been switched away from.
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TIMESTAMP", System.currentTimeMillis());

        if (startPlayingIntent != null)
            intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY_INTENT", startPlayingIntent);

        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // The URL is marked pending only after the download service has been started.
        markPending(url);
        return true;
    }

    /**
     * Handles FileDownloader broadcasts for downloads started by the current cache file or for
     * URLs present in the active map. It updates item states and keeps pendingUrls and
     * activeDownloads in step. Downloads for another cache file are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // we check, if we have received a broadcast from a download initiated for the same cache item from which audioCache has been set
            String fileName = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUDIO_CACHE_FILENAME");
            // False when currentFileName changed after the download started, or when the extra is
            // missing.
            boolean ownDownloadRunning = fileName != null && fileName.equals(currentFileName);

            if ("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                // The URL must be one of this file's downloads or known to the active map.
                if (!ownDownloadRunning && !audioCache.contains(url))
                    return;
                String cacheFile = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH");
                audioCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                // Re-marks the URL so later handling counts this download as pending.
                markPending(url);
                notifyDownloading(url, cacheFile);
            }

            if ("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                // When a download for another file concerns a URL the active map also holds, this
                // block runs and so does the forwarding block below.
                if (ownDownloadRunning || audioCache.contains(url)) {
                    String cacheFile = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH");
                    // Sets the same flag that deleteFromCache clears after removing the file, then
                    // moves the item to DOWNLOADED.
                    audioCache.setFlag(url, true);
                    audioCache.setState(url, CacheItem.CacheState.DOWNLOADED);

                    boolean startPlaying = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is sent only when AUTOPLAY is true; a cancelled
                    // PendingIntent is ignored.
                    if (startPlaying) {
                        PendingIntent startPlayingIntent = intent.getParcelableExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY_INTENT");
                        if (startPlayingIntent != null) {
                            try {
                                startPlayingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the URL is removed below, since afterwards isPending(url) would
                    // be false.
                    boolean isPending = ownDownloadRunning || isPending(url);

                    // Dropping the set once empty keeps null meaning no pending URLs.
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    notifyDownloaded(url, cacheFile);

                    // Only counted downloads decrement. At zero the cache is saved if changed, and
                    // stopForeground(true) also removes the notification.
                    if (isPending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // a download for another cache file is recorded in that file by the updater service
                if (!ownDownloadRunning) {
                    // The download is forwarded only with a cache file name, a URL and a target
                    // path; the copy carries all original extras plus KEY and PATH for the
                    // updater.
                    String cacheFileName = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUDIO_CACHE_FILENAME");
                    String toPath = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH");

                    if (cacheFileName == null || cacheFileName.isEmpty())
                        return;
                    if (url == null || url.isEmpty())
                        return;
                    if (toPath == null || toPath.isEmpty())
                        return;

                    // The action, the null data URI and the explicit AudioCacheUpdater class
                    // together address the updater service.
                    Intent downloadedIntent = new Intent("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        downloadedIntent.putExtras(intent.getExtras());

                    downloadedIntent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    downloadedIntent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.KEY", url);
                    downloadedIntent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.PATH", toPath);

                    // When this URL was pending and the block above did not run, its pending entry
                    // and count are settled later by AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                }

            }

            // Updates the foreground notification with the target file name and a byte-based
            // progress bar.
            if ("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                if (!ownDownloadRunning && !audioCache.contains(url))
                    return;
                long progressBytes = intent.getLongExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TOTAL_BYTES", 0L);
                String downloadPath = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH");

                // The text is the part after the last '/' or, failing that, the last '\\'; e.g.
                // "/a/b/song.mp3" becomes "song.mp3", and a path with neither separator is shown
                // whole.
                String contentText = "";
                if (downloadPath != null) {
                    int ix = downloadPath.lastIndexOf('/');
                    if (ix < 0)
                        ix = downloadPath.lastIndexOf('\\');
                    if (ix >= 0)
                        contentText = downloadPath.substring(ix + 1);
                    else
                        contentText = downloadPath;
                }

                // Byte counts are cast to int, so values past 2147483647 do not keep their size.
                Notification progressNotification = getDownloadNotificationBuilder()
                        .setContentText(contentText)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // The same id as startForeground, so this replaces the foreground notification.
                notificationManager.notify(FOREGROUND_ID, progressNotification);
            }

            // Marks the item CANCELLED; the status callback broadcasts the change, and a counted
            // download then releases its pending entry and foreground count.
            if ("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (!ownDownloadRunning && !audioCache.contains(url))
                    return;
                audioCache.setState(url, CacheItem.CacheState.CANCELLED);
                // isPending is read before removing the URL, as in the DOWNLOADED branch.
                boolean isPending = ownDownloadRunning || isPending(url);

                if (isPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Marks the item ERROR and broadcasts the failure, then releases a counted download
            // the same way as a cancel.
            if ("com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (!ownDownloadRunning && !audioCache.contains(url))
                    return;
                audioCache.setState(url, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    // A non-empty downloader message goes out with the text in the FILE extra,
                    // while notifyFileError puts its text in ERROR_MESSAGE.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILE", error);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    notifyError();

                boolean isPending = ownDownloadRunning || isPending(url);

                if (isPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. There
     * is no ownership check. The pending entry and foreground count are released here only if the
     * URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;
                String downloadPath = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.PATH");

                // The forwarded intent copied every original extra, so AUTOPLAY and its
                // PendingIntent arrive here unchanged.
                boolean startPlaying = intent.getBooleanExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY", false);
                if (startPlaying) {
                    PendingIntent startPlayingIntent = intent.getParcelableExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.AUTOPLAY_INTENT");
                    if (startPlayingIntent != null) {
                        try {
                            startPlayingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // True when FileDownloaderReceiver skipped this URL because it was neither owned
                // nor in the active map.
                boolean isPending = isPending(url);

                if (isPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    notifyDownloaded(url, downloadPath);

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    // DOWNLOADED is broadcast even when the URL was no longer pending.
                    notifyDownloaded(url, downloadPath);
                }

            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;

                // A cancelled update releases a pending download with no broadcast of its own.
                boolean isPending = isPending(url);

                if (isPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;
                // An updater error releases a pending download the same way, also with no
                // broadcast.
                boolean isPending = isPending(url);

                if (isPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Returns false when there is no map, the key is empty or it is not cached; otherwise returns
     * true at once, before the asynchronous delete finishes. An entry whose file is already gone
     * is reset without a DELETED broadcast. An empty file path changes nothing yet still returns
     * true.
     */
    public final boolean deleteFromCache(String file) {
        if (audioCache == null || file == null || file.length() <= 0 || !audioCache.isCached(file))
            return false;

        String filePath = audioCache.getFilePath(file);

        if (filePath != null && filePath.length() > 0) {
            File filenameFile = new File(filePath);
            if (filenameFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onDeleteFinished(boolean result) {
                        if (result) {
                            // This runs after the task ends and reads the audioCache field at that
                            // time, so it acts on whichever map is active then.
                            audioCache.setFlag(file, false);
                            audioCache.setState(file, CacheItem.CacheState.READY);
                            notifyDeleted(file, filePath);
                        } else {
                            notifyFileError(file, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                task.execute(filePath);
            } else {
                // A missing file needs no delete; the entry is just reset to not-flagged and
                // READY.
                audioCache.setFlag(file, false);
                audioCache.setState(file, CacheItem.CacheState.READY);
            }
        }

        return true;
    }


    /**
     * Each accessor below forwards to the active map and returns a fallback ("", CacheItem.empty()
     * or false) once onDestroy has cleared it.
     */
    public final String getCacheDirectory() {
        if (audioCache != null) return audioCache.getDirectory();
        return "";
    }

    public final CacheItem getItem(String url) {
        if (audioCache != null) return audioCache.getCacheItem(url);
        return CacheItem.empty();
    }

    /**
     * isTracked asks contains and hasEntry asks isCached, the same two checks the receivers and
     * downloadFile use.
     */
    public final boolean isTracked(String url) {
        if (audioCache != null) return audioCache.contains(url);
        return false;
    }

    public final boolean hasEntry(String url) {
        if (audioCache != null) return audioCache.isCached(url);
        return false;
    }

    /**
     * The setters are silent no-ops when there is no active map; any state change goes through the
     * status callback.
     */
    public final void setEntryFlag(String url, boolean value) {
        if (audioCache != null) audioCache.setFlag(url, value);
    }

    public final void setProgress(String url, int value) {
        if (audioCache != null) audioCache.setProgress(url, value);
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if (audioCache != null) audioCache.setState(url, state);
    }

    public final void setProgressAndState(String url, int value, CacheItem.CacheState state) {
        if (audioCache != null) audioCache.setProgressAndState(url, value, state);
    }

    public final String getFilePath(String url) {
        if (audioCache != null) return audioCache.getFilePath(url);
        return "";
    }

    public final String getDownloadPath(String url) {
        if (audioCache != null) return audioCache.getDownloadPath(url);
        return "";
    }

    /**
     * Every state change on the active map stamps lastChangeTime, so any setState marks the cache
     * as needing a save, and each change is also broadcast as STATUS_CHANGE.
     */
    private CacheStatusCallback cacheStatusCallback = new CacheStatusCallback() {
        @Override
        public void onStateChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            notifyStatus(url, state);
            if (statusListener != null)
                statusListener.onStateChanged(url, state);
        }
    };

    /**
     * Each bind wraps this instance, so clients call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Unregisters the receivers first, so no results arrive during teardown. Clearing
     * pendingSaveName before saveIfChanged means a save already in flight for the current name
     * does not block this final one. The map may live on in the static registry, so its callbacks
     * are detached to stop it calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (audioCache != null) {
            audioCache.statusCallback = null;
            audioCache.deleteCallback = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Passed as the constructor argument to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * All notify methods send local broadcasts with CATEGORY_DEFAULT; listeners must register the
     * matching AudioCache action.
     */
    final void notifyDownloading(String url, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI", url);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String url, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI", url);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the entry cached with its file present, in place of a
     * DOWNLOADING or DOWNLOADED broadcast.
     */
    private void notifyAlreadyInCache(String url, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI", url);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load completes or after a merge-and-delete load was folded into the
     * current file.
     */
    final void notifyLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifySaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String url, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FROM_URI", url);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with no message; FILE holds NO_FILE.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILE", NO_FILE);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name string, next to the item key in FILE.
     */
    final void notifyStatus(String file, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.STATUS", state.name());
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletes; it carries both the item key and a message text.
     */
    final void notifyFileError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DangdutGasentraPajampanganOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cymevo.DangdutGasentraPajampanganOffline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
}
