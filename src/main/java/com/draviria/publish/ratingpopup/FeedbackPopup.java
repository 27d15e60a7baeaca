/*
 * Shows a feedback popup as its own window, with a title, a close button and two option buttons:
 * one opens an email client, the other opens an FAQ page. Call arePopupAssetsReady first: it loads
 * the downloaded images into the views and sets the static ready flag, or asks the downloader to
 * update. displayPopup then builds the layout on the handler's thread, fills in text from game
 * preferences and logs the show event. Every exit path logs a close event, removes the window,
 * unbinds drawables and notifies the iPopupAction, so setPopupAction must be called before any
 * exit.
 */
package com.draviria.publish.ratingpopup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.publish.Aggregator;
import com.draviria.publish.AssetsAsyncDownloader;
import com.draviria.publish.Config;
import com.draviria.publish.IAssetsView;
import com.draviria.publish.IPopup;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.Utility;
import com.draviria.publish.events.EventManager;
import com.draviria.publish.events.InternalEvent;

import java.util.Locale;

/**
 * 
 * This class is responsible for creating feedback popup layout to show to the
 * user
 * 
 */
public class FeedbackPopup extends RatingInitializer implements IPopup,IAssetsView {

	/**
	 * The array below is sized from this value when the field is set, so changing the count also
	 * needs a matching listener and asset for each extra button.
	 */
	private int optionButtonCount = 2;
	private Button[] optionButtons = new Button[optionButtonCount];
	private Button closeButton;
	private TextView titleView;
	private RelativeLayout rl;
	private iPopupAction popupAction;
	private Context context;
	private iRatingPopupConfig ratingConfig;
	
	private AssetsAsyncDownloader assetsDownloadHelper; 
	/**
	 * Static, so all instances share one flag; each constructor resets it to false, and
	 * assignBitmapsAfterDownload sets it true again.
	 */
	private static boolean areAssetsReady;
	
	/**
	 * Static and set on every initLayout call, then read by initTitle and initOptionButtons in the
	 * same pass.
	 */
	private static boolean isPortrait;
	private Handler viewHandler;
	private final String TAG = FeedbackPopup.class.getSimpleName().toUpperCase(Locale.ENGLISH);
	
	public FeedbackPopup(Context context, iRatingPopupConfig ratingConfig) {
		super(context);
		this.context = context;
		this.ratingConfig = ratingConfig;
		// The views are created once here and reused by every initLayout call, which only clears
		// and re-adds them.
		rl = new RelativeLayout(this.context);
		titleView = new TextView(this.context);
		for (int i = 0; i < optionButtonCount; i++) {
			optionButtons[i] = new Button(context);
		}
		closeButton = new Button(context);
		// A no-argument Handler binds to the looper of the constructing thread, so the work
		// displayPopup posts runs on that thread, and that thread needs a looper.
		viewHandler = new Handler();
		areAssetsReady = false;
		assetsDownloadHelper = new AssetsAsyncDownloader(viewHandler,ASSET_LIST,this); 
	}
	@Override
	public void destroy(){
        View[] viewToUnbind = {titleView, closeButton, rl};
        for (View v: viewToUnbind){
        	Utility.unbindDrawables(v);
        }
        for (View v: optionButtons){
        	Utility.unbindDrawables(v);
        }
	}
	
	/** Sets listeners that need to be triggered from this popup */
	public void setPopupAction(iPopupAction popupAction) {
		this.popupAction = popupAction;
	}

