/*
 * Fills the rows from the screen's shared playlist and a CacheSnapshot. onCreateViewHolder
 * inflates the given row layout, and onBindViewHolder reads the item, the current index and
 * playbackState from the playlist, and the download state and saved position from the cache.
 * Replacing either source redraws every row. Rows hand their adapter position back to the screen's
 * listeners, and that position equals the playlist index.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a list screen, one per episode of its playlist: title, date and duration, the
 * download state and saved position from the cache, and the play state of the current track.
 * A click opens the episode; a long press asks the screen for the episode's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Row layout resource; it may leave out row_title, row_subtitle or row_status, and a missing
     * view is then null and skipped.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null, in which case the status line shows only the play state.
     */
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    /** The episode at position (the playlist's index), or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /** The cache the rows read their download state from; null stops that. */
    public void setCacheSnapshot(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist gives an empty list rather than an error.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Only the current row gets a play state and a bold title.
        boolean current = playlist.isCurrentIndex(position);
        setText(holder.title, TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        if (holder.title != null) {
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Each part drops out when empty: with no date the subtitle is just the duration, and with
        // neither part the subtitle is hidden.
        setText(holder.subtitle, join(formatDate(item.date),
                item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : null));
        String playState = null;
        if (current) {
            switch (playlist.playbackState) {
                case Playing:
                    playState = context.getString(R.string.status_playing);
                    break;
                case Paused:
                    playState = context.getString(R.string.status_paused);
                    break;
                case Preparing:
                    playState = context.getString(R.string.buffering);
                    break;
                // Stopped and any other state leave the play state empty.
                default:
                    break;
            }
        }
        String cacheState = null;
        if (cache != null) {
            CacheItem.CacheState state = cache.getStatus(item.uri);
            // NONE gives no label, so a track that isn't cached shows nothing here.
            if (state != null && state != CacheItem.CacheState.NONE) {
                cacheState = state.getLabel(context);
            }
            int progress = cache.getProgress(item.uri);
            // A saved position of 0 or less isn't shown; otherwise it follows the cache label.
            if (progress > 0) {
                cacheState = join(cacheState, TimeFormatter.formatMillis(progress));
            }
        }
        setText(holder.status, join(playState, cacheState));
    }

    private String formatDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // A date that DateParser can't read is shown as raw text rather than dropped.
        Date date = DateParser.parse(text);
        if (date == null) {
            return text;
        }
        // Relative to the moment of binding, so the text changes only when the row is bound again.
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    /**
     * Adds " · " only when both parts are non-empty: "Playing" and null give "Playing", and two
     * empty parts give the second one, which may be null.
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + " · " + second;
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // Empty text hides the view, so a blank line takes no space.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is changing;
            // it is passed on without a check.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The screen builds the menu; the holder only supplies the position, which may also be
            // NO_POSITION.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
