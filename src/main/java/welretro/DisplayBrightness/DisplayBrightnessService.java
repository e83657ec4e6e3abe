/*
 * Draws a brightness slider bar along one screen edge as an overlay window, and lets touches on it
 * set the system screen brightness. onStart handles start and stop. Start removes any existing
 * overlay and calls Initialize, which reads layout and colour settings, adds the window and draws
 * the first image. Each touch maps the finger position to 0–255, applies it through SetBrightness,
 * and redraws through UpdateImageView. A non-null m_cWM marks the overlay as attached. With
 * auto-hide on, m_cRunnableBlending fades the bar every 100 ms, and each brightness change
 * restarts the fade.
 */
package welretro.DisplayBrightness;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

//*********************************************************************************************************************
public class DisplayBrightnessService extends Service implements View.OnTouchListener {

	/**
	 * onStart compares actions case-insensitively, and any action other than ACTION_START is
	 * treated as stop.
	 */
	public static String ACTION_START = "welretro.StartBrightnessService";
	public static String ACTION_STOP = "welretro.StopBrightnessService";

	private WindowManager m_cWM = null;
	private FrameLayout m_cLayout = null;
	private ImageView m_cImageView = null;

	/**
	 * The edge to draw on is 0 left, 1 top, 2 right or 3 bottom; 1 and 3 give a horizontal bar.
	 */
	private int m_nOrientation = 0;
	private int m_nBGColor = Color.argb(0, 0, 0, 0);
	private int m_nColor = Color.argb(128, 0, 0, 255);
	private boolean m_bAutoHide = false;

