// Stand-in for the Google Mobile Ads SDK's AdView: the ad service is not rebuilt here. It is an
// empty View that a layout can hold, and loadAd shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun loadAd(request: AdRequest) {}
}
