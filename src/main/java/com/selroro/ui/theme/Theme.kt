/*
 * Wraps Compose content in a Material 3 theme. It picks a color scheme, tints the status bar to
 * match, and then passes the scheme and Typography to MaterialTheme. Wallpaper-based dynamic
 * colors are used when they are allowed and supported; otherwise the fixed schemes below apply.
 */
package com.selroro.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun PrimoHoagiesWebAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The fixed schemes apply when dynamicColor is false or the device is older than Android 12.
    val colorScheme = when {
        // For example, on Android 11 with dynamicColor true this branch is skipped, and darkTheme
        // alone chooses DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val view = LocalView.current
    // In layout preview there is no real Activity window, so the status bar code is skipped.
    if (!view.isInEditMode) {
        // Runs after each successful composition, so the status bar follows scheme changes.
        SideEffect {
            // The cast throws if this view's context is not an Activity.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.primary.toArgb()
            // A true value makes the status bar icons dark. This happens in dark theme, and light
            // icons are used in light theme.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
