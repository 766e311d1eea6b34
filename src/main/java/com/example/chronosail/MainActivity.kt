/*
 * Runs a countdown timer that switches itself into an open-ended stopwatch at zero, with lap
 * capture, CSV export to Downloads, and a clock corrected by an offset taken from GPS fixes. A 50
 * ms loop on the main looper recomputes remaining or elapsed time from absolute timestamps
 * (endTime, or chronoStartTime plus chronoElapsedPaused). Because it does not add up ticks,
 * pauses, screen rotation and the Sync buttons only need to rewrite those few fields. The location
 * callback updates gpsTimeOffset and isGpsReady, and the Sync buttons depend on both. The timer
 * state and the laps go through the instance-state Bundle, so they survive when the activity is
 * recreated.
 */
package com.example.chronosail

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds all timer state in plain fields. They are read and written only from the main thread:
 * click listeners, the Handler loop and location callbacks that are delivered on the main looper.
 */
class MainActivity : AppCompatActivity() {
    private companion object {
        const val LOCATION_PERMISSION_REQUEST = 1001
        /**
         * Upper limit for the MIN +/SEC + preset and the clamp used in updateDisplay, so larger
         * elapsed times keep showing 99:59:59.9.
         */
        const val MAX_TIME_MS: Long = 359_999_900 // 99:59:59.9
        val COLOR_IDLE = 0xFF1E88E5.toInt()      // bleu repos
        val COLOR_COUNTDOWN = 0xFFD32F2F.toInt() // rouge décompte
        val COLOR_CHRONO = 0xFF388E3C.toInt()    // vert chrono
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE)
    }

    private lateinit var btnExportCsv: Button
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var lapAdapter: LapAdapter
    private lateinit var rvLaps: RecyclerView
    private lateinit var tvDateTime: TextView
    private lateinit var tvGpsStatus: TextView
    /**
     * Corrected timestamp at which the current running stretch of the stopwatch began. The elapsed
     * time is now - chronoStartTime + chronoElapsedPaused.
     */
    var chronoStartTime = 0L // temps GPS exact
    /**
     * Stopwatch time built up in earlier stretches. Stop adds the finished stretch to it, and the
     * sync functions replace it with a rounded total while moving chronoStartTime to now.
     */
    var chronoElapsedPaused = 0L
    private lateinit var btnMin: Button
    private lateinit var btnSec: Button
    private lateinit var btnReset: Button


    /**
     * One generator at full volume on the notification stream, shared by every beep and released
     * in onDestroy.
     */
    private val toneGenerator: ToneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }
    /**
     * While the countdown runs, the loop recomputes this from endTime on every tick. While it is
     * stopped, Start resumes from this value.
     */
    var remainingTime: Long = 0L
    /**
     * Preset set by MIN +/SEC +. The default 300_000 is 5:00. Reset sets it to 0, so the next
     * Start goes straight into the stopwatch.
     */
    private var startTimeMs: Long = 300_000L
    private lateinit var tvTimer: TextView
    private lateinit var btnStartStop: Button
    private var running = false
    private lateinit var handler: Handler
    private var isDestroyed = false
    /**
     * Absolute corrected time at which the countdown reaches zero. It is set on Start and moved by
     * the sync functions.
     */
    var endTime = 0L
    private var chronoMode = false
    /**
     * GPS fix time minus the system clock. For example, a fix stamped 300 ms ahead of the system
     * clock gives +300, which getPreciseTime then adds to every reading.
     */
    private var gpsTimeOffset = 0L
    private var isGpsReady = false
    /**
     * Last whole-second value that went through the beep rules. Since the loop ticks every 50 ms,
     * this makes each second beep only once.
     */
    private var lastSecond = -1L

    private val laps = mutableListOf<Lap>()
    /**
     * Used for the GPS status line and the time-of-day column of each lap row.
     */
    private var gpsTimeFormat =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE) // .SSS → millièmes, dropLast(2) → dixièmes
    /**
     * Used only for the time column of the CSV export, where the date is part of each row.
     */
    private var gpsTimeFormatComplet =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE) // .SSS → millièmes, dropLast(2) → dixièmes
    /**
     * Main loop that runs on the main looper. It reposts itself every 50 ms until onDestroy
     * removes it, and it refreshes the labels even while stopped, so a GPS fix can turn the Sync
     * buttons on without a tap.
     */
    private val runnable = object : Runnable {
        override fun run() {
            // Tant que running est vrai, on met à jour le temps
            if (running) {
                if (!chronoMode) {
                    // --- MODE COMPTE À REBOURS ---
                    remainingTime = endTime - getPreciseTime()
                    // At zero the long tone plays and the mode flips to stopwatch starting now.
                    // running stays true, so the next tick already shows the elapsed time counting
                    // up from 0.
                    if (remainingTime <= 0) {
                        remainingTime = 0L

                        playToneAndVibrate(0)
                        // Passage automatique en chrono
                        chronoMode = true
                        chronoStartTime = getPreciseTime()
                        chronoElapsedPaused = 0L
                        lastSecond = -1L // reset pour compte à rebours
                    } else {
                        updateDisplay(remainingTime)
                        // The second being counted down into. For example, 4_300 ms left gives 4 +
                        // 1 = 5, and 119_500 ms left gives 120, which triggers the minute beep
                        // right as the display crosses below 2:00.
                        val currentSecond = (remainingTime / 1000) + 1
                        // --- Bips compte à rebours ---
                        if (currentSecond != lastSecond) {
                            lastSecond = currentSecond

                            // Bip à chaque minute restante
                            if (currentSecond % 60 == 0L && currentSecond > 0) {
                                playToneAndVibrate(2)
                            }

                            // Bips courts à 10s, 20s, 30s, 40s, 50s
                            if (currentSecond in 1..59 && currentSecond % 10 == 0L) {
                                playToneAndVibrate(2)
                            }

                            // Séquence de fin : double bip de 1 à 5 s, bip court de 6 à 10 s
                            if (currentSecond in 1..5) {
                                playToneAndVibrate(1)
                            } else if (currentSecond in 6..10) {
                                playToneAndVibrate(2)
                            }

                        }
                    }
                } else {
                    // --- MODE CHRONO ---
                    val elapsed = getPreciseTime() - chronoStartTime + chronoElapsedPaused
                    updateDisplay(elapsed)
                }
            }

            // Mise à jour visuelle
            updateColor()
            tvDateTime.text = dateFormat.format(Date(getPreciseTime()))
            updateStartStopButton(btnStartStop)

            updateSyncButtons()
            updateKeepScreenOn()
            updateResetButton()
            // Boucle de rappel (50ms pour la fluidité)
            handler.postDelayed(this, 50L)
        }
    }


    // ────────────────────────────────────────────────
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a location leaves the offset and readiness unchanged.
            val location = result.lastLocation ?: return
            // location.time is the UTC time of the fix. Only the offset is kept, and
            // getPreciseTime adds it to the system clock each time it is called.
            gpsTimeOffset = location.time - System.currentTimeMillis()
            // Only set to true here, so once one fix has arrived the Sync buttons stay available
            // for the life of this activity.
            isGpsReady = true // <-- indique qu'on a sync GPS

            // Met à jour l’affichage de l'heure GPS et de la précision
            updateGpsDisplay(location)

        }
    }

    /**
     * Views are bound before anything reads them. handler.post only queues the loop, so its first
     * run happens after onCreate returns, by which time btnReset is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Pads the root layout by the system-bar insets so content is not drawn under the status
        // or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        tvTimer = findViewById(R.id.tvTimer)
        tvDateTime = findViewById(R.id.tvDateTime)
        btnStartStop = findViewById(R.id.btnStartStop)
        handler = Handler(Looper.getMainLooper())


        btnMin = findViewById(R.id.btnMinPlus)
        btnSec = findViewById(R.id.btnSecPlus)
        tvGpsStatus = findViewById(R.id.tvGpsStatus)
        rvLaps = findViewById(R.id.rvLaps)
        btnExportCsv = findViewById(R.id.btnExportCsv)

        // The adapter gets the same list object as laps, so every change to laps must be followed
        // by a notify call.
        lapAdapter = LapAdapter(laps)
        rvLaps.layoutManager = LinearLayoutManager(this)
        rvLaps.adapter = lapAdapter

        // État initial
        tvGpsStatus.text = "GPS recherche..."
        tvGpsStatus.setTextColor(Color.GRAY)

        // Shows the raw system clock until the loop's first tick replaces it with corrected time.
        tvDateTime.text = dateFormat.format(Date())

        handler = Handler(Looper.getMainLooper())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Either starts GPS updates at once or waits for onRequestPermissionsResult to start them.
        requestGpsPermission()
        // Restauration
        if (savedInstanceState != null) {
            // The times are absolute, so a countdown restored as running keeps its real end time.
            // gpsTimeOffset and isGpsReady are not in the Bundle, so until the next fix they are
            // back to 0 and false.
            startTimeMs = savedInstanceState.getLong("startTimeMs", 0L)
            remainingTime = savedInstanceState.getLong("remainingTime", 0L)
            running = savedInstanceState.getBoolean("running", false)

            chronoMode = savedInstanceState.getBoolean("chronoMode", false)
            chronoStartTime = savedInstanceState.getLong("chronoStartTime", 0L)
            chronoElapsedPaused = savedInstanceState.getLong("chronoElapsedPaused", 0L)
            endTime = savedInstanceState.getLong("endTime", 0L)

            // Lap must be Parcelable for this key to round-trip through onSaveInstanceState.
            val restoredLaps = savedInstanceState.getParcelableArrayList<Lap>("laps")
            if (restoredLaps != null) {
                laps.clear()
                laps.addAll(restoredLaps)
                lapAdapter.notifyDataSetChanged()

                // Afficher la RecyclerView si elle contient des tours
                if (laps.isNotEmpty()) rvLaps.visibility = RecyclerView.VISIBLE
                updatePanelLapsVisibility()
            }
            updatePanelLapsVisibility()


        }

        // A restored stopwatch first shows its paused total. A running one is corrected on the
        // loop's first tick.
        updateDisplay(if (chronoMode) chronoElapsedPaused else remainingTime)
        updateColor()
        setupButtons()
        setupFastButtons()
        updateSyncButtons()
        handler.post(runnable)
        // --- SWITCH NUIT ---
        val switchNightMode = findViewById<Switch>(R.id.switchNightMode)
        // Reads the night bit from the current uiMode. The switch then changes the app-wide
        // default mode, which can recreate the activity, and the Bundle round-trip keeps the timer
        // state through that.
        val currentNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        switchNightMode.isChecked = currentNightMode
        switchNightMode.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // --- BOUTON À PROPOS ---
        val tvAbout = findViewById<TextView>(R.id.tvAbout)

        // Opens the same AboutActivity as the overflow menu entry.
        tvAbout.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        // récupérer le bouton
        btnReset = findViewById(R.id.btnReset)
        // exporter CSV
        btnExportCsv.setOnClickListener {
            exportLapsToCsv()
        }
        // When nothing remains to count, the preset is shown instead of 00:00.0. For example, a
        // fresh launch shows 05:00.0.
        if (!chronoMode && remainingTime <= 0L) updateDisplay(startTimeMs)
    }

    // ----------------------
// Export CSV compatible Scoped Storage
// ----------------------
    fun exportLapsToCsv() {
        // With no laps, only an information dialog is shown and no file is created.
        if (laps.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Export CSV")
                .setMessage("Aucun tour à exporter.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        try {
            // The file name uses the uncorrected system clock. The rows themselves carry the
            // corrected lap times.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
            val fileName = "laps_$stamp.csv"
            val dateForHeader = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE)

            // ----------------------
            // Scoped Storage API 29+
            // ----------------------
            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            // A null insert is turned into an exception so that the catch below reports it in the
            // same dialog.
            val uri: Uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw Exception("Impossible de créer le fichier CSV")

            // use closes the stream after the block. The writer is flushed first, so its buffered
            // text reaches the stream before the close.
            resolver.openOutputStream(uri)?.use { outputStream ->
                val writer = OutputStreamWriter(outputStream)
                writer.append("Numero;Chrono;Date Heure;\n")
                for (lap in laps) {
                    val chronoStr = formatTime(lap.chronoTime)
                    // dropLast(2) trims milliseconds to tenths. For example, ".123" becomes ".1",
                    // which matches the on-screen lap list.
                    val real = gpsTimeFormatComplet.format(Date(lap.realTime)).dropLast(2)

                    writer.append("${lap.number};$chronoStr;$real;\n")
                }
                writer.flush()
            }

            // Message de succès
            AlertDialog.Builder(this)
                .setTitle("Export CSV")
                .setMessage("CSV exporté dans Téléchargements : $fileName")
                .setPositiveButton("OK", null)
                .show()

        } catch (e: Exception) {
            // Any failure while creating or writing the file ends up here and is shown with the
            // exception message.
            e.printStackTrace()
            AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Impossible d’exporter le CSV : ${e.message}")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Asks for fine location when it is not yet granted. If it is refused, the status line keeps
     * its searching text and Sync stays disabled while running.
     */
    private fun requestGpsPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        } else {
            startGpsUpdates()
        }
    }

    /**
     * Keeps the lap panel in step with the list after a configuration change that the activity
     * handles itself.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePanelLapsVisibility()
    }

    /**
     * Requests high-accuracy fixes about once a second, and no more often than every 500 ms. Each
     * fix refreshes the offset, so drift between the system clock and GPS time stays small.
     */
    private fun startGpsUpdates() {
        val locationRequest = LocationRequest.create().apply {
            interval = 1000L
            fastestInterval = 500L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // The permission is checked again because this can be reached from the permission result
        // path and requestLocationUpdates requires it.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Callbacks come on the main looper, so offset updates never run at the same time as
            // the timer loop.
            fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper()
            )
        }
    }

    /**
     * Every timing calculation goes through this. Mixing it with raw System.currentTimeMillis
     * would shift results by the GPS offset.
     */
    private fun getPreciseTime(): Long { // temps GPS exact
        // Heure système corrigée par l'offset GPS
        return System.currentTimeMillis() + gpsTimeOffset
    }

    /**
     * Saves everything needed to rebuild the timer. The laps are copied into an ArrayList because
     * the Bundle API takes that type.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("startTimeMs", startTimeMs)
        outState.putLong("remainingTime", remainingTime)
        outState.putBoolean("running", running)
        outState.putBoolean("chronoMode", chronoMode)
        outState.putLong("chronoStartTime", chronoStartTime)
        outState.putLong("chronoElapsedPaused", chronoElapsedPaused)
        outState.putLong("endTime", endTime)
        outState.putParcelableArrayList("laps", ArrayList(laps)) // sauvegarde laps
    }

    /**
     * Back asks for confirmation first, and closes the activity only on Oui.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle("Quitter l'application ?")
            .setMessage("Le chrono continuera en arrière-plan si vous quittez. Voulez-vous vraiment fermer ?")
            .setPositiveButton("Oui") { _, _ ->
                super.onBackPressed() // si la personne confirme : quitte l’app
            }
            .setNegativeButton("Non", null)
            .show()
    }

    /**
     * Start chooses among four cases: resume a countdown, resume a stopwatch, a new stopwatch when
     * no preset is set, or a new countdown from the preset.
     */
    private fun setupButtons() {
        val btnReset = findViewById<Button>(R.id.btnReset)

        btnStartStop.setOnClickListener {
            if (!running) {
                if (!chronoMode && remainingTime > 0) {
                    // Resuming a paused countdown. For example, 42_000 ms left gives an end time
                    // 42 s from now.
                    endTime = getPreciseTime() + remainingTime
                } else if (chronoMode) {
                    // Resuming the stopwatch. The earlier stretches are already in
                    // chronoElapsedPaused, so only the start of the new stretch is set.
                    chronoStartTime = getPreciseTime()
                } else {
                    if (startTimeMs == 0L) {
                        // --- MODE CHRONO INFINI ---
                        chronoMode = true
                        chronoStartTime = getPreciseTime()
                        chronoElapsedPaused = 0L
                    } else {
                        // --- STARTTIMEMS DÉFINI → COMPTE À REBOURS ---
                        chronoMode = false
                        // A new countdown. For example, a 5:00 preset makes endTime now + 300_000.
                        remainingTime = startTimeMs
                        endTime = getPreciseTime() + remainingTime
                    }
                }
                running = true
                updateStartStopButton(btnStartStop)
                updateColor()
                updateSyncButtons()
                updateKeepScreenOn()
                updateResetButton()
            } else {
                // Stop needs confirmation, and time keeps running until Oui is pressed. The
                // stopping instant is therefore the moment of confirmation.
                AlertDialog.Builder(this)
                    .setTitle("Arrêter le chrono ?")
                    .setMessage("Êtes-vous sûr de vouloir arrêter ?")
                    .setPositiveButton("Oui") { _, _ ->
                        running = false
                        if (!chronoMode) {
                            // Freezes the countdown at what is left. The next Start rebuilds
                            // endTime from this value.
                            remainingTime = endTime - getPreciseTime()
                        } else {
                            // sauvegarde le temps déjà écoulé
                            chronoElapsedPaused += getPreciseTime() - chronoStartTime
                        }
                        updateStartStopButton(btnStartStop)
                        updateColor()
                        updateSyncButtons()
                        updateKeepScreenOn()
                        updateResetButton()
                    }
                    .setNegativeButton("Non", null)
                    .show()
            }
        }

        // In a running stopwatch this button records a lap. Otherwise it clears all state,
        // including the preset, so the next Start runs a stopwatch until MIN +/SEC + set a new
        // preset.
        btnReset.setOnClickListener {
            if (chronoMode && running) {
                // Ajouter un tour si en chrono infini et pendant le lancement
                addLap()
            } else {
                // Reset classique
                running = false
                chronoMode = false
                startTimeMs = 0L
                remainingTime = 0L
                chronoElapsedPaused = 0L

                // Reset laps
                laps.clear()
                lapAdapter.notifyDataSetChanged()

                rvLaps.visibility = RecyclerView.GONE
                updatePanelLapsVisibility()
                updateDisplay(0L)
                updateStartStopButton(btnStartStop)
                updateColor()
                updateSyncButtons()
                updateKeepScreenOn()

            }
        }

        // Init UI
        updateStartStopButton(btnStartStop)
    }

    /**
     * Records the elapsed stopwatch time and the corrected time of day. Numbers start at 1 and
     * follow on, because laps are only ever appended or cleared all at once.
     */
    private fun addLap() {

        val lapChrono = getPreciseTime() - chronoStartTime + chronoElapsedPaused
        val realTime = getPreciseTime()
        val lap = Lap(laps.size + 1, lapChrono, realTime)

        laps.add(lap)
        // The insert is signalled for one row only, so the RecyclerView animates just the new lap
        // instead of rebinding the whole list.
        lapAdapter.notifyItemInserted(laps.size - 1) // animation recyclerView
        updatePanelLapsVisibility()

        rvLaps.visibility = RecyclerView.VISIBLE
        rvLaps.scrollToPosition(laps.size - 1)
    }

    /**
     * While running, the two buttons become Sync buttons, and they are enabled only after a GPS
     * fix. When stopped, they are preset increments and always enabled.
     */
    fun updateSyncButtons() {
        if (running) {
            if (isGpsReady) {
                btnMin.text = "Sync Min"
                btnSec.text = "Sync Sec"
                btnMin.isEnabled = true
                btnSec.isEnabled = true
            } else {
                btnMin.text = "Sync Min ❌"
                btnSec.text = "Sync Sec ❌"
                btnMin.isEnabled = false
                btnSec.isEnabled = false
            }
        } else {
            btnMin.text = "MIN +"
            btnSec.text = "SEC +"
            btnMin.isEnabled = true
            btnSec.isEnabled = true
        }
    }


    // ----------------------
