/*
 * Base player screen that loads a playlist, downloads tapped tracks and shows their tags. onCreate
 * wires the views, registers playlistReceiver for the subclass's playlist broadcasts, starts the
 * load, and starts and binds AudioCacheService. When the load reports nothing stored, the receiver
 * asks for the bundled playlist to be expanded and saved; the loaded or expanded playlist is
 * copied into tracks and listed. A tap downloads a track once the cache manager is bound, and
 * recordDownload fills localFiles. A long tap reads the tags from that file on a new thread and
 * posts the result back through handler to the subclass's callbacks.
 */
package com.meltemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What both builds of the player screen share: the bound AudioCacheService, the playlist loaded
 * through the build's own PlaylistManager, the track list, and the info dialogs (2 shows a
 * track's info, 3 says that it is loading). Each build creates its own callbacks.
 */
abstract class PlayerActivity extends Activity {
    /**
     * File name handed to the cache manager as soon as the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Key prefix for the expand intent's extras. It does not depend on actionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.meltemex.PlaylistManager.extra.";
    static final int DIALOG_INFO = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * Null until the binding connects and again after a disconnect; taps made meanwhile download
     * nothing.
     */
    AudioCacheManager audioCacheManager;
    /** The local files of the tracks downloaded here, by URI */
    final Map<String, String> localFiles = new HashMap<>();
    final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Rendered as HTML by onPrepareDialog each time dialog 2 is shown; starts empty.
     */
    String infoDialogHtml = "";
    ListView trackList;
    Button detailsButton;
    private ProgressBar loadingAnimation;
    /**
     * Carries results from the info thread back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Prefix of the playlist actions and broadcasts, e.g. actionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    abstract String actionPrefix();

    abstract Class<? extends Service> playlistManager();

    abstract Intent createLoadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Downloader.DownloadCallback downloadCallback(AudioItem item);

    abstract InfoCallback infoCallback(AudioItem item);

    /** Shows the info of a track that has no local file */
    abstract Runnable noTrackInfo(AudioItem item);

    /** Says that the track's info can't be had */
    abstract Runnable trackInfoUnavailable();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Relies on AudioCacheService returning a ServiceBinder whose service is an
            // AudioCacheManager.
            audioCacheManager = (AudioCacheManager) ((ServiceBinder<?>) binder).getService();
            audioCacheManager.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheManager = null;
        }
    };

    /**
     * Lists the loaded or expanded playlist; when none is stored, expands the bundled one and
     * saves it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts the expansion. Its PLAYLIST_EXPANDED reply, like
            // PLAYLIST_LOADED, lands in the else branch, which lists currentPlaylist().
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, PlayerActivity.this, playlistManager());
                // Four parallel string arrays; the entries at the same index describe one track.
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                // Saving the expanded playlist lets the next launch load it rather than expand it
                // again.
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Clearing first makes a second broadcast replace the list instead of appending to
                // it.
                tracks.clear();
                tracks.addAll(currentPlaylist().tracks);
                List<String> titles = new ArrayList<>();
                for (AudioItem track : tracks) {
                    titles.add(track.title);
                }
                // Titles are in the order of tracks, so a list position is also an index into
                // tracks for both click listeners.
                trackList.setAdapter(new ArrayAdapter<>(PlayerActivity.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = (ListView) findViewById(R.id.track_list);
        detailsButton = (Button) findViewById(R.id.details_button);
        loadingAnimation = (ProgressBar) findViewById(R.id.loading_animation);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DIALOG_INFO);
            }
        });
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = tracks.get(position);
                // Taps made before the cache binding connects are ignored.
                if (audioCacheManager != null) {
                    new Downloader(PlayerActivity.this, audioCacheManager).download(item, downloadCallback(item));
                }
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.get(position));
                // Returning true consumes the long press so no ordinary click, and thus no
                // download, follows.
                return true;
            }
        });

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so that its reply broadcast cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());

        Intent cache = new Intent("com.meltemex.AudioCache.action.START", null, this, AudioCacheService.class);
        // Both started and bound: the start keeps the service running past unbindService, and the
        // bind supplies audioCacheManager.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Opens dialog 3 and the loading animation, then reads the track's info off the main thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // The loading dialog and animation appear on every path. stopAnimation is the counterpart
        // that hides the bar.
        showDialog(DIALOG_LOADING);
        loadingAnimation.setVisibility(View.VISIBLE);
        final String path = localFiles.get(item.file);
        if (path == null) {
            // Posted rather than run directly, so the callback runs after this method returns, as
            // it does on the thread path.
            handler.post(noTrackInfo(item));
            return;
        }
        // The callback is created on the main thread before the worker starts.
        final InfoCallback callback = infoCallback(item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    handler.post(trackInfoUnavailable());
                }
            }
        }).start();
    }

    void stopAnimation() {
        loadingAnimation.setVisibility(View.GONE);
    }

    /**
     * Keeps the local file of a downloaded track; for a failed download, shows the message that
     * the callback kept.
     */
    void recordDownload(AudioItem item, DownloadResult result, String errorMessage) {
        if (result.success) {
            localFiles.put(item.file, result.path);
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** The title in bold, then each line that is not empty */
    static String infoHtml(String title, String... lines) {
        // Escaping keeps markup in the tags from being rendered. For example, infoHtml("A & B",
        // "Artist", "", null) gives "<b>A &amp; B</b><br/>Artist".
        StringBuilder html = new StringBuilder("<b>").append(TextUtils.htmlEncode(title)).append("</b>");
        for (String line : lines) {
            if (line != null && line.length() > 0) html.append("<br/>").append(TextUtils.htmlEncode(line));
        }
        return html.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            loading.setIndeterminate(true);
            return loading;
        }
        if (id == DIALOG_INFO) {
            // Created once with an empty message so that the message view exists; onPrepareDialog
            // then replaces the text each time the dialog is shown.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Html.fromHtml turns the <b> and <br/> from infoHtml into bold text and line breaks.
        if (id == DIALOG_INFO) ((AlertDialog) dialog).setMessage(Html.fromHtml(infoDialogHtml));
    }
}
