// Stand-in for the ads SDK's banner view: an empty view that can be added to a layout. It loads
// and shows no ad and makes no network call.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) {
	}

	public void setAdSize(AdSize cAdSize) {
	}

	public void loadAd(AdRequest cRequest) {
	}

	public void destroy() {
	}
}
