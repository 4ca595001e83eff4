// Stand-in for the mobile ads SDK, which no registry here serves: only names the adapter that
// network extras are meant for.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