	@Override
	public void initLayout() {
		try {
			// Clears the old children so that a repeated initLayout does not add the title and
			// buttons twice.
			if (rl != null) {
				rl.removeAllViews();
			}

			// Detaches rl from this layout, because addView(rl) below throws if rl still has a
			// parent.
			if (rl.getParent() != null) {
				this.removeAllViews();
			}

			// Removes an earlier window for this view first, since WindowManager.addView rejects a
			// view that is already added.
			if (this.getParent() != null) {
				this.removeFromWindowManager();
			}

			String orientation = Aggregator.getAppOrientationAtRuntime();
			if (Config.DEBUG)
				Log.d(TAG,"FeedbackPopupLayout:: Orientation obtained at runtime for feedback popup is: " + orientation);

			// A null orientation throws here; the catch below passes it on and the layout is not
			// built.
			if (orientation.equals("landscape")) {
				isPortrait = false;
			} else {
				isPortrait = true;
			}

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.setLayoutParams(rlp);

			initCloseButton();
			initTitle();
			initOptionButtons();

			rl.addView(titleView);
			rl.addView(closeButton);
			for (int i = 0; i < optionButtonCount; i++) {
				rl.addView(optionButtons[i]);
			}

			this.addView(rl);
			/* Setting the background for the dialog box */
			this.setBackgroundColor(Color.TRANSPARENT);
			// setBackgroundColor leaves a color drawable in place, and its alpha is set to 220 out
			// of 255.
			this.getBackground().setAlpha(220);
			// The window is added while hidden; addContentToLayout makes it visible once the text
			// is set.
			this.setVisibility(RelativeLayout.GONE);
			this.addToWindow();
		} catch (Exception e) {
			if (Config.DEBUG) {
				Log.d(TAG, "Exception occurred while creating layout for five star popup");
				e.printStackTrace();
			}
			// displayPopup then reports the error instead of a popup that is not on screen.
			throw new RuntimeException(e);
		}
	}

