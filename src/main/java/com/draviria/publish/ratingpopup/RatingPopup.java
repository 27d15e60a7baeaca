/*
 * Shows an in-app rating dialog in a window of its own and lets the user pick whole stars.
 * Depending on a threshold, it then either opens the app's store page or hands off to a feedback
 * action. Static helpers decide from stored history and game parameters whether a level or level
 * id should trigger the popup, and grant a stored reward on a later resume. A caller polls
 * arePopupAssetsReady until the downloaded images are loaded, then calls displayPopup, which
 * builds the layout on the handler's thread, fills in the texts and logs the show. Every close
 * path runs exit, which logs, detaches the window, unbinds drawables and notifies the
 * iPopupAction.
 */
package com.draviria.publish.ratingpopup;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RatingPopup extends RatingInitializer implements IPopup, IAssetsView
{
	/*
	 * Internal use, should not be used outside when checking for rating popup history.
	 */
	public enum INTERNAL_POPUP_HISTORY
	{
		NOT_SHOWN,
		SHOWN_ATLEAST_ONCE,
		USER_HAS_RATED	
	}
	
    private iRatingPopupConfig      ratingConfig;
	private Context                 context;
	private Handler                 viewHandler;
	private AssetsAsyncDownloader   assetsDownloadHelper;
	private final String			TAG = RatingPopup.class.getSimpleName().toUpperCase(Locale.ENGLISH);
	
	private iPopupAction             popupAction;
	private RelativeLayout          rl;
	private TextView                titleView;
	private TextView                messageView;
	/**
	 * Static, so it is shared by every instance; initLayout sets it before any init method reads
	 * it.
	 */
	private static boolean          isPortrait; // true for portrait and false for landscape
	private ImageView               rewardsImage;
	private Button                  okButton;
	private Button                  closeButton;
	private RatingBar               ratingBar;
	/**
	 * Last star count chosen; it is reset to 0 whenever the bar is rebuilt or refilled, and exit
	 * receives it truncated to int.
	 */
	private float                   ratingValue;
	/**
	 * Static, so it is shared across instances; a new instance resets it to false, and only
	 * assignBitmapsAfterDownload sets it true.
	 */
	private static boolean          areAssetsReady;
	
	
	/**
	 * Creates all child views up front so the init methods only configure them; the Handler binds
	 * to the looper of the constructing thread, which is where displayPopup later runs its work.
	 */
	public RatingPopup(Context context, iRatingPopupConfig config)
	{
		super(context);
		this.context = context;
		this.ratingConfig = config;
		rl = new RelativeLayout(context);
		titleView = new TextView(context);
		messageView = new TextView(context);
		rewardsImage = new ImageView(context);
		okButton = new Button(context);
		closeButton = new Button(context);
		ratingBar = new RatingBar(context);
		viewHandler = new Handler();
		areAssetsReady = false;
		// The downloader is given this popup as its view callback, and it fetches the assets named
		// in ASSET_LIST.
		assetsDownloadHelper = new AssetsAsyncDownloader(viewHandler, ASSET_LIST , this);
	}
	
	/**
	 * Unbinds drawables from every child and the container so the loaded bitmaps can be released
	 * after exit.
	 */
	@Override
	public void destroy()
	{
		View[] masterViewlist = new View[]
		{  	ratingBar,titleView, messageView,
			rewardsImage, closeButton, okButton,rl
		};
				
			
		for (View view : masterViewlist)
		{
			Utility.unbindDrawables(view);
		}
	}
	

	public void setPopupAction(iPopupAction pa)
	{
		this.popupAction = pa;
	}
	
	/**
	 * Rebuilds the whole view tree from scratch. Old children are removed and the window is
	 * detached first, so a second display does not add views twice or attach this view to the
	 * window manager twice.
	 */
	@Override
	public void initLayout()
	{
		try
		{
			if (rl != null)
			{
				rl.removeAllViews();
			}
			if (rl.getParent() != null)
			{
				this.removeAllViews();
			}
			if (this.getParent() != null)
			{
				removeFromWindowManager();
			}
			final String orientation = Aggregator.getAppOrientationAtRuntime();

			if (Config.DEBUG)
			{
				Log.d(TAG,"RatingPopupLayout:: Orientation obtained at runtime for five star popup is: " + orientation);
			}
			if (orientation.equals("landscape"))
			{
				isPortrait = false;
			}
			else
			{
				isPortrait = true;
			}
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.setLayoutParams(rlp);
			// Order matters: each init method assigns the id that the next one's BELOW rule reads,
			// and both buttons are placed below rewardsImage, so initRewards must come before the
			// button inits.
			initTitle();
			initMessage();
			initFiveStars();
			initRewards();
			initCloseButton();
			initOkButton();

			rl.addView(titleView);
			rl.addView(messageView);
			rl.addView(ratingBar);
			rl.addView(rewardsImage);
			rl.addView(closeButton);
			rl.addView(okButton);

			addView(rl);

			// set Transparent background of RelativeLayout
			setBackgroundColor(Color.TRANSPARENT);
			// Applies alpha 220 of 255 to the background drawable of this container.
			getBackground().setAlpha(220);
			// Kept hidden until addContentToLayout has set the texts and made it visible.
			setVisibility(View.GONE);

			addToWindow();
		}
		catch (Exception e)
		{
			if (Config.DEBUG)
			{
				Log.d(TAG, "Exception occurred while creating layout for five star popup");
				e.printStackTrace();
			}
			// displayPopup then reports the error instead of a popup that is not on screen.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds this view as a centered application window; it is not focusable, so key events go to
	 * the window underneath, and because it is not touch modal, touches outside it pass through.
	 */
	private void addToWindow()
	{
		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				 WindowManager.LayoutParams.WRAP_CONTENT, 
				 WindowManager.LayoutParams.WRAP_CONTENT, 
				 WindowManager.LayoutParams.TYPE_APPLICATION,
				 WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						 | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						 | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				 PixelFormat.TRANSLUCENT);
		 params.gravity = Gravity.CENTER;
		 wm.addView(this,params);
	}
	/**
	 * Converts density-independent pixels to pixels through Utility and truncates the result to
	 * int.
	 */
	private int getPx(int dp)
	{
		return (int) Utility.dpToPxNew(context, dp);
	}

    private void initTitle()
    {
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        if (isPortrait)
        {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);                
        }
        else
        {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,27);
        }
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (isPortrait)
        {
            lpTitle.topMargin = this.getPx(10);                
        }
        else
        {
            lpTitle.topMargin = this.getPx(5);                
        }
        lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setLayoutParams(lpTitle);
        // Id 1 is the anchor for the message's BELOW rule; ids 1 to 6 must stay distinct within
        // rl.
        titleView.setId(1);      
    }
    
    /**
     * Must run after initTitle, since its BELOW rule reads the title id.
     */
    private void initMessage()
    {
        // Message View
        if (isPortrait)
        {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);                
        }
        else
        {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);
        }
        messageView.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lpMessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpMessage.addRule(RelativeLayout.BELOW, titleView.getId());
        lpMessage.addRule(RelativeLayout.CENTER_IN_PARENT);
        messageView.setGravity(Gravity.CENTER);
        if (isPortrait)
        {
            lpMessage.setMargins(getPx(10), getPx(15), getPx(10), 0);
        }
        else
        {
            lpMessage.setMargins(getPx(10), getPx(10), getPx(10), 0);
        }
        messageView.setLayoutParams(lpMessage);
        messageView.setId(2);    
    }
    
    private void initFiveStars()
    {
        // Ratings Bar
        RelativeLayout.LayoutParams lpratingBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpratingBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpratingBar.addRule(RelativeLayout.BELOW, messageView.getId());
        if (isPortrait)
        {
            lpratingBar.topMargin = getPx(15);               
        }
        else
        {
            lpratingBar.topMargin = getPx(10);                
        }

        ratingBar.setId(3);

        ratingBar.setRating(0.0f);
        // A step of 1 restricts the choice to whole stars, so the int cast in exit loses nothing.
        ratingBar.setStepSize(1.0f);
        ratingValue = 0.0f;
        ratingBar.setLayoutParams(lpratingBar);

        /**
         * Remembers the chosen rating and swaps the close button for the ok button.
         */
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                ratingValue = rating;
                closeButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        });
    }
   
    /**
     * Places the reward image below the rating bar and gives it id 6, which both buttons anchor
     * to.
     */
    private void initRewards() 
	{
		RelativeLayout.LayoutParams rewardlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rewardlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rewardlp.topMargin = getPx(isPortrait?10:5);
		rewardlp.addRule(RelativeLayout.BELOW, ratingBar.getId());
		rewardsImage.setLayoutParams(rewardlp);
		rewardsImage.setId(6);
	}

    /**
     * Both buttons share the same layout position, and visibility decides which one shows: close
     * until a rating is picked, then ok.
     */
    private void initCloseButton()
    {
        if (isPortrait)
        {
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);                
        }
        else
        {
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        }

        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setTextColor(Color.WHITE);

        closeButton.setLayoutParams(getButtonLayoutParams());
        closeButton.setId(4);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // exit runs before the config callback, so the window is already gone when
                    // rateAppPopupClosed is called.
                    exit();
                    if (Config.DEBUG)
                    {
                        Log.d(TAG,"Close Button Clicked, rate App popup");
                    }

                    ratingConfig.rateAppPopupClosed();
                }
                catch (Exception e)
                {
                    if (Config.DEBUG)
                    {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }
    
    /**
     * Starts hidden; the rating listener reveals it once a star value is chosen.
     */
    private void initOkButton()
    {
        if (isPortrait)
        {
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);                
        }
        else
        {
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        }

        okButton.setTypeface(Typeface.DEFAULT_BOLD);
        okButton.setTextColor(Color.WHITE);
        okButton.setLayoutParams(getButtonLayoutParams());
        okButton.setId(5);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The rated state and the reward flag are stored before the branch, so both are
                // set whether the store or the feedback path follows.
                EventManager.logFiveStarAccepted(0, "",""+ratingValue);
                KiwiPreferences.setString("rated_internal_app_key", INTERNAL_POPUP_HISTORY.USER_HAS_RATED.name());
                KiwiPreferences.setBoolean("rate_app_should_reward_on_resume_key", true);
                Intent intent = new Intent (Intent.ACTION_VIEW, Config.getMarketUrl());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                try
                {
                    // Example with the default threshold 5: a rating of 5.0 opens the store, while
                    // 4.0 calls shouldShowFeedback instead.
                    if(ratingValue >= getThreshold())
                    {
                        // A null result means no app handles the intent, and the web store link
                        // below is tried instead.
                        if(intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity (intent);
                        else
                            throw new ActivityNotFoundException();
                    }
                    else
                    {
                        popupAction.shouldShowFeedback(context);
                    }
                    // The cast passes the whole-star count, so 4.0 gives exit(4), which logs
                    // "close_yes" with sub_type 4.
                    exit((int)ratingValue);
                }
                catch (ActivityNotFoundException anfe)
                {
                    try
                    {
                        // Fallback web store page built from the stored package name; if nothing
                        // resolves it either, nothing is opened, but the popup still closes below.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                + KiwiPreferences.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        if(intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity (intent);
                    }
                    catch (Exception e)
                    {
                        if (Config.DEBUG)
                        {
                            e.printStackTrace();
                        }
                        EventManager.logExceptionEvent(e, false, 0);

                    }
                    exit((int)ratingValue);
                }
            }
        });
    }
    
    /**
     * Returns a fresh params object on each call, because one LayoutParams instance should not be
     * shared by two views.
     */
    private RelativeLayout.LayoutParams getButtonLayoutParams()
    {
        RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpBtn.addRule(RelativeLayout.BELOW, rewardsImage.getId());
        lpBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpBtn.topMargin = getPx(isPortrait?10:5);
        return lpBtn;
    }
    
	@Override
	public void displayPopup()
	{
		// Without loaded assets, nothing is shown; only a failure event is logged.
		if (areAssetsReady)
		{
    		// We check if there is  new view required to displayed
    		if(!hasCustomView())
    		{
    			// Posting runs the build on the handler's thread, so displayPopup can be called
    			// from another thread. Any exception thrown by initLayout is reported through
    			// rateAppPopupError.
    			viewHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					try
						{
    						initLayout();
    						addContentToLayout();
    						logShowEvent();
    						// Runs only after the layout is attached and visible, and after the
    						// show event has been logged.
    						ratingConfig.rateAppPopupDisplayed();
    					}
						catch (Exception e)
						{
							if (Config.DEBUG)
							{
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
							ratingConfig.rateAppPopupError("Something went wrong.");
						}	
    				}
    			});
    		}	
		}
        else
        {
			EventManager.logFiveStarFailed(0, "Assets_Not_Ready");
            if (Config.DEBUG)
            {
                Log.d(TAG, "Assets are not downloaded, hence not displaying the popup");
            }
        }     
	}
	
	/**
	 * Each call advances loading by one step. If the files are present, the bitmaps are loaded;
	 * otherwise a download update is triggered and false is returned, so callers poll until true.
	 */
	@Override
	public boolean arePopupAssetsReady()
	{
		if(!areAssetsReady)
		{
			if(assetsDownloadHelper.areAllAssetsPresent())
			{
				assignBitmapsAfterDownload();
			}
			else
			{
				assetsDownloadHelper.update();
			}
		}
		return areAssetsReady;
	}
	
	// Always false: no custom view is supported
	private boolean hasCustomView()
	{
		return false;
	}
	
	/**
	 * Resets the bar and ratingValue to 0 so that a redisplay starts without a preselected rating.
	 */
	private void addContentToLayout()
	{
		messageView.setText(getMessage());
		titleView.setText(getTitle());
		okButton.setText(getOkButtonText());
		closeButton.setText(getCloseButtonText());
		ratingBar.setRating(0.0f);
		ratingValue = 0.0f;
		setVisibility(View.VISIBLE);
		this.invalidate();
	}

	public void logShowEvent() {
		// Keeps USER_HAS_RATED, so a popup shown at a force level does not undo the rating.
		if (!INTERNAL_POPUP_HISTORY.USER_HAS_RATED.name().equals(KiwiPreferences.getString("rated_internal_app_key")))
			KiwiPreferences.setString("rated_internal_app_key", INTERNAL_POPUP_HISTORY.SHOWN_ATLEAST_ONCE.name());
		String eventSource = "rate_app_popup_internal";
		EventManager.logGenericPopupEvent(InternalEvent.GENERIC_POPUP_SHOWN.getName(), eventSource, null, null);
	}

	/**
	 * A rating of 0 or less, such as the -1 from exit(), logs plain "close" with an empty extra
	 * map; a positive rating logs "close_yes" with the rating as sub_type.
	 */
	public void logCloseEvent(int rating) {
		String eventSource = "rate_app_popup_internal";
		String close = "close";
		HashMap<String, String> extraParams = new HashMap<String, String>();
		if (rating > 0) {
			close = "close_yes";
			extraParams.put("sub_type", "" + rating);
		}
		EventManager.logGenericPopupEvent(InternalEvent.GENERIC_POPUP_CLOSE.getName(), eventSource, close, extraParams);
	}
	
	@Override
	public void exit()
	{
		exit(-1);
	}
	
	/**
	 * Precondition: setPopupAction must have been called, since popupAction is used here without a
	 * check.
	 */
	public void exit(int ratingValue)
	{	
		logCloseEvent(ratingValue);
		//Destroy the current view
		removeFromWindowManager();
		destroy();
		popupAction.ratingClosed();
	}
	
	@Override
	public void onBackPressed()
	{
		exit();
	}
	
	/**
	 * Removal happens only while attached, because WindowManager.removeView throws for a view it
	 * does not hold.
	 */
	@Override
	public void removeFromWindowManager()
	{
		if (context != null)
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			if (this.getParent() != null)
			{
				wm.removeView(this);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void assignBitmapsAfterDownload()
	{
		// ASSET_LIST must hold at least seven comma-separated entries: index 0 is the background,
		// 1 the ok button, 2 the close button and 6 the reward image.
		String [] assets =  ASSET_LIST.split(",");
		Bitmap backgroundBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[0]));
		Bitmap okButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[1]));
		final Bitmap closeButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[2]));
		final Bitmap rewardsImageBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[6]));
		// Readiness depends on the background and both button bitmaps; if any of them fails to
		// load, the flag stays false and the next poll tries again.
		if (backgroundBitmap != null && closeButtonBitmap != null && okButtonBitmap != null)
		{
			// setBackground exists from API 16; older devices use setBackgroundDrawable, and the
			// NewApi suppression covers the guarded call.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				rl.setBackground(new BitmapDrawable(context.getResources(), backgroundBitmap));
				rewardsImage.setBackground(new BitmapDrawable(context.getResources(), rewardsImageBitmap));
				okButton.setBackground(new BitmapDrawable( context.getResources(),okButtonBitmap));
				closeButton.setBackground(new BitmapDrawable( context.getResources(),closeButtonBitmap));
			}
			else
			{
				rl.setBackgroundDrawable(new BitmapDrawable(context.getResources(), backgroundBitmap));
				rewardsImage.setBackgroundDrawable(new BitmapDrawable(context.getResources(), rewardsImageBitmap));
				okButton.setBackgroundDrawable(new BitmapDrawable( context.getResources(),okButtonBitmap));
				closeButton.setBackgroundDrawable(new BitmapDrawable( context.getResources(),closeButtonBitmap));
			}
			areAssetsReady = true;
		}
		else
		{
			areAssetsReady = false;
		}
	}

	@Override
	public boolean isPopupActive()
	{
		return false;
	}
	
	//static methods related to rating popup
	public static boolean checkEligibility(int level, String levelId)
	{
		boolean toShow = false;

		String rateAppPref = KiwiPreferences.getString("rated_internal_app_key", INTERNAL_POPUP_HISTORY.NOT_SHOWN.name());

		if (levelId == null || levelId.length() == 0)
		{
			int startLevel = getStartLevel();
			List<Integer> forceLevels = getForceLevels();

			if (forceLevels.contains(level))
			{
				toShow = true;
			}
			else if (level >= startLevel)
			{
				if (rateAppPref == null || rateAppPref.equals(INTERNAL_POPUP_HISTORY.NOT_SHOWN.name()))
				{
					toShow = true;
				}
				else if ((level - startLevel) % getRecurringLevel() == 0)
				{
					if ((rateAppPref == null) || (!rateAppPref.equals(INTERNAL_POPUP_HISTORY.USER_HAS_RATED.name())))
					{
						toShow = true;
					}
				}
			}
		}
		else
		{
			if ((rateAppPref == null) || (!rateAppPref.equals(INTERNAL_POPUP_HISTORY.USER_HAS_RATED.name())))
			{
				List<String> levelIds = getLevelIds();
				if (levelIds.contains(levelId))
				{
					toShow = true;
				}
			}
		}
		return toShow;
	}

	/**
	 * Grants the reward promised when the ok button set the resume flag. The flag is cleared
	 * before giveRewards runs, so a repeated call does not grant it twice.
	 */
	public static void checkAndGiveRewards(Context context, iRatingPopupConfig ratingConfig)
	{
		boolean shouldReward = KiwiPreferences.getBoolean("rate_app_should_reward_on_resume_key", false);
		if (shouldReward)
		{
			String reward_id = KiwiPreferences.getString("rate_app_reward_id", "");
			// A missing quantity yields 0, and the toast and credit event still report it.
			int quantity = KiwiPreferences.getIntegerGameParam("rate_app_reward_quantity", 0);
			KiwiPreferences.setBoolean("rate_app_should_reward_on_resume_key", false);
			ratingConfig.giveRewards(reward_id, quantity);
			Utility.toastMsg(context, "You have been rewarded " + quantity + " " + reward_id);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reward_type", reward_id));
			params.add(new BasicNameValuePair("reward_amount", ""+ quantity));
			params.add(new BasicNameValuePair("reason", "rate_app_rewards"));
			EventManager.logSimpleEvent(InternalEvent.CREDIT_RESOURCE.getName(), params);
		}
	}
	
	private static int getStartLevel()
	{
		return KiwiPreferences.getIntegerGameParam("rate_app_popup_start_level",1);
	}
	
	private static int getRecurringLevel()
	{
		return KiwiPreferences.getIntegerGameParam("rate_app_popup_recurring_level", 1);
	}
	
	/**
	 * Parses a comma-separated list of levels; an entry that does not parse, such as "x" or " 10"
	 * with a space, is skipped, so "3,x,10" gives [3, 10].
	 */
	private static List<Integer> getForceLevels()
	{
		String forceLevels = KiwiPreferences.getString("rate_app_popup_force_levels", null);
		List<Integer> ret = new ArrayList<Integer>();
		if (forceLevels == null || forceLevels.length() == 0)
		{
			return ret;
		}
		String[] levels = forceLevels.split(",");
		for (String level : levels)
		{
			try
			{
				ret.add(Integer.parseInt(level));
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}
	
	/**
	 * Returns the comma-split ids for exact matching, so "a, b" yields "a" and " b" with the
	 * leading space kept.
	 */
	private static List<String> getLevelIds()
	{
		String levelIds = KiwiPreferences.getString("rate_app_popup_level_ids", null);
		List<String> ret = new ArrayList<String>();
		
		if (levelIds == null || levelIds.length() == 0)
		{
			return ret;
		}
		return Arrays.asList(levelIds.split(","));
	}
	
	/**
	 * Minimum whole-star rating that opens the store instead of feedback; it defaults to 5.
	 */
	private static int getThreshold() 
	{
		return KiwiPreferences.getIntegerGameParam("rate_app_popup_threshold", 5);
	}
	
	/**
	 * Each text getter falls back to its built-in English default when the game parameter is
	 * absent.
	 */
	private String getTitle() 
	{
		return KiwiPreferences.getStringGameParam("rate_app_popup_title","Enjoying?");
	}

	private String getMessage() 
	{
		return KiwiPreferences.getStringGameParam("rate_app_popup_message","Show us your support by giving us 5 star.");
	}
	
	private String getOkButtonText() 
	{
		return KiwiPreferences.getStringGameParam("rate_app_popup_ok_button","Rate Us");
	}
	
	private String getCloseButtonText()
	{
		return KiwiPreferences.getStringGameParam("rate_app_popup_close_button","No Thanks");
	}
	
	/*
	 * Methods for overriding default strings
	 */
	public static void setTitle(String title) 
	{
		KiwiPreferences.setString("rate_app_popup_title",title);
	}

	public static void setMessage(String message) 
	{
		KiwiPreferences.setString("rate_app_popup_message",message);
	}
	
	public static void setOkButtonText(String okButtonText) 
	{
		KiwiPreferences.setString("rate_app_popup_ok_button",okButtonText);
	}
	
	public static void setCloseButtonText(String closeButtonText)
	{
		KiwiPreferences.setString("rate_app_popup_close_button",closeButtonText);
	}
}
