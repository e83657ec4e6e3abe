/*
 * Receives any broadcast it is registered for and starts FakeService with the
 * DisplayBrightnessService start action, printing and otherwise ignoring any exception raised
 * while doing so.
 */
package welretro.CommonCtrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidNeverKillBroadcast extends BroadcastReceiver {
	public void onReceive(Context cContext, Intent cIntent) {
		try {
			Intent in=new Intent(cContext, FakeService.class);
			in.setAction(DisplayBrightnessService.ACTION_START);
			cContext.startService(in);

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
