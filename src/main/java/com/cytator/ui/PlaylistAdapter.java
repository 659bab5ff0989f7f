/*
 * Binds playlist cards (cover, name, song count) into a RecyclerView and reports taps through a
 * Listener supplied at construction.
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
import com.cytator.model.Playlist;
import com.cytator.util.Img;

import java.util.ArrayList;
import java.util.List;

/** 歌单卡片：封面 + 歌单名 + 首数。 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.VH> {

    public interface Listener { void onOpen(Playlist p); }

    private final List<Playlist> data = new ArrayList<>();
    private final Listener listener;

    public PlaylistAdapter(Listener l) { listener = l; }

    /**
     * Replaces the whole list, and null clears it. The full notifyDataSetChanged rebinds every
     * visible row.
     */
    public void submit(List<Playlist> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_playlist, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int i) {
        Playlist it = data.get(i);
        h.name.setText(it.name);
        h.count.setText(it.count + "首");
        Img.load(h.cover, it.cover, R.drawable.ic_music);
        // The click handler captures the playlist bound at this position. A null listener makes
        // taps do nothing.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(it); });
    }

    @Override public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        /**
         * Holds the looked-up views so binding does not search the layout again for every row.
         */
        final ImageView cover; final TextView name, count;
        VH(@NonNull View v) { super(v);
            cover = v.findViewById(R.id.pl_cover);
            name  = v.findViewById(R.id.pl_name);
            count = v.findViewById(R.id.pl_count);
        }
    }
}
