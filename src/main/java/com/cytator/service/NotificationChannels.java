/*
 * Wraps the NotificationChannel constructor so MusicService reaches the API 26 class only after
 * its own version check.
 */
package com.cytator.service;

import android.app.NotificationChannel;

/**
 * 创建 {@link NotificationChannel} 的小工具（仅在 API 26+ 调用）。
 */
public final class NotificationChannels {

    private NotificationChannels() {}

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
