package com.melrizo.countdownexecution

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host: launches the manifest's launcher activity as a launcher does and
 * prints its screen. Run by the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {

    @Test
    fun start() {

        val cntContext = RuntimeEnvironment.getApplication()
        val itnLaunch = cntContext.packageManager.getLaunchIntentForPackage(cntContext.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clsActivity = Class.forName(itnLaunch.component!!.className) as Class<Activity>

        val actActivity = Robolectric.buildActivity(clsActivity, itnLaunch).setup().get()

        // Android hands the sticky connectivity broadcast to a receiver as soon as it registers.
        cntContext.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()

        (actActivity as? AppCompatActivity)?.supportActionBar?.let {
            println("title: ${it.title}")
            println("subtitle: ${it.subtitle}")
        }
        PrintView(actActivity.findViewById(android.R.id.content))
    }

    private fun PrintView(pvewView: View) {

        if (pvewView.visibility != View.VISIBLE) { return }

        if (pvewView.id != View.NO_ID && pvewView.id != android.R.id.content) {
            val strText = if (pvewView is TextView) ": " + pvewView.text else ""
            println(pvewView.resources.getResourceEntryName(pvewView.id) + strText)
        }

        if (pvewView is ViewGroup) {
            for (i in 0 until pvewView.childCount) { PrintView(pvewView.getChildAt(i)) }
        }
    }
}
