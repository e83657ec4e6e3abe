package welretro.DisplayBrightness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start in its host, Robolectric: launches MainWindow as the launcher does, hands each
 * service start on to that service as Android would and writes pictures of the settings screen and
 * of the overlay windows into target/. The README's start command runs it; the tests use its
 * RunServices, and it is no test itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1100dp")
public class Start {
	private Map<String, ServiceController<? extends Service>> m_cServices = new HashMap<String, ServiceController<? extends Service>>();

	/**
	 * Creates each started service once, hands it every intent started for it, destroys it once it
	 * stopped itself, then lets the main looper run what is due.
	 */
	@SuppressWarnings("unchecked")
	public void RunServices() throws Exception {
		Intent cIntent;
		while ((cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String strClass = cIntent.getComponent().getClassName();
			ServiceController<? extends Service> cController = m_cServices.get(strClass);
			if (cController == null) {
				cController = Robolectric.buildService((Class<? extends Service>) Class.forName(strClass), cIntent).create();
				m_cServices.put(strClass, cController);
			}
			cController.withIntent(cIntent).startCommand(0, 0);
			if (shadowOf(cController.get()).isStoppedBySelf()) {
				cController.destroy();
				m_cServices.remove(strClass);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public Service GetService(Class<? extends Service> cClass) {
		ServiceController<? extends Service> cController = m_cServices.get(cClass.getName());
		return cController == null ? null : cController.get();
	}

	/**
	 * The views of every window on the screen, the app's activities and overlays alike.
	 */
	public static List<View> Windows() {
		Context cContext = RuntimeEnvironment.getApplication();
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) cContext.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private static void SavePicture(View cView, String strName) throws Exception {
		Bitmap cBmp = Bitmap.createBitmap(cView.getWidth(), cView.getHeight(), Bitmap.Config.ARGB_8888);
		cView.draw(new Canvas(cBmp));
		File cFile = new File("target", strName);
		try (FileOutputStream cOut = new FileOutputStream(cFile)) {
			cBmp.compress(Bitmap.CompressFormat.PNG, 100, cOut);
		}
		System.out.println("Picture: " + cFile.getAbsolutePath());
	}

	@Test
	public void Run() throws Exception {
		Context cContext = RuntimeEnvironment.getApplication();
		// A device always holds a system brightness.
		Settings.System.putInt(cContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Intent cIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		cIntent.setClassName(cContext, "welretro.DisplayBrightness.MainWindowFree");
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class, cIntent).setup().get();
		RunServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SavePicture(cMain.getWindow().getDecorView(), "settings.png");
		int n = 0;
		for (View cView : Windows())
			if (cView.getContext() instanceof Service && cView.getVisibility() == View.VISIBLE)
				SavePicture(cView, String.format("overlay%d.png", n++));
	}
}
