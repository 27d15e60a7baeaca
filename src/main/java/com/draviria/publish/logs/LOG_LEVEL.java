package com.draviria.publish.logs;

/**
 * Log compares levels by equality, so a new level has to be added to every check there.
 */
public enum LOG_LEVEL {
	LOG_LVL1,		// print all log messages
	LOG_LVL2,		// print WARNING, INFO and ERROR messages
	LOG_LVL3		// print only ERROR messages
}
