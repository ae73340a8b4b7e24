// Stand-in for the old AdMob SDK's AdRequest (com.google.ads): an empty request; no ad is fetched.
package com.google.ads;

public class AdRequest {
}
