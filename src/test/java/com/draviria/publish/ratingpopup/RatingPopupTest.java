/*
 * Drives the rating popup and the feedback popup through the game activity under Robolectric. Each
 * test checks what the popups show, which Unity messages and server events follow, and which
 * activities get started. Most tests begin with startGame, then set a level with updateLevel
 * before calling showRating, because whether a popup appears depends on that level. Popups are
 * looked up among the views held by Robolectric's window manager, and buttons are then picked out
 * of a popup's view tree by their label. The last test calls checkEligibility directly on
 * preference values and never starts the game.
 */
package com.draviria.publish.ratingpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviria.publish.Config;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.KiwiSdk;
import com.draviria.publish.SdkTestBase;
import com.draviria.publish.Utility;
import com.draviria.publish.AssetsAsyncDownloader;
import com.draviria.publish.unityplugin.KiwiSdkActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The rating and feedback popups, shown from KiwiSdkActivity after a sync with the stand-in server. */
public class RatingPopupTest extends SdkTestBase {

	/**
	 * Set only by startGame. shown reads this activity's window service, so any test that calls
	 * shown must run startGame first.
	 */
	private KiwiSdkActivity game;

	/**
	 * The order is server, launch, sync wait, then texts. These three strings are the ones the
	 * first test expects to find in the popup, and "Rate" is the label rateAtLevel clicks.
	 */
	private void startGame() throws Exception {
		startServer();
		game = launch();
		awaitSync();
		KiwiSdkActivity.setRatingPopupTexts("Enjoying it?", "Give us stars.", "Rate");
	}

