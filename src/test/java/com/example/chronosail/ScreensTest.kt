/*
 * Checks what survives a rebuilt main screen, and the screens reached from it. Night mode and a
 * landscape rotation each recreate the activity; the tests compare timer, laps and button state
 * across the rebuild. The about screen is started from the intent the main screen emitted, and its
 * icon animation is watched from before its first frame. The licence text is read from the raw
 * resource and compared with both the about dialog and the licence screen.
 */
package com.example.chronosail

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Year

class ScreensTest : AppTest() {
    /**
     * The property is lazy, so the resource is opened through the activity only after launch has
     * created it.
     */
    private val licenseText by lazy { activity.resources.openRawResource(R.raw.license_mit).bufferedReader().readText() }

    @Test
    fun nightModeRecreatesTheScreenWithItsTimerAndLaps() {
        click(R.id.btnReset)
        click(R.id.btnStartStop)
        // A lap is taken at 1.25 s, then the chrono is paused near 00:01.5. After the rebuild, one
        // more second of running gives 00:02.5.
        idle(1_250)
        click(R.id.btnReset)
        idle(300)
        stop()
        val before = activity
        val paused = timer()

        view<Switch>(R.id.switchNightMode).performClick()
        idle()
        // activity reads main.get(), which by now returns the new instance.
        assertNotSame(before, activity)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertTrue(view<Switch>(R.id.switchNightMode).isChecked)
        assertEquals(paused, timer())
        assertEquals("Start", text(R.id.btnStartStop))
        assertEquals(View.VISIBLE, view<View>(R.id.panelLaps).visibility)
        assertEquals(1, view<RecyclerView>(R.id.rvLaps).adapter!!.itemCount)
        click(R.id.btnStartStop)
        idle(1_000)
        assertEquals("00:02.5", timer())
    }

    @Test
    fun rotationKeepsAPausedCountdown() {
        // The rotation happens before any start, so the untouched 05:00.0 must survive it as well.
        RuntimeEnvironment.setQualifiers("+land")
        main.recreate()
        assertEquals("05:00.0", timer())
        click(R.id.btnStartStop)
        idle(2_450)
        stop()
        // 2.45 s off 05:00 leaves 04:57.55, shown as 04:57.5. After the second rebuild, 100 ms
        // more reads 04:57.4, so the pause kept time finer than the tenth on screen.
        assertEquals("04:57.5", timer())
        main.recreate()
        assertEquals("04:57.5", timer())
        click(R.id.btnStartStop)
        idle(100)
        assertEquals("04:57.4", timer())
    }

    @Test
    fun aboutOpensFromTheTextAndTheMenu() {
        click(R.id.tvAbout)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsVersionIconContactAndLicence() {
        click(R.id.tvAbout)
        var largestScale = 0f
        val about = start(shadowOf(activity).nextStartedActivity) { screen ->
            val icon = view<ImageView>(R.id.imgAppIcon, screen)
            // The listener is installed between onCreate and the first frames, so it sees every
            // step of the icon animation and records the largest scale.
            icon.animate().setUpdateListener { largestScale = maxOf(largestScale, icon.scaleX) }
        }
        assertEquals("Version 1.1.0 (4)", text(R.id.tvVersion, about))
        assertTrue(text(R.id.tvCopyright, about).startsWith("© ${Year.now()} ChronoSail"))
        val icon = view<ImageView>(R.id.imgAppIcon, about)
        assertNotNull(icon.drawable)
        idle(2_400)
        // Within 2.4 s the icon has grown to 1.05 and come back to 1.
        assertEquals(1.05f, largestScale, 0.001f)
        assertEquals(1f, icon.scaleX, 0.001f)

        click(R.id.tvContact, about)
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:contact@chronosail.example"), mail.data)
        assertEquals("ChronoSail – Contact", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // With this set, startActivity fails when nothing resolves the intent, and the app must
        // answer with a toast instead.
        shadowOf(about.application).checkActivities(true) // no email app: the screen stays
        click(R.id.tvContact, about)
        assertEquals("Aucune application e-mail", ShadowToast.getTextOfLatestToast())

        click(R.id.btnLicense, about)
        assertEquals("MIT License", dialogTitle())
        assertEquals(licenseText, dialogMessage())
    }

    @Test
    fun licenseScreenShowsTheMitText() {
        val license = start(Intent(activity, LicenseActivity::class.java))
        assertTrue(licenseText.startsWith("MIT License"))
        assertEquals(licenseText, text(R.id.tvLicense, license))
    }
}
