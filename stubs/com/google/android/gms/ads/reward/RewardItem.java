// Stand-in for the mobile ads SDK, which no registry here serves: the reward handed to the listener.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
