package welretro.CommonCtrl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands ACTION_START and ACTION_RESTART on to DisplayBrightnessService with the same action, and
 * stays until that service sends ACTION_STOP back.
 */
public class FakeService extends Service
{
	@Override
	public IBinder onBind (Intent arg0)
	{
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String strAction = intent.getAction ();
		if (DisplayBrightnessService.ACTION_STOP.equalsIgnoreCase (strAction))
			stopSelf ();
		else
		{
			Intent cIntent = new Intent (this, DisplayBrightnessService.class);
			cIntent.setAction (strAction);
			startService (cIntent);
		}
		return START_NOT_STICKY;
	}
}
