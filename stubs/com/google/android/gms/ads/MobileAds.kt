// Stand-in for the Google Mobile Ads SDK's MobileAds: the ad service is not rebuilt here, so
// initialize contacts nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    fun initialize(context: Context, applicationId: String) {}
}
