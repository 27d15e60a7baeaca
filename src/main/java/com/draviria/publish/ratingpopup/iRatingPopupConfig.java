package com.draviria.publish.ratingpopup;

/**
 * In RatingPopup, rateAppPopupError is called only when building the shown layout throws, and
 * missing assets are only logged. giveRewards is called on resume after an accepted rating.
 */
public interface iRatingPopupConfig
 {
	 /*
	  * Given to the game to give the rewards.
	  */
	 public void giveRewards(String reward_id, int quantity);
	 
	 /*
	  * Called when Rate App Popup is Displayed, good to show event.
	  */
	 public void rateAppPopupDisplayed();
	 
	 /*
	  * Called when Rate App Popup is Closed, good to show event.
	  */
	 public void rateAppPopupClosed();
	 
	 /*
	  * Called when Rate App Popup is not show, might be caused by Assets are Not Ready or Some Exception.
	  * Used to inform Parent Client application that Rate App Popup is Not shown.
	  */
	 public void rateAppPopupError(String reason);
	 
	 /*
	  * Called when Feedback Popup is Displayed, good to show event.
	  */
	 public void feedbackPopupDisplayed();
	 
	 /*
	  * Called when Feedback Popup is Closed, good to show event.
	  */
	 public void feedbackPopupClosed();
	 
	 /*
	  * Called when Feedback Popup is not show, might be caused by Assets are Not Ready or Some Exception.
	  * Used to inform Parent Client application that Feedback is Not shown.
	  */
	 public void feedbackPopupError(String reason);
 }
