/*
 * Turns system broadcasts into start or stop requests for DisplayBrightnessService. Boot
 * completion starts it only when the "Start after reboot" flag in the "Common" preferences is
 * true. Screen-on always starts it, and screen-off sends the stop action.
 */
package welretro.DisplayBrightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import welretro.CommonCtrl.DisplayBrightnessService;

//*********************************************************************************************************************
public class CRebootReceiver extends BroadcastReceiver {

	//*************************************************************************************************************
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		// These are separate checks, but an action can match at most one of them.
		if (strAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {

			SharedPreferences cPrefs = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
			// The flag defaults to false, so nothing starts on boot until the flag has been saved
			// as true.
			boolean bAutoStartReboot = cPrefs.getBoolean("Start after reboot", false);
			if (bAutoStartReboot) {
				try {
					Intent cIntent = new Intent(context, DisplayBrightnessService.class);
					cIntent.setAction(DisplayBrightnessService.ACTION_START);
					// Any exception from startService is swallowed, so a refused start leaves no
					// trace.
					context.startService(cIntent);
				} catch (Exception e) {
				}
			}
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			try {
				Intent cIntent = new Intent(context, DisplayBrightnessService.class);
				cIntent.setAction(DisplayBrightnessService.ACTION_START);
				context.startService(cIntent);
			} catch (Exception e) {
			}
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			try {
				Intent cIntent = new Intent(context, DisplayBrightnessService.class);
				cIntent.setAction(DisplayBrightnessService.ACTION_STOP);
				// Stopping also goes through startService, with ACTION_STOP as the action for the
				// service to handle.
				context.startService(cIntent);
			} catch (Exception e) {
			}
		}
	}
}
