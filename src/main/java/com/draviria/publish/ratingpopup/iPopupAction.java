/*
 * Callbacks the rating popup uses to report closing and request feedback.
 */
package com.draviria.publish.ratingpopup;

import android.content.Context;

public interface iPopupAction
{
	void ratingClosed();
	void feedbackClosed();
	void shouldShowFeedback(Context context);
	
}
