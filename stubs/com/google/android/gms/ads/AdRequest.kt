// Stand-in for the Google Mobile Ads SDK's AdRequest: the ad service is not rebuilt here. It only
// carries what its Builder builds, which is nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
