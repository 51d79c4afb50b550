/*
 * Runs a countdown picked in hours, minutes and seconds, and when it ends switches the selected
 * Wi‑Fi and/or Bluetooth radio to the opposite state. One shared click listener drives it. Play
 * checks the selection and the time, then starts a CountDownTimer that ticks every 500 ms and
 * updates the screen text and a notification. Pause and stop cancel that timer, and StopProcess
 * puts the screen back in its idle state. The boolean fields are state shared by these paths: the
 * selection flags are flipped through SetBackGroundImage, and the status flags hold the radio
 * states read in the connectivity receiver.
 */
package com.melrizo.countdownexecution

import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlinx.android.synthetic.main.activity_main.*

import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    /**
     * True when the user has chosen to have Bluetooth switched when the countdown finishes;
     * blnWifi is the same for Wi‑Fi.
     */
    var blnBluetooth        = false
    /**
     * Last known on/off state of the Bluetooth adapter, read in CheckBlueTooth and flipped ahead
     * of time in SetBluetooth; blnWifiStatus is the same for Wi‑Fi.
     */
    var blnBluetoothStatus  = false
    var blnNotification     = false
    var blnProgrammer       = false
    /**
     * True from the first play until StopProcess, so that a play after a pause resumes from
     * intTotalMiliSecond instead of rereading the pickers.
     */
    var blnStart            = false
    /**
     * Becomes true after the receiver's first delivery, so that only later broadcasts change the
     * selection.
     */
    var blnStartUp          = false
    var blnWifi             = false
    var blnWifiStatus       = false

    /**
     * Remaining time in milliseconds: set from the pickers by SetInitTime and lowered on each
     * tick.
     */
    var intTotalMiliSecond  = 0L

    /**
     * Starts true, so a leftover tick cancels its timer whenever the countdown is not running.
     */
    var blnPaused           = true
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null
    private lateinit var brcnConnectivity: BroadcastReceiver
    private var cdtTimer: CountDownTimer? = null
    var strTime             = ""
    /**
     * Format for hours, minutes and seconds, each padded to two digits; used for both the initial
     * text and the tick text.
     */
    var frtTime             = "%02d ' %02d : %02d"
    val NOTIFICATION_CHANNEL_ID = "0920"
    val mContentView = RemoteViews("com.melrizo.countdownexecution", R.layout.notification_layout)

    /**
     * Sets up the pickers, the listeners and the connectivity receiver; the receiver is
     * unregistered in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        supportActionBar?.let {

            it.setLogo(R.mipmap.ic_launcher)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayUseLogoEnabled(true)

            it.subtitle = getString(R.string.creator_info)
        }

        // navigationBarColor exists only from Lollipop on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().navigationBarColor = resources.getColor(R.color.colorBlack)
        }

        ShowAds()
        UserUseTime()

        // The hour range 0..99 keeps SetInitTime's Int arithmetic within range: 99 hours is
        // 356,400,000 ms.
        nmpHour.minValue    = 0
        nmpHour.maxValue    = 99

        nmpMinute.minValue  = 0
        nmpMinute.maxValue  = 59

        nmpSecond.minValue  = 0
        nmpSecond.maxValue  = 59

        // When blnProgrammer is set, the hour and second pickers are zeroed and CheckBlueTooth
        // does nothing.
        if (blnProgrammer) {

            nmpHour.value       = 0
            nmpSecond.value     = 0
        }

        imbPlay.setOnClickListener(lvwnOnClick)
        imbPause.setOnClickListener(lvwnOnClick)
        imbStop.setOnClickListener(lvwnOnClick)
        imbWifi.setOnClickListener(lvwnOnClick)
        imbBluetooth.setOnClickListener(lvwnOnClick)

        // On each connectivity or airplane‑mode change, reads the real radio states and redraws
        // both icons.
        brcnConnectivity = object: BroadcastReceiver() {

            override fun onReceive(contxt: Context?, intent: Intent?) {

                CheckBlueTooth()
                CheckWiFi()

                // The first broadcast only refreshes the icons
                if (blnStartUp == true) {

                    // Each of these calls flips the selection of its radio through
                    // SetBackGroundImage and rewrites its label.
                    StatusBluetooth()
                    StatusWiFi()
                }

                blnStartUp = true
            }
        }

        // Listens for both connectivity changes and airplane‑mode changes, since either can change
        // the radio states.
        val fltfilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        fltfilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        this.registerReceiver(brcnConnectivity, fltfilter)
    }

    /**
     * Loads the banner ad; any exception is ignored, so onCreate carries on without an ad.
     */
    fun ShowAds() {

        try {

            val adsAdview: AdView = this.findViewById(R.id.adsBanner)

            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

            val rquAdRequest = AdRequest.Builder().build()

            adsAdview.loadAd(rquAdRequest)

        } catch (ex: Exception) { }
    }

    /**
     * Shows the rate‑and‑share dialog only when the count returned by clsSharedPreferences is
     * exactly 100, 1000 or 10000.
     */
    fun UserUseTime() {

        val intAumentUseTime = clsSharedPreferences(this).fncAumentUseTime()

        when (intAumentUseTime) {
            100   -> UseTimeAlert()
            1000  -> UseTimeAlert()
            10000 -> UseTimeAlert()
        }
    }

    /**
     * Builds a dialog that cannot be dismissed with back, so the user must choose cancel, rate or
     * share; every button closes it.
     */
    fun UseTimeAlert() {

        val bldAlert: AlertDialog.Builder = AlertDialog.Builder(this)

        bldAlert.setMessage(resources.getString(R.string.para_want_share_app))
            .setCancelable(false)
            .setNeutralButton(resources.getString(R.string.char_cancel), DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            })
            .setPositiveButton(resources.getString(R.string.char_rate), DialogInterface.OnClickListener { dialog, _ ->

                var itn = Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.melrizo.countdownexecution"))

                // Opens the app's store page through ACTION_VIEW.
                startActivity(itn)

                dialog.cancel()
            })
            .setNegativeButton(resources.getString(R.string.char_share), DialogInterface.OnClickListener { dialog, _ ->

                ShareApp()

                dialog.cancel()
            })

        val pfrAlert: AlertDialog = bldAlert.create()

        pfrAlert.setTitle(resources.getString(R.string.frase_rate_and_share))

        pfrAlert.show()
    }

    /**
     * Sends a plain‑text message with the store link through a chooser; any exception is ignored.
     */
    private fun ShareApp() {

        try {

            val itnsen = Intent(Intent.ACTION_SEND)
            itnsen.setType("text/plain")
            itnsen.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))

            val strSenderMessage = getString(R.string.para_about_share_app) + "https://play.google.com/store/apps/details?id=com.melrizo.countdownexecution"

            itnsen.putExtra(Intent.EXTRA_TEXT, strSenderMessage)

            startActivity(Intent.createChooser(itnsen, getString(R.string.frase_choose_app)))

        } catch (ex: Exception) {  }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.activity_main_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the About item is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.getItemId()) {

            R.id.itmAbout   -> { GoActivityWithAnimationMove(); true }
            else            -> { return super.onOptionsItemSelected(item) }
        }
    }

    private fun GoActivityWithAnimationMove() {

        this.startActivity(Intent(this, AboutActivity::class.java))
        // overridePendingTransition must follow startActivity at once to replace the default
        // animation.
        this.overridePendingTransition(R.anim.open_enter_intent, R.anim.open_exit_intent)
    }

    /**
     * Locks or unlocks the pickers and the radio buttons together; locked views are drawn at half
     * opacity.
     */
    fun SetEnable(pblnEnabled: Boolean) {

        nmpHour.setEnabled(pblnEnabled)
        nmpMinute.setEnabled(pblnEnabled)
        nmpSecond.setEnabled(pblnEnabled)
        imbBluetooth.setEnabled(pblnEnabled)
        imbWifi.setEnabled(pblnEnabled)

        if (pblnEnabled) {

            nmpHour.setAlpha(1f)
            nmpMinute.setAlpha(1f)
            nmpSecond.setAlpha(1f)
            imbBluetooth.setAlpha(1f)
            imbWifi.setAlpha(1f)

        } else {

            nmpHour.setAlpha(0.5f)
            nmpMinute.setAlpha(0.5f)
            nmpSecond.setAlpha(0.5f)
            imbBluetooth.setAlpha(0.5f)
            imbWifi.setAlpha(0.5f)
        }
    }

    /**
     * Toggles a radio's selection and returns the new value. If it was selected, the label is
     * cleared and false comes back; otherwise the label is written and true comes back. Either way
     * the icon is redrawn for the new selection and the given status.
     */
    fun SetBackGroundImage(  pimbView: ImageButton,
                             ptxvView: TextView,
                             pstrName: String,
                             pblnEnabled: Boolean,
                             pblnStatus: Boolean,
                             pintDrawableOpenUnselect: Int,
                             pintDrawableOpenSelect: Int,
                             pintDrawableCloseUnselect: Int,
                             pintDrawableCloseSelect: Int): Boolean {

        var blnEnabled = false

        if (pblnEnabled == true) {

            ptxvView.text = ""

        } else {

            // pblnEnabled is always false here, so SetText always writes a label.
            SetText(ptxvView, pstrName, pblnEnabled, pblnStatus)

            blnEnabled = true
        }

        SetImage(   pimbView,
                    blnEnabled,
                    pblnStatus,
                    pintDrawableOpenUnselect,
                    pintDrawableOpenSelect,
                    pintDrawableCloseUnselect,
                    pintDrawableCloseSelect)

        return blnEnabled
    }

    /**
     * Writes "name：deactivate" when the radio is on and "name：activate" when it is off. Nothing is
     * written when pblnEnabled is true.
     */
    fun SetText(ptxvView: TextView, pstrName: String, pblnEnabled: Boolean, pblnStatus: Boolean) {

        if (pblnEnabled == false) {

            if (pblnStatus == true) {

                ptxvView.text = pstrName + "：" + getString(R.string.char_deactivate)

            } else {

                ptxvView.text = pstrName + "：" + getString(R.string.char_activate)
            }
        }
    }

    /**
     * Picks one of four drawables. pblnOpen false uses the "open" pair and true uses the "close"
     * pair, and pblnSelect chooses the select or unselect image within the pair.
     */
    fun SetImage(   pimbView: ImageButton,
                    pblnSelect: Boolean,
                    pblnOpen: Boolean,
                    pintDrawableOpenUnselect: Int,
                    pintDrawableOpenSelect: Int,
                    pintDrawableCloseUnselect: Int,
                    pintDrawableCloseSelect: Int) {

        if (pblnOpen == false) {

            if (pblnSelect == false) {

                pimbView.setImageResource(pintDrawableOpenUnselect)

            } else {

                pimbView.setImageResource(pintDrawableOpenSelect)
            }

        } else {

            if (pblnSelect == false) {

                pimbView.setImageResource(pintDrawableCloseUnselect)

            } else {

                pimbView.setImageResource(pintDrawableCloseSelect)
            }
        }
    }

    /**
     * Shows the picked time and stores it in milliseconds, e.g. 1 h 2 m 3 s gives 3,600,000 +
     * 120,000 + 3,000 = 3,723,000.
     */
    fun SetInitTime(pintHour: Int, pintMinute: Int, pintSecond: Int) {

        strTime = String.format(frtTime, pintHour, pintMinute, pintSecond)

        txvTiempo.text = strTime

        intTotalMiliSecond = (  (pintHour * 60 * 60 * 1000) +
                                (pintMinute * 60 * 1000) +
                                (pintSecond * 1000)).toLong()
    }

    /**
     * Builds a timer that runs for millisInFuture and calls onTick every countDownInterval; the
     * caller must start it.
     */
    private fun timer(millisInFuture:Long,countDownInterval:Long):CountDownTimer {

        return object: CountDownTimer(millisInFuture,countDownInterval) {

            override fun onTick(millisUntilFinished:Long) {

                val strTime = timeString(millisUntilFinished)

                // Pause and stop cancel the timer, so each tick keeps the remaining time for a
                // resume.
                intTotalMiliSecond = millisUntilFinished

                // If a tick arrives after a pause, it cancels the timer without updating the
                // screen.
                if(blnPaused == true) {

                    cancel()

                } else {

                    SetNotification(strTime)

                    txvTiempo.text = strTime
                }
            }

            /**
             * When the countdown ends, it resets the screen first and then switches each selected
             * radio.
             */
            override fun onFinish() {

                StopProcess()

                // SetBluetooth and SetWiFi each end by deselecting their radio, so the next run
                // starts with nothing selected.
                if (blnBluetooth == true) { SetBluetooth() }
                if (blnWifi == true)      { SetWiFi() }

                Toast.makeText(this@MainActivity, getString(R.string.para_application_success), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping leftover milliseconds;
     * e.g. 3,723,000 gives 1, 2 and 3, which formats as "01 ' 02 : 03".
     */
    private fun timeString(millisUntilFinished:Long):String {

        val lngHours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val lngAfterHours = millisUntilFinished - TimeUnit.HOURS.toMillis(lngHours)
        val lngMinutes = TimeUnit.MILLISECONDS.toMinutes(lngAfterHours)
        val lngAfterMinutes = lngAfterHours - TimeUnit.MINUTES.toMillis(lngMinutes)
        val lngSeconds = TimeUnit.MILLISECONDS.toSeconds(lngAfterMinutes)

        return String.format(frtTime,lngHours,lngMinutes,lngSeconds)
    }

    override fun onDestroy() {

        super.onDestroy()

        // The timer must be cancelled, or its ticks would still post notifications after the
        // activity is gone.
        cdtTimer?.cancel()

        DelNotification()

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(brcnConnectivity)
    }

    /**
     * Builds the notification text from the two radio labels joined by a separator.
     */
    fun SetNotification(pstrTime: String) {

        val clsNofication = clsNotification(this)

        var strMessage = txvBluetooth.text.toString() + "   |   " + txvWifi.text.toString()

        // If one label is empty, only the other is used; if both are empty, the message is empty.
        if (txvBluetooth.text.toString() == "") { strMessage = txvWifi.text.toString()}
        if (txvWifi.text.toString() == "")      { strMessage = txvBluetooth.text.toString() }

        clsNofication.createNotification(pstrTime, strMessage)
    }

    fun DelNotification() {

        clsNotification(this).deleteNotification()
    }

    internal var lvwnOnClick: View.OnClickListener = object : View.OnClickListener {

        override fun onClick(vewview: View) {

            when (vewview.getId()) {

                R.id.imbPlay    ->  {

                    // Nothing starts unless at least one radio is selected and the time is above
                    // zero; each failed check shakes the relevant views and returns.
                    if (blnBluetooth == false && blnWifi == false) {

                        imbBluetooth.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.shake_big))
                        imbWifi.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.shake_big))

                        Toast.makeText(this@MainActivity, getString(R.string.para_please_select_before_start), Toast.LENGTH_SHORT).show()

                        return
                    }

                    if (nmpHour.getValue() == 0 && nmpMinute.getValue() == 0 && nmpSecond.getValue() == 0) {

                        lnlNumberPicker.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.shake_small))

                        Toast.makeText(this@MainActivity, getString(R.string.para_please_select_time), Toast.LENGTH_SHORT).show()

                        return
                    }

                    imbPlay.visibility  = View.INVISIBLE
                    imbPause.visibility = View.VISIBLE
                    imbStop.visibility  = View.VISIBLE

                    SetEnable(false)

                    // A fresh start reads the pickers and posts the notification straight away,
                    // without waiting for the first tick.
                    if (blnStart == false) {

                        SetInitTime(nmpHour.getValue(), nmpMinute.getValue(), nmpSecond.getValue())

                        SetNotification(timeString(intTotalMiliSecond))
                    }

                    blnPaused = false
                    // A new timer is created on every play and kept, so that pause, stop and
                    // destroy cancel it.
                    cdtTimer = timer(intTotalMiliSecond, 500L).start()

                    blnStart = true
                }

                // Pickers stay disabled while paused, because resuming uses the stored remaining
                // time, not the pickers.
                R.id.imbPause -> {

                    imbPlay.visibility = View.VISIBLE
                    imbPause.visibility = View.INVISIBLE
                    imbStop.visibility = View.VISIBLE

                    SetEnable(false)

                    cdtTimer?.cancel()

                    blnPaused = true
                }

                R.id.imbStop -> StopProcess()

                R.id.imbWifi     -> StatusWiFi()

                R.id.imbBluetooth-> StatusBluetooth()
            }
        }
    }

    /**
     * Toggles the Wi‑Fi selection and stores the result in blnWifi.
     */
    private fun StatusWiFi() {

        blnWifi = SetBackGroundImage(   imbWifi,
                                        txvWifi,
                                        "WiFi",
                                        blnWifi,
                                        blnWifiStatus,
                                        R.drawable.ic_wifi_open_unselect,
                                        R.drawable.ic_wifi_open_select,
                                        R.drawable.ic_wifi_close_unselect,
                                        R.drawable.ic_wifi_close_select)
    }

    private fun StatusBluetooth() {

        blnBluetooth = SetBackGroundImage(  imbBluetooth,
                                            txvBluetooth,
                                            "BlueTooth",
                                            blnBluetooth,
                                            blnBluetoothStatus,
                                            R.drawable.ic_bluetooth_open_unselect,
                                            R.drawable.ic_bluetooth_open_select,
                                            R.drawable.ic_bluetooth_close_unselect,
                                            R.drawable.ic_bluetooth_close_select)
    }

    /**
     * Returns everything to idle: cancels the timer, removes the notification, unlocks the
     * controls and reloads the time from the pickers.
     */
    private fun StopProcess() {

        imbPlay.visibility  = View.VISIBLE
        imbPause.visibility = View.INVISIBLE
        imbStop.visibility  = View.INVISIBLE

        cdtTimer?.cancel()

        DelNotification()

        SetEnable(true)
        SetInitTime(nmpHour.getValue(), nmpMinute.getValue(), nmpSecond.getValue())

        // Clearing blnStart makes the next play a fresh start.
        blnPaused   = true
        blnStart    = false
    }

    /**
     * Reads whether Bluetooth is on and redraws its icon; on a device without an adapter, nothing
     * changes.
     */
    private fun CheckBlueTooth() {

        if (blnProgrammer) { return }

        val bmgManager  = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val blaBluetoothAdapter = bmgManager.adapter

        if (blaBluetoothAdapter != null) {

            blnBluetoothStatus = blaBluetoothAdapter.isEnabled()

            SetImage( imbBluetooth,
                      blnBluetooth,
                      blnBluetoothStatus,
                      R.drawable.ic_bluetooth_open_unselect,
                      R.drawable.ic_bluetooth_open_select,
                      R.drawable.ic_bluetooth_close_unselect,
                      R.drawable.ic_bluetooth_close_select)
        }
    }

    /**
     * Reads whether Wi‑Fi is on and redraws its icon for the current selection.
     */
    private fun CheckWiFi() {

        val wmgManager  = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        blnWifiStatus = wmgManager.isWifiEnabled

        SetImage(   imbWifi,
                    blnWifi,
                    blnWifiStatus,
                    R.drawable.ic_wifi_open_unselect,
                    R.drawable.ic_wifi_open_select,
                    R.drawable.ic_wifi_close_unselect,
                    R.drawable.ic_wifi_close_select)
    }

    /**
     * Switches the Bluetooth adapter to the opposite state and then deselects Bluetooth.
     */
    private fun SetBluetooth() {

        val bmgManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val blaBluetoothAdapter = bmgManager.adapter

        if (blaBluetoothAdapter != null) {

            // The status is flipped and the icon redrawn before the adapter call, so the icon
            // already shows the expected state.
            blnBluetoothStatus = !blnBluetoothStatus

            SetImage(imbBluetooth,
                     blnBluetooth,
                     blnBluetoothStatus,
                     R.drawable.ic_bluetooth_open_unselect,
                     R.drawable.ic_bluetooth_open_select,
                     R.drawable.ic_bluetooth_close_unselect,
                     R.drawable.ic_bluetooth_close_select)

            if (blaBluetoothAdapter.isEnabled()) {

                blaBluetoothAdapter.disable()

            } else {

                blaBluetoothAdapter.enable()
            }
        }

        // Runs even without an adapter; blnBluetooth is true when called from onFinish, so this
        // deselects it and clears its label.
        StatusBluetooth()
    }

    /**
     * Switches Wi‑Fi to the opposite state the same way SetBluetooth does: flip the cached status,
     * redraw, change the radio, then deselect.
     */
    private fun SetWiFi() {

        val wmgManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        blnWifiStatus = !blnWifiStatus

        SetImage(imbWifi,
            blnWifi,
            blnWifiStatus,
            R.drawable.ic_wifi_open_unselect,
            R.drawable.ic_wifi_open_select,
            R.drawable.ic_wifi_close_unselect,
            R.drawable.ic_wifi_close_select)

        // The new state is chosen from the radio's real state, not from the cached blnWifiStatus.
        if (wmgManager.isWifiEnabled) {

            wmgManager.isWifiEnabled = false

        } else {

            wmgManager.isWifiEnabled = true
        }

        StatusWiFi()
    }
}
