/*
 * Plugin-wide settings; DEBUG gates logging and goes to KiwiSdk.init.
 */
package com.draviria.publish.unityplugin;

public class UnityConfig {
    public static boolean DEBUG = true;
    public static final String PLUGIN_VERSION = "1.0";
}
