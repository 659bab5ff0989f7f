/*
 * Inflates one song row, fills its name, subtitle and cover, and wires three click targets: the
 * row plays the given list from the given position, the download icon hands the song to
 * Downloader, and the more icon opens Ui.songMenu for the Activity behind the row's context.
 */
package com.cytator.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytator.R;
import com.cytator.download.Downloader;
import com.cytator.model.Song;
import com.cytator.player.PlayerManager;

import java.util.List;

/**
 * 歌曲行视图构造：封面图、歌名、副标题、下载、更多操作。
 */
public final class SongRow {

    /** 把一首 Song 渲染成一行视图，点击播放 songs 列表中的第 index 首 */
    public static View build(ViewGroup parent, Song s, int index, List<Song> songs) {
        // attachToRoot is false, so the caller must add the returned view to parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);
        ImageView cover = v.findViewById(R.id.song_cover);
        TextView name = v.findViewById(R.id.song_name);
        TextView sub = v.findViewById(R.id.song_sub);
        ImageView download = v.findViewById(R.id.song_download);
        ImageView more = v.findViewById(R.id.song_more);

        name.setText(s.name);
        sub.setText(s.subtitle());
        // Img.load shows the placeholder now and fills the cover later from a background thread.
        Img.load(cover, s.cover, R.drawable.ic_music);

        // 点击整行 = 播放 songs 中的第 index 首
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                PlayerManager pm = PlayerManager.get();
                // Does nothing if PlayerManager.get returns null.
                if (pm != null) pm.play(songs, index);
            }
        });
        // 点下载图标 = 下载该歌曲
        download.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { Downloader.download(x.getContext(), s); }
        });
        // 点"更多"= 弹出 下载/下一首/信息 菜单
        more.setOnClickListener(new View.OnClickListener() {
            // activityOf can return null, and songMenu then shows no menu.
            @Override public void onClick(View x) { Ui.songMenu(Ui.activityOf(x.getContext()), s); }
        });
        return v;
    }
}
