package com.draviria.publish.events;

import com.draviria.publish.Utility;

/**
 * Events the SDK logs itself.
 */
public enum InternalEvent implements KiwiEvent {
	LEVEL_UP,
	APP_INSTALL,
	NOTIFICATION_FIRED,
	GENERIC_POPUP_SHOWN,
	GENERIC_POPUP_CLOSE,
	CREDIT_RESOURCE;

	/**
	 * The lower-case name, e.g. "level_up".
	 */
	public String getName() {
		return Utility.toLowerCase(this.name());
	}
}