	private Handler m_cHandler = new Handler();
	/**
	 * This amount is subtracted from m_nColor's alpha when drawing. It grows by 5 per fade step
	 * and is reset to 0 on init and on each brightness change.
	 */
	private int m_nAlphaMinus = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//*************************************************************************************************************
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent stops the service instead of drawing anything.
		if (intent == null) {
			stopSelf();
			return;
		}
		String strAction = intent.getAction();
		if (strAction.equalsIgnoreCase(ACTION_START)) {
			// The old window is removed before re-initializing, so repeated starts don't stack
			// overlays.
			if (m_cWM != null) {
				m_cWM.removeView(m_cLayout);
			}
			m_cWM = null;
			Initialize();
		} else {
			if (m_cWM != null) {
				m_cWM.removeView(m_cLayout);
			}
			m_cWM = null;
			stopSelf();
		}
	}

	//*************************************************************************************************************
	private void Initialize() {
		SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE);
		m_nOrientation = cPrefs.getInt("Gravity", 0);
		// This is the bar thickness in pixels: the width for left or right, the height for top or
		// bottom.
		int nSize = cPrefs.getInt("Size", 12);
		m_nBGColor = cPrefs.getInt("Background color", Color.argb(0, 0, 0, 0));
		m_nColor = cPrefs.getInt("Main color", Color.argb(100, 0, 255, 224));
		m_bAutoHide = cPrefs.getBoolean("Auto hide", false);

		m_cLayout = new FrameLayout(this);
		m_cImageView = new ImageView(this);
		m_cImageView.setOnTouchListener(this);
		m_cImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		m_cImageView.setPadding(1, 1, 1, 1);
		m_cLayout.addView(m_cImageView);

		m_cWM = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  // let me touch ("screen beneath" :)
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// Any other value leaves WRAP_CONTENT and the default gravity.
		switch (m_nOrientation) {
			case 0: // left
				lp.gravity = Gravity.FILL_VERTICAL | Gravity.LEFT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.width = nSize;
				break;
			case 1: // top
				lp.gravity = Gravity.FILL_HORIZONTAL | Gravity.TOP;
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = nSize;
				break;
			case 2: // right
				lp.gravity = Gravity.FILL_VERTICAL | Gravity.RIGHT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.width = nSize;
				break;
			case 3: // bottom
				lp.gravity = Gravity.FILL_HORIZONTAL | Gravity.BOTTOM;
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = nSize;
				break;
		}
		m_cWM.addView(m_cLayout, lp);
		// The fade is reset so a new bar starts fully visible.
		m_nAlphaMinus = 0;
		UpdateImageView();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int nBrightness = 0;
		try {
			nBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Horizontal bars map left to right. Vertical bars map bottom to top, so a 400 px bar
		// touched at y=100 gives 255*300/400 = 191. Positions past the edges are clamped below.
		if ((m_nOrientation == 1) || (m_nOrientation == 3))
			nBrightness = (int) (255 * event.getX() / m_cImageView.getWidth());
		else
			nBrightness = (int) (255 * (m_cImageView.getHeight() - event.getY()) / m_cImageView.getHeight());
		SetBrightness(Math.max(0, Math.min(255, nBrightness)));
		UpdateImageView();

		return true;
	}

	/**
	 * This sets manual mode first so an automatic mode doesn't override the stored value. It also
	 * sets the overlay window's own screenBrightness (128 → about 0.50) so the change shows at
	 * once.
	 */
	private void SetBrightness(int nBrightness) {
		if (m_cWM != null) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nBrightness);
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) m_cLayout.getLayoutParams();
			lp.screenBrightness = (float) nBrightness / 255;
			m_cWM.updateViewLayout(m_cLayout, lp);
			m_nAlphaMinus = 0;
		}
	}

	//*************************************************************************************************************
	private void UpdateImageView() {
		if (m_cWM != null) {
			int nWidth = m_cImageView.getWidth();
			int nHeight = m_cImageView.getHeight();
			// Before the first layout the view reports zero size. The code then uses the layout
			// params, or the display size when a param is MATCH_PARENT (negative).
			if ((nWidth <= 0) || (nHeight <= 0)) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) m_cLayout.getLayoutParams();
				if (lp.width > 0)
					nWidth = lp.width;
				else
					nWidth = m_cWM.getDefaultDisplay().getWidth();
				if (lp.height > 0)
					nHeight = lp.height;
				else
					nHeight = m_cWM.getDefaultDisplay().getHeight();
			}
			if ((nWidth > 0) && (nHeight > 0)) {
				RectF rcBorder = new RectF(0, 0, nWidth - 1, nHeight - 1);
				Bitmap cBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				Canvas cCanvas = new Canvas(cBitmap);
				cCanvas.drawColor(m_nBGColor);
				Paint cPaint = new Paint();
				cPaint.setColor(Color.argb(Math.max(0, Color.alpha(m_nColor) - m_nAlphaMinus),
						Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor)));
				cPaint.setStyle(Paint.Style.STROKE);
				// The corner radius is 30% of the shorter side, at least 1; an 11×799 border gives
				// 3.3, truncated to 3.
				float fRadius = (int) Math.max(1, Math.min(rcBorder.width(), rcBorder.height()) * 0.3f);
				cCanvas.drawRoundRect(rcBorder, fRadius, fRadius, cPaint);

				int nBrightness = 0;
				try {
					nBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}

				RectF rcBorder1;
				// The fill is proportional to brightness. With brightness 128 and a height of 800,
				// the vertical fill's top edge is 127*800/255 = 398.
				if ((m_nOrientation == 1) || (m_nOrientation == 3))
					rcBorder1 = new RectF(0, 0, nWidth * (nBrightness) / 255, nHeight - 1);
				else
					rcBorder1 = new RectF(0, (255 - nBrightness) * (nHeight) / 255, nWidth - 1, nHeight - 1);
				cPaint.setStyle(Paint.Style.FILL);
				cCanvas.drawRoundRect(rcBorder1, fRadius, fRadius, cPaint);

				m_cImageView.setImageBitmap(cBitmap);
				// Pending fades are cancelled before re-posting, so only one chain runs. With
				// alpha 100 the fade stops after 20 steps, about 2 seconds.
				m_cHandler.removeCallbacks(m_cRunnableBlending);
				if ((m_nAlphaMinus < Color.alpha(m_nColor)) && m_bAutoHide)
					m_cHandler.postDelayed(m_cRunnableBlending, 100);
			}
		}
	}

	/**
	 * Each run raises the fade and redraws, and UpdateImageView posts the next step, forming the
	 * loop.
	 */
	private Runnable m_cRunnableBlending = new Runnable() {
		public void run() {
			m_nAlphaMinus += 5;
			DisplayBrightnessService.this.UpdateImageView();
		}
	};
}
