/*
 * Builds one full-screen view in code: four stacked grey bars, a hidden settings panel and a
 * button that shows or hides it. Touching or dragging over the bars plays short vibration pulses,
 * spaced by a delay chosen per bar, and lifting the finger cancels vibration. The amplitude limits
 * and the four delays are read from SharedPreferences in onCreate, edited in the panel and written
 * back on Save. The touch listener and vibrate read the same fields, so saved values apply from
 * the next touch.
 */
package com.example.hapticsdemo

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

class MainActivity : AppCompatActivity() {

    private lateinit var vibrator: Vibrator
    private var screenHeight = 0f
    private var screenWidth = 0f
    /**
     * Wall-clock time in milliseconds of the last pulse, shared by all four bars; starting at 0
     * means the first touch always pulses at once.
     */
    private var lastPulseTime = 0L
    private lateinit var prefs: SharedPreferences

    private var minAmplitude = 50
    private var maxAmplitude = 255
    /**
     * Milliseconds between pulses for each bar, index 0 being the top bar; the loading loop and
     * the four settings inputs both assume exactly four entries.
     */
    private var burstDelays = intArrayOf(300, 500, 1000, 1500)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        prefs = getSharedPreferences("haptics_prefs", MODE_PRIVATE)

        minAmplitude = prefs.getInt("minAmplitude", 50)
        maxAmplitude = prefs.getInt("maxAmplitude", 255)

        // Keys run from burstDelay0 to burstDelay3, and a missing key keeps the array's built-in
        // value.
        for (i in 0 until 4) {
            burstDelays[i] = prefs.getInt("burstDelay$i", burstDelays[i])
        }

        val layout = FrameLayout(this)
        layout.setBackgroundColor(Color.BLACK)

        val bars = arrayOf(View(this), View(this), View(this), View(this))
        val barsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val colors = arrayOf(Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE)
        for (i in bars.indices) {
            bars[i].setBackgroundColor(colors[i])
            // Zero height with weight 1 makes the four bars split the column's height equally.
            bars[i].layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            barsLayout.addView(bars[i])
        }
        layout.addView(barsLayout)

        // Settings panel
        val settingsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(200, 30, 30, 30))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            visibility = View.GONE
            setPadding(20, 20, 20, 20)
        }

        // Each call appends a label-and-field row to the panel, so rows appear in call order,
        // above the Save button added after them.
        fun labelInput(label: String, value: Int): EditText {
            return EditText(this).apply {
                setText(value.toString())
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.DKGRAY)
                inputType = InputType.TYPE_CLASS_NUMBER
                minEms = 4
            }.also {
                settingsLayout.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(TextView(this@MainActivity).apply {
                        setTextColor(Color.WHITE)
                        text = label
                    })
                    addView(it)
                })
            }
        }

        val minAmpInput = labelInput("Min amplitude: ", minAmplitude)
        val maxAmpInput = labelInput("Max amplitude: ", maxAmplitude)
        val burstInputs = Array(4) { i -> labelInput("Burst delay S${i + 1}: ", burstDelays[i]) }

        val buttonSave = Button(this).apply {
            text = "Save Settings"
            setOnClickListener {
                // toIntOrNull gives null for empty, non-numeric or out-of-range text, so such a
                // field keeps its previous value rather than failing.
                minAmplitude = minAmpInput.text.toString().toIntOrNull() ?: minAmplitude
                maxAmplitude = maxAmpInput.text.toString().toIntOrNull() ?: maxAmplitude
                burstInputs.forEachIndexed { i, et ->
                    burstDelays[i] = et.text.toString().toIntOrNull() ?: burstDelays[i]
                }
                // The core-ktx edit helper applies the changes asynchronously by default, and the
                // same keys are read back in onCreate.
                prefs.edit {
                    putInt("minAmplitude", minAmplitude)
                    putInt("maxAmplitude", maxAmplitude)
                    burstDelays.forEachIndexed { i, v -> putInt("burstDelay$i", v) }
                }
                settingsLayout.visibility = View.GONE
            }
        }
        settingsLayout.addView(buttonSave)

        layout.addView(settingsLayout)

        // Settings toggle button
        val toggleBtn = Button(this).apply {
            text = "Settings"
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply {
                setMargins(20, 60, 20, 20)
            }

            setOnClickListener {
                settingsLayout.visibility = if (settingsLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        layout.addView(toggleBtn)

        setContentView(layout)

        // Runs after the first layout pass, when width and height are measured; read earlier, both
        // would be 0.
        layout.post {
            screenWidth = layout.width.toFloat()
            screenHeight = layout.height.toFloat()
        }

        layout.setOnTouchListener { _, event ->
            val currentTime = System.currentTimeMillis()
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Map the touch height to one of the four colour bars
                    val sectionHeight = barsLayout.height / 4f
                    // With a bar column 2000 px high, each section is 500; y = 1320 gives 2.64,
                    // truncated to 2, so the third bar's delay (1000 ms by default) applies. The
                    // clamp keeps drags above or below the column on the end bars.
                    val section = (event.y / sectionHeight).toInt().coerceIn(0, 3)
                    val delay = burstDelays[section]
                    // The shared timestamp means that after sliding into another bar, the new
                    // bar's delay is measured from the last pulse in the old one.
                    if (currentTime - lastPulseTime >= delay) {
                        vibrate(maxAmplitude, 40)
                        lastPulseTime = currentTime
                    }
                    // Returning true on ACTION_DOWN is what keeps later MOVE and UP events coming
                    // to this listener.
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Cancels any 40 ms pulse still playing, so vibration ends as soon as the
                    // finger lifts.
                    stopVibration()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Plays one pulse of the given length in milliseconds at the clamped strength.
     */
    private fun vibrate(amplitude: Int, duration: Int) {
        // coerceIn throws when its lower bound exceeds its upper one, so the bounds are ordered
        // first. If min is saved as 200 and max as 100, the range becomes 100..200 instead of
        // crashing. createOneShot also throws outside 1..255, so saved values beyond it are clamped.
        val safeAmp = amplitude.coerceIn(minOf(minAmplitude, maxAmplitude), maxOf(minAmplitude, maxAmplitude)).coerceIn(1, 255)
        vibrator.vibrate(VibrationEffect.createOneShot(duration.toLong(), safeAmp))
    }

    private fun stopVibration() {
        vibrator.cancel()
    }
}
