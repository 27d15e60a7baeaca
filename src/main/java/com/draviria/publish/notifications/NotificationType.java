/*
 * Lists the notification kinds carried in alarm intents and converts them to and from lowercase
 * names. It pins every GAME_REMINDER alarm to id 1, so a new reminder replaces the previous one.
 */
package com.draviria.publish.notifications;

import com.draviria.publish.Utility;

public enum NotificationType {

	GAME_REMINDER,
	GAME_PLAY;
	
	public static final int GAME_REMINDER_NOTIFICATION_ID = 1;
	
	public static int getAlarmIndex(NotificationType type, int defaultValue){
		int alarmIndex = defaultValue;
        if (type.equals(GAME_REMINDER)) {
            alarmIndex = GAME_REMINDER_NOTIFICATION_ID;
        }
        return alarmIndex;
	}
	
	public String getName() {
		return Utility.toLowerCase(this.name());
	}
	
	public static NotificationType getValue(String name) {
		return NotificationType.valueOf(Utility.toUpperCase(name));
	}
}
