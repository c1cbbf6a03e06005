/*
 * Robolectric tests drive MainActivity through the manifest's launch intent, then inspect the
 * WebView it shows, the permissions it requests, the URL it loads and the links it hands to other
 * apps. Location tests first set provider states and last known fixes with device, then call
 * urlAfterAnswer, so the activity reads those fixes when the permission answer arrives. Link tests
 * call the installed WebViewClient directly with a hand-built request and read back the intents
 * the activity started.
 */
package com.selroro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * The expected URL before location; each location test appends its lat and lng parameters to
     * it.
     */
    private val page = "https://webapp.sandwichshop.example?a=YOUR_APP_ID&app=android"

    /** Starts the app as the launcher does, from the manifest's launch intent. */
    private fun start(): MainActivity {
        // Checking the launch intent's component makes the test fail if the launcher entry stops
        // pointing at MainActivity; setup() then runs the activity through create, start and
        // resume.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Relies on the WebView being the first child of the content view; the cast throws if anything
     * else is there.
     */
    private fun webView(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun fix(provider: String, lat: Double, lng: Double) =
        Location(provider).apply { latitude = lat; longitude = lng }

    /**
     * Only GPS is switched on or off; the network provider stays enabled, and a null fix leaves
     * that provider with no last known location.
     */
    private fun device(gpsFix: Location?, networkFix: Location?, gpsEnabled: Boolean = true) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsEnabled)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, networkFix)
    }

    /** Starts the app, answers its permission dialog with [granted] and returns the URL loaded. */
    private fun urlAfterAnswer(vararg granted: String): String {
        // Denying both permissions before start makes the activity ask at launch; only the
        // permissions in granted are then granted, so the app's permission state matches the
        // answer it is sent.
        shadowOf(app).denyPermissions(fine, coarse)
        val activity = start()
        shadowOf(app).grantPermissions(*granted)
        val request = shadowOf(activity).lastRequestedPermission
        // Results follow the order of requestedPermissions, so with no arguments every entry is
        // PERMISSION_DENIED.
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        return shadowOf(webView(activity)).lastLoadedUrl
    }

    /**
     * A main-frame GET request in which only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartsWebViewAndAsksForLocation() {
        val activity = start()
        assertEquals(app.getString(R.string.app_name), activity.title)
        assertEquals(R.style.Theme_PrimoHoagies, app.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        val webView = webView(activity)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue((webView.settings as RoboWebSettings).geolocationEnabled)
        assertTrue(shadowOf(webView).webViewClient is WebViewClientImpl)
        // The activity asks for fine and coarse location together, in that order.
        assertArrayEquals(arrayOf(fine, coarse), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun fineGrantedLoadsGpsFix() {
        device(fix(LocationManager.GPS_PROVIDER, 40.5, -74.25), fix(LocationManager.NETWORK_PROVIDER, 1.0, 2.0))
        assertEquals("$page&lat=40.5&lng=-74.25", urlAfterAnswer(fine, coarse))
    }

    @Test
    fun locationBranches() {
        val gps = fix(LocationManager.GPS_PROVIDER, 40.5, -74.25)
        val network = fix(LocationManager.NETWORK_PROVIDER, 39.75, -75.5)
        device(gps, network, gpsEnabled = false)
        // Device state persists across calls, so each line below sees the most recent device
        // setup.
        assertEquals("$page&lat=39.75&lng=-75.5", urlAfterAnswer(fine))
        device(gps, network)
        // Granting only coarse still yields the GPS fix while GPS is enabled.
        assertEquals("$page&lat=40.5&lng=-74.25", urlAfterAnswer(coarse))
        device(gps, network, gpsEnabled = false)
        assertEquals("$page&lat=39.75&lng=-75.5", urlAfterAnswer(coarse))
        device(null, network)
        // GPS enabled but holding no fix gives 0.0 for both values instead of falling back to the
        // network fix 39.75, -75.5.
        assertEquals("$page&lat=0.0&lng=0.0", urlAfterAnswer(fine))
        // With both permissions denied, lat and lng are sent empty.
        assertEquals("$page&lat=&lng=", urlAfterAnswer())
    }

    @Test
    fun shopAndPaymentLinksStayInsideOthersGoOut() {
        val activity = start()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()
        // Returning false keeps these in the WebView; the mixed-case payment URL shows the host
        // match ignores case.
        for (url in listOf("https://webapp.sandwichshop.example/menu", "https://Pay.Transaction.HostedPayments.com/checkout")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // The xwebapp host ends with the shop's host name yet still goes out, so a plain suffix
        // check would not pass this loop.
        for (url in listOf("https://maps.example.com/shop", "https://xwebapp.sandwichshop.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // With no app to open a link, the WebView stays on its page instead of the app crashing.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes starting an activity fail when nothing can handle the
        // intent; the client still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:5550100")))
    }
}
