/*
 * Runs as a long-lived Android service that puts a slider bar and a full-screen dimming layer over
 * other apps, and turns slider moves and command intents into changes of the system brightness
 * setting. Command intents reach handleCommand, which stops the service, hides the bar, sets,
 * steps or switches to automatic brightness, or rebuilds the overlay through Initialize and
 * ShowIndicator. Every brightness change goes through SetBrightness, which clamps the value,
 * writes the setting, redraws the bar and shows a percent label. One Handler drives the repeating
 * runnables that poll the foreground package, follow display rotation, fade the bar and keep
 * pushing back a restart alarm. Settings come from the "Common" shared preferences, and a null
 * m_cWM is the shared sign that the overlay is not shown.
 */
package welretro.CommonCtrl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import welretro.DisplayBrightness.R;

/**
 * Also acts as the slider's listener: onValueChanged gets drag changes and onLongClicked switches
 * to automatic mode; both feed SetBrightness.
 */
public class DisplayBrightnessService extends Service implements ZoomView.OnZoomViewValueChanged
{
    /**
     * Action strings that handleCommand compares case-insensitively; any action not among stop,
     * hide, set, increment and auto, including a null action, rebuilds the overlay.
     */
    public static String ACTION_START = "welretro.StartBrightnessService";
    public static String ACTION_RESTART = "welretro.RestartBrightnessService";
    public static String ACTION_STOP = "welretro.StopBrightnessService";
    public static String ACTION_HIDE = "welretro.HideBrightnessIndicator";
    public static String ACTION_SHOW = "welretro.ShowBrightnessIndicator";
    public static String ACTION_SET = "welretro.SetBrightness";
    public static String ACTION_INCREMENT = "welretro.IncrementBrightness";
    public static String ACTION_AUTO = "welretro.AutoBrightness";
    
    // set of required higher-level APIs
    private static final Class<?>[] mSetForegroundSignature   = new Class[]{
        boolean.class};
    /**
     * Parameter lists for the reflective lookups in onCreate; they must match the platform method
     * signatures exactly or getMethod throws.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
        boolean.class};
    /**
     * Looked up once in onCreate; a null startForeground and stopForeground makes the compat
     * wrappers fall back to setForeground.
     */
    private Method                  mSetForeground;
    private Method                  mStartForeground;
    private Method                  mStopForeground;
    /**
     * Taken in Initialize and used only by the polling task for getRunningTasks before Lollipop.
     */
    private ActivityManager         m_cAM;
    /**
     * Non-null only while the slider is attached; HideIndicator nulls it, and SetBrightness, the
     * polling task and handleCommand read null as "overlay not shown".
     */
    private WindowManager           m_cWM = null;
    /**
     * Full-screen black layer whose alpha gives negative brightness; created only when
     * ShowIndicator is called with bShowBR true, and kept across a restart.
     */
    private FrameLayout 				m_cBrLayout = null;
    private ZoomView 					   m_cZoomView = null;
    /**
     * Placement code 0 to 15 read from the "Gravity" preference, chosen in UpdateSizes; unrelated
     * to the display rotation kept in m_nLastOrientation.
     */
    private int							m_nOrientation = 0;
    /**
     * Unfilled part of the bar; ShowIndicator replaces these defaults with preference values.
     */
    private int							m_nBGColor = Color.argb (0, 0, 0, 0);
    /**
     * Filled part of the bar; its alpha also bounds the fade in m_cRunnableBlending.
     */
    private int							m_nColor = Color.argb (128, 0, 0, 255);
    private int							m_nNegColor = Color.argb (128, 0xE0, 0xFF, 0x00);
    private int 						   m_nIndicatorColor = Color.argb (128, 0, 0, 255);
    /**
     * When true, each brightness change starts the fade that makes the bar transparent.
     */
    private boolean						m_bAutoHide = false;
    private CScreenOnOffReceiver		m_cScreenReceiver = new CScreenOnOffReceiver();
    /**
     * Brightness limits on the 0..255 setting scale; ShowIndicator sets them from percent
     * preferences, so 5 percent becomes 13.
     */
    private int							m_nMinBrightness = 5, m_nMaxBrightness = 100;
    /**
     * Limits for the magnitude of a negative brightness, where the value becomes the alpha of the
     * dimming layer.
     */
    private int							m_nMinNegBrightness = 0, m_nMaxNegBrightness = 255;
    /**
     * Percent label window; null whenever it is not attached, which SetBrightness checks before
     * adding a new one.
     */
    private TextView 					m_cPercentTV = null;
    private Handler					m_cHandler = new Handler ();
    /**
     * How much alpha the fade has taken off the bar colours; reset to 0 on every brightness change
     * so the bar reappears at full colour.
     */
    private int							m_nAlphaMinus = 0;
    private Object[]                mSetForegroundArgs   = new Object[1];
    private Object[]                mStartForegroundArgs = new Object[2];
    private Object[]                mStopForegroundArgs  = new Object[1];
    /**
     * Last display rotation used for layout; a different value from GetOrientation forces
     * UpdateSizes to rerun.
     */
    private int							m_nLastOrientation = 0;
    /**
     * True after a long click or ACTION_AUTO; any drag by the user clears it and returns to manual
     * mode.
     */
    private boolean                  m_bAutoBrightness = false;
    private boolean						m_bAdjustBrightness = false;
    /**
     * Set only by ACTION_STOP; while false, onDestroy schedules the restart broadcast.
     */
    private boolean						m_bDestroy = false;
    /**
     * Ratio of slider progress to battery percent recorded by the battery receiver; 0 means not
     * yet recorded, and a user drag resets it.
     */
    private float						m_fKoefBrightnessCharge = 0;
    /**
     * Package names read from the "Process n" preferences; the bar is hidden while one of them is
     * in front, and an empty list turns the polling off.
     */
    private Vector<String>           m_strArProcess = new Vector<String> ();
    private String 					   m_strLastRunningActivity = "";
    /**
     * Last value applied by SetBrightness, on its signed -255..255 scale; -9999 means none has
     * been applied yet, which blocks ACTION_INCREMENT and makes ShowIndicator read the system
     * setting instead.
     */
    private int						   m_nPrevBrightness = -9999;
    private boolean					   m_bShowPercent = true;
    
