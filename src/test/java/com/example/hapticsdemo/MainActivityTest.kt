/*
 * Robolectric tests drive MainActivity through its root FrameLayout, whose children are the bar
 * column, the settings panel and the toggle button. Each test dispatches touches to that root,
 * advances the clock by idling the main looper, and reads pulses back from the ShadowVibrator.
 * launch must run before any helper because it sets activity and root. save opens the panel, fills
 * fields and presses the save button, so it depends on the panel's child order.
 */
package com.example.hapticsdemo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Vibrator
import android.os.vibrator.StepSegment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration

// Instrumenting the app's package makes System.currentTimeMillis() in MainActivity Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.hapticsdemo"])
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var root: FrameLayout
    /**
     * These getters read the child again on each use, so after a second launch they point at the
     * new activity's views.
     */
    private val bars get() = root.getChildAt(0) as LinearLayout
    private val panel get() = root.getChildAt(1) as LinearLayout
    private val toggle get() = root.getChildAt(2) as Button
    private val vibrator get() = shadowOf(activity.getSystemService(Vibrator::class.java))

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so views are laid out and
        // have real heights.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        // Moves the clock 2000 ms forward, past the largest delay the tests use (1500 ms), before
        // any touch.
        idle(2000)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(action: Int, y: Float) {
        // x is fixed at 10, so only y decides which bar is hit.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
    }

    /**
     * Gives the vertical centre of bar i; with bars 800 px high, bar 1 gives 1.5 * 200 = 300.
     */
    private fun barY(i: Int) = (i + 0.5f) * bars.height / 4

    private fun amplitude(): Float {
        // Reflection reads the shadow's private static segment list; its last StepSegment belongs
        // to the latest effect and holds amplitude as a 0..1 float.
        val segments = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
        segments.isAccessible = true
        return ((segments.get(null) as List<*>).last() as StepSegment).amplitude
    }

    // Fields in panel order: min, max, S1..S4.
    private fun fields() = (0 until 6).map { (panel.getChildAt(it) as ViewGroup).getChildAt(1) as EditText }

    /**
     * The toggle is clicked first so the panel is shown, and panel child 6 is the save button.
     * Fields beyond the given texts keep their text.
     */
    private fun save(vararg texts: String) {
        toggle.performClick()
        texts.forEachIndexed { i, t -> fields()[i].setText(t) }
        (panel.getChildAt(6) as Button).performClick()
    }

    @Test
    fun startShowsFourBarsAndSettingsButton() {
        assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
        val colors = listOf(Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE)
        assertEquals(colors, (0 until 4).map { (bars.getChildAt(it).background as ColorDrawable).color })
        assertEquals(root.height, bars.height)
        // Allows 1 px less per bar when the height does not divide by 4.
        assertTrue((0 until 4).all { bars.getChildAt(it).height >= bars.height / 4 - 1 })
        assertEquals("Settings", toggle.text)
        // Requires the toggle to sit in the top quarter and reach the right quarter of the screen.
        assertTrue(toggle.top < root.height / 4 && toggle.right > root.width * 3 / 4)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun pressingABarPulsesAtMaxAmplitude() {
        touch(MotionEvent.ACTION_DOWN, barY(0))
        assertTrue(vibrator.isVibrating)
        assertEquals(40L, vibrator.milliseconds)
        // 1f is the default max amplitude 255 scaled by 1/255.
        assertEquals(1f, amplitude())
    }

    @Test
    fun liftingOrCancellingStopsTheVibrator() {
        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            // Idling 2000 ms here lets each round start without being held back by the previous
            // round's pulse.
            idle(2000)
            touch(MotionEvent.ACTION_DOWN, barY(1))
            assertTrue(vibrator.isVibrating)
            touch(end, barY(1))
            assertTrue(vibrator.isCancelled)
            assertFalse(vibrator.isVibrating)
        }
    }

    @Test
    fun settingsButtonShowsFilledPanelAndHidesIt() {
        toggle.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(listOf("50", "255", "300", "500", "1000", "1500"), fields().map { it.text.toString() })
        assertEquals("Save Settings", (panel.getChildAt(6) as Button).text)
        toggle.performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun saveAppliesStoresAndReloadsSettings() {
        save("10", "100", "700", "500", "1000", "1500")
        assertEquals(View.GONE, panel.visibility)
        val prefs = activity.getSharedPreferences("haptics_prefs", Context.MODE_PRIVATE)
        assertEquals(100, prefs.getInt("maxAmplitude", 0))
        assertEquals(700, prefs.getInt("burstDelay0", 0))

        // A second activity is built in the same test, and its fields must show the values stored
        // by the first.
        launch()
        toggle.performClick()
        assertEquals(listOf("10", "100", "700"), fields().take(3).map { it.text.toString() })
        touch(MotionEvent.ACTION_DOWN, barY(0))
        assertEquals(100 / 255f, amplitude())
        // 400 ms is shorter than the saved 700 ms delay of bar 0, so the move must not pulse.
        idle(400)
        touch(MotionEvent.ACTION_MOVE, barY(0))
        assertFalse(vibrator.isVibrating)
    }

    // A pulse within the delay of the touched bar is skipped and one after it fires; touches
    // above or below the bars take the delay of the nearest bar.
    @Test
    fun eachBarGatesPulsesByItsOwnDelay() {
        // One point lies half a bar column above the top and maps to bar 0 (300 ms). The other
        // lies half a column below the bottom and maps to bar 3 (1500 ms).
        val beyond = listOf(-bars.height / 2f to 300L, bars.height * 1.5f to 1500L)
        for ((y, delay) in (0 until 4).map { barY(it) }.zip(listOf(300L, 500L, 1000L, 1500L)) + beyond) {
            idle(2000)
            touch(MotionEvent.ACTION_DOWN, y)
            assertTrue(vibrator.isVibrating)
            // For bar 1, a move 499 ms after the pulse is skipped and a move at exactly 500 ms
            // fires.
            idle(delay - 1)
            touch(MotionEvent.ACTION_MOVE, y)
            assertFalse(vibrator.isVibrating)
            idle(1)
            touch(MotionEvent.ACTION_MOVE, y)
            assertTrue(vibrator.isVibrating)
        }
    }

    // Saved amplitudes outside the vibrator's 1..255 are brought into it.
    @Test
    fun amplitudeStaysWithinMinAndMaxAndTheVibratorRange() {
        // Min 200 with max 100 yields 100/255, max 300 is held to 255 (1f), and 0 is raised to 1
        // (1/255).
        for ((texts, expected) in listOf(listOf("200", "100") to 100 / 255f, listOf("50", "300") to 1f, listOf("0", "0") to 1 / 255f)) {
            idle(2000)
            save(*texts.toTypedArray())
            touch(MotionEvent.ACTION_DOWN, barY(0))
            assertEquals(expected, amplitude())
        }
    }

    @Test
    fun emptyOrNonNumericFieldKeepsPreviousValue() {
        // This sets an empty min, a non-numeric max and a non-numeric S1, so the defaults 50, 255
        // and 300 must survive in both the vibration and the prefs.
        save("", "abc", "x")
        touch(MotionEvent.ACTION_DOWN, barY(0))
        assertEquals(1f, amplitude())
        val prefs = activity.getSharedPreferences("haptics_prefs", Context.MODE_PRIVATE)
        assertEquals(listOf(50, 255, 300), listOf("minAmplitude", "maxAmplitude", "burstDelay0").map { prefs.getInt(it, 0) })
    }
}
