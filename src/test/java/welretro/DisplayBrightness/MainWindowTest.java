/*
 * Opens MainWindow with preset brightness, placement and colour preferences, then checks that the
 * screen shows them, writes every change back to the Common preferences and restarts the overlay.
 * Starts from the screen go through FakeService with ACTION_START, which AssertStarted checks
 * after each change. Start runs the started services and lists their windows, so the overlay's
 * effect can be seen. Further tests cover the colour picker, the Stop button on close, the usage
 * access prompt before the exclude list, and the donation menu.
 */
package welretro.DisplayBrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import welretro.CommonCtrl.DisplayBrightnessService;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.ZoomView;

/**
 * Jobs 1 to 6: the settings screen, opened from its layout, with the services it starts handed on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainWindowTest {
	private Start m_cHost = new Start();
	private Context m_cContext = RuntimeEnvironment.getApplication();
	private SharedPreferences m_cPrefs = m_cContext.getSharedPreferences("Common", 0);
	private ActivityController<MainWindow> m_cController;
	private MainWindow m_cMain;

	@Before
	public void Open() throws Exception {
		Settings.System.putInt(m_cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// Gravity 3, Left and Right of 10 and 60, a minimal brightness of 30 and a main colour
		// with alpha 200; every other setting is left to the screen's defaults.
		m_cPrefs.edit().putInt("Gravity", 3).putInt("Left", 10).putInt("Right", 60).putInt("Minimal brightness value", 30).putInt("Main color", Color.argb(200, 10, 20, 30)).commit();
		m_cController = Robolectric.buildActivity(MainWindow.class).setup();
		m_cMain = m_cController.get();
		// Idles 400 ms so that work posted by the screen while opening has run before a test reads
		// its views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * Asserts that the last change started the overlay through FakeService, and forgets the starts.
	 */
	private void AssertStarted() {
		// getNextStartedService takes the oldest recorded start, so a change must leave its
		// FakeService start first in the queue; clearing afterwards keeps the starts of one step
		// out of the next check.
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FakeService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(DisplayBrightnessService.ACTION_START, cIntent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	private void Touch(View cView, float fX) {
		long lNow = SystemClock.uptimeMillis();
		// Sends only a press, at the view's vertical middle; the sliders tested here act on the
		// press alone.
		cView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fX, cView.getHeight() / 2, 0));
	}

	private int SwatchColor(int nId) {
		ImageView cView = m_cMain.findViewById(nId);
		// Reads one pixel of the swatch's bitmap, at x 40 and y 20.
		return ((BitmapDrawable) cView.getDrawable()).getBitmap().getPixel(40, 20);
	}

	@Test
	public void OpenRestoresSavesAndStartsOverlay() throws Exception {
		assertEquals(3, ((Spinner) m_cMain.findViewById(R.id.SpinnerGravity)).getSelectedItemPosition());
		// The transparency bar shows the alpha of the saved main colour, 200.
		assertEquals(200, ((SeekBar) m_cMain.findViewById(R.id.SeekBarTransparent)).getProgress());
		// The whole set is written back, defaults included.
		assertEquals(3, m_cPrefs.getInt("Gravity", -1));
		assertEquals(10, m_cPrefs.getInt("Left", -1));
		assertTrue(m_cPrefs.getBoolean("Fullscreen", false));
		assertEquals(100, m_cPrefs.getInt("Maximal brightness value", -1));
		assertEquals(Color.argb(0x40, 0, 0, 0), m_cPrefs.getInt("Background color", -1));
		// The main and indicator swatches show the main colour without its alpha, and the
		// background swatch shows black although the saved default has alpha 0x40; the negative
		// swatch keeps its alpha of 100.
		assertEquals(Color.rgb(10, 20, 30), SwatchColor(R.id.ImageViewColor));
		assertEquals(Color.rgb(0, 0, 0), SwatchColor(R.id.ImageViewBackgroundColor));
		assertEquals(Color.rgb(10, 20, 30), SwatchColor(R.id.ImageViewIndicatorColor));
		assertEquals(Color.argb(100, 224, 255, 0), SwatchColor(R.id.ImageViewNegColor));
		PackageManager cPM = m_cContext.getPackageManager();
		// Opening enables the Free entry point and disables the Pro one in the package manager.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cContext, "welretro.DisplayBrightness.MainWindowFree")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cContext, "welretro.DisplayBrightness.MainWindowPro")));
		ViewGroup cLayout = m_cMain.findViewById(R.id.linearLayoutMain);
		assertTrue(cLayout.getChildAt(cLayout.getChildCount() - 1) instanceof AdView);
		// FakeService hands the start on to the overlay, which adds its slider and stops FakeService.
		m_cHost.RunServices();
		assertNotNull(m_cHost.GetService(DisplayBrightnessService.class));
		assertNull(m_cHost.GetService(FakeService.class));
		boolean bSlider = false;
		for (View cView : Start.Windows())
			bSlider |= cView instanceof ZoomView;
		assertTrue(bSlider);
	}

	@Test
	public void EachChangeSavesAndRestartsOverlay() {
		// Drops the starts recorded while opening, so each AssertStarted below sees only the
		// change just made.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((Spinner) m_cMain.findViewById(R.id.SpinnerGravity)).setSelection(5);
		// Spinner selections are reported through the main looper, so it is idled before the saved
		// value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, m_cPrefs.getInt("Gravity", -1));
		AssertStarted();
		((Spinner) m_cMain.findViewById(R.id.SpinnerType)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, m_cPrefs.getInt("Bar type", -1));
		AssertStarted();
		((SeekBar) m_cMain.findViewById(R.id.SeekBarSize)).setProgress(30);
		// Size progress 30 is stored as 60.
		assertEquals(60, m_cPrefs.getInt("Size", -1));
		AssertStarted();
		((SeekBar) m_cMain.findViewById(R.id.SeekBarNegBrightnessMax)).setProgress(40);
		assertEquals(40, m_cPrefs.getInt("Maximal negative brightness value", -1));
		AssertStarted();
		m_cMain.findViewById(R.id.CheckBoxAutoHide).performClick();
		assertTrue(m_cPrefs.getBoolean("Auto hide", false));
		AssertStarted();
		EditText cXPos = m_cMain.findViewById(R.id.EditTextXPos);
		cXPos.setText("-15");
		cXPos.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(-15, m_cPrefs.getInt("Horizontal offset", 0));
		AssertStarted();
		// Text that is no number keeps the stored offset.
		cXPos.setText("");
		cXPos.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(-15, m_cPrefs.getInt("Horizontal offset", 0));
		// A drag to the start of the brightness slider moves its lower head and its label.
		TextView cMinPercent = m_cMain.findViewById(R.id.textViewMinPercent);
		assertEquals("30%", cMinPercent.getText().toString());
		// At x 0 the touch lies left of the first head's centre, so TwoHeadSeekBar clamps it to
		// position 0; being below the midpoint of the heads, it moves the left head, and the
		// screen then shows and stores 1%.
		Touch(m_cMain.findViewById(R.id.twoHeadBrightnessInterval), 0);
		assertEquals("1%", cMinPercent.getText().toString());
		assertEquals(1, m_cPrefs.getInt("Minimal brightness value", -1));
		AssertStarted();
		View cSize = m_cMain.findViewById(R.id.twoHeadSize);
		// At x equal to the width the computed position passes the maximum and is clamped to it;
		// twice the maximum is not below the sum of the heads, so the right head moves and Right
		// is stored as 100.
		Touch(cSize, cSize.getWidth());
		assertEquals(100, m_cPrefs.getInt("Right", -1));
		AssertStarted();
		View cNegative = m_cMain.findViewById(R.id.linearNegativeBrightness);
		// The negative brightness settings stay hidden until their check box is ticked.
		assertEquals(View.GONE, cNegative.getVisibility());
		m_cMain.findViewById(R.id.checkBoxAllowNegativeBrightness).performClick();
		assertEquals(View.VISIBLE, cNegative.getVisibility());
		assertTrue(m_cPrefs.getBoolean("Allow negative brightness", false));
		AssertStarted();
	}

	@Test
	public void PickedColourIsDrawnSavedAndTakenByOverlay() throws Exception {
		int[] nArSwatches = {R.id.ImageViewColor, R.id.ImageViewBackgroundColor, R.id.ImageViewIndicatorColor, R.id.ImageViewNegColor};
		// Gives the bar each colour takes its alpha from; the negative colour shares the main
		// colour's bar.
		int[] nArAlphas = {R.id.SeekBarTransparent, R.id.SeekBarBackgroundTransparent, R.id.SeekBarIndicatorTransparent, R.id.SeekBarTransparent};
		String[] strArKeys = {"Main color", "Background color", "Indicator color", "Negative color"};
		for (int n = 0; n < 4; n++) {
			// The colour saved before the pick; the dialog's red and blue sliders must start at
			// its channels.
			int nOld = m_cPrefs.getInt(strArKeys[n], 0);
			m_cMain.findViewById(nArSwatches[n]).performClick();
			Dialog cDlg = ShadowDialog.getLatestDialog();
			assertTrue(cDlg instanceof RGBColorPickerDialog);
			// Preview, red, green and blue, then OK.
			ViewGroup cLayout = (ViewGroup) ((ViewGroup) cDlg.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(Color.red(nOld), ((SeekBar) cLayout.getChildAt(1)).getProgress());
			assertEquals(Color.blue(nOld), ((SeekBar) cLayout.getChildAt(3)).getProgress());
			((SeekBar) cLayout.getChildAt(1)).setProgress(50 + n);
			((SeekBar) cLayout.getChildAt(2)).setProgress(60);
			((SeekBar) cLayout.getChildAt(3)).setProgress(70);
			cLayout.getChildAt(4).performClick();
			assertTrue(!cDlg.isShowing());
			int nAlpha = ((SeekBar) m_cMain.findViewById(nArAlphas[n])).getProgress();
			// The saved colour is the picked red, green and blue with the alpha of that colour's
			// bar, while the swatch shows it opaque.
			assertEquals(Color.argb(nAlpha, 50 + n, 60, 70), m_cPrefs.getInt(strArKeys[n], 0));
			assertEquals(Color.rgb(50 + n, 60, 70), SwatchColor(nArSwatches[n]));
			AssertStarted();
		}
		// After the loop the main colour is rgb(50, 60, 70) and its bar is still at 200, so the
		// overlay's slider must paint argb(200, 50, 60, 70).
		m_cMain.findViewById(R.id.ButtonStart).performClick();
		m_cHost.RunServices();
		for (View cView : Start.Windows())
			if (cView instanceof ZoomView)
				assertEquals(Color.argb(200, 50, 60, 70), ((ZoomView) cView).getProceedColor());
	}

	@Test
	public void StopKeepsOverlayStoppedOnClose() throws Exception {
		m_cMain.findViewById(R.id.ButtonStart).performClick();
		AssertStarted();
		m_cMain.findViewById(R.id.ButtonStop).performClick();
		// Stop goes to DisplayBrightnessService directly with ACTION_STOP, not through
		// FakeService; peek leaves that start queued for RunServices.
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(DisplayBrightnessService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(DisplayBrightnessService.ACTION_STOP, cIntent.getAction());
		m_cHost.RunServices();
		assertNull(m_cHost.GetService(DisplayBrightnessService.class));
		m_cMain.finish();
		m_cController.pause().stop().destroy();
		// Closing after Stop starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Closed without Stop, the screen saves and starts the overlay.
		m_cController = Robolectric.buildActivity(MainWindow.class).setup();
		// Drops the starts made while the second screen opened, so only the one made by closing is
		// checked.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		m_cController.get().finish();
		m_cController.pause().stop().destroy();
		AssertStarted();
	}

	@Test
	public void ExcludeAsksForUsageAccessFirst() {
		AppOpsManager cAppOps = (AppOpsManager) m_cContext.getSystemService(Context.APP_OPS_SERVICE);
		// Usage access is denied first, so the exclude button must ask before it opens anything.
		shadowOf(cAppOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), m_cContext.getPackageName(), AppOpsManager.MODE_IGNORED);
		m_cMain.findViewById(R.id.ButtonExclude).performClick();
		AlertDialog cDlg = ShadowAlertDialog.getLatestAlertDialog();
		cDlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the prompt starts no activity.
		assertNull(shadowOf(m_cMain).getNextStartedActivity());
		m_cMain.findViewById(R.id.ButtonExclude).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting opens the system usage access settings.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(m_cMain).getNextStartedActivity().getAction());
		shadowOf(cAppOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), m_cContext.getPackageName(), AppOpsManager.MODE_ALLOWED);
		m_cMain.findViewById(R.id.ButtonExclude).performClick();
		// With access granted, the exclude list opens at once, without a prompt.
		assertEquals(ExcludeActivity.class.getName(), shadowOf(m_cMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void DonationMenuOpensDonateAndMarketPages() {
		// The first two menu items both open the donation page; the third opens the market page of
		// the Pro package.
		String[] strArPages = {m_cMain.getString(R.string.DonateHTTP), m_cMain.getString(R.string.DonateHTTP), "market://details?id=welretro.DisplayBrightnessPro"};
		for (int n = 0; n < 3; n++) {
			m_cMain.findViewById(R.id.ButtonDonation).performClick();
			ListView cList = ShadowAlertDialog.getLatestAlertDialog().getListView();
			// The menu must offer three items on every press.
			assertEquals(3, cList.getAdapter().getCount());
			cList.performItemClick(null, n, n);
			Intent cIntent = shadowOf(m_cMain).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, cIntent.getAction());
			assertEquals(strArPages[n], cIntent.getDataString());
		}
	}
}
