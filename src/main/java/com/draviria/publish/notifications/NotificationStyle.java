/*
 * Style names an alarm intent may request through its notificationStyle extra.
 */
package com.draviria.publish.notifications;

public enum NotificationStyle {
	BIG_TEXT,
	BIG_PICTURE,
	INBOX,
	CUSTOM1
}
