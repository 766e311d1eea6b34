package com.example.chronosail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        val tvCopyright = findViewById<TextView>(R.id.tvCopyright)

        // The version_format string gets VERSION_NAME and VERSION_CODE as its two format
        // arguments, in that order, so it must hold two matching placeholders.
        tvVersion.text = getString(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        val year = Calendar.getInstance().get(Calendar.YEAR)
        tvCopyright.text = "© $year ChronoSail – Tous droits réservés"

        val tvContact = findViewById<TextView>(R.id.tvContact)
        tvContact.setOnClickListener {
            // SENDTO with a mailto: URI matches only email apps, which open with the address and
            // subject filled in; with no email app, a toast says so.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:contact@chronosail.example")
            intent.putExtra(Intent.EXTRA_SUBJECT, "ChronoSail – Contact")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Aucune application e-mail", Toast.LENGTH_SHORT).show()
            }
        }

        val imgIcon = findViewById<ImageView>(R.id.imgAppIcon)
        // The icon grows to 105% over 1200 ms, then the end action brings it back to 100% over
        // another 1200 ms; the pulse runs once per onCreate and does not loop.
        imgIcon.animate()
            .scaleX(1.05f)
            .scaleY(1.05f)
            .setDuration(1200)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                imgIcon.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(1200)
                    .start()
            }.start()
        val btnLicense = findViewById<Button>(R.id.btnLicense)
        btnLicense.setOnClickListener {
            // The license is read on the main thread on every click; use closes the reader and the
            // stream it wraps, even if reading throws.
            val inputStream = resources.openRawResource(R.raw.license_mit)
            val licenseText = inputStream.bufferedReader().use { it.readText() }

            AlertDialog.Builder(this)
                .setTitle("MIT License")
                .setMessage(licenseText)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

    }
}
