/*
 * Sets up the image helper, then the player manager, once when the application process starts.
 */
package com.cytator;

import android.app.Application;

import com.cytator.player.PlayerManager;
import com.cytator.util.Img;

public class CytatorApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Img.init(this);
        // Catching Throwable keeps a player setup failure, including errors, from stopping app
        // startup.
        try { PlayerManager.init(this); } catch (Throwable e) { /* 播放器初始化失败时忽略 */ }
    }
}
