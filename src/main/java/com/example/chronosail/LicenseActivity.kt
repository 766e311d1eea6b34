/*
 * Shows the bundled MIT license text in a full-screen TextView, loaded from the raw resource when
 * the activity is created.
 */
package com.example.chronosail

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LicenseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        val textView = findViewById<TextView>(R.id.tvLicense)
        val inputStream = resources.openRawResource(R.raw.license_mit)
        // The whole file is read at once on the main thread, and use closes the stream even if
        // reading fails.
        val licenseText = inputStream.bufferedReader().use { it.readText() }

        textView.text = licenseText
    }
}
