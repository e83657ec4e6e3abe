/*
 * Shows and edits the settings of a screen-edge brightness bar that a background service draws.
 * onCreate reads the "Common" SharedPreferences into the widgets, then registers this activity as
 * the listener for each control. Nearly every user change then runs the same pair of steps:
 * SavePrefs writes every widget's state back to "Common", and StartService sends a start intent so
 * the service picks up the new values. Colours are split in two: the RGB part is kept in the int
 * fields and the alpha part in the transparency seek bars, and SavePrefs joins them again. The
 * Stop button and the flag it clears decide whether onDestroy restarts the service.
 */
package welretro.DisplayBrightness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import welretro.CommonCtrl.DisplayBrightnessService;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.TwoHeadSeekBar;

/**
 * One instance serves as the listener for every spinner, seek bar, check box, edit field, button
 * and two-head bar, so each callback switches on the view id or handles all sources alike.
 */
public class MainWindow extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, 
TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, TwoHeadSeekBar.OnZoomViewValueChanged {
	/**
	 * RGB of the main bar with alpha forced to 0xFF after loading; the stored alpha lives in
	 * m_cTransparent.
	 */
	private int 		m_nColor = 0;
	/**
	 * Colour for negative brightness; SavePrefs stores it with the alpha taken from
	 * m_cTransparent.
	 */
	private int 		m_nNegColor = 0;
	/**
	 * Indicator RGB; its alpha is held by m_cIndicatorTransparent.
	 */
	private int 		m_nIndicatorColor = 0;
	/**
	 * Background RGB; its alpha is held by m_cBackgroundTransparent.
	 */
	private int 		m_nBGColor = 0;
	private Spinner 	m_cBarType;
	private Spinner 	m_cGravity;
	private SeekBar 	m_cSeekBarSize;
	private SeekBar 	m_cSeekBarNegMax;
	private SeekBar		m_cTransparent;
	private SeekBar 	m_cIndicatorTransparent;
	private SeekBar 	m_cBackgroundTransparent;
	private ImageView 	m_cImageColor;
	private ImageView 	m_cImageBackgroundColor;
	private ImageView 	m_cImageIndicatorColor;
	private ImageView 	m_cImageNegColor;
	private AdView 		adView;
	private CheckBox 	m_cRunAfterReboot;
	private CheckBox 	m_cCheckAutoHide;
	private CheckBox 	m_cCheckFullScreen;
	private CheckBox 	m_cCheckAutoBrightness;
	private CheckBox 	m_cCheckDelay;
	private CheckBox	m_cCheckShowNotification;
	private CheckBox 	m_cCheckAdjustBrightness;
	private CheckBox 	m_cCheckTurnOffPercent;	
	private CheckBox 	m_cCheckAllowNegBrightness;
	private LinearLayout 	m_cLinearNegBrightness;
	private EditText 		m_cXPos;
	private EditText 		m_cYPos;
	private Button 			m_btnDonation;
	private TextView 				m_cTextViewMinPercent;
	private TextView				m_cTextViewMaxPercent;
	private TwoHeadSeekBar 			m_cTwoHeadBrightness; 
	private TwoHeadSeekBar 			m_cTwoHeadSize;
	/**
	 * Cleared by the Stop button and set by Start; onDestroy restarts the service only while it is
	 * true.
	 */
	private boolean		m_bShowIndicator = true;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        m_cGravity = (Spinner) findViewById(R.id.SpinnerGravity);
        m_cSeekBarSize = (SeekBar) findViewById(R.id.SeekBarSize);
        m_cImageColor = (ImageView) findViewById(R.id.ImageViewColor);
        m_cImageBackgroundColor = (ImageView) findViewById(R.id.ImageViewBackgroundColor);
        m_cRunAfterReboot = (CheckBox) findViewById(R.id.CheckBoxRunAfterReboot);
        m_cTransparent = (SeekBar) findViewById(R.id.SeekBarTransparent);
        m_cBackgroundTransparent = (SeekBar) findViewById(R.id.SeekBarBackgroundTransparent);
        m_cCheckAutoHide = (CheckBox) findViewById(R.id.CheckBoxAutoHide);
        m_cTwoHeadBrightness = (TwoHeadSeekBar) findViewById(R.id.twoHeadBrightnessInterval);
        m_cBarType = (Spinner) findViewById(R.id.SpinnerType);
        m_cIndicatorTransparent = (SeekBar) findViewById(R.id.SeekBarIndicatorTransparent);
        m_cImageIndicatorColor = (ImageView) findViewById(R.id.ImageViewIndicatorColor);
        m_cXPos = (EditText) findViewById(R.id.EditTextXPos);
        m_cYPos = (EditText) findViewById(R.id.EditTextYPos);
        m_cCheckFullScreen = (CheckBox) findViewById(R.id.CheckBoxFullScreen);
        m_cCheckAutoBrightness = (CheckBox) findViewById(R.id.CheckBoxAutoBrightnessEnable);
        m_cCheckDelay = (CheckBox) findViewById(R.id.CheckBoxDelay);
		m_cCheckShowNotification = (CheckBox) findViewById(R.id.CheckBoxShowNotification);
        m_btnDonation = (Button) findViewById(R.id.ButtonDonation);
		m_cCheckAdjustBrightness = (CheckBox) findViewById(R.id.CheckBoxAdjustBrightness);
		m_cTwoHeadSize = (TwoHeadSeekBar) findViewById(R.id.twoHeadSize);
		m_cTextViewMinPercent = (TextView) findViewById(R.id.textViewMinPercent); 
		m_cTextViewMaxPercent = (TextView) findViewById(R.id.textViewMaxPercent);
		m_cCheckTurnOffPercent = (CheckBox) findViewById(R.id.CheckBoxTurnOffPercent);
		m_cCheckAllowNegBrightness = (CheckBox) findViewById(R.id.checkBoxAllowNegativeBrightness);
		m_cSeekBarNegMax = (SeekBar) findViewById(R.id.SeekBarNegBrightnessMax);
		m_cImageNegColor = (ImageView) findViewById(R.id.ImageViewNegColor);
		m_cLinearNegBrightness = (LinearLayout) findViewById(R.id.linearNegativeBrightness);
		// Size bar positions run 0..100 and are stored unchanged under "Left" and "Right".
		m_cTwoHeadSize.SetMax(100);
		// Brightness positions 0..99 stand for the percentages 1..100 kept in preferences, so each
		// read subtracts one and each write adds one.
		m_cTwoHeadBrightness.SetMax(99);
		SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Default size is 4 mm in pixels, from ydpi over 25.4 mm per inch; at 254 dpi it gives 40
		// px.
		int nMinSize = (int) (4.0f * outMetrics.ydpi / 25.4);
		// Size is stored doubled and shown halved: a stored 40 sets progress 20, and SavePrefs
		// writes 20 * 2 = 40 again. An odd stored 41 comes back as 40.
		int nSize = cPrefs.getInt("Size", nMinSize) / 2;
		m_nBGColor = cPrefs.getInt("Background color", Color.argb(0x40, 0, 0, 0));
		m_nColor = cPrefs.getInt("Main color", Color.argb(100, 0, 255, 224));
		m_nNegColor = cPrefs.getInt("Negative color", Color.argb(100, 224, 255, 0));
		m_nIndicatorColor = cPrefs.getInt("Indicator color", m_nColor);
		int nGravity = cPrefs.getInt("Gravity", 8);
		int nBarType = cPrefs.getInt("Bar type", 0);
		// A saved index past the spinner's item count falls back to the first entry.
		if (nBarType > m_cBarType.getCount())
			nBarType = 0;
		m_cBarType.setSelection(nBarType);
		m_cRunAfterReboot.setChecked(cPrefs.getBoolean("Start after reboot", false));
		m_cCheckAutoHide.setChecked(cPrefs.getBoolean("Auto hide", false));
		m_cTransparent.setProgress(Color.alpha(m_nColor));
		m_cBackgroundTransparent.setProgress(Color.alpha(m_nBGColor));
		m_cIndicatorTransparent.setProgress(Color.alpha(m_nIndicatorColor));
		m_cXPos.setText(String.format("%d", cPrefs.getInt("Horizontal offset", 0)));
		m_cYPos.setText(String.format("%d", cPrefs.getInt("Vertical offset", 0)));
		m_cCheckFullScreen.setChecked(cPrefs.getBoolean("Fullscreen", true));
		m_cCheckAutoBrightness.setChecked(cPrefs.getBoolean("Autobrightness enable", false));
		m_cCheckDelay.setChecked(cPrefs.getBoolean("Reaction delay", false));
		m_cCheckAdjustBrightness.setChecked(cPrefs.getBoolean("Adjust brightness", false));
		m_cTwoHeadSize.SetPositions(cPrefs.getInt("Left", 25), cPrefs.getInt("Right", 75));
		m_cCheckTurnOffPercent.setChecked(cPrefs.getBoolean("Turn off percent", false));
		m_cCheckAllowNegBrightness.setChecked(cPrefs.getBoolean("Allow negative brightness", false));
		m_cCheckShowNotification.setChecked(cPrefs.getBoolean("Restart service", false));
		m_cSeekBarNegMax.setProgress(cPrefs.getInt("Maximal negative brightness value", 100));
		// Stored percentages 1 and 100 become positions 0 and 99.
		m_cTwoHeadBrightness.SetPositions(cPrefs.getInt("Minimal brightness value", 1) - 1, cPrefs.getInt("Maximal brightness value", 100) - 1);
		// Keeps only RGB so the picker and swatches work on an opaque colour; the alpha was
		// already moved to the seek bar.
		m_nIndicatorColor = Color.rgb(Color.red(m_nIndicatorColor), Color.green(m_nIndicatorColor), Color.blue(m_nIndicatorColor));
		m_nColor = Color.rgb(Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor));
		m_nBGColor = Color.rgb(Color.red(m_nBGColor), Color.green(m_nBGColor), Color.blue(m_nBGColor));		
		m_cGravity.setSelection(nGravity);
		// A failing setProgress is swallowed and the bar keeps its layout default.
		try {
			m_cSeekBarSize.setProgress(nSize);
		} catch (Exception e) {
		}
		// Listeners are attached only after every widget has its loaded value, so setChecked and
		// setProgress calls above fire no save-and-restart callbacks.
		m_cTwoHeadSize.SetProgressListener(this);
		m_cTwoHeadBrightness.SetProgressListener(this);
		m_cBarType.setOnItemSelectedListener(this);
		m_cGravity.setOnItemSelectedListener(this);
		m_cSeekBarNegMax.setOnSeekBarChangeListener(this);
		m_cSeekBarSize.setOnSeekBarChangeListener(this);
		m_cTransparent.setOnSeekBarChangeListener(this);
		m_cBackgroundTransparent.setOnSeekBarChangeListener(this);
		m_cIndicatorTransparent.setOnSeekBarChangeListener(this);
		m_cImageNegColor.setOnClickListener(this);
		m_cImageColor.setOnClickListener(this);
		m_cImageBackgroundColor.setOnClickListener(this);
		m_cImageIndicatorColor.setOnClickListener(this);
		m_cRunAfterReboot.setOnCheckedChangeListener(this);
		m_cCheckAutoHide.setOnCheckedChangeListener(this);
		m_cCheckFullScreen.setOnCheckedChangeListener(this);
		m_cCheckAutoBrightness.setOnCheckedChangeListener(this);
		m_cCheckDelay.setOnCheckedChangeListener(this);
		m_cCheckAdjustBrightness.setOnCheckedChangeListener(this);
		m_cCheckTurnOffPercent.setOnCheckedChangeListener(this);
		m_cCheckAllowNegBrightness.setOnCheckedChangeListener(this);
		m_cCheckShowNotification.setOnCheckedChangeListener(this);
		// The negative-brightness panel shows only while its check box is ticked; onCheckedChanged
		// keeps this in step later.
		if (m_cCheckAllowNegBrightness.isChecked())
			m_cLinearNegBrightness.setVisibility(View.VISIBLE);
		else
			m_cLinearNegBrightness.setVisibility(View.GONE);
		m_cXPos.setOnEditorActionListener(this);
		m_cYPos.setOnEditorActionListener(this);
		findViewById(R.id.ButtonStart).setOnClickListener(this);
		findViewById(R.id.ButtonStop).setOnClickListener(this);
		findViewById(R.id.ButtonExclude).setOnClickListener(this);
		m_btnDonation.setOnClickListener(this);
		// The donation button opens its menu through onCreateContextMenu when clicked.
		m_btnDonation.setOnCreateContextMenuListener(this);		
		// A package name containing "Pro" hides the donation button and adds no banner; otherwise
		// a banner is inserted at the end of the main layout, and any ad failure is swallowed.
		if (getPackageName().indexOf("Pro") >= 0) {
			m_btnDonation.setVisibility(View.GONE);
		} else{
			try {				
	        	adView = new AdView(this);
	            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	            adView.setAdSize(AdSize.BANNER);
	            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutMain);
	            layout.addView(adView);
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);
			} catch (Exception e) {}
		}
		// The two-head listener reacts only to user changes, so the percent labels are filled here
		// once.
		UpdateMinMaxPercent();
		// Writes the loaded values straight back, so defaults such as the dpi-based size are
		// stored, and then starts the service with them.
		SavePrefs();
		StartService();		
		// The image views have no size until layout, so the swatches are drawn 300 ms later, when
		// getBitmapForColor can read real widths.
		m_cImageColor.postDelayed(new Runnable() {				
			@Override
			public void run() {
				m_cImageNegColor.setImageBitmap(getBitmapForColor(m_cImageNegColor, m_nNegColor));
				m_cImageColor.setImageBitmap(getBitmapForColor(m_cImageColor, m_nColor));
				m_cImageBackgroundColor.setImageBitmap(getBitmapForColor(m_cImageBackgroundColor, m_nBGColor));
				m_cImageIndicatorColor.setImageBitmap(getBitmapForColor(m_cImageIndicatorColor, m_nIndicatorColor));		     	        		
			}
		}, 300L);
		// Runs on every launch, so the enabled launcher entry always follows the current package
		// name.
		SetAppIcon();
    }


    /**
     * On Lollipop and later the exclude screen needs usage-stats access. If the app op is not
     * MODE_ALLOWED, a dialog offers to open the system usage-access settings and the exclude
     * screen is not opened; Cancel does nothing. Older versions open it directly.
     */
    @SuppressLint("NewApi")
	private void CheckUsagePermission() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		try {
	    	    AppOpsManager cAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);    	    
	    	    int mode = cAppOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
	    	    boolean granted = mode == AppOpsManager.MODE_ALLOWED;
	    	    if (!granted) {
	    			AlertDialog.Builder cDlg = new AlertDialog.Builder(this);
	    			cDlg.setTitle(R.string.Warning);
	    			cDlg.setMessage(R.string.UserUsagePrompt);
	    			cDlg.setPositiveButton(R.string.LabelOK, new DialogInterface.OnClickListener() {				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
	    				}
	    			});
	    			cDlg.setNegativeButton(R.string.LabelCancel, new DialogInterface.OnClickListener() {				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});			
	    			cDlg.create().show();
	    	    } else
	    	    	startActivity(new Intent(this, ExcludeActivity.class));
    		} catch (Exception e) {}
    	} else
    		startActivity(new Intent(this, ExcludeActivity.class));
    }
    
    /**
     * The ad view is released first, with errors ignored. Only a real finish, not a configuration
     * change, saves and restarts the service, and only if the user has not pressed Stop.
     */
    public void onDestroy() {
    	try {
    		if (adView != null)
    	        adView.destroy();
    	} catch (Exception e) {
    	}
        super.onDestroy();
        if (isFinishing()) {
            SavePrefs();
            if (m_bShowIndicator)
    			StartService();
        }
    }
	/**
	 * Writes every setting in one editor and commits synchronously, so the service started right
	 * after it reads the new values.
	 */
	private void SavePrefs() {
        SharedPreferences.Editor cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE).edit();
        cPrefs.putInt("Gravity", m_cGravity.getSelectedItemPosition());
        // Progress is doubled, mirroring the halving in onCreate.
        cPrefs.putInt("Size", m_cSeekBarSize.getProgress() * 2);
        // Each colour is rebuilt as the seek bar's alpha plus the field's RGB; alpha 100 over RGB
        // (0,255,224) stores argb(100,0,255,224).
        cPrefs.putInt("Main color", Color.argb(m_cTransparent.getProgress(), Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor)));
        cPrefs.putInt("Background color", Color.argb(m_cBackgroundTransparent.getProgress(), Color.red(m_nBGColor), Color.green(m_nBGColor), Color.blue(m_nBGColor)));
        cPrefs.putInt("Indicator color", Color.argb(m_cIndicatorTransparent.getProgress(), Color.red(m_nIndicatorColor), Color.green(m_nIndicatorColor), Color.blue(m_nIndicatorColor)));
        cPrefs.putBoolean("Start after reboot", m_cRunAfterReboot.isChecked());
        cPrefs.putBoolean("Auto hide", m_cCheckAutoHide.isChecked());
        cPrefs.putInt("Bar type", m_cBarType.getSelectedItemPosition());
        cPrefs.putBoolean("Reaction delay", m_cCheckDelay.isChecked());
        cPrefs.putBoolean("Allow negative brightness", m_cCheckAllowNegBrightness.isChecked());
        cPrefs.putBoolean("Restart service", m_cCheckShowNotification.isChecked());        
        // Positions 0..99 become the stored 1..100.
        cPrefs.putInt("Minimal brightness value", m_cTwoHeadBrightness.getPosLeft() + 1);
        cPrefs.putInt("Maximal brightness value", m_cTwoHeadBrightness.getPosRight() + 1);
        cPrefs.putInt("Maximal negative brightness value", m_cSeekBarNegMax.getProgress());
        cPrefs.putInt("Negative color", Color.argb(m_cTransparent.getProgress(), Color.red(m_nNegColor), Color.green(m_nNegColor), Color.blue(m_nNegColor)));
        cPrefs.putInt("Left", m_cTwoHeadSize.getPosLeft());
        cPrefs.putInt("Right", m_cTwoHeadSize.getPosRight());
        cPrefs.putBoolean("Turn off percent", m_cCheckTurnOffPercent.isChecked());
        // Text that is not an integer, empty text included, throws here; the key is then left out
        // and its previous value stays.
        try {
        	cPrefs.putInt("Horizontal offset", Integer.valueOf(m_cXPos.getText().toString()));
		} catch (Exception e) {		
		}
        try {
        	cPrefs.putInt("Vertical offset", Integer.valueOf(m_cYPos.getText().toString()));
		} catch (Exception e) {
		}
        cPrefs.putBoolean("Fullscreen", m_cCheckFullScreen.isChecked());
        cPrefs.putBoolean("Autobrightness enable", m_cCheckAutoBrightness.isChecked());
        cPrefs.putBoolean("Adjust brightness", m_cCheckAdjustBrightness.isChecked());
        cPrefs.commit();
    }
	/**
	 * Sends ACTION_START through FakeService rather than the brightness service class itself;
	 * failures to start are swallowed.
	 */
	private void StartService() {
		try {
			Intent cIntent = new Intent(this, FakeService.class);
			cIntent.setAction(DisplayBrightnessService.ACTION_START);
			startService(cIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends ACTION_STOP as a start command, so the service receives it through its normal intent
	 * handling; errors are ignored.
	 */
	private void StopService() {
		try {
			Intent cIntent = new Intent(this, DisplayBrightnessService.class);
			cIntent.setAction(DisplayBrightnessService.ACTION_STOP);
			startService(cIntent);
		} catch (Exception e) {
		}
	}


	/**
	 * Covers both spinners, bar type and gravity; any selection saves and restarts.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		SavePrefs();
		StartService();
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}


	/**
	 * Each colour swatch opens an RGB picker seeded with the current opaque colour. On a pick the
	 * field is replaced, the swatch redrawn, and settings saved and pushed to the service.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ImageViewColor: 
				RGBColorPickerDialog cDlg = new RGBColorPickerDialog(MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {					
					@Override
					public void colorChanged(int color) {
						m_nColor = color;
						m_cImageColor.setImageBitmap(getBitmapForColor(m_cImageColor, m_nColor));
						SavePrefs();
						StartService();
					}
				}, m_nColor);		
				cDlg.show();
				break;
			case R.id.ImageViewBackgroundColor: 
				cDlg = new RGBColorPickerDialog(MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {					
					@Override
					public void colorChanged(int color) {
						m_nBGColor = color;
						m_cImageBackgroundColor.setImageBitmap(getBitmapForColor(m_cImageBackgroundColor, m_nBGColor));
						SavePrefs();
						StartService();
					}
				}, m_nBGColor);		
				cDlg.show();
				break;
			case R.id.ImageViewIndicatorColor: 
				cDlg = new RGBColorPickerDialog(MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {					
					@Override
					public void colorChanged(int color) {
						m_nIndicatorColor = color;
						m_cImageIndicatorColor.setImageBitmap(getBitmapForColor(m_cImageIndicatorColor, m_nIndicatorColor));
						SavePrefs();
						StartService();
					}
				}, m_nIndicatorColor);		
				cDlg.show();
				break;
			case R.id.ImageViewNegColor: 
				cDlg = new RGBColorPickerDialog(MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {					
					@Override
					public void colorChanged(int color) {
						m_nNegColor = color;
						m_cImageNegColor.setImageBitmap(getBitmapForColor(m_cImageNegColor, m_nNegColor));
						SavePrefs();
						StartService();
					}
				}, m_nNegColor);		
				cDlg.show();
				break;
			case R.id.ButtonExclude: 
				CheckUsagePermission();
				break;
			case R.id.ButtonStart: 
				// Start sets the flag before saving so a later onDestroy restarts the service too.
				m_bShowIndicator = true;
				SavePrefs();
				StartService();
				break;
			case R.id.ButtonStop: 
				// Stop does not save; it only clears the flag so onDestroy leaves the service
				// stopped.
				m_bShowIndicator = false;
				StopService();
				break;
        	case R.id.ButtonDonation:
    			// Opens the menu built in onCreateContextMenu.
    			m_btnDonation.showContextMenu();
        		break;
		}
	}


	/**
	 * Fires for every progress step while dragging and for programmatic changes too, so a drag
	 * writes preferences and restarts the service many times.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SavePrefs();
		StartService();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Saves before the switch, so the new box state is already stored; the service start at the
	 * end covers every box.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SavePrefs();
		switch (buttonView.getId()) {
		case R.id.checkBoxAllowNegativeBrightness:
			if (isChecked) {
				m_cLinearNegBrightness.setVisibility(View.VISIBLE);
				// The panel has just become visible and has no size yet, so the negative swatch is
				// drawn after 300 ms.
				m_cImageColor.postDelayed(new Runnable() {				
					@Override
					public void run() {
						m_cImageNegColor.setImageBitmap(getBitmapForColor(m_cImageNegColor, m_nNegColor));					     	        		
					}
				}, 300L);
			} else
				m_cLinearNegBrightness.setVisibility(View.GONE);
			break;
		}
		StartService();
	}


	/**
	 * Runs on any editor action of either offset field. Returning true consumes the action, so the
	 * keyboard's default handling does not follow.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		SavePrefs();
		StartService();
		return true;
	}



	/**
	 * Draws a rounded rectangle of the given colour sized to the view, at least 80x40 px. An
	 * unmeasured view first gets an 80x40 placeholder and its size is read again, which can still
	 * be zero before layout; the max() calls then keep the 80x40 floor. The corner radius is 10
	 * dp, 20 px at density 2.
	 */
	private Bitmap getBitmapForColor(ImageView cView, int nColor) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int nWidthOrig = cView.getWidth();
		int nHeightOrig = cView.getHeight();
		if (nHeightOrig == 0 || nWidthOrig == 0) {
			Bitmap cBmp = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
			cView.setImageBitmap(cBmp);
			nWidthOrig = cView.getWidth();
			nHeightOrig = cView.getHeight();
		}
		int nHeight = 40;
		int nWidth = 80;
		nWidth = Math.max(cView.getWidth(), nWidth);
		nHeight = Math.max(cView.getHeight(), nHeight);
		float fRadius = 10.0f * outMetrics.density;
		Bitmap cBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas cCanvas = new Canvas(cBmp);
		// The canvas is cleared to transparent so the corners outside the rounded shape stay
		// see-through.
		cCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		RectF rcFill = new RectF(0.0f, 0.0f, cBmp.getWidth(), cBmp.getHeight());		
		Paint cPaint = new Paint();
		cPaint.setColor(nColor);	
		cCanvas.drawRoundRect(rcFill, fRadius, fRadius, cPaint);
		return cBmp;
	}

	/**
	 * Three entries each open a browser or store link with ACTION_VIEW; if no activity can handle
	 * the link, the exception is swallowed and the click still counts as handled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(R.string.AdvDonation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);  
				Uri u = Uri.parse(getResources().getString(R.string.DonateHTTP));  
				i.setData(u);  
				try {
					startActivity(i);
				} catch (Exception e) {
				}
				return true;
			}
		});
		menu.add(R.string.PaypalDonation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);  
				Uri u = Uri.parse(getResources().getString(R.string.DonateHTTP));  
				i.setData(u);  
				try {
					startActivity(i);
				} catch (Exception e) {
				}
				return true;
			}
		});
		menu.add(R.string.BuyPro).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);  
				Uri u = Uri.parse("market://details?id=welretro.DisplayBrightnessPro");
				i.setData(u);  
				try {
					startActivity(i);
				} catch (Exception e) {
				}
				return true;
			}
		});
	}

	/**
	 * Shared by both two-head bars; programmatic changes such as SetPositions in onCreate are
	 * ignored, and user drags refresh the labels, save and restart.
	 */
	@Override
	public void onValueChanged(boolean bFromUser) {
		if (bFromUser) {
			UpdateMinMaxPercent();
			SavePrefs();
			StartService();
		}
	}


	/**
	 * Shows positions as percentages: left position 0 shows "1%", right position 99 shows "100%".
	 */
	private void UpdateMinMaxPercent() {
		m_cTextViewMinPercent.setText(String.format("%d%%", m_cTwoHeadBrightness.getPosLeft() + 1));
		m_cTextViewMaxPercent.setText(String.format("%d%%", m_cTwoHeadBrightness.getPosRight() + 1));
	}

	// Enables the launcher entry matching the installed flavor (free or Pro) and disables the other one
	protected void SetAppIcon() {
	   // Component names are the package name plus a fixed suffix. DONT_KILL_APP keeps this
	   // process alive while entries are toggled, and any failure only prints a stack trace.
	   try {
	       PackageManager cPM = getPackageManager(); 
	       String strPN = getPackageName();
		   if (strPN.indexOf("Pro") >= 0) {
		       cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN + ".MainWindowPro"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		       cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN + ".MainWindowFree"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		   } else {
		       cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN + ".MainWindowFree"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		       cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN + ".MainWindowPro"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		   } 
	   } catch (Exception ex) {
	       ex.printStackTrace();
	   }
	}
}
