package com.example.chronosail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Starts the app from its launcher and drives it through its views, on Robolectric's clock. Every
 * activity it starts is destroyed after the test, so that a night-mode change in a later test
 * recreates none of them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.chronosail"], qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    lateinit var main: ActivityController<Activity>
    val activity: Activity get() = main.get()

    @Before
    fun launch() {
        // Each frame moves the clock by 1 ms, not 15: clicks shift no tenth that a test reads.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        main = launchApp()
        controllers += main
    }

    @After
    fun destroyAll() {
        controllers.forEach { it.pause().stop().destroy() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Starts the activity that [intent] names, as the system does for startActivity; [created] sees
     * it between onCreate and its first frames.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent, created: (Activity) -> Unit = {}): Activity {
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).create().also { controllers += it }
        created(controller.get())
        return controller.start().postCreate(null).resume().visible().get()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun <T : View> view(id: Int, screen: Activity = activity): T = screen.findViewById(id)
    fun text(id: Int, screen: Activity = activity) = view<TextView>(id, screen).text.toString()
    fun timer() = text(R.id.tvTimer)

    fun click(id: Int, screen: Activity = activity) {
        view<View>(id, screen).performClick()
        idle()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun answer(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /** Stops the running timer through its confirmation dialog. */
    fun stop() {
        click(R.id.btnStartStop)
        answer(AlertDialog.BUTTON_POSITIVE)
    }

    /** The clock as the app reads it, written with java.time, whose S is tenths of a second. */
    fun clock(pattern: String, offsetMs: Long = 0): String = DateTimeFormatter.ofPattern(pattern)
        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ShadowSystem.currentTimeMillis() + offsetMs))
}