// Synchronisation Minute
// ----------------------
    private fun syncMinute() {
        if (!running) return // interdiction si chrono arrêté
        val nowGps = getPreciseTime()

        if (!chronoMode) {
            // --- MODE COMPTE À REBOURS ---

            // 1) temps restant avant synchro
            val remainderBefore = endTime - nowGps

            // 2) forcer à 0
            var currentTime =
                remainderBefore.coerceAtLeast(0L)

            // 3) arrondir à la minute inférieure
            currentTime = (currentTime / 60000L) * 60000L
            // The countdown rounds down. For example, 4:37.2 left becomes 4:00.0 and endTime = now
            // + 240_000. A countdown already past zero stays at 0.
            remainingTime = currentTime
            // 4) recalculer endTime pour que le compte à rebours reparte de cette minute
            endTime = nowGps + remainingTime

            updateDisplay(currentTime)

        } else {
            // --- MODE CHRONO INFINI ---

            // 1) calcul du temps écoulé total
            val elapsedBefore = chronoElapsedPaused + (nowGps - chronoStartTime)

            // 2) arrondi à la minute supérieure
            val elapsedAfter = ((elapsedBefore / 60000L) + 1) * 60000L

            // 3) mettre à jour les variables
            chronoElapsedPaused = elapsedAfter
            // The stopwatch always rounds up to the next minute. For example, 2:13.5 becomes
            // 3:00.0, and exactly 3:00.0 becomes 4:00.0 because of the + 1.
            chronoStartTime = nowGps // reset chronoStartTime à la synchro

            // 4) mettre à jour l’affichage
            updateDisplay(elapsedAfter)
        }
    }


    // ----------------------
