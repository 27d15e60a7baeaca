/*
 * Holds two constant durations of 86,400 seconds each.
 */
package com.draviria.publish;

public class PubConfig {

    public static final long NOTIFICATION_REFRESH_WINDOW = 24 * 60 * 60; // 24 hours

    public static final long NOTIFICATIONS_DELAY = 24 * 60 * 60; // 24 hours
}
