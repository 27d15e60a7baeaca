/*
 * Three screen size classes, declared from smallest to largest.
 */
package com.draviria.publish;

public enum ScreenSize {
	SMALL,
	NORMAL,
	LARGE
}
