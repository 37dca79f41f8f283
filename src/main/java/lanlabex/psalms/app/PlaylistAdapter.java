/*
 * Rows are filled in onBindViewHolder by joining two texts: a play state, which only the
 * playlist's current index can have, and a cache state, looked up by the track's uri in the bound
 * AudioCacheService. The binding follows the RecyclerView's window. Attaching the adapter adds a
 * window listener and binds at once if a window is already there, and leaving the window or the
 * RecyclerView unbinds. While bound, both the cache's status listener and a LOADED broadcast
 * receiver redraw every row. Until the service connects, every row reads its cache state as
 * CacheItem.empty().
 */
package lanlabex.psalms.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows the track's title, description, and its play and
 * cache state. A tap goes to the click listener. A long press opens the row's context menu: the
 * screen's items come from the menu listener, then this adapter adds the playback and cache
 * actions that fit the row (groups 11-19, item id = row), which the screen's
 * onContextItemSelected carries out. The cache state is read from AudioCacheService, which the
 * adapter binds while its list is on screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        /** @param position the row tapped; negative positions are to be ignored */
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Each action has its own group id, so the screen's handler can tell the actions apart by
     * group alone; these values must stay in step with that handler.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_DOWNLOADED = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_FROM_BEGINNING = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    /**
     * Set only in onServiceConnected, and cleared on disconnect or unbind; while null, cacheItem
     * falls back to CacheItem.empty().
     */
    private AudioCacheService cache;
    /**
     * Records that bindService succeeded, not that the service has connected. It keeps a second
     * bind from registering the receiver twice, and stops unbindCache from unregistering a
     * receiver that was never registered.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service only weakly, so the service is taken from it here and
            // given the listener. All rows are then redrawn, because rows bound before the
            // connection showed no cache state.
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cache.setStatusListener(statusListener);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound stays true because the binding itself remains; if the service comes back,
            // onServiceConnected runs again.
            cache = null;
        }
    };

    /** A download, cancel or delete changes a row's cache state, so the rows are redrawn. */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every row is redrawn whatever key changed, since the key is not mapped back to a
            // row.
            notifyDataSetChanged();
        }
    };

    /** A cache file loaded after the cache was bound holds the states of other downloads. */
    private final BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /** The cache is bound while the list is in a window, and let go when the window goes. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            bindCache();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            unbindCache();
        }
    };

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's track, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, which is 0 without a playlist, so
        // item and playlist are non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        show(holder.description, item.description);
        String playState = playStateText(position);
        String cacheState = cacheStateText(cacheItem(item));
        // "Playing" and "Downloaded" give "Playing · Downloaded"; if one text is empty the other
        // stands alone, and if both are empty the state view is hidden.
        show(holder.state, playState.isEmpty() || cacheState.isEmpty()
                ? playState + cacheState : playState + " · " + cacheState);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // If the list already has a window, onViewAttachedToWindow will not fire for this attach,
        // so the cache is bound now.
        if (recyclerView.getWindowToken() != null) {
            bindCache();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unbinding here too keeps the service connection and receiver from outliving the
        // adapter's use in this list.
        unbindCache();
    }

    private void bindCache() {
        if (cacheBound) {
            return;
        }
        // BIND_AUTO_CREATE starts the service if it is not running. On false nothing is
        // registered, and the next attach tries again.
        cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        if (cacheBound) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts sent by other apps
            // from reaching the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(loadedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(loadedReceiver, filter);
            }
        }
    }

    private void unbindCache() {
        if (cacheBound) {
            if (cache != null) {
                // The listener is removed first, so the service stops calling into this adapter
                // once it is unbound.
                cache.setStatusListener(null);
            }
            context.unbindService(cacheConnection);
            context.unregisterReceiver(loadedReceiver);
            cacheBound = false;
            cache = null;
        }
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // A null or empty text hides the view, so it takes no room in the row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The player's state on the current row; Stopped on every other row. */
    private AudioService.PlaybackState playState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    }

    private CacheItem cacheItem(AudioItem item) {
        return cache != null && item.uri != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private String playStateText(int position) {
        // Stopped, and any other state, gives an empty text, so such rows show only their cache
        // state.
        switch (playState(position)) {
            case Preparing:
                return context.getString(R.string.track_state_preparing);
            case Playing:
                return context.getString(R.string.track_state_playing);
            case Paused:
                return context.getString(R.string.track_state_paused);
            default:
                return "";
        }
    }

    private String cacheStateText(CacheItem cached) {
        // A queued or running download is shown ahead of the downloaded flag.
        if (cached.state == CacheItem.CacheState.QUEUED) {
            return context.getString(R.string.track_cache_queued);
        }
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            return context.getString(R.string.track_cache_downloading);
        }
        return cached.downloaded ? context.getString(R.string.track_cache_downloaded) : "";
    }

    /** Adds the playback and cache actions that fit the row's play and cache state. */
    private void addPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        AudioService.PlaybackState state = playState(position);
        boolean playing = state == AudioService.PlaybackState.Playing;
        boolean paused = state == AudioService.PlaybackState.Paused;
        // A queued download counts as underway, so it gets Cancel and no second Download.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED
                || cached.state == CacheItem.CacheState.DOWNLOADING;
        // Download is offered only for a downloadable, non-live track with no copy and no download
        // underway.
        if (item.isDownloadable() && !item.type.isLive() && !cached.downloaded && !downloading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A stopped row with a copy gets Play downloaded in place of Play. Preparing gets neither
        // item. For example, a paused row with a copy gets Resume, Stop and From beginning, but no
        // Delete.
        if (state == AudioService.PlaybackState.Stopped && cached.downloaded) {
            menu.add(GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
        } else if (state == AudioService.PlaybackState.Stopped || paused) {
            menu.add(GROUP_PLAY, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop is added for Preparing, Playing and Paused.
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if ((playing || paused) && !item.type.isLive()) {
            menu.add(GROUP_FROM_BEGINNING, position, 0, R.string.audio_context_menu_from_beginning);
        }
        // A copy the player may have open is not deleted.
        if (state == AudioService.PlaybackState.Stopped && cached.downloaded) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Wires each row's tap and long press to this adapter's listeners and menu items.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's position is
            // unknown, which is why the listener is told to ignore negatives.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added first, so the playback and cache items follow them in
            // the menu.
            menuListener.onCreateTrackContextMenu(menu, position);
            addPlaybackItems(menu, position);
        }
    }
}
