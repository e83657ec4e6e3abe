/*
 * Keeps the user's list of excluded applications in the "Common" shared preferences and lets the
 * user view, add and remove entries. The stored form is "Count" plus keys "Process 0" through
 * "Process Count-1", each holding a process name. ReadAppsTask reads these names on a worker
 * thread and keeps every installed application whose process name is among them, using the same
 * four-key maps as AddProcessDlg. Entries are added through AddProcessDlg and removed through a
 * remove icon on each row; both change m_cArItems in memory and refresh the adapter. The list is
 * written back only when onDestroy runs while the activity is finishing.
 */
package welretro.DisplayBrightness;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ExcludeActivity extends Activity implements View.OnClickListener {

    /**
     * The in-memory exclusion list; SavePrefs writes exactly this list, so every add and remove
     * must go through it.
     */
    private List<Map<String, ?>> m_cArItems = new Vector<Map<String, ?>>();
    private ListView m_cListView;
    /**
     * Stays null when the package name contains "Pro", which is why onDestroy checks it.
     */
    private AdView adView;

    private class ReadAppsTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(ExcludeActivity.this);
        private List<Map<String, ?>> m_cArItemsTask = new Vector<Map<String, ?>>();
        private List<ActivityManager.RunningAppProcessInfo> m_cArProcess = null;
        private ActivityManager m_cAM;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.Reading));
            dialog.show();

            m_cAM = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            SharedPreferences cPrefs = ExcludeActivity.this.getSharedPreferences("Common", Activity.MODE_PRIVATE);
            // With nothing saved, "Count" defaults to 0, so the loop adds nothing and the list
            // comes out empty.
            int nCount = cPrefs.getInt("Count", 0);
            ArrayList<String> strArProcess = new ArrayList<String>();
            for (int n = 0; n < nCount; n++) {
                strArProcess.add(cPrefs.getString(String.format(Locale.US, "Process %d", n), ""));
            }
            m_cArItemsTask.clear();

            // Получаем работающие процессы
            m_cArProcess = m_cAM.getRunningAppProcesses();

            // Получаем из системы список установленных приложений
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> cArApps = pm.getInstalledApplications(0);
            int nSize = cArApps.size();
            for (int n = 0; n < nSize; n++) {
                ApplicationInfo cAppInfo = cArApps.get(n);
                // Keeps only applications whose process name is stored. For example, with stored
                // names "p1" and "p2" and installed processes "p1" and "p3", one row appears. A
                // stored name that matches no installed application gives no row and is not
                // written at the next save. Several applications that share a stored process name
                // each get a row.
                if (strArProcess.indexOf(cAppInfo.processName) != -1) {
                    Map<String, Object> cMap = new HashMap<String, Object>();
                    Drawable cDrawable = cAppInfo.loadIcon(pm);
                    cMap.put("Image", cDrawable);
                    cMap.put("Package", cAppInfo.packageName);
                    cMap.put("Name", cAppInfo.loadLabel(pm).toString());
                    cMap.put("Process", cAppInfo.processName);
                    m_cArItemsTask.add(cMap);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The list object is kept and its contents replaced, so the adapter, the add listener
            // and the remove handler all work on the same list.
            m_cArItems.clear();
            m_cArItems.addAll(m_cArItemsTask);
            SimpleAdapter cAdapter = new MyListAdapter(
                    ExcludeActivity.this, m_cArItems, R.layout.list_item_exclude,
                    new String[] {"Package", "Name", "Process"},
                    new int[] {R.id.textPackageName, R.id.textAppName, R.id.textProcess});
            m_cListView.setAdapter(cAdapter);

            // The add button is wired only after loading, so an entry cannot be added and then
            // lost when clear() replaces the list.
            findViewById(R.id.ButtonAddApp).setOnClickListener(ExcludeActivity.this);
        }
    }

    // Внутренний класс для адаптера вывода списка исключений
    private class MyListAdapter extends SimpleAdapter {
        private List<? extends Map<String, ?>> m_cArData = null;

        public MyListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            m_cArData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cView = super.getView(position, convertView, parent);
            // The row root carries its position. The remove case in onClick reads it back through
            // the icon's parent; for example, the second row is tagged 1.
            cView.setTag(position);
            // Выводим иконку
            ImageView cImageView = (ImageView) cView.findViewById(R.id.imageAppIcon);
            if (cImageView != null) {
                Drawable cDrawable = (Drawable) m_cArData.get(position).get("Image");
                cImageView.setImageDrawable(cDrawable);
            }
            cImageView = (ImageView) cView.findViewById(R.id.imageRemove);
            if (cImageView != null) {
                // Clicks on a row's remove icon go to this activity's onClick, under the
                // imageRemove case.
                cImageView.setOnClickListener(ExcludeActivity.this);
            }
            return cView;
        }
    }

    /**
     * The activity is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exclude_app);

        m_cListView = (ListView)findViewById(R.id.listViewApp);

        // Считываем установленные приложения
        new ReadAppsTask().execute();

        // The banner is added only when the package name does not contain "Pro"; the same test
        // lifts the entry limit in onClick.
        if (this.getPackageName().indexOf("Pro") == -1) {
            // create a new BannerView for the bottom of the screen
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);

            // add the BannerView to the bottom of the screen
            LinearLayout layout = (LinearLayout)m_cListView.getParent();
            layout.addView(adView);

            // load an ad request
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    /**
     * The activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Saves only when the activity is finishing; a destruction for any other reason writes
        // nothing.
        if (isFinishing()) {
            SavePrefs();
        }

        super.onDestroy();
    }

    private void SavePrefs()
    {
        SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE);
        SharedPreferences.Editor cPrefs1 = cPrefs.edit();

        // Only the list's keys are written; "Process n" keys beyond the new count stay but are
        // never read, since readers stop at "Count".
        int nSize = m_cArItems.size();
        // For example, three entries give "Count" 3 and the keys "Process 0", "Process 1" and
        // "Process 2".
        cPrefs1.putInt("Count", nSize);
        for (int n = 0; n < nSize; n++) {
            Map cMap = m_cArItems.get(n);
            // With an int n, "%s" gives ASCII digits in any locale, e.g. "Process 2", as the readers'
            // Locale.US "%d" does, so the keys match those read in ReadAppsTask.
            cPrefs1.putString(String.format("Process %s", n), cMap.get("Process").toString());
        }
        // commit() writes the changes synchronously before the activity finishes being destroyed.
        cPrefs1.commit();
    }

    /**
     * Обработчик нажатия на элементы формы.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.ButtonAddApp:
                // If the package name does not contain "Pro", adding is allowed only while the
                // list has zero or one entries; with two entries, the alert below is shown
                // instead.
                if (this.getPackageName().indexOf("Pro") != -1 || m_cArItems.size() < 2) {
                    AddProcessDlg cDlg = new AddProcessDlg(this, new AddProcessDlg.OnAddingAppListener() {
                        @Override
                        public void addingApp(Drawable cIcon, String strName, String strProcess, String strPackage) {
                            // Entries are unique by process name; picking an application whose
                            // process is already listed changes nothing.
                            int nSize = m_cArItems.size();
                            for (int n = 0; n < nSize; n++) {
                                String strValue = m_cArItems.get(n).get("Process").toString();
                                if (strValue.equals(strProcess)) {
                                    return;
                                }
                            }

                            Map<String, Object> cMap = new HashMap<String, Object>();
                            cMap.put("Image", cIcon);
                            cMap.put("Package", strPackage);
                            cMap.put("Name", strName);
                            cMap.put("Process", strProcess);
                            m_cArItems.add(cMap);
                            // The adapter wraps m_cArItems, so notifying it is enough to show the
                            // new row.
                            SimpleAdapter cAdapter = (SimpleAdapter) m_cListView.getAdapter();
                            cAdapter.notifyDataSetChanged();
                        }
                    });
                    cDlg.show();
                }
                else {
                    // Shown instead of the picker when the entry limit is reached; its single
                    // button only closes it.
                    AlertDialog.Builder cBuilder = new AlertDialog.Builder(ExcludeActivity.this);
                    cBuilder.setTitle(R.string.Add);
                    cBuilder.setMessage(R.string.AddDemo);
                    cBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog cAlert = cBuilder.create();
                    cAlert.show();
                }
                break;
            case R.id.imageRemove:
                try {
                    // v is the remove icon, so its parent must be the row root that getView tagged
                    // with the row's position.
                    View cParent = (View)v.getParent();
                    int nPos = Integer.valueOf(cParent.getTag().toString());
                    // nPos is an int, so remove(int) removes by index rather than by an equal
                    // object.
                    m_cArItems.remove(nPos);
                    SimpleAdapter cAdapter = (SimpleAdapter) m_cListView.getAdapter();
                    cAdapter.notifyDataSetChanged();
                }
                catch(Exception e) {
                }
                break;
        }
    }

}
