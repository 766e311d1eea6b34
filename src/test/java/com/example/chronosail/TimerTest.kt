/*
 * Drives the main-screen timer on Robolectric's clock. It covers the five-minute countdown that
 * becomes a counting-up chrono at zero, its colours, tones, vibrations and screen-on flag, pause
 * and resume through the stop dialog, reset, the time buttons and the back key. The timer shows
 * tenths truncated, so idle times land a few tens of milliseconds past a tenth; this keeps frame
 * delays from changing the expected digit.
 */
package com.example.chronosail

import android.graphics.Color
import android.media.ToneGenerator
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

class TimerTest : AppTest() {
    /**
     * These are compared with currentTextColor, so each must equal the colour the app sets, alpha
     * included.
     */
    private val blue = 0xFF1E88E5.toInt()
    private val red = 0xFFD32F2F.toInt()
    private val green = 0xFF388E3C.toInt()

    private fun timerColor() = view<TextView>(R.id.tvTimer).currentTextColor
    private fun keepsScreenOn() =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun vibrator() = shadowOf(activity.getSystemService(Vibrator::class.java))
    /**
     * Only proportional beeps are counted; the start tone at zero has another type and is left
     * out.
     */
    private fun beeps() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP }

    @Test
    fun launchShowsTheStoppedTimer() {
        assertEquals("05:00.0", timer())
        assertEquals("GPS recherche...", text(R.id.tvGpsStatus))
        assertEquals(Color.GRAY, view<TextView>(R.id.tvGpsStatus).currentTextColor)
        assertEquals(listOf("Start", "MIN +", "SEC +", "Reset", "Export CSV"),
            listOf(R.id.btnStartStop, R.id.btnMinPlus, R.id.btnSecPlus, R.id.btnReset, R.id.btnExportCsv).map { text(it) })
        assertEquals(View.GONE, view<View>(R.id.panelLaps).visibility)
        val dateLine = text(R.id.tvDateTime)
        idle(1_000)
        assertNotEquals(dateLine, text(R.id.tvDateTime))
    }

    @Test
    fun minAndSecAddTimeUpToTheCap() {
        click(R.id.btnMinPlus)
        click(R.id.btnSecPlus)
        assertEquals("06:01.0", timer())
        // performClick is called without idle, for speed. 6,006 minutes would pass the cap, so the
        // display stops at its maximum, which includes hours.
        repeat(6_000) { view<Button>(R.id.btnMinPlus).performClick() }
        assertEquals("99:59:59.9", timer())
    }

    @Test
    fun countdownTurnsRedThenIntoAGreenChronoWithTheStartTone() {
        click(R.id.btnStartStop)
        idle(2_050)
        assertEquals("04:57.9", timer())
        assertEquals(blue, timerColor())
        idle(240_000)
        // 240 s later, less than a minute is left, which turns the timer red and disables Reset.
        assertEquals("00:57.9", timer())
        assertEquals(red, timerColor())
        assertFalse(view<Button>(R.id.btnReset).isEnabled)
        idle(60_000)
        // Either tenth is accepted, since 2.05 s past zero lies on the boundary between them.
        assertTrue(timer(), timer().matches(Regex("00:0(1\\.9|2\\.0)")))
        assertEquals(green, timerColor())
        assertEquals("Tour", text(R.id.btnReset))
        assertEquals(ToneGenerator.TONE_CDMA_HIGH_L, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals(1, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_CDMA_HIGH_L })
        assertArrayEquals(longArrayOf(0, 500), vibrator().pattern)
    }

    @Test
    fun countdownBeepsEachMinuteEveryTenSecondsAndTwiceInTheLastFive() {
        // Reset clears the timer to 00:00.0, then Min + and two Sec + set it to 01:02.0.
        click(R.id.btnReset)
        click(R.id.btnMinPlus)
        click(R.id.btnSecPlus)
        click(R.id.btnSecPlus)
        click(R.id.btnStartStop)
        idle(1_900)
        assertEquals(0, beeps())
        idle(200) // 59.9 s left: the minute beep
        assertEquals(1, beeps())
        assertArrayEquals(longArrayOf(0, 100), vibrator().pattern)
        idle(50_000) // 9.9 s left: 50, 40, 30, 20 and 10 s, the last twice
        assertEquals(7, beeps())
        idle(5_200) // 4.7 s left: 9 to 6 once, 5 twice
        assertEquals(13, beeps())
        assertArrayEquals(longArrayOf(0, 100, 50, 100), vibrator().pattern)
        // Once past zero, 4, 3, 2 and 1 s left add two beeps each: 13 + 8 = 21.
        idle(4_800)
        assertEquals(21, beeps())
    }

    @Test
    fun stopAsksThenPausesAndStartResumesCountdownAndChrono() {
        click(R.id.btnStartStop)
        idle(2_000)
        assertTrue(keepsScreenOn())
        click(R.id.btnStartStop)
        assertEquals("Arrêter le chrono ?", dialogTitle())
        answer(AlertDialog.BUTTON_NEGATIVE)
        // The negative answer keeps it running: 3.05 s have now passed in all, so the timer shows
        // 04:56.9.
        idle(1_050)
        assertEquals("04:56.9", timer())
        stop()
        assertFalse(keepsScreenOn())
        idle(5_000)
        assertEquals("04:56.9", timer())
        click(R.id.btnStartStop)
        idle(1_000)
        assertEquals("04:55.9", timer())
        assertTrue(keepsScreenOn())

        stop()
        click(R.id.btnReset)
        click(R.id.btnStartStop)
        idle(3_050)
        stop()
        idle(5_000)
        click(R.id.btnStartStop)
        idle(1_000)
        // A chrono paused at 3.05 s resumes from there, so one more second shows 00:04.0.
        assertEquals("00:04.0", timer())
    }

    @Test
    fun resetWhileStoppedClearsAndStartRunsAnOpenChrono() {
        click(R.id.btnStartStop)
        idle(1_000)
        stop()
        click(R.id.btnReset)
        assertEquals("00:00.0", timer())
        assertEquals(blue, timerColor())
        click(R.id.btnStartStop)
        idle(3_050)
        assertEquals("00:03.0", timer())
        assertEquals(green, timerColor())
    }

    @Test
    fun backAsksBeforeLeaving() {
        fun pressBack() {
            // Back is sent as a key-down and key-up pair, so the activity's own back handling runs
            // and asks before finishing.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            idle()
        }
        pressBack()
        assertEquals("Quitter l'application ?", dialogTitle())
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        pressBack()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
