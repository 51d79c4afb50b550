/*
 * Shows an about screen with a logo, the creator subtitle and an Up button in the action bar, plus
 * three images that open outside pages. All three images share one click listener that tells them
 * apart by view id and starts ACTION_VIEW intents. Both the back key and the Up item go through
 * one helper, which finishes the activity and plays a closing transition. The options menu adds a
 * share item that sends the app's store link as plain text through a chooser.
 */
package com.melrizo.countdownexecution

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Set ActionBar
        val cntActionBar : ActionBar? = supportActionBar
        // supportActionBar is null when the theme has no action bar, so all bar setup is skipped
        // in that case rather than failing.
        if (cntActionBar != null)
        {
            cntActionBar.setLogo (R.mipmap.ic_melrizo)
            cntActionBar.setDisplayShowHomeEnabled(true)
            cntActionBar.setDisplayUseLogoEnabled(true)
            // Turning on home-as-up shows the android.R.id.home item, which onOptionsItemSelected
            // sends to the same closing helper as the back key.
            cntActionBar.setDisplayHomeAsUpEnabled(true)
            cntActionBar.subtitle = getString(R.string.creator_info)
            cntActionBar.title = resources.getString(R.string.char_about)
        }

        // Set color of navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = resources.getColor(R.color.colorBlack)
        }

        // A new clickable image needs its own branch in lvwnOnClick, or its clicks match no case
        // and do nothing.
        val imvMelriZo : ImageView = findViewById(R.id.imvMelriZo)
        imvMelriZo.setOnClickListener(lvwnOnClick)
        val imvGooglePlay : ImageView = findViewById(R.id.imvGooglePlay)
        imvGooglePlay.setOnClickListener(lvwnOnClick)
        val imvFacebook : ImageView = findViewById(R.id.imvFacebook)
        imvFacebook.setOnClickListener(lvwnOnClick)
    }

    //**********************************************************************************************
    //********** Event Zone Start
    //**********************************************************************************************
    override fun onBackPressed() {
        // super is not called here because the helper finishes the activity itself, so the custom
        // close animation replaces the default one.
        ReturnActivityWithAnimationMove()
    }

    private fun ReturnActivityWithAnimationMove() {
        finish()
        // This must run right after finish() for these animations to be used for this close.
        overridePendingTransition(R.anim.close_enter_intent, R.anim.close_exit_intent)
    }

    /**
     * The listener is a property set when the activity is constructed, so it already exists when
     * onCreate attaches it to the views.
     */
    internal var lvwnOnClick: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.imvGooglePlay -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDev"))
                startActivity(intent);
            }
            R.id.imvMelriZo -> {
                Toast.makeText(this@AboutActivity,
                    resources.getString(R.string.creator_info), Toast.LENGTH_LONG).show()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/p/apps.html?m=1"))
                startActivity(intent);
            }
            R.id.imvFacebook -> {
                // Try the Facebook app first, fall back to the web page
                try {
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000?referrer=app_link"))
                    startActivity(intent)
                } catch (e: Exception) {
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleDev"))
                    startActivity(intent)
                }
            }
        }
    }
    //**********************************************************************************************
    //********** Event Zone End
    //**********************************************************************************************

    //**********************************************************************************************
    //********** Option Menu Zone Start
    //**********************************************************************************************
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        // Inflating here adds itmShare to the bar's menu, and onOptionsItemSelected handles that
        // item.
        return super.onCreateOptionsMenu(menu)
    }

    private fun ShareApp() {
        try {
            // Any app that accepts plain text can receive the subject and body, and createChooser
            // shows the picker each time instead of using a default app.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            intent.putExtra(
                Intent.EXTRA_TEXT, getString(R.string.para_about_share_app) + "https://play.google.com/store/apps/details?id=com.melrizo.countdownexecution"
            )
            startActivity(Intent.createChooser(intent, getString(R.string.frase_choose_app)))
        } catch (ex: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the item as handled, and ids that match no case go to super.
        when (item.itemId)
        {
            android.R.id.home -> {
                ReturnActivityWithAnimationMove()
                return true
            }
            R.id.itmShare -> {
                ShareApp()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    //**********************************************************************************************
    //********** Option Menu Zone End
    //**********************************************************************************************
}
