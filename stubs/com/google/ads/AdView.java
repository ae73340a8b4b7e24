// Stand-in for the old AdMob SDK's AdView (com.google.ads), which no registry serves: a plain,
// empty View with the members Ads_AdMob calls. It fetches and shows no ads.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
