/*
 * Base RelativeLayout for the rating popups that holds the comma-separated asset list. The
 * two-argument constructor also starts a download of that list, but the one-argument constructor
 * does not.
 */
package com.draviria.publish.ratingpopup;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.draviria.publish.AssetsAsyncDownloader;

public class RatingInitializer extends RelativeLayout {

	/**
	 * Subclasses split this on commas and read the pieces by position, so reordering the entries
	 * changes which image each view gets.
	 */
	public String ASSET_LIST = "background.png,ok_button.png,close_button.png,cross_button.png,issue_button.png,faq_button.png,rewards.png";
	
	public RatingInitializer(Context context) {
		super(context);	
	}
	public RatingInitializer(Context context, Handler handler) {
		super(context);	
		downloadAssets(context, handler);
	}
	
	public void downloadAssets(Context context, Handler handler){
			new AssetsAsyncDownloader(handler, ASSET_LIST);
	}
	
}
