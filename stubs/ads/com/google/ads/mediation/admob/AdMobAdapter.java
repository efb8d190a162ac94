// Stand-in for Google's ad SDK, which no registry here serves: the members the app calls, and no ad
// ever loads (isLoaded() is false), so the screens go on as they do without one.
package com.google.ads.mediation.admob;

public class AdMobAdapter { }