// Synchronisation Seconde
// ----------------------
    private fun syncSecond() {
        // Works like syncMinute at one-second resolution. For example, a countdown at 12.7 s left
        // becomes 12.0, and a stopwatch at 12.7 s becomes 13.0.
        if (!running) return
        val nowGps = getPreciseTime()

        if (!chronoMode) {
            val remainderBefore = endTime - nowGps
            var currentTime = remainderBefore.coerceAtLeast(0L)
            currentTime = (currentTime / 1000L) * 1000L
            remainingTime = currentTime
            // Recalculer endTime pour le compte à rebours
            endTime = nowGps + remainingTime

            updateDisplay(currentTime)

        } else {
            val elapsedBefore = chronoElapsedPaused + (nowGps - chronoStartTime)
            val elapsedAfter = ((elapsedBefore / 1000L) + 1) * 1000L
            chronoElapsedPaused = elapsedAfter
            chronoStartTime = nowGps

            updateDisplay(elapsedAfter)
        }
    }



    /**
     * The same buttons change role with running. Stopped, they add to the preset. Running with a
     * fix, they sync. Running without a fix, a tap does nothing.
     */
    private fun setupFastButtons() {

        btnMin.setOnClickListener {
            if (!running) incrementTime(btnMin, 60_000L)
            else if (isGpsReady) syncMinute()
        }

        btnSec.setOnClickListener {
            if (!running) incrementTime(btnSec, 1_000L)
            else if (isGpsReady) syncSecond()
        }


        updateSyncButtons()
    }

    private fun incrementTime(btn: Button, increment: Long) {
        if (!running) {
            // Adds to the preset, capped at MAX_TIME_MS. For example, 5:00 plus MIN + gives 6:00.
            startTimeMs = (startTimeMs + increment).coerceAtMost(MAX_TIME_MS)
            // This also overwrites a paused countdown's leftover time, so the next Start counts
            // from the new preset. In stopwatch mode Start still resumes the stopwatch even though
            // the preset is displayed.
            remainingTime = startTimeMs
            updateDisplay(startTimeMs)
        }
    }

    /**
     * Type 0 marks the switch from countdown to stopwatch, type 1 the last five seconds, and type
     * 2 the other countdown beeps. Each type plays a tone, then vibrates with a matching pattern
     * if the device has a vibrator.
     */
    private fun playToneAndVibrate(type: Int) {
        // Joue le son et prépare la vibration selon le type
        when (type) {
            0 -> { // Départ → long bip 1s + vibration 0,5s
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 1000) // long bip 1s
            }

            // Two 100 ms beeps. The second one is posted 150 ms later, which leaves a 50 ms gap
            // between them, the same gap as the vibration pattern.
            1 -> {

                // Utilise un seul objet ToneGenerator pour les deux bips

                // Premier bip
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100)

                // Pause + deuxième bip
                Handler(Looper.getMainLooper()).postDelayed({
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                }, 150)
            }

            2 -> { // Compte à rebours restant → bip court
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100) // bip rapide
            }

        }

        // Vibration
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) return

        // Each pattern starts with a 0 ms delay, then alternates on and off durations in ms.
        // Passing -1 as the repeat index plays it once.
        val pattern = when (type) {
            0 -> longArrayOf(0, 500) // 0,5s
            1 -> longArrayOf(0, 100, 50, 100) // 2 × 0,1s
            2 -> longArrayOf(0, 100) // 0,1s
            else -> longArrayOf(0, 100)
        }

        // VibrationEffect exists from API 26. Older devices use the pattern overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            vibrator.vibrate(pattern, -1)
        }
    }

    private fun updateColor() {

        tvTimer.setTextColor(
            when {
                chronoMode -> COLOR_CHRONO // ---- CHRONO INFINI = VERT ----

                // The countdown turns to the alert colour only while it is running and under a
                // minute. A paused countdown goes back to the idle colour.
                running && remainingTime in 1..59999 -> COLOR_COUNTDOWN // ---- COMPTE À REBOURS <1min = ROUGE ----

                else -> COLOR_IDLE // IDLE / compte à rebours > 1min
            }
        )

    }

    /**
     * Clamps negative values to 0 and very large ones to MAX_TIME_MS before formatting.
     */
    private fun updateDisplay(timeMs: Long) {
        val clamped = timeMs.coerceIn(0L, MAX_TIME_MS)
        tvTimer.text = formatTime(clamped)

    }

    /**
     * Truncates to tenths without rounding. For example, 3_723_456 ms gives h 1, m 2, s 3, ds 4,
     * shown as "01:02:03.4". Under an hour the hours are left out, so 123_456 ms shows as
     * "02:03.4".
     */
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        val ds = (timeMs % 1000) / 100

        return if (h > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d.%01d", h, m, s, ds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d.%01d", m, s, ds)
        }
    }

    private fun updateStartStopButton(btn: Button) {
        btn.text = if (running) "Stop" else "Start"
    }

    /**
     * The screen is kept on only while the timer runs.
     */
    private fun updateKeepScreenOn() {
        if (running) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows Tour in a running stopwatch. A running countdown shows Reset disabled and dimmed, so a
     * reset is only possible once stopped.
     */
    private fun updateResetButton() {
        if (chronoMode && running) {
            btnReset.text = "Tour"
            btnReset.isEnabled = true
            btnReset.alpha = 1.0f // opacité normale
        } else {
            btnReset.text = "Reset"
            btnReset.isEnabled = !running
            btnReset.alpha = if (!running) 1.0f else 0.5f // opacité réduite si chrono en cours
        }
    }

    /**
     * Removing the callback ends the self-reposting loop. The tone generator and location updates
     * are released with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
        isDestroyed = true
        toneGenerator.release()
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Starts GPS only when the location request was granted. A denial leaves the timer on the
     * uncorrected clock.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGpsUpdates()
            }
        }
    }

    /**
     * Shows the fix's own time of day in tenths, and colours it by horizontal accuracy. toInt
     * truncates, so 9.9 m counts as 9 and falls in the first band.
     */
    private fun updateGpsDisplay(location: Location) {
        val gpsTime =
            Date(location.time)  // Converti le timestamp en objet Date
        val formattedTime =
            gpsTimeFormat.format(gpsTime).dropLast(2)  // Formate l’heure avec dixièmes de seconde
        val accuracy = location.accuracy.toInt() // Précision horizontale en mètres (plus petit = mieux)

        // Texte “GPS HH:mm:ss.S ±Xm” où X = précision
        tvGpsStatus.text =
            "GPS $formattedTime ±${accuracy}m"  // Affiche l’heure exacte GPS et la précision

        // On change la couleur du texte pour indiquer à l’utilisateur à quel point le GPS est précis
        if (accuracy < 10) tvGpsStatus.setTextColor(0xFF2E7D32.toInt())
        else if (accuracy < 20) tvGpsStatus.setTextColor(0xFFF9A825.toInt())
        else tvGpsStatus.setTextColor(0xFFC62828.toInt())
    }

    /**
     * The panel shows whenever at least one lap exists. The view is looked up again on each call.
     */
    private fun updatePanelLapsVisibility() {
        val emptyLaps =
            laps.isEmpty()

        val panelLaps = findViewById<View>(R.id.panelLaps)

        if (emptyLaps) {
            panelLaps.visibility = View.GONE
        } else {
            panelLaps.visibility = View.VISIBLE
        }
    }

    /**
     * Inner class so that it can use the activity's layoutInflater, formatTime and gpsTimeFormat.
     * It reads the activity's list directly instead of keeping a copy.
     */
    inner class LapAdapter(private val laps: List<Lap>) :
        RecyclerView.Adapter<LapAdapter.LapViewHolder>() {

        /**
         * Caches the three row views so that binding does not repeat findViewById.
         */
        inner class LapViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.tvLapNumber)
            val chrono: TextView = view.findViewById(R.id.tvLapChrono)
            val real: TextView = view.findViewById(R.id.tvLapRealTime)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LapViewHolder {
            val view = layoutInflater.inflate(R.layout.item_lap, parent, false)
            return LapViewHolder(view)
        }

        override fun onBindViewHolder(holder: LapViewHolder, position: Int) {
            val lap = laps[position]
            // Pads to two digits: lap 3 shows "03", and lap 120 shows "120".
            holder.number.text = String.format("%02d", lap.number)
            holder.chrono.text = formatTime(lap.chronoTime)
            // Uses the same tenths trimming as the GPS status line, so the time of day matches
            // what was shown when the lap was taken.
            holder.real.text =
                gpsTimeFormat.format(Date(lap.realTime)).dropLast(2)

        }

        override fun getItemCount(): Int = laps.size
    }
}
