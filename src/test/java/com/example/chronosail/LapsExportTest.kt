/*
 * Covers the laps panel and its CSV export. While a chrono runs, Reset reads Tour and adds a lap
 * row; Export CSV inserts a file into Downloads through the content resolver. Robolectric's shadow
 * resolver records each insert and passes the written bytes to a stream registered for the
 * returned URI. The tests can therefore check the file's content, its metadata and the dialog that
 * follows.
 */
package com.example.chronosail

import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

class LapsExportTest : AppTest() {
    /**
     * This is the URI that the first insert into Downloads returns, so a stream registered for it
     * receives what the export writes.
     */
    private val firstDownload = Uri.parse("content://media/external/downloads/1")

    private fun inserts() = shadowOf(activity.contentResolver).insertStatements

    /** Starts an open chrono and presses Tour at 1.234 s and 2.234 s; returns each lap's clock time. */
    private fun twoLaps(pattern: String): List<String> {
        click(R.id.btnReset)
        click(R.id.btnStartStop)
        // Each clock reading is taken before the click, because the click's frames move the clock.
        // The laps fall at 1.234 s and 2.234 s, which show as 00:01.2 and 00:02.2.
        return listOf(1_234L, 1_000L).map { idle(it); clock(pattern).also { click(R.id.btnReset) } }
    }

    @Test
    fun tourAddsARowALapWhileTheChronoRuns() {
        // Reset while stopped turns 05:00.0 into 00:00.0, so Start then runs an open chrono.
        click(R.id.btnReset)
        click(R.id.btnStartStop)
        idle(1_234)
        assertEquals("Tour", text(R.id.btnReset))
        val clockTime = clock("HH:mm:ss.S")
        click(R.id.btnReset)
        idle(100)
        assertEquals(View.VISIBLE, view<View>(R.id.panelLaps).visibility)
        val row = view<RecyclerView>(R.id.rvLaps).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("01", "00:01.2", clockTime),
            listOf(R.id.tvLapNumber, R.id.tvLapChrono, R.id.tvLapRealTime).map { row.findViewById<TextView>(it).text.toString() })

        stop()
        click(R.id.btnReset)
        assertEquals(View.GONE, view<View>(R.id.panelLaps).visibility)
        assertEquals(0, view<RecyclerView>(R.id.rvLaps).adapter!!.itemCount)
    }

    @Test
    fun exportWritesTheLapsToDownloads() {
        click(R.id.btnExportCsv)
        assertEquals("Aucun tour à exporter.", dialogMessage())
        assertTrue(inserts().isEmpty())

        val times = twoLaps("yyyy-MM-dd HH:mm:ss.S")
        val csv = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(firstDownload, csv)
        click(R.id.btnExportCsv)

        // Fields are separated by semicolons, with a trailing semicolon on each row. Every row
        // ends in a newline, which is why the split leaves an empty last element.
        assertEquals(listOf("Numero;Chrono;Date Heure;", "1;00:01.2;${times[0]};", "2;00:02.2;${times[1]};", ""),
            csv.toString(Charsets.UTF_8).split("\n"))
        val insert = inserts().single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        val name = insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        // The name must carry an eight-digit date and a six-digit time.
        assertTrue(name, name.matches(Regex("laps_\\d{8}_\\d{6}\\.csv")))
        assertEquals("text/csv", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("CSV exporté dans Téléchargements : $name", dialogMessage())
    }

    @Test
    fun aFailedWriteShowsTheErrorDialog() {
        twoLaps("HH:mm")
        // Every write throws, so the export fails and the exception's message is passed on to the
        // error dialog.
        shadowOf(activity.contentResolver).registerOutputStream(firstDownload, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disque plein")
        })
        click(R.id.btnExportCsv)
        assertEquals("Erreur", dialogTitle())
        assertEquals("Impossible d’exporter le CSV : disque plein", dialogMessage())
    }
}
