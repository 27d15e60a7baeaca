package com.draviria.publish.unityplugin;

/**
 * Deprecated
 */
@Deprecated
public class KiwiSdkNativeActivity extends KiwiSdkActivity {
}
