/*
 * Drives this package's own DisplayBrightnessService by start intents and checks the window it
 * adds. The checks cover its placement from the saved gravity and size, the screen brightness set
 * by touching it, the fill fading under auto hide, and that a stop removes both the window and the
 * service. Send starts a service and lets the Start host run it, Bar finds the window owned by
 * that service, and FillAlpha reads the bar's drawn bitmap.
 */
package welretro.DisplayBrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Job 18: the older edge bar, welretro.DisplayBrightness.DisplayBrightnessService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EdgeBarServiceTest {
	private Start m_cHost = new Start();
	private Context m_cContext = RuntimeEnvironment.getApplication();

	private void Send(String strAction) throws Exception {
		m_cContext.startService(new Intent(m_cContext, DisplayBrightnessService.class).setAction(strAction));
		m_cHost.RunServices();
	}

	/**
	 * Picks the window whose context is this package's DisplayBrightnessService, so windows from
	 * any other service are ignored; null means no bar is shown.
	 */
	private ViewGroup Bar() {
		for (View cView : Start.Windows())
			if (cView.getContext() instanceof DisplayBrightnessService)
				return (ViewGroup) cView;
		return null;
	}

	private int FillAlpha(ImageView cImage) {
		Bitmap cBmp = ((BitmapDrawable) cImage.getDrawable()).getBitmap();
		// Samples the centre column, three pixels above the bottom edge, of the bitmap held by the
		// bar's image.
		return Color.alpha(cBmp.getPixel(cBmp.getWidth() / 2, cBmp.getHeight() - 3));
	}

	@Test
	public void EdgeBarSetsBrightnessFadesAndGoes() throws Exception {
		Settings.System.putInt(m_cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		m_cContext.getSharedPreferences("Common", 0).edit().putInt("Gravity", 2).putInt("Size", 12).putBoolean("Auto hide", true).commit();
		Send(DisplayBrightnessService.ACTION_START);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) Bar().getLayoutParams();
		assertEquals(Gravity.FILL_VERTICAL | Gravity.RIGHT, lp.gravity);
		assertEquals(12, lp.width);
		ImageView cImage = (ImageView) Bar().getChildAt(0);
		// Lets the main looper run for 50 ms before the touch, whose position is taken from the
		// image's current height.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// A quarter down the bar is three quarters of the brightness.
		cImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, cImage.getHeight() / 4, 0));
		// Three quarters of 255 is 191.25, which the brightness setting holds as 191.
		assertEquals(191, Settings.System.getInt(m_cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(100, FillAlpha(cImage));
		// A drag past the bottom end gives the lowest brightness, not one below it.
		cImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, cImage.getHeight() + 40, 0));
		assertEquals(0, Settings.System.getInt(m_cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// After three more seconds with auto hide on, the sampled pixel of the fill has become
		// fully transparent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, FillAlpha(cImage));
		Send(DisplayBrightnessService.ACTION_STOP);
		// The stop removes the bar window and also ends the service.
		assertNull(Bar());
		assertNull(m_cHost.GetService(DisplayBrightnessService.class));
	}
}
