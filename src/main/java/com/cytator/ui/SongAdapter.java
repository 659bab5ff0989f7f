/*
 * Backs a RecyclerView of songs with one list that submit replaces wholesale before redrawing
 * every row. Each bind wires the row tap to the Listener, the download button to Downloader and
 * the more button to the song menu. items() returns this live list, so a caller holding it sees
 * later submits.
 */
package com.cytator.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.R;
import com.cytator.download.Downloader;
import com.cytator.model.Song;
import com.cytator.util.Img;
import com.cytator.util.Ui;

import java.util.ArrayList;
import java.util.List;

/** 通用单曲适配器：点击播放，支持下载与更多菜单。 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.VH> {
    public interface Listener { void onPlay(int pos, Song song); }

    private final List<Song> data = new ArrayList<>();
    private final Listener listener;

    public SongAdapter(Listener l) { this.listener = l; }

    /**
     * Clears and refills the backing list, treating null as empty, then redraws all rows because
     * no per-item diff is computed.
     */
    public void submit(List<Song> ss) {
        data.clear();
        if (ss != null) data.addAll(ss);
        notifyDataSetChanged();
    }

    public List<Song> items() { return data; }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_song, p, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        final Song s = data.get(pos);
        h.name.setText(s.name);
        h.sub.setText(s.subtitle());
        Img.load(h.cover, s.cover, R.drawable.ic_music);
        h.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, so it follows
            // any change to the list since the row was bound.
            if (listener != null) listener.onPlay(h.getAdapterPosition(), s);
        });
        h.download.setOnClickListener(v -> Downloader.download(v.getContext(), s));
        h.more.setOnClickListener(v -> Ui.songMenu(Ui.activityOf(v.getContext()), s));
    }

    @Override public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per inflated row and reused on every rebind.
         */
        final ImageView cover; final TextView name, sub; final ImageView download, more;
        VH(View v) {
            super(v);
            cover = v.findViewById(R.id.song_cover);
            name = v.findViewById(R.id.song_name);
            sub = v.findViewById(R.id.song_sub);
            download = v.findViewById(R.id.song_download);
            more = v.findViewById(R.id.song_more);
        }
    }
}