	/**
	 * Returns the first visible view of the class among those added through the window manager, or
	 * null. A popup that is attached but not VISIBLE counts as not shown, so the checks for a
	 * closed popup pass whether it was removed or only hidden.
	 */
	private <T extends View> T shown(Class<T> popupClass) {
		// Shadow.extract gives the Robolectric shadow of the window service, whose getViews lists
		// every view added through it.
		ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (popupClass.isInstance(view) && view.getVisibility() == View.VISIBLE) return popupClass.cast(view);
		}
		return null;
	}

	/**
	 * Walks the tree depth-first and adds a view before its children, so results come in tree
	 * order. Subclasses match too: because Button extends TextView, a search for TextView also
	 * collects every button.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static List<String> texts(View popup) {
		List<String> texts = new ArrayList<String>();
		// Button labels land in this list because Button is a TextView, which is how the
		// containsAll check below finds "Rate" alongside the two texts.
		for (TextView view : find(popup, TextView.class, new ArrayList<TextView>())) texts.add(view.getText().toString());
		return texts;
	}

	private static Button button(View popup, String text) {
		for (Button button : find(popup, Button.class, new ArrayList<Button>())) {
			if (button.getText().toString().equals(text)) return button;
		}
		// The failure message lists every text in the popup, so a wrong label shows which labels
		// were actually there.
		throw new AssertionError("no button " + text + " in " + texts(popup));
	}

	/** Shows the rating popup at this level, and rates it with the ok button. */
	private void rateAtLevel(int level, float stars) throws Exception {
		// The level must be one at which the popup appears, or the await below fails.
		KiwiSdkActivity.updateLevel(level);
		game.showRating("KiwiSDKObject");
		await("the rating popup", () -> shown(RatingPopup.class) != null);
		RatingPopup popup = shown(RatingPopup.class);
		// Sets the stars on the first RatingBar in tree order.
		find(popup, RatingBar.class, new ArrayList<RatingBar>()).get(0).setRating(stars);
		button(popup, "Rate").performClick();
		// Waits until no visible RatingPopup remains, so a later shown(RatingPopup.class) cannot
		// return this same popup.
		await("the popup's close", () -> shown(RatingPopup.class) == null);
	}

	@Test
	public void showRatingShowsThePopupWithItsTextsAtAnEligibleLevelOnly() throws Exception {
		startGame();
		KiwiSdkActivity.updateLevel(2);
		game.showRating("KiwiSDKObject");
		// Level 2 is expected to show nothing, so there is nothing to await; the main looper is
		// drained with idle and only then is the absence checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(RatingPopup.class));

		KiwiSdkActivity.updateLevel(3);
		game.showRating("KiwiSDKObject");
		await("the rating popup", () -> shown(RatingPopup.class) != null);
		assertTrue(texts(shown(RatingPopup.class)).containsAll(java.util.Arrays.asList("Enjoying it?", "Give us stars.", "Rate")));
		// The expected string joins, with commas, the game object passed to showRating, the method
		// and the event name.
		assertTrue(unityMessages().contains("KiwiSDKObject,onKiwiSdkEvent,rateAppPopupDisplayed"));
		await("the shown event", () -> server.events("generic_popup_shown").size() == 1);
	}

	@Test
	public void withTheArtMissingThePopupIsNotShownAndTheFailureIsLogged() throws Exception {
		startGame();
		// ASSETS holds comma-separated asset names; each one is mapped to its local file under the
		// root dir and deleted.
		for (String asset : ASSETS.split(",")) {
			new File(Utility.getRootDir(), AssetsAsyncDownloader.getLocalFileName(asset)).delete();
		}
		// With the files gone and external storage reported as removed, the show is expected to
		// fail with reason Assets_Not_Ready and to leave no popup on screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		KiwiSdkActivity.updateLevel(3);
		game.showRating("KiwiSDKObject");
		await("the failure event", () -> server.events("five_star_failed").size() == 1);
		assertEquals("Assets_Not_Ready", server.events("five_star_failed").get(0).get("reason"));
		assertNull(shown(RatingPopup.class));
	}

	@Test
	public void theArtDownloaderSeesArtOnDiskAndCallsItsViewBackOnceMissingArtIsDownloaded() throws Exception {
		startGame();
		Handler main = new Handler(Looper.getMainLooper());
		// Right after the sync, all art is expected to be on disk already.
		assertTrue(new AssetsAsyncDownloader(main, ASSETS).areAllAssetsPresent());
		// Deleting only rewards.png leaves exactly one asset missing, which the second downloader
		// must fetch before it calls back.
		new File(Utility.getRootDir(), AssetsAsyncDownloader.getLocalFileName("rewards.png")).delete();
		// A one-element array lets the lambda set the flag, since a lambda can capture only
		// effectively final locals.
		boolean[] calledBack = { false };
		new AssetsAsyncDownloader(main, ASSETS, () -> calledBack[0] = true);
		await("the view's callback", () -> calledBack[0]);
		assertTrue(artCached());
	}

	@Test
	public void aHighRatingOpensTheStoreAndRewardsOnceAtTheNextResume() throws Exception {
		startGame();
		Intent store = new Intent(Intent.ACTION_VIEW, Config.getMarketUrl());
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.store.app";
		storeApp.activityInfo.name = "StoreActivity";
		// Robolectric's package manager resolves only the intents it is given, so the market VIEW
		// intent is given a store activity to resolve to.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, storeApp);

		// Four stars counts as high here: it leads to the store, while two stars in the next test
		// lead to the feedback popup.
		rateAtLevel(3, 4f);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=com.draviria.publish", started.getDataString());
		assertEquals("USER_HAS_RATED", KiwiPreferences.getString("rated_internal_app_key"));

		// Two pause and resume cycles still yield exactly one giveRewards message, so a later
		// resume does not repeat the reward.
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(1, unityMessages().stream().filter(m -> m.equals("KiwiSDKObject,onKiwiSdkEvent,giveRewards : coins_50")).count());
		await("the credit event", () -> server.events("credit_resource").size() == 1);
		// The amount "50" matches the coins_50 in the Unity message.
		assertEquals("50", server.events("credit_resource").get(0).get("reward_amount"));
	}

	@Test
	public void aLowRatingOpensTheFeedbackPopupWhoseButtonsMailOpenTheFaqAndClose() throws Exception {
		startGame();
		rateAtLevel(3, 2f);
		await("the feedback popup", () -> shown(FeedbackPopup.class) != null);
		assertTrue(unityMessages().contains("KiwiSDKObject,onKiwiSdkEvent,feedbackPopupDisplayed"));
		button(shown(FeedbackPopup.class), "Report a problem").performClick();
		// "Report a problem" starts a chooser, and the popup is gone right after the click.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
		assertNull(shown(FeedbackPopup.class));

		// Each round rates again with two stars at a new level, so each reaches the feedback popup
		// from a fresh rating popup.
		rateAtLevel(10, 2f);
		await("the feedback popup", () -> shown(FeedbackPopup.class) != null);
		button(shown(FeedbackPopup.class), "Go To Faq").performClick();
		assertEquals("http://live.server.example/g55/faq", shadowOf(game).getNextStartedActivity().getDataString());

		rateAtLevel(20, 2f);
		await("the feedback popup", () -> shown(FeedbackPopup.class) != null);
		// Clicks the first Button in tree order without matching a label. The checks after it
		// expect the popup closed and feedbackPopupClosed sent.
		find(shown(FeedbackPopup.class), Button.class, new ArrayList<Button>()).get(0).performClick();
		assertNull(shown(FeedbackPopup.class));
		assertTrue(unityMessages().contains("KiwiSDKObject,onKiwiSdkEvent,feedbackPopupClosed"));
	}

	@Test
	public void backClosesAPopupOnScreenAndIsConsumedButAfterAShowRatingThatShowedNothingFinishes() throws Exception {
		startGame();
		KiwiSdkActivity.updateLevel(3);
		game.showRating("KiwiSDKObject");
		await("the rating popup", () -> shown(RatingPopup.class) != null);
		game.onBackPressed();
		assertNull(shown(RatingPopup.class));
		// Back while a popup shows closes it and is consumed, so the activity keeps running.
		assertFalse(game.isFinishing());
		await("the close event", () -> server.events("generic_popup_close").size() == 1);

		// Level 4 shows nothing in this setup, so this back press falls through and finishes the
		// activity.
		KiwiSdkActivity.updateLevel(4);
		game.showRating("KiwiSDKObject");
		game.onBackPressed();
		assertTrue(game.isFinishing());
		// A later event is awaited first, so the close count is read only after the events sent
		// before it have had time to arrive. A count still at 1 means the second back press sent
		// no close event.
		game.logEvent(SHOP_OPENED, coins("1"));
		await("the event", () -> server.events("shop_opened").size() == 1);
		assertEquals(1, server.events("generic_popup_close").size());
	}

	@Test
	public void aStartAfterAStopOfOverFiveSecondsKeepsTheContextForThePopupAndOrientation() throws Exception {
		startGame();
		controller.pause().stop();
		// Six seconds while stopped exceeds the five seconds the test's name refers to, before the
		// activity is restarted and the popup is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		controller.restart().start().resume();
		KiwiSdk.onOrientationChange();
		KiwiSdkActivity.updateLevel(3);
		game.showRating("KiwiSDKObject");
		await("the rating popup", () -> shown(RatingPopup.class) != null);
	}

	@Test
	public void eligibilityFollowsForceLevelsStartLevelRecurringStepRatingAndLevelIds() {
		// Worked cases with start level 3, recurring step 4, force levels 10 and 20, and level ids
		// boss_1 and boss_2.
		KiwiPreferences.setString("rate_app_popup_start_level", "3");
		KiwiPreferences.setString("rate_app_popup_recurring_level", "4");
		KiwiPreferences.setString("rate_app_popup_force_levels", "10,20");
		KiwiPreferences.setString("rate_app_popup_level_ids", "boss_1,boss_2");
		// Not yet shown: level 2 is below the start level and fails, while 3, an empty id at 4,
		// and force level 10 all pass.
		assertFalse(RatingPopup.checkEligibility(2, null));
		assertTrue(RatingPopup.checkEligibility(3, null));
		assertTrue(RatingPopup.checkEligibility(4, ""));
		assertTrue(RatingPopup.checkEligibility(10, null));
		// A listed id passes even at level 2, below the start level, while the unlisted id boss_3
		// fails even at level 3.
		assertTrue(RatingPopup.checkEligibility(2, "boss_2"));
		assertFalse(RatingPopup.checkEligibility(3, "boss_3"));

		// Once shown, 5 fails while 7 and 11 pass, which fits steps of 4 from 3 (3+4=7, 7+4=11).
		KiwiPreferences.setString("rated_internal_app_key", "SHOWN_ATLEAST_ONCE");
		assertFalse(RatingPopup.checkEligibility(5, null));
		assertTrue(RatingPopup.checkEligibility(7, null));
		assertTrue(RatingPopup.checkEligibility(11, null));

		// After a rating, the step level 7 and the listed id boss_1 both fail, while force level
		// 20 still passes.
		KiwiPreferences.setString("rated_internal_app_key", "USER_HAS_RATED");
		assertFalse(RatingPopup.checkEligibility(7, null));
		assertTrue(RatingPopup.checkEligibility(20, null));
		assertFalse(RatingPopup.checkEligibility(2, "boss_1"));
	}
}
