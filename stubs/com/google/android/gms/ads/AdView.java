// Stand-in for the ads SDK's banner view: an empty view that can be added to a layout and takes
// no more than a banner's place, 50 dp high. It loads and shows no ad and makes no network call.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int nWidthSpec, int nHeightSpec) {
		setMeasuredDimension(getDefaultSize(0, nWidthSpec), resolveSize((int) (50 * getResources().getDisplayMetrics().density), nHeightSpec));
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
