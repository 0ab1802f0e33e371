/*
 * An activity that returns a typed card number as its result.
 */
package ru.cyvezo.transport.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import ru.cyvezo.transport.R

/**
 * The card scanner. The camera's read is stood in for by the number typed into [R.id.scanNumber]: "Done" returns it
 * to the caller in the result's extra [NUMBER].
 */
class ScanActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        findViewById<Button>(R.id.scanDone).setOnClickListener {
            // The text goes back as typed, even when empty; the caller reads it under NUMBER.
            setResult(RESULT_OK, Intent().putExtra(NUMBER, findViewById<EditText>(R.id.scanNumber).text.toString()))
            finish()
        }
    }

    companion object {
        /**
         * The extra key that TransportCardFragment.onScanResult reads.
         */
        const val NUMBER = "number"
    }
}
