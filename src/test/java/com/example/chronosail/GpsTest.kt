/*
 * Checks the location side of the main screen: the fine-location request at launch, the status
 * line and its colour, and the two sync buttons. Locations are handed straight to the activity's
 * private callback and timed against Robolectric's clock, so no location service runs. The sync
 * buttons stay disabled, with ❌ in their labels, until a location arrives.
 */
package com.example.chronosail

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

class GpsTest : AppTest() {
    private fun syncButtons() = listOf(R.id.btnMinPlus, R.id.btnSecPlus).map { text(it) to view<Button>(it).isEnabled }
    private fun statusColor() = view<TextView>(R.id.tvGpsStatus).currentTextColor

    /** The permission dialog's answer, as the system hands it to the activity. */
    private fun answerPermission(result: Int) {
        // The permission is granted on the shadow application before the result is delivered, so
        // any permission check made while handling the result sees the grant.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1001, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(result))
    }

    /** Google Play services' part: a fix handed to the callback that the activity registered. */
    private fun fix(offsetMs: Long, accuracy: Float = 5f) {
        val location = Location("gps")
        location.time = ShadowSystem.currentTimeMillis() + offsetMs
        location.accuracy = accuracy
        // The field is private, so it is read by reflection.
        val callback = MainActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (callback.get(activity) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
        idle()
    }

    @Test
    fun aFixSetsTheClockAndEnablesSync() {
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(PackageManager.PERMISSION_GRANTED)
        click(R.id.btnStartStop)
        idle(1_000)
        assertEquals(listOf("Sync Min ❌" to false, "Sync Sec ❌" to false), syncButtons())
        stop()

        // This location is one hour ahead of the device clock. The status line, and the date line
        // after its next refresh, both show that shifted time.
        fix(3_600_000)
        assertEquals("GPS ${clock("HH:mm:ss.S", 3_600_000)} ±5m", text(R.id.tvGpsStatus))
        idle(50)
        assertEquals(clock("dd/MM/yyyy HH:mm:ss", 3_600_000), text(R.id.tvDateTime))
        click(R.id.btnStartStop)
        assertEquals(listOf("Sync Min" to true, "Sync Sec" to true), syncButtons())
        // The countdown paused near 04:59 after about a second of running. Min + snaps it down to
        // the whole minute.
        click(R.id.btnMinPlus)
        assertEquals("04:00.0", timer())
    }

    @Test
    fun accuracyColoursTheStatus() {
        // Each pair tests the edge of a colour band: under 10 m, 10 up to under 20 m, and 20 m or
        // more. The metres shown are truncated, so 19.9 reads ±19m.
        for ((accuracy, colour) in listOf(9.9f to 0xFF2E7D32, 10f to 0xFFF9A825, 19.9f to 0xFFF9A825, 20f to 0xFFC62828)) {
            fix(0, accuracy)
            assertTrue(text(R.id.tvGpsStatus).endsWith(" ±${accuracy.toInt()}m"))
            assertEquals(colour.toInt(), statusColor())
        }
    }

    @Test
    fun syncSnapsACountdownDownAndAChronoUp() {
        fix(0)
        click(R.id.btnStartStop)
        // 05:00.0 less 22.85 s leaves 04:37.15, which Min + snaps down to 04:00.0. 300 ms later,
        // Sec + takes 03:59.7 down to 03:59.0.
        idle(22_850)
        click(R.id.btnMinPlus)
        assertEquals("04:00.0", timer())
        idle(300)
        click(R.id.btnSecPlus)
        assertEquals("03:59.0", timer())

        stop()
        click(R.id.btnReset)
        click(R.id.btnStartStop)
        // On the open chrono, sync rounds up instead: 00:02.35 becomes 00:03.0 under Sec +, and
        // Min + then lifts it to 01:00.0.
        idle(2_350)
        click(R.id.btnSecPlus)
        assertEquals("00:03.0", timer())
        click(R.id.btnMinPlus)
        assertEquals("01:00.0", timer())
    }

    @Test
    fun refusalLeavesTheSearchAndSyncDisabled() {
        answerPermission(PackageManager.PERMISSION_DENIED)
        click(R.id.btnStartStop)
        idle(2_050)
        click(R.id.btnMinPlus)
        assertEquals("GPS recherche...", text(R.id.tvGpsStatus))
        assertEquals(listOf("Sync Min ❌" to false, "Sync Sec ❌" to false), syncButtons())
        // The click changed nothing. The countdown still reads 05:00.0 less 2.05 s, which is
        // truncated to 04:57.9.
        assertEquals("04:57.9", timer())
    }
}