	/** Adds this popup to the window manager, centered */
	private void addToWindow() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// FLAG_NOT_FOCUSABLE keeps key input focus away from this window, and FLAG_NOT_TOUCH_MODAL
		// passes touches outside it to the windows behind. FLAG_WATCH_OUTSIDE_TOUCH still reports
		// those outside touches to it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		wm.addView(this, params);
	}
	
	private int getPx(int dp) {
		// Converts density-independent pixels with Utility and truncates the result to an int.
		return (int) Utility.dpToPxNew(this.context, dp);
	}
	
	/** Creates the title view and sets parameters for the same */
	private void initTitle(){
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		if (isPortrait) { // portrait mode
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
		} else { // landscape mode
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
		}
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (isPortrait) { // portrait mode
			lpTitle.topMargin = getPx(10);
		} else { // landscape mode
			lpTitle.topMargin = getPx(5);
		}
		lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleView.setLayoutParams(lpTitle);
		// The option buttons are placed with BELOW this id, so it must be set before
		// initOptionButtons runs, as initLayout does.
		titleView.setId(1);
	}
	private void initCloseButton(){
		RelativeLayout.LayoutParams lpCloseBtn = new RelativeLayout.LayoutParams(getPx(42), getPx(42));
		lpCloseBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(lpCloseBtn);
		// Fixed ids let the RelativeLayout rules refer to these views. The option buttons use 11
		// and up, so the ids do not clash.
		closeButton.setId(2);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// exit() passes -1, so the close event is logged with no option text. Rewards
					// and the config callback come after the window is removed.
					exit();
					RatingPopup.checkAndGiveRewards(context, ratingConfig);
					if(Config.DEBUG){
						Log.d(TAG, "Close Button Clicked, feedback popup");
					}
					ratingConfig.feedbackPopupClosed();
				}catch(Exception e){
					if(Config.DEBUG){
						e.printStackTrace();
					}
					// Failures are logged as events and not rethrown, so a click never crashes the
					// caller.
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}
	private void initOptionButtons(){
		for (int i = 0; i < optionButtonCount; i++) {
			RelativeLayout.LayoutParams lpOptionBtn = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpOptionBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpOptionBtn.topMargin = isPortrait ? getPx(10) : getPx(5);
			// Stacks the buttons: button 0 sits below the title and button 1 below button 0, each
			// with a 10 dp margin in portrait or 5 dp in landscape.
			if (i == 0) {
				lpOptionBtn.addRule(RelativeLayout.BELOW, titleView.getId());
			} else {
				lpOptionBtn.addRule(RelativeLayout.BELOW,
						optionButtons[i - 1].getId());
			}
			optionButtons[i].setLayoutParams(lpOptionBtn);
			optionButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, isPortrait ? 24 : 20);
			optionButtons[i].setTypeface(Typeface.DEFAULT_BOLD);
			optionButtons[i].setTextColor(Color.WHITE);
			// Gives ids 11 and 12, which the BELOW rule for the next button reads.
			optionButtons[i].setId(11 + i);
		}
		optionButtons[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subject is the game tag, then ": ", then the button's current text, and the
				// body is empty; exit(0) logs "send_email".
				Utility.launchEmailClient(context, "feedback@studio.example", 
						KiwiPreferences.getGametag()+": "+optionButtons[0].getText().toString(),"");
				FeedbackPopup.this.exit(0);
			}
		});
		optionButtons[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL comes from a preference with a default; exit(1) then logs "goto_faq".
				Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FeedbackPopup.getFaqUrl()));
				context.startActivity(faqIntent);
				FeedbackPopup.this.exit(1);
			}
		});
	}
	@Override
	public void displayPopup(){
        // Readiness is not checked here; this only reads the flag that arePopupAssetsReady set.
        if (areAssetsReady){
        	// hasCustomView returns false, so this branch runs whenever the assets are ready.
        	if(!this.hasCustomView()){
        		viewHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				try {
        					// Any exception from layout, content or callbacks reaches this catch,
        					// which reports feedbackPopupError in place of a popup.
        					initLayout();
        					addContentToLayout();
        					logShowEvent();
        					ratingConfig.feedbackPopupDisplayed();
        				} catch (Exception e) {
        					if (Config.DEBUG) {
        						e.printStackTrace();
        					}
        					EventManager.logExceptionEvent(e, false, 0);
        					ratingConfig.feedbackPopupError("Something went wrong.");
        				}
        			}
        		});
        	}
        }else{
        	EventManager.logFiveStarFailed(0, "Assets_Not_Ready");
        	if (Config.DEBUG) {
       			Log.d(TAG, "Assets are not downloaded, hence not displaying the popup");
        	}
        }
	}
	
	@Override
	public boolean arePopupAssetsReady(){
		// Once the flag is true, later calls return it without checking the files again.
		if(areAssetsReady==false){
			if(assetsDownloadHelper.areAllAssetsPresent()){
				assignBitmapsAfterDownload();
			}else{
				// When files are missing, the flag stays false for this call; a later call checks
				// again.
				assetsDownloadHelper.update();
			}
		}
		return areAssetsReady;
	}
	
	private boolean hasCustomView() {
		return false;
	}
	
	/**
	 * Sets up the UI components to be used on the dialog
	 */
	private void addContentToLayout(){
		//Title
		titleView.setText(getTitle());
		//Option buttons text
		String text = getOptionButtonText();
		try{
			for(int i = 0;i<optionButtonCount; i++){
				// Splits on every comma: the default "Report a problem,Go To Faq" gives button 0
				// "Report a problem" and button 1 "Go To Faq". If there is only one piece, index 1
				// throws, the catch ends the loop, and button 1 keeps its old text.
				optionButtons[i].setText(text.split(",")[i]);
			}
		}catch(ArrayIndexOutOfBoundsException e){
			if (Config.DEBUG) {
				e.printStackTrace();
			}
		}
		// Runs even when the split failed, so the popup still shows.
		this.setVisibility(RelativeLayout.VISIBLE);
        this.invalidate();
        
	}

	// Internal event for logging
	public void logShowEvent(){
		String eventSource = "feedback_popup";
		
		EventManager.logGenericPopupEvent(InternalEvent.GENERIC_POPUP_SHOWN.getName(), eventSource, null, null);
	}

	// Internal event for logging
	public void logCloseEvent(int option){
		String eventSource = "feedback_popup";
		
		String optionText = null;
		// Any option other than 0 or 1, such as the -1 from exit(), leaves optionText null.
		switch(option){
		case 0:
			optionText = "send_email";
			break;
		case 1:
			optionText = "goto_faq";
			break;
		}
		
		EventManager.logGenericPopupEvent(InternalEvent.GENERIC_POPUP_CLOSE.getName(), eventSource, optionText, null);
	}
	
	@Override
	public void exit() {
		exit(-1);
	}
	
	public void exit(int option) {
		// Order matters: the event is logged first, the window is removed before drawables are
		// unbound, and the listener is told last.
		logCloseEvent(option);
		removeFromWindowManager();
		destroy();
		popupAction.feedbackClosed();
	}

	@Override
	public void onBackPressed() {
		exit();
	}
	@Override
	public void removeFromWindowManager(){
		if (context != null) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			// With no parent there is nothing to remove, so a second call after exit does nothing.
			if (this.getParent() != null) {
				wm.removeView(this);
			}
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void assignBitmapsAfterDownload() {
		// Indexes follow ASSET_LIST order: 0 is background.png, 3 cross_button.png, 4
		// issue_button.png and 5 faq_button.png.
		String assets[] = ASSET_LIST.split(",");
		Bitmap mBackground = Utility.getBitMapFromFile(AssetsAsyncDownloader
				.getLocalFileName(assets[0]));	
		Bitmap mCloseBtn = Utility.getBitMapFromFile(AssetsAsyncDownloader
				.getLocalFileName(assets[3]));	
		
		Bitmap mIssueBtn = Utility.getBitMapFromFile(AssetsAsyncDownloader
				.getLocalFileName(assets[4]));	
		
		Bitmap mFaqBtn = Utility.getBitMapFromFile(AssetsAsyncDownloader
				.getLocalFileName(assets[5]));
		
		// If any of the four images fails to decode, no background is set and the popup stays not
		// ready.
		if (mBackground == null || mCloseBtn == null || mIssueBtn == null || mFaqBtn == null){
			areAssetsReady = false;
		}else{
			// setBackground exists from API 16 on; older versions use setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rl.setBackground(new BitmapDrawable(context.getResources(), mBackground));
				optionButtons[0].setBackground(new BitmapDrawable(context.getResources(), mIssueBtn));
				optionButtons[1].setBackground(new BitmapDrawable(context.getResources(), mFaqBtn));
				closeButton.setBackground(new BitmapDrawable(context.getResources(), mCloseBtn));

			} else {
				rl.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
						mBackground));

				optionButtons[0].setBackgroundDrawable(new BitmapDrawable(context.getResources(), mIssueBtn));
				optionButtons[1].setBackgroundDrawable(new BitmapDrawable(context.getResources(), mFaqBtn));
				closeButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), mCloseBtn));
			}
			areAssetsReady = true;
		}
	}
	@Override
	public boolean isPopupActive(){
		return false;
	}
	private static String getTitle(){
		return KiwiPreferences.getStringGameParam("feedback_popup_title", "Give us a feedback");
	}
	private static String getOptionButtonText(){
		return KiwiPreferences.getStringGameParam("feedback_popup_options_text", "Report a problem,Go To Faq");
	}
	private static String getFaqUrl(){
		// Unlike the title and option text, this reads a plain string preference, not a game
		// parameter.
		return KiwiPreferences.getString("feedback_popup_faq_url", "http://www.google.com");
	}
	public static void setTitle(String s){
		KiwiPreferences.setString("feedback_popup_title", s);
	}
	public static void setOptionButtonText(String s){
		// Stores a comma-separated string whose first piece labels the email button and whose
		// second piece labels the FAQ button.
		KiwiPreferences.setString("feedback_popup_options_text", s);
	}
}
