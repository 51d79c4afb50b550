/*
 * Exercises the countdown screen under Robolectric. Idle advances the main looper's clock and runs
 * what is due, which drives both the connectivity receiver and each countdown step. Start sets the
 * Wi-Fi and Bluetooth states in their shadows, builds the activity and delivers a connectivity
 * broadcast. Play then sets the seconds picker, taps the chosen targets and taps play. The tests
 * follow a countdown through its notification, its pause, resume and stop, and its end switching
 * the picked radios. They also cover the use counter in shared preferences that raises a dialog.
 */
package com.melrizo.countdownexecution

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Taken from the application, so the radios and notifications the activity changes are the
     * ones the tests set and read.
     */
    private val cntApp = RuntimeEnvironment.getApplication()
    private val wmgManager = cntApp.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val nmgManager = cntApp.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Radio states are set before the activity is built, so the broadcast sent at its start sees
     * them.
     */
    private fun Start(pblnWifiOn: Boolean = true, pblnBluetoothOn: Boolean = false): MainActivity {
        wmgManager.isWifiEnabled = pblnWifiOn
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(pblnBluetoothOn)
        val actMain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sticky connectivity broadcast that Android delivers when the receiver registers.
        Broadcast()
        return actMain
    }

    private fun Broadcast() {
        cntApp.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idle(0) runs what the broadcast posted without moving the clock.
        Idle(0)
    }

    /**
     * idleFor moves the clock by the given time and runs every task due within it. One countdown
     * step takes a second, so Play(3) followed by Idle(1000) leaves 2.
     */
    private fun Idle(plngMillis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(plngMillis))

    private fun MainActivity.Text(pintId: Int) = findViewById<TextView>(pintId).text.toString()

    private fun MainActivity.Click(pintId: Int) = findViewById<View>(pintId).performClick()

    /**
     * createdFromResId is the drawable resource the button shows. It tells a picked target from an
     * unpicked one and shows which switch is offered.
     */
    private fun MainActivity.Image(pintId: Int) = shadowOf(findViewById<ImageButton>(pintId).drawable).createdFromResId

    /**
     * Hours and minutes stay at 0. Tapping a target that is already picked clears it, as
     * tapsSelectAndClearTargets shows.
     */
    private fun MainActivity.Play(pintSeconds: Int, vararg pintTargets: Int) {
        findViewById<NumberPicker>(R.id.nmpSecond).value = pintSeconds
        pintTargets.forEach { Click(it) }
        Click(R.id.imbPlay)
    }

    /**
     * Reads the notification posted under id 920; the result is null if it was never posted or has
     * been cancelled.
     */
    private fun Notification(): Notification? = shadowOf(nmgManager).getNotification(920)

    /**
     * Returns one Boolean per id, in the order given.
     */
    private fun Visible(pactMain: MainActivity, vararg pintIds: Int) =
        pintIds.map { pactMain.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun startShowsPickersSubtitleAndCountsTheUse() {
        val actMain = Start()

        val nmpPickers = listOf(R.id.nmpHour, R.id.nmpMinute, R.id.nmpSecond).map { actMain.findViewById<NumberPicker>(it) }
        assertEquals(listOf(0 to 99, 0 to 59, 0 to 59), nmpPickers.map { it.minValue to it.maxValue })
        assertEquals(cntApp.getString(R.string.creator_info), actMain.supportActionBar!!.subtitle)
        // A fresh store starts the counter at 0, so one start leaves 1.
        assertEquals(1, cntApp.getSharedPreferences("LA-Preferences", Context.MODE_PRIVATE).getInt("LA-UseTime", 0))
        // No dialog appears at the first use; dialogAtTheHundredthAndThousandthUseOnly covers when
        // it does.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun broadcastShowsRadioStateThenTogglesSelections() {
        val actMain = Start(pblnWifiOn = true, pblnBluetoothOn = false)

        // Icons show the switch a target would make. Wi-Fi is on, so its icon offers closing, and
        // Bluetooth is off, so its icon offers opening; nothing is picked yet.
        assertEquals(R.drawable.ic_wifi_close_unselect, actMain.Image(R.id.imbWifi))
        assertEquals(R.drawable.ic_bluetooth_open_unselect, actMain.Image(R.id.imbBluetooth))
        assertEquals("", actMain.Text(R.id.txvWifi))

        // The test expects a second broadcast to pick both targets.
        Broadcast()
        assertEquals(R.drawable.ic_wifi_close_select, actMain.Image(R.id.imbWifi))
        assertEquals("BlueTooth：activate", actMain.Text(R.id.txvBluetooth))
    }

    @Test
    fun tapsSelectAndClearTargets() {
        val actMain = Start(pblnWifiOn = true, pblnBluetoothOn = false)

        actMain.Click(R.id.imbWifi)
        actMain.Click(R.id.imbBluetooth)
        // Labels use a full-width colon and name the switch the finish will make, so text
        // comparisons must match them exactly.
        assertEquals("WiFi：deactivate", actMain.Text(R.id.txvWifi))
        assertEquals("BlueTooth：activate", actMain.Text(R.id.txvBluetooth))
        assertEquals(R.drawable.ic_bluetooth_open_select, actMain.Image(R.id.imbBluetooth))

        // A second tap on a picked target clears its label and icon.
        actMain.Click(R.id.imbWifi)
        assertEquals("", actMain.Text(R.id.txvWifi))
        assertEquals(R.drawable.ic_wifi_close_unselect, actMain.Image(R.id.imbWifi))
    }

    @Test
    fun playCountsDownWithNotificationAndLockedControls() {
        val actMain = Start()

        actMain.Play(3, R.id.imbWifi)
        // While running, play gives way to pause and stop, and the pickers and targets are
        // disabled and shown at half alpha.
        assertEquals(listOf(false, true, true), Visible(actMain, R.id.imbPlay, R.id.imbPause, R.id.imbStop))
        listOf(R.id.nmpHour, R.id.nmpMinute, R.id.nmpSecond, R.id.imbWifi, R.id.imbBluetooth).forEach {
            assertFalse(actMain.findViewById<View>(it).isEnabled)
            assertEquals(0.5f, actMain.findViewById<View>(it).alpha)
        }
        assertNotNull(Notification())

        Idle(1000)
        // The label reads hours ' minutes : seconds, with two digits each.
        assertEquals("00 ' 00 : 02", actMain.Text(R.id.txvTiempo))
    }

    @Test
    fun playWithoutTargetOrTimeStartsNothing() {
        val actMain = Start()

        // No target is picked, so play only warns and animates both target buttons.
        actMain.Play(3)
        assertEquals(cntApp.getString(R.string.para_please_select_before_start), ShadowToast.getTextOfLatestToast())
        assertNotNull(actMain.findViewById<View>(R.id.imbWifi).animation)
        assertNotNull(actMain.findViewById<View>(R.id.imbBluetooth).animation)

        // Wi-Fi is picked now but the time is zero, so the warning and animation move to the
        // pickers.
        actMain.Play(0, R.id.imbWifi)
        assertEquals(cntApp.getString(R.string.para_please_select_time), ShadowToast.getTextOfLatestToast())
        assertNotNull(actMain.findViewById<View>(R.id.lnlNumberPicker).animation)

        assertEquals(listOf(true, false), Visible(actMain, R.id.imbPlay, R.id.imbPause))
        assertNull(Notification())
    }

    @Test
    fun pauseHoldsTheTimeLeftAndPlayResumesFromIt() {
        val actMain = Start()
        actMain.Play(5, R.id.imbWifi)
        // 1100 ms covers one step, leaving 4.
        Idle(1100)

        actMain.Click(R.id.imbPause)
        // 5000 ms outlasts the 5 s picked, yet the paused label and Wi-Fi stay as they were.
        Idle(5000)
        assertEquals("00 ' 00 : 04", actMain.Text(R.id.txvTiempo))
        assertTrue(wmgManager.isWifiEnabled)
        assertEquals(listOf(true, false, true), Visible(actMain, R.id.imbPlay, R.id.imbPause, R.id.imbStop))

        actMain.Click(R.id.imbPlay)
        // The test expects the label to go from 4 to 2 within 1.6 s, so the first step after a
        // resume comes sooner than a full second.
        Idle(1600)
        assertEquals("00 ' 00 : 02", actMain.Text(R.id.txvTiempo))

        // Pause and play again before the next tick: one countdown goes on from the time left.
        actMain.Click(R.id.imbPause)
        actMain.Click(R.id.imbPlay)
        Idle(0)
        assertEquals("00 ' 00 : 02", actMain.Text(R.id.txvTiempo))
        // 2600 ms outlasts the 2 s left, so the finish switches Wi-Fi off.
        Idle(2600)
        assertFalse(wmgManager.isWifiEnabled)
    }

    @Test
    fun stopResetsTheScreen() {
        val actMain = Start()
        actMain.Play(5, R.id.imbWifi)
        // Stop comes 2 s in, and the next 6 s outlast the rest of the countdown, so Wi-Fi staying
        // on shows nothing was left running.
        Idle(2000)

        actMain.Click(R.id.imbStop)
        Idle(6000)
        assertEquals(listOf(true, false, false), Visible(actMain, R.id.imbPlay, R.id.imbPause, R.id.imbStop))
        assertTrue(actMain.findViewById<View>(R.id.nmpSecond).isEnabled)
        assertEquals(1f, actMain.findViewById<View>(R.id.imbWifi).alpha)
        // The label returns to the picked 5 s, not the time that was left.
        assertEquals("00 ' 00 : 05", actMain.Text(R.id.txvTiempo))
        assertNull(Notification())
        assertTrue(wmgManager.isWifiEnabled)
    }

    @Test
    fun finishSwitchesThePickedRadiosAndResets() {
        val actMain = Start(pblnWifiOn = true, pblnBluetoothOn = false)
        actMain.Play(2, R.id.imbWifi, R.id.imbBluetooth)

        // 2500 ms outlasts the 2 s countdown. Each picked radio is switched to the opposite of its
        // state: Wi-Fi off and Bluetooth on.
        Idle(2500)
        assertFalse(wmgManager.isWifiEnabled)
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        // Concatenating the labels checks that both are empty in one assertion.
        assertEquals("", actMain.Text(R.id.txvWifi) + actMain.Text(R.id.txvBluetooth))
        // Icons now offer the switch back from the new radio states.
        assertEquals(R.drawable.ic_wifi_open_unselect, actMain.Image(R.id.imbWifi))
        assertEquals(R.drawable.ic_bluetooth_close_unselect, actMain.Image(R.id.imbBluetooth))
        assertEquals(listOf(true, false, false), Visible(actMain, R.id.imbPlay, R.id.imbPause, R.id.imbStop))
        assertNull(Notification())
        assertEquals(cntApp.getString(R.string.para_application_success), ShadowToast.getTextOfLatestToast())

        // Nothing stays picked, so the next play asks for a target.
        actMain.Play(2)
        assertEquals(cntApp.getString(R.string.para_please_select_before_start), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationShowsTimeAndTargetsAndReopensTheApp() {
        // Keeps the controller so the lifecycle can be run down later. The broadcast is sent here
        // because Start is not used.
        val ctrMain = Robolectric.buildActivity(MainActivity::class.java).setup()
        Broadcast()
        ctrMain.get().Play(3, R.id.imbWifi, R.id.imbBluetooth)

        val ntfNotification = Notification()!!
        // The channel id is a separate string from the notification id, and the channel must be
        // registered for the notification to be shown.
        assertEquals("0920", ntfNotification.channelId)
        assertNotNull(nmgManager.getNotificationChannel("0920"))
        // contentView is a RemoteViews; apply inflates it against a parent so its text views can
        // be read.
        val vewContent = ntfNotification.contentView.apply(cntApp, FrameLayout(cntApp))
        assertEquals("00 ' 00 : 03", vewContent.findViewById<TextView>(R.id.txvContent).text.toString())
        // Bluetooth comes before Wi-Fi, joined by a bar with three spaces on each side.
        assertEquals("BlueTooth：activate   |   WiFi：deactivate", vewContent.findViewById<TextView>(R.id.txvActive).text.toString())
        // savedIntent is the intent the PendingIntent wraps.
        val itnOpen = shadowOf(ntfNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, itnOpen.component!!.className)
        // The mask checks that single-top is set while allowing other flags.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, itnOpen.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)

        ctrMain.pause().stop().destroy()
        // Destroying the screen cancels its notification.
        assertNull(Notification())
        // A countdown left running by a destroyed screen switches nothing.
        Idle(4000)
        assertTrue(wmgManager.isWifiEnabled)
    }

    @Test
    fun dialogAtTheHundredthAndThousandthUseOnly() {
        val sprSetting = cntApp.getSharedPreferences("LA-Preferences", Context.MODE_PRIVATE)

        // commit writes at once, so the start below reads 99 and counts it to 100, which brings
        // the first dialog.
        sprSetting.edit().putInt("LA-UseTime", 99).commit()
        var actMain = Start()
        // The positive button opens the store page. If no dialog were shown, this line would fail
        // on null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Idle(0)
        assertEquals("https://play.google.com/store/apps/details?id=com.melrizo.countdownexecution",
            shadowOf(actMain).nextStartedActivity.dataString)

        sprSetting.edit().putInt("LA-UseTime", 999).commit()
        actMain = Start()
        // At 1000 uses the negative button opens a share chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Idle(0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(actMain).nextStartedActivity.action)

        // reset drops the recorded dialogs, so the null check sees only the next start, whose
        // count goes from 1000 to 1001.
        ShadowAlertDialog.reset()
        Start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
