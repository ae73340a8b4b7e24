// Stand-in for the old AdMob SDK's AdSize (com.google.ads): only the BANNER size Ads_AdMob uses.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
