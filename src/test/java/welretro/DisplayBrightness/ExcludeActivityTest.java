/*
 * Exercises ExcludeActivity, the list of process names saved in the Common preferences, and the
 * AddProcessDlg it opens, against three apps installed into the Robolectric package manager. Open
 * seeds the list under Count and numbered Process keys and brings the activity up. Add picks an
 * app in the dialog, and Close runs the activity down to destroy, after which the tests read what
 * was saved. The saved list is only checked after Close, so these tests rely on the activity
 * writing it as it closes.
 */
package welretro.DisplayBrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

/**
 * Jobs 7 and 8: the exclude list and AddProcessDlg, over apps installed in the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcludeActivityTest {
	private Context m_cContext = RuntimeEnvironment.getApplication();
	private SharedPreferences m_cPrefs = m_cContext.getSharedPreferences("Common", 0);
	private ActivityController<ExcludeActivity> m_cController;
	private ListView m_cList;

	@Before
	public void Install() {
		// The background reads run at once; their results still come back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Installs alpha, beta and gamma under com.example, each with the package name plus :main
		// as its process name and its short name as label.
		for (String strName : new String[] {"alpha", "beta", "gamma"}) {
			PackageInfo cInfo = new PackageInfo();
			cInfo.packageName = "com.example." + strName;
			cInfo.applicationInfo = new ApplicationInfo();
			cInfo.applicationInfo.packageName = cInfo.packageName;
			cInfo.applicationInfo.processName = cInfo.packageName + ":main";
			cInfo.applicationInfo.nonLocalizedLabel = strName;
			shadowOf(m_cContext.getPackageManager()).installPackage(cInfo);
		}
	}

	private void Open(String... strArProcesses) {
		// Writes the list in its stored shape: Count, then Process 0 up to Process Count minus 1.
		SharedPreferences.Editor cEditor = m_cPrefs.edit().putInt("Count", strArProcesses.length);
		for (int n = 0; n < strArProcesses.length; n++)
			cEditor.putString("Process " + n, strArProcesses[n]);
		cEditor.commit();
		m_cController = Robolectric.buildActivity(ExcludeActivity.class).setup();
		// Runs the main looper so results from the background reads reach the list before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		m_cList = m_cController.get().findViewById(R.id.listViewApp);
	}

	private void Close() {
		m_cController.get().finish();
		// finish marks the activity as finishing before the lifecycle is run down to destroy.
		m_cController.pause().stop().destroy();
	}

	/**
	 * Taps Add and, in the AddProcessDlg that opens, the app of the given package.
	 */
	private void Add(String strPackage) {
		m_cController.get().findViewById(R.id.ButtonAddApp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AddProcessDlg cDlg = null;
		// Keeps the last AddProcessDlg among the shown dialogs, since a dialog from an earlier Add
		// stays in that list.
		for (Dialog cShown : ShadowDialog.getShownDialogs())
			if (cShown instanceof AddProcessDlg)
				cDlg = (AddProcessDlg) cShown;
		ListView cApps = cDlg.findViewById(R.id.listViewApp);
		for (int n = 0; n < cApps.getAdapter().getCount(); n++) {
			// Each row of the dialog is a map with Package, Process and Image entries; the
			// matching row must carry the process name given at install and an icon before it is
			// clicked.
			Map<?, ?> cApp = (Map<?, ?>) cApps.getAdapter().getItem(n);
			if (strPackage.equals(cApp.get("Package"))) {
				assertEquals(strPackage + ":main", cApp.get("Process"));
				assertTrue(cApp.get("Image") != null);
				cApps.performItemClick(null, n, n);
			}
		}
		// Picking a row closes the dialog.
		assertFalse(cDlg.isShowing());
	}

	@Test
	@Config(qualifiers = "fa")
	public void ListShowsSavedAppsAndRemoveSaves() {
		m_cPrefs.edit().putBoolean("Start after reboot", true).commit();
		// Three entries are saved, but com.example.gone matches no installed package, so two rows
		// remain.
		Open("com.example.alpha:main", "com.example.gone", "com.example.gamma:main");
		ViewGroup cParent = (ViewGroup) m_cList.getParent();
		assertTrue(cParent.getChildAt(cParent.getChildCount() - 1) instanceof AdView);
		// Both rows are laid out on screen, above the banner.
		assertEquals(2, m_cList.getChildCount());
		assertTrue(m_cList.getChildAt(1).getBottom() <= m_cList.getHeight());
		ViewGroup cRow = (ViewGroup) m_cList.getChildAt(0);
		// Removes the first row, alpha, which leaves gamma.
		cRow.findViewById(R.id.imageRemove).performClick();
		assertEquals(1, m_cList.getAdapter().getCount());
		Close();
		assertEquals(1, m_cPrefs.getInt("Count", -1));
		assertEquals("com.example.gamma:main", m_cPrefs.getString("Process 0", ""));
		// Saving the list on close leaves other keys of the same preferences, such as Start after
		// reboot, as they were.
		assertTrue(m_cPrefs.getBoolean("Start after reboot", false));
	}

	@Test
	public void AddListsInstalledAppsAndAddsEachOnce() {
		Open();
		Add("com.example.beta");
		// A second pick of the same app adds no second row.
		Add("com.example.beta");
		assertEquals(1, m_cList.getAdapter().getCount());
		// Turning the device keeps the unsaved edit.
		RuntimeEnvironment.setQualifiers("+land");
		m_cController.configurationChange();
		Close();
		assertEquals(1, m_cPrefs.getInt("Count", -1));
		assertEquals("com.example.beta:main", m_cPrefs.getString("Process 0", ""));
	}

	@Test
	public void FreePackageAddsAtMostTwo() {
		// With two entries already saved, Add shows the AddDemo message instead of the dialog.
		Open("com.example.alpha:main", "com.example.beta:main");
		m_cController.get().findViewById(R.id.ButtonAddApp).performClick();
		AlertDialog cAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_cContext.getString(R.string.AddDemo), shadowOf(cAlert).getMessage().toString());
		// No AddProcessDlg may have been shown at all.
		for (Dialog cShown : ShadowDialog.getShownDialogs())
			assertFalse(cShown instanceof AddProcessDlg);
	}
}
