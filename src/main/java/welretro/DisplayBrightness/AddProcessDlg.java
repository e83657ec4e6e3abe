/*
 * Shows a dialog listing every installed application and hands the one the user taps to a listener
 * given by the caller. onCreate inflates the layout and starts ReadAppsTask. That task builds one
 * map per application off the UI thread, with keys "Image", "Package", "Name" and "Process", then
 * copies the maps into m_cArItems and binds them through MyListAdapter. onItemClick reads the
 * tapped map back from m_cArItems by position, passes it to the listener and closes the dialog.
 */
package welretro.DisplayBrightness;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Кастомный диалог со списком установленных программ для исключения.
 */

public class AddProcessDlg extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Context given to the constructor; the task uses it for the progress dialog, resources, the
     * activity service and the package manager.
     */
    private Context m_cContext;

    // Внутренний класс для адаптера вывода списка установленных приложений
    private class MyListAdapter extends SimpleAdapter {
        /**
         * Same list the superclass binds. "Image" is not among the from keys, so the superclass
         * never sets the icon, and getView sets it from here.
         */
        private List<? extends Map<String, ?>> m_cArData = null;

        public MyListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            m_cArData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills the three text views; the icon for the same position is added
            // after that.
            View cView = super.getView(position, convertView, parent);
            // Выводим иконку
            ImageView cImageView = (ImageView) cView.findViewById(R.id.imageAppIcon);
            // A row layout without R.id.imageAppIcon just gets no icon.
            if (cImageView != null) {
                Drawable cDrawable = (Drawable) m_cArData.get(position).get("Image");
                cImageView.setImageDrawable(cDrawable);
            }
            return cView;
        }
    }

    // Слушатель добавления программы к исключениям
    public interface OnAddingAppListener {
        /**
         * The argument order puts the process name before the package name.
         */
        void addingApp(Drawable cIcon, String strName, String strProcess, String strPackage);
    }
    /**
     * May be null; a tap then only closes the dialog.
     */
    private OnAddingAppListener m_cListener = null;

    // Внутренний класс для считывания списка установленных приложений в фоновом потоке
    private class ReadAppsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task object is constructed in onCreate, so it is created on the UI
         * thread.
         */
        private final ProgressDialog dialog = new ProgressDialog(m_cContext);
        /**
         * Filled on the worker thread and copied into m_cArItems only in onPostExecute, so the
         * list the adapter reads is changed only on the UI thread.
         */
        private List<Map<String, ?>> m_cArItemsTask = new Vector<Map<String, ?>>();
        private List<ActivityManager.RunningAppProcessInfo> m_cArProcess = null;
        private ActivityManager m_cAM;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(m_cContext.getResources().getString(R.string.Reading));
            dialog.show();

            // The title shows the reading text while loading; onPostExecute replaces it with
            // SelectApp.
            AddProcessDlg.this.setTitle(R.string.Reading);
            m_cAM = (ActivityManager)m_cContext.getSystemService(Context.ACTIVITY_SERVICE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            m_cArItemsTask.clear();
            // Получаем работающие процессы
            m_cArProcess = m_cAM.getRunningAppProcesses();

            // Получаем из системы список установленных приложений
            PackageManager pm = m_cContext.getPackageManager();
            // Flag 0 requests no extra metadata, and nothing is filtered, so every installed
            // application gets a row.
            List<ApplicationInfo> cArApps = pm.getInstalledApplications(0);
            int nSize = cArApps.size();
            for (int n = 0; n < nSize; n++) {
                ApplicationInfo cAppInfo = cArApps.get(n);
                Map<String, Object> cMap = new HashMap<String, Object>();
                // The icon and label are resolved here on the worker thread, so the UI thread only
                // binds values that are already loaded.
                Drawable cDrawable = cAppInfo.loadIcon(pm);
                cMap.put("Image", cDrawable);
                cMap.put("Package", cAppInfo.packageName);
                cMap.put("Name", cAppInfo.loadLabel(pm).toString());
                cMap.put("Process", cAppInfo.processName);
                m_cArItemsTask.add(cMap);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Dismisses the progress dialog only if it is still shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The contents are replaced while the list object stays the same, so onItemClick
            // indexes exactly the list the adapter shows.
            m_cArItems.clear();
            m_cArItems.addAll(m_cArItemsTask);
            // The from and to arrays pair by index: "Package" goes to textPackageName, "Name" to
            // textAppName and "Process" to textProcess.
            SimpleAdapter cAdapter = new MyListAdapter(
                    m_cContext, m_cArItems, R.layout.list_item_select,
                    new String[] {"Package", "Name", "Process"},
                    new int[] {R.id.textPackageName, R.id.textAppName, R.id.textProcess});
            m_cListView.setAdapter(cAdapter);

            AddProcessDlg.this.setTitle(R.string.SelectApp);
        }
    }

    /**
     * Empty until the task finishes. The list view has no rows before then, so no tap can index it
     * early.
     */
    private List<Map<String, ?>> m_cArItems = new Vector<Map<String, ?>>();
    private ListView m_cListView;

    public AddProcessDlg(Context context, OnAddingAppListener cListener) {
        super(context);

        m_cContext = context;
        m_cListener = cListener;
    }

    /**
     * The dialog is being created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_app_dialog);

        m_cListView = (ListView) findViewById(R.id.listViewApp);

        // Считываем установленные приложения
        new ReadAppsTask().execute();

        m_cListView.setOnItemClickListener(this);
    }

    /*
     * callback method to be invoked when an item in this AdapterView has been clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter was built on m_cArItems, so the position equals the list index; tapping
            // the third row gives position 2 and m_cArItems.get(2).
            Map cMap = m_cArItems.get(position);
            String strName = cMap.get("Name").toString();
            String strPackage = cMap.get("Package").toString();
            String strProcess = cMap.get("Process").toString();
            Drawable cDrawable = (Drawable)cMap.get("Image");
            if (m_cListener != null) {
                m_cListener.addingApp(cDrawable, strName, strProcess, strPackage);
            }
        }
        catch (Exception e) {
        }
        // Outside the try, so the dialog closes after every tap, whether or not the listener ran.
        dismiss();
    }
}
