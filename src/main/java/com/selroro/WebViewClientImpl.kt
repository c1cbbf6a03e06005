package com.selroro

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewClientImpl(private val activity: Activity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url
        Log.d("url", url.toString())
        val host = url.host?.lowercase()
        // Returning false lets the WebView load the page itself. Returning true means the URL was
        // handed to another app through ACTION_VIEW, or that no app opens it and the page stays.
        if (host != null && (hostMatches(host, "com.sandwichshop.example") ||
            hostMatches(host, "order.sandwichshop.example") ||
            hostMatches(host, "order-v3.com.sandwichshop.example") ||
            hostMatches(host, "webapp.sandwichshop.example") ||
            hostMatches(host, "transaction.hostedpayments.com"))) {
            return false
        } else {
            val intent = Intent(Intent.ACTION_VIEW, url)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
            return true
        }
    }

    private fun hostMatches(host: String, domain: String): Boolean {
        // The leading dot matches only whole labels: "a.webapp.sandwichshop.example" matches, but
        // "xwebapp.sandwichshop.example" does not.
        return host == domain || host.endsWith(".$domain")
    }
}
