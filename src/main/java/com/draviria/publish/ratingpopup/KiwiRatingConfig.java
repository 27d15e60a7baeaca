/*
 * Implements the rating popup callbacks. giveRewards only prints the reward id and quantity to
 * standard output, and every other callback does nothing, so no displayed, closed or error event
 * has any effect.
 */
package com.draviria.publish.ratingpopup;

public class KiwiRatingConfig implements iRatingPopupConfig {

	public KiwiRatingConfig() {

	}
	
	@Override
	public void giveRewards(String reward_id, int quantity) {
		System.out.println("KIWI::REWARDS. Give out "+quantity+" "+reward_id);
	}

	@Override
	public void rateAppPopupClosed() {
		// Do nothing
	}

	@Override
	public void rateAppPopupDisplayed() {
		// Do nothing		
	}

	@Override
	public void rateAppPopupError(String errorString) {
		// Do nothing
	}

	@Override
	public void feedbackPopupDisplayed() {
		// Do nothing		
	}

	@Override
	public void feedbackPopupClosed() {
		// Do nothing		
	}

	@Override
	public void feedbackPopupError(String errorString) {
		// Do nothing
	}	

}
