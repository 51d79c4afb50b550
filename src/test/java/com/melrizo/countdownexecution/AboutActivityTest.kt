/*
 * Drives the about screen under Robolectric through opening it from the main menu with its open
 * animations, its action-bar title and subtitle, and closing it by up or back with the close
 * animations. It also covers the view intents its images start, the web fallback for Facebook and
 * the share chooser. Open builds a fresh activity, and Tap clicks a view and pops the intent that
 * click started, so each assertion reads the intent of its own tap.
 */
package com.melrizo.countdownexecution

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * setup runs create, start, resume and visible, so the action bar and menu exist before the
     * test reads them, and each call gives a new instance.
     */
    private fun Open(): AboutActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun AboutActivity.Tap(pintId: Int): Intent {
        findViewById<View>(pintId).performClick()
        // nextStartedActivity removes the oldest recorded intent. If the click started nothing,
        // the null fails the non-null return type and so fails the test.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aboutOpensFromTheMenuAndUpAndBackCloseIt() {
        val actMain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shwMain = shadowOf(actMain)

        assertTrue(shwMain.clickMenuItem(R.id.itmAbout))
        assertEquals(AboutActivity::class.java.name, shwMain.nextStartedActivity.component!!.className)
        assertEquals(R.anim.open_enter_intent, shwMain.pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.open_exit_intent, shwMain.pendingTransitionExitAnimationResourceId)

        var actAbout = Open()
        assertEquals(actAbout.getString(R.string.char_about), actAbout.supportActionBar!!.title)
        assertEquals(actAbout.getString(R.string.creator_info), actAbout.supportActionBar!!.subtitle)
        assertTrue(shadowOf(actAbout).clickMenuItem(android.R.id.home))
        assertTrue(actAbout.isFinishing)
        // Only the enter half of the close pair is checked on the up path; the exit half is
        // checked on the back path below.
        assertEquals(R.anim.close_enter_intent, shadowOf(actAbout).pendingTransitionEnterAnimationResourceId)

        actAbout = Open()
        actAbout.onBackPressed()
        assertTrue(actAbout.isFinishing)
        assertEquals(R.anim.close_exit_intent, shadowOf(actAbout).pendingTransitionExitAnimationResourceId)
    }

    @Test
    fun imagesOpenTheirPages() {
        val actAbout = Open()

        // This tap also shows a toast with the creator text, checked on the next line.
        assertEquals("https://blog.example/p/apps.html?m=1", actAbout.Tap(R.id.imvMelriZo).dataString)
        assertEquals(actAbout.getString(R.string.creator_info), ShadowToast.getTextOfLatestToast())
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDev", actAbout.Tap(R.id.imvGooglePlay).dataString)
        // No activity checks are on here, so the app link itself is started even with no app
        // registered for its scheme.
        assertEquals("fb", actAbout.Tap(R.id.imvFacebook).data!!.scheme)
    }

    @Test
    fun facebookFallsBackToTheWebPageWithoutTheApp() {
        val actAbout = Open()
        val strWeb = "https://www.facebook.com/ExampleDev"
        // The package manager shadow needs an activityInfo with a package and name before it
        // treats the web intent as resolvable.
        val rslBrowser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(actAbout.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(strWeb)), rslBrowser)
        // With checks on, starting an intent that resolves to no activity throws. The app link
        // fails, and only the web page registered above can be started.
        shadowOf(actAbout.application).checkActivities(true)

        assertEquals(strWeb, actAbout.Tap(R.id.imvFacebook).dataString)
    }

    @Test
    fun shareStartsAChooserWithTheShareText() {
        val actAbout = Open()

        shadowOf(actAbout).clickMenuItem(R.id.itmShare)
        val itnChooser = shadowOf(actAbout).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, itnChooser.action)
        val itnSend = itnChooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", itnSend.type)
        assertEquals(actAbout.getString(R.string.app_name), itnSend.getStringExtra(Intent.EXTRA_SUBJECT))
        // The store link follows the share text directly, with no separator.
        assertEquals(actAbout.getString(R.string.para_about_share_app) + "https://play.google.com/store/apps/details?id=com.melrizo.countdownexecution",
            itnSend.getStringExtra(Intent.EXTRA_TEXT))
    }
}
