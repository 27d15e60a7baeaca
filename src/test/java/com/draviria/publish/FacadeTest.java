package com.draviria.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviria.publish.unityplugin.KiwiSdkNativeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** KiwiSdk's extras and the deprecated native activity. */
public class FacadeTest extends SdkTestBase {

	@Test
	public void clearPrefsEmptiesTheSdksPreferences() throws Exception {
		startServer();
		launch();
		awaitSync();
		KiwiSdk.clearPrefs();
		assertTrue(KiwiPreferences.getPrefs().getAll().isEmpty());
	}

	@Test
	public void onOrientationChangeUpdatesTheReportedOrientation() throws Exception {
		startServer();
		launch();
		assertEquals("portrait", Aggregator.getAppOrientation());
		// Switches the Robolectric device configuration to landscape before the SDK is asked to
		// re-read it.
		RuntimeEnvironment.setQualifiers("+land");
		KiwiSdk.onOrientationChange();
		assertEquals("landscape", Aggregator.getAppOrientation());
	}

	@Test
	public void theNativeActivityStartsTheSdkAsKiwiSdkActivityDoes() throws Exception {
		startServer();
		launch(KiwiSdkNativeActivity.class);
		awaitSync();
		assertEquals("com.draviria.publish", KiwiPreferences.getString("package_name"));
		assertEquals(1, KiwiPreferences.getInt("app_init_count_key"));
		// After one start the server holds one registered user, so its first key must be the id
		// the SDK stored.
		assertEquals(server.users.keySet().iterator().next(), KiwiPreferences.getString("user_id"));
	}
}
