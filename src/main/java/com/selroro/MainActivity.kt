/*
 * Shows a web app full screen in a WebView and passes it the device's last known coordinates. At
 * start the activity asks for fine and coarse location together. The permission result callback is
 * the only place here that calls loadUrl, so no page loads until that result arrives. The callback
 * reads a cached fix, stores it in lat and lng, and appends those to the app URL as query
 * parameters. Link taps are routed through WebViewClientImpl.
 */
package com.selroro

import android.Manifest
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * Null until a location permission is granted; it is fetched inside the permission callback.
     */
    private var locationManager: LocationManager? = null
    /**
     * Starts at 0.0 and keeps that value when no cached fix is found, so the URL then carries
     * lat=0.0 rather than an empty value.
     */
    private var lat: Double = 0.0
    private var lng: Double  = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Create the WebView
        val myWebView = WebView(this)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.setGeolocationEnabled(true)

        setContentView(myWebView)
        // Decides per link whether it stays in this view or is handed to another app.
        myWebView.webViewClient = WebViewClientImpl(this)

        // Register for activity result for permissions
        val activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions: Map<String, Boolean> ->
            val fineLocationGranted = permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false)
            // Fine location wins. The coarse path below runs only when fine was refused.
            if (fineLocationGranted) {
                locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                val gpsIsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkIsEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                // GPS is read first. getLastKnownLocation may return null, and then lat and lng
                // keep their previous values.
                if (gpsIsEnabled==true) {
                    val location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (location != null){
                         lat = location.latitude
                         lng = location.longitude
                    }
                }
                // The network provider is read only when GPS is disabled, not when GPS is enabled
                // but has no cached fix. With GPS on and no fix, the coordinates stay 0.0.
                if (gpsIsEnabled==false && networkIsEnabled==true ) {
                    val location = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                         lat = location.latitude
                         lng = location.longitude
                    }
                }
                // Kotlin's Double formatting fills the parameters; for example 40.5 and -74.2 give
                // "&lat=40.5&lng=-74.2".
                myWebView.loadUrl("https://webapp.sandwichshop.example?a=YOUR_APP_ID&app=android&lat=$lat&lng=$lng")
            } else {
                // Fall back to coarse location when fine location was not granted
                val coarseLocationGranted = permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false)
                // Repeats the fine-location lookup unchanged, with a log added before loading.
                if (coarseLocationGranted) {
                    locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                    val gpsIsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val networkIsEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    if (gpsIsEnabled == true) {
                        val location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        if (location != null) {
                            lat = location.latitude
                            lng = location.longitude
                        }
                    }
                    if (gpsIsEnabled == false && networkIsEnabled == true) {
                        val location = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        if (location != null) {
                            lat = location.latitude
                            lng = location.longitude
                        }
                    }
                    Log.d("myLocation","locations here: $lat $lng")
                    myWebView.loadUrl("https://webapp.sandwichshop.example?a=YOUR_APP_ID&app=android&lat=$lat&lng=$lng")
                } else {
                    Log.d("myLocation","none granted")
                    // Neither permission was granted, so both parameters are sent empty. Compare
                    // the "0.0" sent when permission was given but no fix exists.
                    myWebView.loadUrl("https://webapp.sandwichshop.example?a=YOUR_APP_ID&app=android&lat=&lng=")
                }
            }
        }

        // Launch the permission request
        activityResultLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

}