    /**
     * Calls the reflected method on this service and drops any exception, so a failed foreground
     * call does nothing.
     */
    void invokeMethod (Method cMethod, Object[] arrArgs) 
    {
        try
        {
            cMethod.invoke (DisplayBrightnessService.this, arrArgs);
        } 
        catch (Exception e) 
        {
        }
    }
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat (int id, Notification cNotification)
    {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) 
        {
            // Boxed into the shared argument array because Method.invoke takes an Object array;
            // the array is reused on every call.
            mStartForegroundArgs[0] = Integer.valueOf (id);
            mStartForegroundArgs[1] = cNotification;
            invokeMethod (mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        // Reached only when startForeground was not found; onCreate then guarantees setForeground
        // was found.
        invokeMethod (mSetForeground, mSetForegroundArgs);
    }
    
    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat (int id) 
    {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) 
        {
            // true asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try 
            {
            	mStopForeground.invoke(this, mStopForegroundArgs);
            } 
            catch (Exception e) 
            {
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        // Old API fallback: setForeground(false) leaves the foreground state.
        invokeMethod (mSetForeground, mSetForegroundArgs);
    }
    
    /**
     * Looks the foreground methods up by reflection. startForeground and stopForeground are both
     * null when either one is missing; only then is a missing setForeground fatal.
     */
    @Override
    public void onCreate() 
    {
        // Both methods are looked up in one try, so the loss of either one nulls both and the pair
        // always falls back together.
        try 
        {
            mStartForeground = getClass ().getMethod ("startForeground",mStartForegroundSignature);
        	mStopForeground = getClass ().getMethod ("stopForeground", mStopForegroundSignature);
        } 
        catch (Exception e) 
        {
            mStopForeground = mStartForeground = null;
        }
        try
        {
            mSetForeground = getClass ().getMethod ("setForeground", mSetForegroundSignature);
        } 
        catch (Exception e)
        {
            // Without startForeground and setForeground the compat wrappers would have nothing to
            // call, so creation fails.
            if (mStartForeground == null)
                throw new IllegalStateException ("OS doesn't have Service.startForeground"+" OR Service.setForeground!");
        }
    }
    
    @Override
    public void onDestroy()
    {
        // Any destroy that was not asked for by ACTION_STOP schedules a broadcast two seconds
        // later.
        Log.e ("DisplayBrightness", "OnDestroy reached");
        if (!m_bDestroy)
        {
        	Log.e ("DisplayBrightness", "OnDestroy reached but never killing service!");

	        // Same action and request code as in handleCommand and SetWDR, so those calls cancel
	        // this very PendingIntent.
	        Intent cIntent = new Intent ();
	        cIntent.setAction ("welretro.DisplayBrightness.NeverKillingService");
	
	        AlarmManager cAM = (AlarmManager) getSystemService (ALARM_SERVICE);
	        cAM.set (AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime () + 2000, PendingIntent.getBroadcast (this, 0, cIntent, 0));
        }
    }
    
	@Override
    public IBinder onBind (Intent arg0)
    {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

	@Override
    public void onStart (Intent intent, int startId)
    {
		// Older platforms deliver start intents here; newer ones go through onStartCommand, and
		// both reach the same handler.
		handleCommand (intent);
    }
    
	@SuppressWarnings ("deprecation")
	@Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
		// START_STICKY makes the system restart the service after it is killed, passing a null
		// intent, which handleCommand treats as a kill.
		handleCommand (intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

	/**
	 * Dispatches one start intent; every path first cancels the pending restart broadcast, so a
	 * live service never has one armed except through SetWDR.
	 */
	public void handleCommand (Intent intent)
    {		
		// Background Service Task start
		AlarmManager cAM = (AlarmManager) this.getSystemService (ALARM_SERVICE);

        Intent cIntent = new Intent ();
        cIntent.setAction ("welretro.DisplayBrightness.NeverKillingService");
        PendingIntent cPendIntent = PendingIntent.getBroadcast (this, 0, cIntent, 0);
        cAM.cancel (cPendIntent);

    	// A null intent comes from a sticky restart, so the service leaves the foreground and
    	// stops instead of rebuilding the overlay.
    	if (intent == null)
    	{
    		Log.e ("DisplayBrightness", "Intent is null,service was restarted. Killing");
            stopForegroundCompat (0);
            stopSelf ();
    	}
    	else
    	{
			String strAction = intent.getAction ();
			if (strAction != null && strAction.equalsIgnoreCase (ACTION_STOP))
			{
				// Stop order: remove the views and the receiver, mark the destroy as wanted, then
				// drop both repeating runnables so nothing reposts after stopSelf.
				HideIndicator (true);
				try
				{
					// HideIndicator already tried this removal, so this second attempt usually
					// throws and is swallowed.
					m_cWM.removeView (m_cBrLayout);
				}
				catch (Exception cExc)
				{
				}
				m_bDestroy = true;
				m_cHandler.removeCallbacks (m_cTaskRunnable);
				m_cHandler.removeCallbacks (m_cRunUpdateWDR);
				stopSelf ();
			}
			else if (strAction != null && strAction.equalsIgnoreCase (ACTION_HIDE))
			{
				HideIndicator (true);
			}
			else if (strAction != null && strAction.equalsIgnoreCase (ACTION_SET))
			{
				// BrightnessLevel is a percent, scaled to the 0..255 setting; 50 becomes
				// 50*255/100 = 127, and 0 or a missing extra is ignored.
				int nBrightness = intent.getIntExtra ("BrightnessLevel", 0);
				if (nBrightness != 0)
					SetBrightness (nBrightness * 255 / 100, true, false);
			}
			else if (strAction != null && strAction.equalsIgnoreCase (ACTION_INCREMENT))
			{
				// Increment is in percent and defaults to 1; steps are scaled to the setting scale
				// with integer division.
				int nIncrement = intent.getIntExtra ("Increment", 1);
				if (m_nPrevBrightness != -9999)
				{
					// With m_nPrevBrightness 100 and Increment 1 the step is 255/100 = 2, giving
					// 102; SetBrightness then clamps the result.
					int nNewBrightness = m_nPrevBrightness + nIncrement * 255 / 100;
					// Results in -1..1 are pushed to 2 or -2 in the step's direction, so a step
					// never lands near zero, which SetBrightness would treat as negative
					// brightness.
					if (nNewBrightness > -2 && nNewBrightness < 2)
						nNewBrightness = nIncrement > 0 ? 2 : -2;
					SetBrightness (nNewBrightness, true, false);
				}
			}
			else if (strAction != null && strAction.equalsIgnoreCase (ACTION_AUTO))
			{
				// Behaves as if the slider had been long-clicked.
				onLongClicked ();
			}
			else
			{
				// Start, restart and unknown actions: tear the overlay down and build it again
				// from the current preferences.
				boolean bRestart = false;
				m_bDestroy = false;

		            // On restart the dimming layer stays attached, so a negative brightness keeps
		            // dimming while the slider is rebuilt.
		            bRestart = strAction != null && strAction.equalsIgnoreCase (ACTION_RESTART);
		        if (!bRestart)
		        {
		            try
		            {
		                m_cWM.removeView (m_cBrLayout);
		            }
		            catch (Exception cExc)
		            {
		            }
		        }

				// HideIndicator sets m_cWM to null and unregisters the receiver, so Initialize
				// starts from a clean state.
				HideIndicator (!bRestart);
                if (m_cWM != null)
                    m_cWM.removeView (m_cZoomView);
				m_cWM = null;
                try
                {
                    unregisterReceiver (m_cScreenReceiver);
                }
                catch (Exception e)
                {
                }
								
				// On restart Initialize creates no new dimming layer; the old m_cBrLayout is
				// reused.
				Initialize (!bRestart);

				SharedPreferences cPrefs = getSharedPreferences ("Common", Context.MODE_PRIVATE);
								
				// Arms the self-rescheduling restart alarm only when the "Restart service"
				// preference is on.
				if (cPrefs.getBoolean ("Restart service", false))
					SetWDR ();
					
				if (strAction != null && strAction.equalsIgnoreCase (ACTION_START))
				{
		            Notification cNotification = new Notification ();
		            // Enters the foreground with an empty Notification, using the app name
		            // resource id as notification id.
		            startForegroundCompat (R.string.app_name, cNotification);
		            
		            // Stop FakeService
		            Intent cIntent1 = new Intent (this, FakeService.class);
		            cIntent1.setAction (ACTION_STOP);
		            startService (cIntent1);
				}
	            if (bRestart)
	            {
	                // Stop FakeService
	                Intent cIntent1 = new Intent (this, FakeService.class);
	                cIntent1.setAction (ACTION_STOP);
	                startService (cIntent1);
	            }
			}
    	}
    }
	
	/**
	 * Reruns SetWDR every 10 seconds once started, because SetWDR posts this runnable again.
	 */
	private Runnable m_cRunUpdateWDR = new Runnable ()
	{
		@Override
		public void run ()
		{
			SetWDR ();
		}
	};
	
    /**
     * Cancels the pending broadcast, posts itself again in 10 seconds and arms a new broadcast 20
     * seconds ahead; while the Handler keeps running, the alarm is pushed back before it can fire,
     * so it fires only if the 10-second reposts stop.
     */
    private void SetWDR ()
    {
   		AlarmManager cAM = (AlarmManager) this.getSystemService (ALARM_SERVICE);

        Intent cIntent = new Intent ();
        cIntent.setAction ("welretro.DisplayBrightness.NeverKillingService");
        PendingIntent cPendIntent = PendingIntent.getBroadcast (this, 0, cIntent, 0);
        cAM.cancel (cPendIntent);

		// Removing before posting keeps a single copy of the runnable queued, however often SetWDR
		// is called.
		m_cHandler.removeCallbacks (m_cRunUpdateWDR);
		m_cHandler.postDelayed (m_cRunUpdateWDR, 10000L);
		// RTC_WAKEUP uses wall-clock time and wakes the device, unlike the ELAPSED_REALTIME alarm
		// in onDestroy.
		cAM.set (AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000L, cPendIntent);
    
    }
	
	/**
	 * Rebuilds the overlay, re-registers the screen receiver and restarts the one-second polling
	 * task; bShowBR decides whether a new dimming layer is created.
	 */
	private void Initialize (boolean bShowBR)
	{
		// Avoids a second polling loop when Initialize runs while one is still queued.
		m_cHandler.removeCallbacks (m_cTaskRunnable);
		
		// Registered after ShowIndicator has read "Adjust brightness", and on every show, since
		// HideIndicator unregisters it.
		ShowIndicator (bShowBR);
		// Registered after ShowIndicator has read "Adjust brightness", and on every show, since
		// HideIndicator unregisters it.
		IntentFilter cFilter = new IntentFilter (Intent.ACTION_SCREEN_ON);
		cFilter.addAction (Intent.ACTION_SCREEN_OFF);
		if (m_bAdjustBrightness)
			cFilter.addAction (Intent.ACTION_BATTERY_CHANGED);
		registerReceiver (m_cScreenReceiver, cFilter);
		
		m_cAM = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
		// Clearing the last package makes the first poll treat the current foreground app as a
		// change.
		m_strLastRunningActivity = "";
		// Add to queue
		m_cHandler.postDelayed (m_cTaskRunnable, 1000);
	}
	
	/**
	 * Sizes and places the slider window for placement code m_nOrientation; nLeft and nRight are
	 * percents of the screen side, nSize the bar thickness in pixels, nX and nY extra offsets.
	 */
	private void UpdateSizes (Display cDisplay, WindowManager.LayoutParams lp, int nSize, int nX, int nY, int nLeft, int nRight)
	{
		int nDisplayWidth = cDisplay.getWidth ();
		int nDisplayHeight = cDisplay.getHeight ();
	    int nTemp, nLeng;
	    // Swapped so nLeng is never negative; Left 75 and Right 25 act like 25 and 75.
	    if (nRight < nLeft)
	    {
	    	nTemp = nRight;
	    	nRight = nLeft;
	    	nLeft = nTemp;
	    }
	    nLeng =  (nRight - nLeft); 
		
		// Codes 0 to 3 span the whole left, top, right or bottom edge; 4 to 15 use half the edge
		// (factor 0.005) starting at 0, 25 or 50 percent of it. Right and bottom placements set
		// the view inverse.
		switch (m_nOrientation)
		{
			case 0: lp.gravity = Gravity.LEFT | Gravity.TOP; 
					// Left edge, full height: on a 1920-pixel-tall display with Left 25 and Right
					// 75, height is 1920*50*0.01 = 960 and y is 480 plus nY.
					lp.height = (int) (nDisplayHeight * (nLeng) * 0.01F);
					lp.width = nSize;
					lp.y = (int) (nDisplayHeight * nLeft * 0.01F + nY);
					lp.x = nX;
					m_cZoomView.setInverse (false);
					break;
			
			case 1: lp.gravity = Gravity.LEFT | Gravity.TOP; 
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.01F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * nLeft * 0.01F + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (false);
					break;
					
			case 2: lp.gravity = Gravity.RIGHT | Gravity.TOP;
					lp.height = (int) (nDisplayHeight * (nLeng) * 0.01F);
					lp.width = nSize;
					lp.y = (int) (nDisplayHeight * nLeft * 0.01F + nY);
					lp.x = nX;
					m_cZoomView.setInverse (true);
					break;
					
			case 3: lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.01F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * nLeft * 0.01F + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (true);
					break;

			case 4: lp.gravity = Gravity.LEFT | Gravity.TOP; 
	                lp.width = nSize;
	                // Half-height range from the top: Left 25 and Right 75 on 1920 pixels give
	                // height 480 and y 240 plus nY.
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                lp.y = (int) (nDisplayHeight * nLeft * 0.005F + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (false);
					break;

			case 5: lp.gravity = Gravity.LEFT | Gravity.TOP; 
	                lp.width = nSize;
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                // Same half-scale range moved down a quarter of the screen: with the same
	                // values y is 1920*(0.25 + 0.125) = 720 plus nY.
	                lp.y = (int) (nDisplayHeight * (0.25F + nLeft*0.005F) + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (false);
					break;
					
			case 6: lp.gravity = Gravity.LEFT | Gravity.TOP; 
	                lp.width = nSize;
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                lp.y = (int) (nDisplayHeight * (0.50F + nLeft*0.005F) + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (false);
					break;
					
			case 7: lp.gravity = Gravity.LEFT | Gravity.TOP;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * nLeft * 0.005F + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (false);
					break;

	        case 8: lp.gravity = Gravity.LEFT | Gravity.TOP;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * (0.25F+nLeft*0.005F) + nX);
	                lp.y = nY;
	                // Logs the computed position for this one placement code.
	                Log.e ("DisplayBrightness", String.format ("X=%d, width=%d, left=%d, right=%d, dw=%d", lp.x, lp.width, nLeft, nLeng, nDisplayWidth));
	                m_cZoomView.setInverse (false);
	                break;
					
			case 9: lp.gravity = Gravity.LEFT | Gravity.TOP;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * (0.50F+nLeft*0.005F) + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (false);
					break;

			case 10: lp.gravity = Gravity.RIGHT | Gravity.TOP;
	                lp.width = nSize;
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                lp.y = (int) (nDisplayHeight * nLeft * 0.005F + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (true);
					break;

			case 11: lp.gravity = Gravity.RIGHT | Gravity.TOP;
	                lp.width = nSize;
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                lp.y = (int) (nDisplayHeight * (0.25F + nLeft*0.005F) + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (true);
					break;

	        case 12: lp.gravity = Gravity.RIGHT | Gravity.TOP;
	                lp.width = nSize;
	                lp.height = (int) (nDisplayHeight * (nLeng) * 0.005F);
	                lp.y = (int) (nDisplayHeight * (0.50F + nLeft*0.005F) + nY);
	                lp.x = nX;
					m_cZoomView.setInverse (true);
					break;

	        case 13: lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * nLeft * 0.005F + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (true);
					break;

	        case 14: lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * (0.25F + nLeft*0.005F) + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (true);
					break;

	        case 15: lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
	                lp.width = (int) (nDisplayWidth * (nLeng) * 0.005F);
	                lp.height = nSize;
	                lp.x = (int) (nDisplayWidth * (0.50F + nLeft*0.005F) + nX);
	                lp.y = nY;
					m_cZoomView.setInverse (true);
					break;
					
		}
	}
	
	/**
	 * Applies a brightness on the signed -255..255 scale: positive values set the system
	 * brightness, values of zero or below keep it at the minimum and darken the dimming layer
	 * instead. bShowPercent asks for the percent label, and bFromUser false also moves the slider
	 * to match. Does nothing while the overlay is hidden.
	 */
	private void SetBrightness (int nBrightness, boolean bShowPercent, boolean bFromUser)
	{
		if (m_cWM != null)
		{
		    Log.e ("DisplayBrightness", "nBrightness="+nBrightness);
		    if (nBrightness > 0)
		    {
	            // Positive values are held within the preference limits and then within 0..255;
	            // with a max preference of 100 percent m_nMaxBrightness is 256, so the second
	            // clamp caps it at 255.
	            if (nBrightness < m_nMinBrightness) 
	                nBrightness = m_nMinBrightness;
	            if (nBrightness > m_nMaxBrightness)
                    nBrightness = m_nMaxBrightness;
	            
	            nBrightness = Math.max (0, Math.min (255, nBrightness));
		    }
		    else
		    {
                // Zero and negative values are clamped by magnitude; 0 stays 0 and so takes the
                // negative branch.
                if (-nBrightness < m_nMinNegBrightness) 
                    nBrightness = -m_nMinNegBrightness;
                if (-nBrightness > m_nMaxNegBrightness)
                    nBrightness = -m_nMaxNegBrightness;
                
                nBrightness = Math.min (0, Math.max (-255, nBrightness));
		    }
			
			LayoutParams lp = (LayoutParams) m_cZoomView.getLayoutParams ();
		    // In automatic mode the value is not written; the window stops overriding brightness
		    // and the percent label is removed after one second.
		    if (m_bAutoBrightness)
		    {
	    	   	android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                lp.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                m_cHandler.postDelayed (m_cRunnablePercentOff, 1000L);
		    }
		    else
		    {
                try
                {
                    if (nBrightness > 0)
                    {
                        android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nBrightness);
                        // The overlay window also carries the level as its own screenBrightness,
                        // 0..1; 128 becomes about 0.5.
                        lp.screenBrightness = Math.max (0, Math.min (1, (float) nBrightness/255));
                        // Hidden so the dimming layer does not darken a positive level.
                        m_cBrLayout.setVisibility (View.GONE);
                    }
                    else
                    {
                        android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        // Negative brightness keeps the system at the minimum and dims with the
                        // layer: -100 makes it black with alpha 100 out of 255.
                        android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, m_nMinBrightness);
                        lp.screenBrightness = Math.max (0, Math.min (1, (float) m_nMinBrightness/255));
                        m_cBrLayout.setVisibility (View.VISIBLE);
                        m_cBrLayout.setBackgroundColor (Color.argb (Math.abs(nBrightness), 0, 0, 0));
                    }
                }
                catch (Exception cExc)
                {
                }
	        }
				
			// Sets the system-window bit on the slider's layout type before each update.
			lp.type |= LayoutParams.FIRST_SYSTEM_WINDOW;
			
	        Display cDisplay = m_cWM.getDefaultDisplay ();
	        int nOrientation = GetOrientation (cDisplay);
	        // A rotation change swaps display width and height, so sizes are rebuilt from the
	        // preferences before the layout update.
	        if (nOrientation != m_nLastOrientation)
	        {
	            m_nLastOrientation = nOrientation;
	            SharedPreferences cPrefs = getSharedPreferences ("Common", Context.MODE_PRIVATE);
	            int nSize = cPrefs.getInt ("Size", 12);
	            int nRight = cPrefs.getInt ("Right",75);
	            int nLeft = cPrefs.getInt ("Left", 25);
	            int nXPos = cPrefs.getInt ("Horizontal offset", 0);
	            int nYPos = cPrefs.getInt ("Vertical offset", 0);
	            UpdateSizes (cDisplay, lp, nSize, nXPos, nYPos, nLeft, nRight);
	        }
	        m_cWM.updateViewLayout (m_cZoomView, lp);

			// Restores the bar to full colour; the fade below then starts again from zero.
			m_nAlphaMinus = 0;
			if (bShowPercent && m_bShowPercent)
			{
				// Restarts the one-second timer so a quick series of changes keeps the label up
				// until one second after the last.
				m_cHandler.removeCallbacks (m_cRunnablePercentOff);
				if (m_cPercentTV == null)
				{
					m_cPercentTV = new TextView (this);
					// Created lazily as a centred, non-focusable system overlay;
					// m_cRunnablePercentOff removes it and sets it back to null.
					WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams (WindowManager.LayoutParams.WRAP_CONTENT,
													  WindowManager.LayoutParams.WRAP_CONTENT, 
													  WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
													  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
													  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
													  PixelFormat.TRANSLUCENT);
					lp1.gravity = Gravity.CENTER;
					m_cPercentTV.setTextSize (50);
					m_cPercentTV.setTextColor (m_nIndicatorColor);
					m_cWM.addView (m_cPercentTV, lp1);
				}
				if (nBrightness > 0)
				    m_cPercentTV.setText (String.format ("%d%%", Math.max (0, Math.min (100, nBrightness*100/255))));
				else
                    m_cPercentTV.setText (String.format ("%d%%", nBrightness*100/255));
				m_cHandler.postDelayed (m_cRunnablePercentOff, 1000);
			}

            // Stored after clamping, so ACTION_INCREMENT and the rebuild in ShowIndicator start
            // from an in-range value.
            m_nPrevBrightness = nBrightness; 
			
            // Maps the value back to slider progress, inverting onValueChanged; skipped for user
            // drags, where the slider already holds the position.
            if (!bFromUser)
            {
                // With minimum 13, maximum 256 and slider max 10000, value 134 gives 0.5 +
                // 10000*121/243 = 4979.
                if (nBrightness > 0)
                    nBrightness = (int) (0.5f + (float)m_cZoomView.getMax() * (nBrightness - m_nMinBrightness) / Math.max (1, (float) (m_nMaxBrightness - m_nMinBrightness)));
                else
                    nBrightness = -(int)Math.abs (0.5f + (float)m_cZoomView.getMin() * (nBrightness - m_nMinNegBrightness) / Math.max (1, (float)(m_nMaxNegBrightness - m_nMinNegBrightness)));
                m_cZoomView.setProgress (nBrightness);
            }
							
			m_cHandler.removeCallbacks (m_cRunnableBlending);
			// Starts the fade only when auto hide is on; m_nAlphaMinus was just reset, so the
			// check holds while the main colour has any alpha.
			if (m_nAlphaMinus < Color.alpha (m_nColor) && m_bAutoHide)
				m_cHandler.postDelayed (m_cRunnableBlending, 100);
		}
	}
	
	/**
	 * Removes the label window and clears the field, so the next SetBrightness with a label
	 * creates a new one.
	 */
	private Runnable m_cRunnablePercentOff = new Runnable ()
	{
		public void run ()
		{
			try
			{
				if (m_cPercentTV != null)
					m_cWM.removeView (m_cPercentTV);
			}
			catch (Exception cExc)
			{
			}
			m_cPercentTV = null;
		}
	};
    
    /**
     * Turns a user drag into a brightness: non-negative progress is spread over minimum..maximum,
     * negative progress over the negative range through the slider's negative min. Slider changes
     * that are not from the user are ignored.
     */
    public void onValueChanged (boolean bFromUser)
    {
    	if (bFromUser)
    	{
    		// A drag leaves automatic mode and restores the full bar colours that the fade may
    		// have cleared.
    		m_bAutoBrightness = false;
    		m_cZoomView.setProceedColor (m_nColor);
    		m_cZoomView.setRemainColor (m_nBGColor);
			int nBrightness = m_cZoomView.getProgress();
	        if (nBrightness >= 0)
	            nBrightness = m_nMinBrightness + (m_nMaxBrightness - m_nMinBrightness) * nBrightness / m_cZoomView.getMax();
	        else
	            nBrightness = -(m_nMinNegBrightness + (m_nMaxNegBrightness - m_nMinNegBrightness) * nBrightness / m_cZoomView.getMin());

			SetBrightness (nBrightness, true, true);
			
			m_cZoomView.setEnabled (true);
			// Clears the battery ratio so the next battery event records a new one from this
			// position.
			m_fKoefBrightnessCharge = 0;
    	}
    }

    @Override
    public void onLongClicked ()
    {
		// Writes automatic mode to the system setting before SetBrightness, which also writes it
		// because m_bAutoBrightness is set.
		android.provider.Settings.System.putInt (getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    
    	// The toast shows only on the switch into automatic mode, not on repeated long clicks.
    	if (!m_bAutoBrightness)
    		Toast.makeText (this, R.string.ToastAutoBrightness, Toast.LENGTH_SHORT).show ();
    	m_bAutoBrightness = true;
    	// Disabled while automatic; the next onValueChanged from the user enables it again.
    	m_cZoomView.setEnabled (false);
    	
    	SetBrightness (m_nPrevBrightness, false, false);
    }
	
	/**
	 * Returns the package whose usage stats show the latest use in the last 10 seconds, or an
	 * empty string when no stats come back.
	 */
	@SuppressLint ("NewApi")
	private String getTopActivityFromLollipopOnwards()
	{
		String topPackageName = "";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			UsageStatsManager cUsageStatsManager = (UsageStatsManager) getSystemService ("usagestats");
			long time = System.currentTimeMillis();
			// We get usage stats for the last 10 seconds
			List<UsageStats> statsList = cUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
			if (statsList != null)
			{
				// Keyed by last use time, so lastKey is the most recent; packages with equal times
				// overwrite each other and the last one in the list wins.
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : statsList)
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				if (mySortedMap != null && !mySortedMap.isEmpty())
				{
					topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					Log.e("TopPackage Name", topPackageName);
				}
				return topPackageName;
			}
		}
		return topPackageName;

	}

	/**
	 * Runs once a second while the service polls: hides the bar over listed packages, rebuilds it
	 * when another package comes to the front, and relayouts after a rotation. It reposts itself
	 * at the end, and screen off removes it.
	 */
	private Runnable m_cTaskRunnable = new Runnable ()
	{
		public void run ()
		{
			// Drops any duplicate queued copy before the single repost at the end.
			m_cHandler.removeCallbacks (m_cTaskRunnable);
			boolean bChange = false;

			String strPackage = null;
			try
			{
				// With no listed packages the foreground app is never checked; only rotation is
				// followed.
				if (m_strArProcess.size() > 0)
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						List<ActivityManager.RunningTaskInfo> cArTasks = m_cAM.getRunningTasks (1);
						if (cArTasks != null && cArTasks.size() > 0)
						{
							ActivityManager.RunningTaskInfo cCurTask = cArTasks.get (0);
							strPackage = cCurTask.topActivity.getPackageName();
							// Acts only when the foreground package changes, so a listed app hides
							// the bar once rather than every second.
							if (!strPackage.equals (m_strLastRunningActivity))
							{
								m_strLastRunningActivity = strPackage;
								int nIndex = m_strArProcess.indexOf (m_strLastRunningActivity);
								if (nIndex != -1)
								{
									Log.e("DisplayBrightness", "Hide indicator");
									// bChange skips the rotation check below, since HideIndicator
									// has just detached the slider.
									HideIndicator (true);
									bChange = true;
								}
								else if (m_cWM == null)
								{
									Log.e("DisplayBrightness", "Init indicator");
									// Initialize restarts this runnable with a one-second delay;
									// the repost at the end of this run removes that copy and
									// queues one again.
									Initialize (true);
									bChange = false;
								}
							}
						}
					}
					else
					{
						strPackage = getTopActivityFromLollipopOnwards();

						if (!strPackage.equals(m_strLastRunningActivity))
						{
							m_strLastRunningActivity = strPackage;
							int nIndex = m_strArProcess.indexOf(m_strLastRunningActivity);
							if (nIndex != -1)
							{
								Log.e("DisplayBrightness", "Hide indicator");
								HideIndicator(true);
								bChange = true;
							}
							else if (m_cWM == null)
							{
								Log.e("DisplayBrightness", "Init indicator");
								Initialize(true);
								bChange = false;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			if (!bChange && m_cWM != null)
			{
		        Display cDisplay = m_cWM.getDefaultDisplay ();
		        int nOrientation = GetOrientation (cDisplay);
		        // Same relayout as in SetBrightness, so a rotation moves the bar even when
		        // brightness does not change.
		        if (nOrientation != m_nLastOrientation)
		        {
		        	LayoutParams lp = (LayoutParams) m_cZoomView.getLayoutParams ();
		            m_nLastOrientation = nOrientation;
		            SharedPreferences cPrefs = getSharedPreferences ("Common", Context.MODE_PRIVATE);
		            int nSize = cPrefs.getInt ("Size", 12);
		            int nRight = cPrefs.getInt ("Right",75);
		            int nLeft = cPrefs.getInt ("Left", 25);
		            int nXPos = cPrefs.getInt ("Horizontal offset", 0);
		            int nYPos = cPrefs.getInt ("Vertical offset", 0);
		    	    UpdateSizes (cDisplay, lp, nSize, nXPos, nYPos, nLeft, nRight);
		            lp.type |= LayoutParams.FIRST_SYSTEM_WINDOW;
		            m_cWM.updateViewLayout (m_cZoomView, lp);
		        }
			}
						
			m_cHandler.postDelayed (m_cTaskRunnable, 1000);
		}
	};
	
	/**
	 * Each 100 ms step takes 5 more alpha from the bar colours; with the default main alpha of 100
	 * the bar is transparent after 20 steps, about two seconds.
	 */
	private Runnable m_cRunnableBlending = new Runnable ()
	{
		public void run ()
		{
		    m_nAlphaMinus += 5;
		    
		    // The main alpha decides when to stop; the background colour is faded too but may
		    // reach 0 at a different step.
		    int nAlpha = Math.max (0, Color.alpha(m_nColor) - m_nAlphaMinus);
		    m_cZoomView.setProceedColor (Color.argb (nAlpha, Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor)));
		    m_cZoomView.setRemainColor (Color.argb (Math.max (0, Color.alpha(m_nBGColor) - m_nAlphaMinus), Color.red(m_nBGColor), Color.green(m_nBGColor), Color.blue(m_nBGColor)));
		    m_cZoomView.setNegativeColor (Color.argb (nAlpha, Color.red(m_nNegColor), Color.green(m_nNegColor), Color.blue(m_nNegColor)));
		    
			m_cZoomView.invalidate ();
		    // Reposts itself until the main colour is fully transparent.
		    if (nAlpha == 0)
		        m_cHandler.removeCallbacks (m_cRunnableBlending);
		    else
		        m_cHandler.postDelayed (m_cRunnableBlending, 100); 
	    }
	};
    	
	/**
	 * Cancels the fade and label timers, detaches the slider, the label and, if bRemoveBR, the
	 * dimming layer, then marks the overlay hidden and stops the screen and battery receiver.
	 */
	private void HideIndicator (boolean bRemoveBR)
	{
		m_cHandler.removeCallbacks (m_cRunnableBlending);
		m_cHandler.removeCallbacks (m_cRunnablePercentOff);

		if (m_cWM != null)
		{
			try
			{
				// Failure of one removal skips the rest of this block; the dimming layer has its
				// own try below.
				m_cWM.removeView (m_cZoomView);
				if (m_cPercentTV != null)
					m_cWM.removeView (m_cPercentTV);
			}
			catch (Exception cExc)
			{
			}
			if (bRemoveBR)
			{
                try
                {
                    m_cWM.removeView (m_cBrLayout);
                }
                catch (Exception cExc)
                {
                }
			}
		}
		// Set even when m_cWM was already null, so callers can always treat null as hidden after
		// this call.
		m_cWM = null;
		try
		{
		    unregisterReceiver (m_cScreenReceiver);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads all overlay preferences, builds and attaches a new slider window and, if bShowBR, a
	 * hidden dimming layer, then applies the previous brightness or the current system setting.
	 */
	private void ShowIndicator (boolean bShowBR)
	{
		SharedPreferences cPrefs = getSharedPreferences ("Common", Context.MODE_PRIVATE);
		String strProcess;
		// Package list stored as "Count" entries named "Process 0", "Process 1" and so on; a
		// missing entry is added as an empty string.
		int nCount = cPrefs.getInt ("Count", 0); 
		m_strArProcess.clear ();
		for (int n = 0; n < nCount; n++)
		{
			strProcess = cPrefs.getString (String.format (Locale.US, "Process %d", n), "");
			m_strArProcess.add (strProcess);
		}
		m_nOrientation = cPrefs.getInt ("Gravity", 0);
		int nSize = cPrefs.getInt ("Size", 12);
		m_nBGColor = cPrefs.getInt ("Background color", Color.argb (0x40, 0, 0, 0));
		m_nColor = cPrefs.getInt ("Main color", Color.argb (0x64, 0x00, 0xFF, 0xE0));
		m_nNegColor = cPrefs.getInt ("Negative color", Color.argb (0x64, 0xE0, 0xFF, 0x00));
		// The label colour defaults to the main colour when unset.
		m_nIndicatorColor = cPrefs.getInt ("Indicator color", m_nColor);
		m_bAutoHide = cPrefs.getBoolean ("Auto hide", false);
		int nXPos = cPrefs.getInt ("Horizontal offset", 0);
		int nYPos = cPrefs.getInt ("Vertical offset", 0);
		int nRight = cPrefs.getInt ("Right",75);
		int nLeft = cPrefs.getInt ("Left", 25);
		boolean bFullScreen = cPrefs.getBoolean ("Fullscreen", false);
		m_bShowPercent = !cPrefs.getBoolean ("Turn off percent", false);
		// Preferences hold percents and are scaled by 2.56 with rounding: 5 becomes 13, and 100
		// becomes 256.
		m_nMinBrightness = (int)(2.56f * cPrefs.getInt ("Minimal brightness value", 5) + 0.5f);		
    	m_nMaxBrightness = (int)(2.56f * cPrefs.getInt ("Maximal brightness value", 100) + 0.5f);
    	m_nMaxNegBrightness = (int)(2.56f * cPrefs.getInt ("Maximal negative brightness value", 100) + 0.5f);
    	boolean bNegBrightness = cPrefs.getBoolean ("Allow negative brightness", false);
    	m_bAdjustBrightness = cPrefs.getBoolean ("Adjust brightness", false);
    	
		m_cZoomView = new ZoomView (this);
		m_cZoomView.setOnZoomViewValueChanged (this);
	    // Positive progress runs 0..10000 over minimum..maximum; onValueChanged and SetBrightness
	    // use this scale.
	    m_cZoomView.setMax (10000);
	    if (bNegBrightness)
	    {
	        // Negative side is scaled to the same progress per brightness step as the positive
	        // side: with a range of 0..256 over 13..256, 256*10000/243 = 10534, so the min is
	        // -10534.
	        int nMin = (m_nMaxNegBrightness - m_nMinNegBrightness) * 10000 / Math.max (1, (m_nMaxBrightness - m_nMinBrightness));
	        m_cZoomView.setMin (-nMin);
	    }
	    else
	        m_cZoomView.setMin (0);
	        
	    m_cZoomView.setNegativeColor (m_nNegColor);

	    m_cZoomView.setProceedColor (m_nColor);
		m_cZoomView.setRemainColor (m_nBGColor);
		m_cZoomView.setBarType (cPrefs.getInt ("Bar type", 0));
		m_cZoomView.EnableLongClick (cPrefs.getBoolean ("Autobrightness enable", false));
		// With "Reaction delay" on, the slider gets a 1000 ms delay, otherwise none.
		if (cPrefs.getBoolean ("Reaction delay", false))
			m_cZoomView.setReactionDelay (1000L);
		else
			m_cZoomView.setReactionDelay (0L);
		
	    int nFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Full screen lets the bar lie over the status bar area too.
		if (bFullScreen)
			nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
					  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	    m_cWM = (WindowManager) getSystemService (WINDOW_SERVICE);
	    WindowManager.LayoutParams lp;
	
	    // Zero width and height are placeholders that UpdateSizes replaces before the view is
	    // added.
	    lp = new WindowManager.LayoutParams (0,
	                                        0, 
	                                        LayoutParams.TYPE_SYSTEM_ERROR,
	                                        nFlags,
	                                        PixelFormat.TRANSLUCENT);
    	// No brightness override until SetBrightness writes one.
    	lp.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    	lp.type |= LayoutParams.FIRST_SYSTEM_WINDOW;
		Display cDisplay = m_cWM.getDefaultDisplay ();
		// Records the rotation used now, so SetBrightness and the polling task relayout only after
		// a real change.
		m_nLastOrientation = GetOrientation (cDisplay);
		UpdateSizes (cDisplay, lp, nSize, nXPos, nYPos, nLeft, nRight);
        Log.e ("DisplayBrightness", String.format ("X=%d, width=%d, left=%d, right=%d", lp.x, lp.width, nLeft, nRight));
		
		m_cWM.addView (m_cZoomView, lp);

		if (bShowBR)
		{
    		m_cBrLayout = new FrameLayout (this);
    		// Covers the whole screen, cannot take focus or touches, and starts hidden;
    		// SetBrightness shows it for values of zero or below.
    		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams (
    		                                WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                                            PixelFormat.TRANSLUCENT);
    		m_cWM.addView (m_cBrLayout, lp1);
    		m_cBrLayout.setVisibility (View.GONE);
		}
	
        m_nAlphaMinus = 0;
        Log.e ("DisplayBrightness", String.format ("Restore prev brightness=%d", m_nPrevBrightness));
        // A known previous value is reapplied, so a rebuild keeps the level, including negative
        // dimming.
        if (m_nPrevBrightness != -9999)
        {
            try
            {
                SetBrightness (m_nPrevBrightness, false, false);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            try
            {
                // On the first show the current system level is read and applied; if the setting
                // is missing nothing is applied.
                SetBrightness (android.provider.Settings.System.getInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS), false, false);
            }
            catch (SettingNotFoundException e)
            {
                e.printStackTrace ();
            }
        }
	}
	
	/**
	 * Starts from the older getOrientation and overrides it with getRotation when reflection can
	 * call it; any failure keeps the first value.
	 */
	private int GetOrientation (Display cDisplay)
	{
	    int nOrientation = cDisplay.getOrientation ();
	    
        // Prefer getRotation when the display provides it
        try
        {
            Method cMethod = cDisplay.getClass ().getDeclaredMethod ("getRotation");
            cMethod.setAccessible (true);
            // The result is boxed, so it is turned into a string and parsed back to an int.
            nOrientation = Integer.valueOf (cMethod.invoke (cDisplay).toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }

        return nOrientation;
	}
	
	/**
	 * Registered in Initialize and removed in HideIndicator; handles screen on and off and, when
	 * "Adjust brightness" is on, battery changes.
	 */
	private class CScreenOnOffReceiver extends BroadcastReceiver 
	{
		public void onReceive (Context context, Intent cIntent) 
		{
			String strAction = cIntent.getAction();

			if (strAction.equalsIgnoreCase (Intent.ACTION_SCREEN_ON))
			{
				System.gc ();
				// Invoke service 
				try
				{
					// Screen on asks FakeService to restart; screen off only stops polling, so the
					// screen-on restart is what resumes it.
					Intent intent = new Intent (context, FakeService.class);
					intent.setAction (ACTION_RESTART);
					startService (intent);
				}
				catch (Exception e)
				{
				}
			}
			if (strAction.equalsIgnoreCase (Intent.ACTION_SCREEN_OFF))
			{
				System.gc ();
				m_cHandler.removeCallbacks (m_cTaskRunnable);
			}
			
			// Adjust brightness
			if (strAction.equals (Intent.ACTION_BATTERY_CHANGED))
			{
			    // Battery percent from level and scale; level 40 of scale 100 gives 40.
			    int level = cIntent.getIntExtra (BatteryManager.EXTRA_LEVEL, 0);
                int scale = cIntent.getIntExtra (BatteryManager.EXTRA_SCALE, 100);
                float fBatteryPercent = 100.0f * level/scale;
                int nBrightness = m_cZoomView.getProgress ();
                // The first event with positive progress and charge stores progress per percent:
                // progress 5000 at 80 percent stores 62.5.
                if (m_fKoefBrightnessCharge == 0)
                {
                    if (fBatteryPercent > 0 && nBrightness > 0)
                        m_fKoefBrightnessCharge = nBrightness/fBatteryPercent;
                }
                else if (nBrightness > 0)
                {
                    // Later events scale progress with charge: 62.5 at 40 percent gives 62.5*40 +
                    // 13 + 0.5 = 2513, then 13 + 243*2513/10000 = 74, applied without a label.
                    nBrightness = (int) (m_fKoefBrightnessCharge * fBatteryPercent + m_nMinBrightness + 0.5f);
                    nBrightness = m_nMinBrightness + (m_nMaxBrightness - m_nMinBrightness) * nBrightness / m_cZoomView.getMax();
                    SetBrightness (nBrightness, false, false);
                }
			}
		}
	}
}
