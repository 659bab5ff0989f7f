package com.cytator.model;

import java.util.ArrayList;
import java.util.List;

/** 榜单/歌单。 */
public class Playlist {
    public long id;
    public String name = "";
    public String cover = "";
    public String desc = "";        // 榜单简介 / 更新频率
    /**
     * Parsed trackCount; playlist() replaces a value of 0 or less with songs.size().
     */
    public int count = 0;           // 歌曲数
    public List<Song> songs = new ArrayList<>();
}
