/*
 * Starts the CommonCtrl overlay the way the app does, through FakeService, against preset
 * brightness, placement and limit preferences, and checks its windows and side effects. The checks
 * cover the slider and dim layer it adds, placement per position code, drawing, touch and intent
 * commands, brightness limits and negative dimming, automatic mode, hiding for listed foreground
 * apps, screen on and off, battery scaling, the restart alarm and the boot receiver. Send starts a
 * service and lets the Start host run it; Window, Slider, Layout and DimAlpha read the windows
 * that service added, and Setting reads system settings, so each brightness checked is the value
 * the service wrote there.
 */
package welretro.DisplayBrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

import welretro.CommonCtrl.DisplayBrightnessService;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.ZoomView;

/**
 * Jobs 9 to 17: the overlay service, started as the app starts it, and the reboot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
	private Start m_cHost = new Start();
	private Context m_cContext = RuntimeEnvironment.getApplication();
	private SharedPreferences m_cPrefs = m_cContext.getSharedPreferences("Common", 0);

	@Before
	public void Prepare() {
		// Every test starts from a screen brightness of 128, which a step that changes nothing
		// leaves in place.
		Settings.System.putInt(m_cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// Limits 10% and 90% are brightness 26 and 230.
		m_cPrefs.edit().putInt("Gravity", 0).putInt("Size", 20).putInt("Left", 75).putInt("Right", 25)
			.putInt("Horizontal offset", 5).putInt("Vertical offset", 7)
			.putInt("Minimal brightness value", 10).putInt("Maximal brightness value", 90).commit();
	}

	/**
	 * Every intent carries one int extra; where a command needs none, an empty name and 0 are
	 * passed.
	 */
	private void Send(Class<? extends Service> cClass, String strAction, String strExtra, int nValue) throws Exception {
		m_cContext.startService(new Intent(m_cContext, cClass).setAction(strAction).putExtra(strExtra, nValue));
		m_cHost.RunServices();
	}

	/**
	 * Starts the overlay as the settings screen does, through FakeService.
	 */
	private void StartOverlay() throws Exception {
		Send(FakeService.class, DisplayBrightnessService.ACTION_START, "", 0);
	}

	private void Idle(long lMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
	}

	private View Window(Class<? extends View> cClass) {
		// Only windows whose context is the CommonCtrl DisplayBrightnessService count; the first
		// of the given class is returned, or null if there is none.
		for (View cView : Start.Windows())
			if (cClass.isInstance(cView) && cView.getContext() instanceof DisplayBrightnessService)
				return cView;
		return null;
	}

	private ZoomView Slider() {
		return (ZoomView) Window(ZoomView.class);
	}

	private WindowManager.LayoutParams Layout() {
		return (WindowManager.LayoutParams) Slider().getLayoutParams();
	}

	private int Setting(String strName) {
		return Settings.System.getInt(m_cContext.getContentResolver(), strName, -1);
	}

	private int DimAlpha() {
		View cDim = Window(FrameLayout.class);
		// Returns -1 while the dim layer is not visible, otherwise the alpha of its background
		// colour.
		return cDim.getVisibility() == View.VISIBLE ? Color.alpha(((ColorDrawable) cDim.getBackground()).getColor()) : -1;
	}

	private void Touch(int nAction, long lDown, long lHeld, float fY) {
		// The event time is lDown plus lHeld, so a move can claim a long hold without the test
		// clock moving; x is fixed at 5.
		Slider().dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + lHeld, nAction, 5, fY, 0));
	}

	private void Tap(float fY) {
		long lNow = SystemClock.uptimeMillis();
		Touch(MotionEvent.ACTION_DOWN, lNow, 0, fY);
		// Press and release carry the same time, so no hold passes between them.
		Touch(MotionEvent.ACTION_UP, lNow, 0, fY);
	}

	@Test
	public void StartAddsSliderAndDimLayer() throws Exception {
		m_cPrefs.edit().putInt("Bar type", ZoomView.VOLUMEBAR).commit();
		StartOverlay();
		// The saved bar type reaches the slider, and Size 20 becomes its window width.
		assertEquals(ZoomView.VOLUMEBAR, Slider().getBarType());
		assertEquals(20, Layout().width);
		// The dim layer window is added at start but is hidden.
		assertEquals(View.GONE, Window(FrameLayout.class).getVisibility());
		// A screen-off receiver is registered, and FakeService has stopped after handing the start
		// on.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertNull(m_cHost.GetService(FakeService.class));
		View cDim = Window(FrameLayout.class);
		Send(FakeService.class, DisplayBrightnessService.ACTION_RESTART, "", 0);
		// A restart keeps the existing dim window instead of adding another.
		assertSame(cDim, Window(FrameLayout.class));
		assertNull(m_cHost.GetService(FakeService.class));
		// A rotated display lays the slider out again within a second.
		int nHeight = Layout().height;
		RuntimeEnvironment.setQualifiers("+land");
		Idle(1000);
		assertTrue(Layout().height < nHeight);
	}

	@Test
	public void PlacementByPositionCode() throws Exception {
		// Code, gravity, x, y, width, height, inverse; Left and Right come swapped.
		int[][] nArCases = {
			{0, Gravity.LEFT | Gravity.TOP, 5, 124, 20, 235, 0},
			{5, Gravity.LEFT | Gravity.TOP, 5, 183, 20, 117, 0},
			{2, Gravity.RIGHT | Gravity.TOP, 5, 124, 20, 235, 1},
			{14, Gravity.LEFT | Gravity.BOTTOM, 125, 7, 80, 20, 1}};
		// Each case saves a new code and starts again; x 5 matches Horizontal offset for the side
		// bars, and for code 14 y 7 matches Vertical offset and height 20 matches Size.
		for (int[] nArCase : nArCases) {
			m_cPrefs.edit().putInt("Gravity", nArCase[0]).commit();
			StartOverlay();
			WindowManager.LayoutParams lp = Layout();
			assertEquals(nArCase[1], lp.gravity);
			assertEquals(nArCase[2], lp.x);
			assertEquals(nArCase[3], lp.y);
			assertEquals(nArCase[4], lp.width);
			assertEquals(nArCase[5], lp.height);
			// The last column is the slider's expected inverse flag, which is set for codes 2 and
			// 14.
			assertEquals(nArCase[6] == 1, Slider().getInverse());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void VerticalSolidBarDrawsEachPartInItsColour() throws Exception {
		// Red for the level part, green for the background and blue for the negative part, so each
		// region can be told apart by its colour.
		m_cPrefs.edit().putBoolean("Allow negative brightness", true).putInt("Main color", Color.RED)
			.putInt("Background color", Color.GREEN).putInt("Negative color", Color.BLUE).commit();
		StartOverlay();
		// Zero lies 56% and 60% lies 83% of the way up the bar.
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 60);
		Bitmap cBmp = Bitmap.createBitmap(Slider().getWidth(), Slider().getHeight(), Bitmap.Config.ARGB_8888);
		Slider().draw(new Canvas(cBmp));
		int nX = cBmp.getWidth() / 2, nHeight = cBmp.getHeight();
		// A tenth of the height down is 90% up, above the 83% mark, so background; three tenths
		// down is 70% up, between zero and the level, so main colour; halfway is 50% up, below
		// zero at 56%, so negative colour. Alpha is masked off and only RGB is compared.
		assertEquals(Color.GREEN & 0xFFFFFF, cBmp.getPixel(nX, nHeight / 10) & 0xFFFFFF);
		assertEquals(Color.RED & 0xFFFFFF, cBmp.getPixel(nX, nHeight * 3 / 10) & 0xFFFFFF);
		assertEquals(Color.BLUE & 0xFFFFFF, cBmp.getPixel(nX, nHeight / 2) & 0xFFFFFF);
	}

	@Test
	public void TouchSetsBrightnessShowsPercentAndFades() throws Exception {
		m_cPrefs.edit().putBoolean("Auto hide", true).commit();
		StartOverlay();
		// A tap at the top asks for the most, which the 90% limit turns into 230.
		Tap(0);
		assertEquals(230, Setting(Settings.System.SCREEN_BRIGHTNESS));
		// Setting the brightness also switches the system to manual mode and gives the slider's
		// own window the same value, 230 / 255.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(230 / 255f, Layout().screenBrightness, 0.001f);
		assertEquals("90%", ((TextView) Window(TextView.class)).getText().toString());
		Idle(1000);
		// The percent label window is gone after a second.
		assertNull(Window(TextView.class));
		Idle(2000);
		// With auto hide on, two more seconds leave the slider's colour fully transparent.
		assertEquals(0, Color.alpha(Slider().getProceedColor()));
	}

	@Test
	public void BrightnessKeepsLimitsAndDimsBelowZero() throws Exception {
		m_cPrefs.edit().putBoolean("Allow negative brightness", true).putInt("Maximal negative brightness value", 50).commit();
		StartOverlay();
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 100);
		// Asking for 100 gives the 90% maximum, and asking for 1 gives the 10% minimum with the
		// dim layer still hidden.
		assertEquals(230, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 1);
		assertEquals(26, Setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(-1, DimAlpha());
		// The bottom of the slider is the negative maximum, 50% or alpha 128, over the minimum.
		Tap(Slider().getHeight());
		assertEquals(128, DimAlpha());
		// Dimming below zero leaves the system brightness at its minimum of 26.
		assertEquals(26, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", -100);
		// Asking for -100 goes no further than the negative maximum.
		assertEquals(128, DimAlpha());
		// With no maximum saved, full brightness is allowed.
		m_cPrefs.edit().remove("Maximal brightness value").commit();
		StartOverlay();
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 100);
		// Without a saved maximum, 100 gives the full 255.
		assertEquals(255, Setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void LongHoldAndActionAutoSwitchToAutomatic() throws Exception {
		m_cPrefs.edit().putBoolean("Autobrightness enable", true).commit();
		StartOverlay();
		long lNow = SystemClock.uptimeMillis();
		float fMiddle = Slider().getHeight() / 2;
		Touch(MotionEvent.ACTION_DOWN, lNow, 0, fMiddle);
		int nProgress = Slider().getProgress();
		// The move's event time is 3001 ms after the press, past three seconds of holding.
		Touch(MotionEvent.ACTION_MOVE, lNow, 3001, fMiddle);
		Touch(MotionEvent.ACTION_UP, lNow, 3002, fMiddle);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(m_cContext.getString(R.string.ToastAutoBrightness), ShadowToast.getTextOfLatestToast());
		// Automatic mode is set, a toast says so, and the slider is disabled.
		assertFalse(Slider().isEnabled());
		// The slider stays in the middle, give or take the rounding through the brightness.
		assertEquals(nProgress, Slider().getProgress(), 50);
		Tap(0);
		// A new tap returns to manual mode and enables the slider again; ACTION_AUTO then gives
		// automatic mode just as the long hold did.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertTrue(Slider().isEnabled());
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_AUTO, "", 0);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertFalse(Slider().isEnabled());
	}

	@Test
	public void SliderClampsAndWaitsForReactionDelay() throws Exception {
		m_cPrefs.edit().putBoolean("Reaction delay", true).commit();
		StartOverlay();
		long lNow = SystemClock.uptimeMillis();
		// A press 500 ms old, above the top of the slider, has not yet changed the brightness.
		Touch(MotionEvent.ACTION_DOWN, lNow, 500, -50);
		assertEquals(128, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Touch(MotionEvent.ACTION_MOVE, lNow, 1000, -50);
		// At 1000 ms the change applies: a point 50 above the top is clamped to the slider's
		// maximum, which is the 90% limit of 230.
		assertEquals(Slider().getMax(), Slider().getProgress());
		assertEquals(230, Setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void CommandsByIntent() throws Exception {
		StartOverlay();
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 50);
		// 50% of 255 is 127.5, stored as 127; an increment of 10 adds 25 more, giving 152.
		assertEquals(127, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_INCREMENT, "Increment", 10);
		assertEquals(152, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_HIDE, "", 0);
		// HIDE removes only the slider, while STOP removes every window of the service, ends it
		// and leaves no alarm scheduled.
		assertNull(Slider());
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_STOP, "", 0);
		assertNull(Window(View.class));
		assertNull(m_cHost.GetService(DisplayBrightnessService.class));
		assertTrue(shadowOf((AlarmManager) m_cContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void IncrementStepsAwayFromZero() throws Exception {
		StartOverlay();
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_SET, "BrightnessLevel", 10);
		assertEquals(26, Setting(Settings.System.SCREEN_BRIGHTNESS));
		// 26 - 25 is 1, which steps on to -2: the dim layer at alpha 2.
		Send(DisplayBrightnessService.class, DisplayBrightnessService.ACTION_INCREMENT, "Increment", -10);
		assertEquals(2, DimAlpha());
	}

	private void Foreground(String strPackage) {
		// Adds a daily usage record that makes the given package the one last used at the current
		// time.
		long lNow = System.currentTimeMillis();
		UsageStatsManager cUSM = (UsageStatsManager) m_cContext.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(cUSM).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
			.setPackageName(strPackage).setFirstTimeStamp(lNow - 100).setLastTimeStamp(lNow).setLastTimeUsed(lNow).build());
	}

	@Test
	@Config(qualifiers = "fa")
	public void ListedForegroundAppHidesSlider() throws Exception {
		// The exclude list holds one process name, com.example.game.
		m_cPrefs.edit().putInt("Count", 1).putString("Process 0", "com.example.game").commit();
		StartOverlay();
		Foreground("com.example.game");
		// Within a second of the listed app coming to the foreground, the slider is removed.
		Idle(1000);
		assertNull(Slider());
		Idle(100);
		Foreground("com.example.mail");
		Idle(1000);
		// Once another app is the one last used, the slider is back and the screen-off receiver is
		// still registered.
		assertNotNull(Slider());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
	}

	@Test
	public void ScreenOffStopsPollingAndScreenOnRestarts() throws Exception {
		m_cPrefs.edit().putInt("Count", 1).putString("Process 0", "com.example.game").commit();
		StartOverlay();
		// With the screen off, the listed app in the foreground leaves the slider in place for two
		// seconds.
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Foreground("com.example.game");
		Idle(2000);
		assertNotNull(Slider());
		ZoomView cSlider = Slider();
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Idle(0);
		// Screen on restarts the overlay through FakeService with ACTION_RESTART, which replaces
		// the slider with a new view.
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(FakeService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(DisplayBrightnessService.ACTION_RESTART, cIntent.getAction());
		m_cHost.RunServices();
		assertNotNull(Slider());
		assertTrue(cSlider != Slider());
		// Polling runs again.
		Idle(1000);
		assertNull(Slider());
	}

	private void Battery(int nLevel) {
		// The level is out of a scale of 100; Idle(0) delivers the broadcast.
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, nLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Idle(0);
	}

	@Test
	public void BatteryLevelScalesBrightness() throws Exception {
		m_cPrefs.edit().putBoolean("Adjust brightness", true).commit();
		// One start, as after a reboot.
		StartOverlay();
		Battery(100);
		// At a full battery the brightness stays 128; at half it becomes 77.
		assertEquals(128, Setting(Settings.System.SCREEN_BRIGHTNESS));
		Battery(50);
		assertEquals(77, Setting(Settings.System.SCREEN_BRIGHTNESS));
		// Turned off and restarted, the battery changes nothing.
		m_cPrefs.edit().putBoolean("Adjust brightness", false).commit();
		StartOverlay();
		Battery(25);
		assertEquals(77, Setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void WatchdogBringsOverlayBack() throws Exception {
		m_cPrefs.edit().putBoolean("Restart service", true).commit();
		StartOverlay();
		ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_cContext.getSystemService(Context.ALARM_SERVICE));
		Idle(10000);
		// With the restart option on, ten seconds in the next alarm is due about 20 s ahead, give
		// or take 10 s.
		assertEquals(System.currentTimeMillis() + 20000, cAlarms.peekNextScheduledAlarm().triggerAtTime, 10000);
		// Killed without a stop: a broadcast 2 s later starts it again.
		m_cHost.GetService(DisplayBrightnessService.class).onDestroy();
		ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.peekNextScheduledAlarm();
		// onDestroy without a stop schedules an elapsed-realtime alarm exactly 2000 ms ahead.
		assertEquals(AlarmManager.ELAPSED_REALTIME, cAlarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 2000, cAlarm.triggerAtTime);
		// Firing that alarm starts FakeService with ACTION_START, as the settings screen would.
		cAlarms.fireAlarm(cAlarm);
		Idle(0);
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(FakeService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(DisplayBrightnessService.ACTION_START, cIntent.getAction());
	}

	@Test
	public void BootStartsOverlayOnlyWhenAsked() {
		// Without Start after reboot, boot completion starts nothing.
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Idle(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		m_cPrefs.edit().putBoolean("Start after reboot", true).commit();
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Idle(0);
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// With that setting on, the boot receiver starts the overlay service directly with
		// ACTION_START, not through FakeService.
		assertEquals(DisplayBrightnessService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(DisplayBrightnessService.ACTION_START, cIntent.getAction());
	}
}
