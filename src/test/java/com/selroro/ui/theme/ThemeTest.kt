/*
 * Robolectric tests compose PrimoHoagiesWebAppTheme inside a bare ComponentActivity, capture the
 * colour scheme and body text style it provides to its content, and check the status bar colour
 * and icon style it leaves on the window. Each call to compose builds a new activity, so one test
 * can check the light and dark variants one after the other.
 */
package com.selroro.ui.theme

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * Set from inside the composition and read only after the looper has run; a lateinit field
     * throws if the theme never composes its content.
     */
    private lateinit var activity: ComponentActivity
    private lateinit var scheme: ColorScheme
    private lateinit var bodyLarge: TextStyle

    /** Composes content inside [theme], as app code does, and checks the status bar it leaves. */
    private fun compose(darkTheme: Boolean, theme: @Composable (@Composable () -> Unit) -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            theme {
                scheme = MaterialTheme.colorScheme
                bodyLarge = MaterialTheme.typography.bodyLarge
            }
        }
        // Running the main looper lets composition and its side effects change the window before
        // the window is read.
        shadowOf(activity.mainLooper).idle()
        val window = activity.window
        assertEquals(scheme.primary.toArgb(), window.statusBarColor)
        // The test expects isAppearanceLightStatusBars to equal darkTheme, so a light theme yields
        // false and a dark theme yields true.
        assertEquals(darkTheme, WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun fixedSchemesFollowDarkTheme() {
        compose(darkTheme = false) { PrimoHoagiesWebAppTheme(darkTheme = false, dynamicColor = false, content = it) }
        assertEquals(listOf(Purple40, PurpleGrey40, Pink40), listOf(scheme.primary, scheme.secondary, scheme.tertiary))
        assertEquals(Typography.bodyLarge, bodyLarge)

        compose(darkTheme = true) { PrimoHoagiesWebAppTheme(darkTheme = true, dynamicColor = false, content = it) }
        assertEquals(listOf(Purple80, PurpleGrey80, Pink80), listOf(scheme.primary, scheme.secondary, scheme.tertiary))
    }

    @Test
    fun dynamicColorIsTheDefault() {
        compose(darkTheme = false) { PrimoHoagiesWebAppTheme(darkTheme = false, content = it) }
        // Light dynamic primary comes from system_accent1_600 and dark from system_accent1_200.
        assertEquals(Color(activity.getColor(android.R.color.system_accent1_600)), scheme.primary)
        // This guards against the dynamic colour happening to equal the fixed colour, which would
        // make the check above prove nothing.
        assertNotEquals(Purple40, scheme.primary)

        compose(darkTheme = true) { PrimoHoagiesWebAppTheme(darkTheme = true, content = it) }
        assertEquals(Color(activity.getColor(android.R.color.system_accent1_200)), scheme.primary)

        // Before Android 12 there is no dynamic colour, so the default falls back to the fixed scheme.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        // With SDK_INT set to R, API 30, the same call without dynamicColor now yields the fixed
        // light primary, Purple40.
        compose(darkTheme = false) { PrimoHoagiesWebAppTheme(darkTheme = false, content = it) }
        assertEquals(Purple40, scheme.primary)
    }
}
