/*
 * Shows a web page in a WebView with JavaScript turned on and gives that page native services
 * through a bridge named "nativeService". The activity itself is the delegate that
 * ClientRpcService calls back for back navigation, status bar height, location and heading,
 * sharing, and settings. The bridge is attached before the start page loads.
 */
package de.js.bayerninfo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import de.js.bayerninfo.webrpc.ClientRpcService
import de.js.bayerninfo.webrpc.RpcServiceJavascriptInterface

class MainActivity : Activity(), ClientRpcService.Delegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // The bridge is created before loadUrl so that the page sees it on its first load. No
        // reference to it is kept here.
        RpcServiceJavascriptInterface(webView, "nativeService", ClientRpcService(this))
        // The request result is not handled. getLastLocation checks the permission again on every
        // call.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
        webView.loadUrl(START_URL)
    }

    override fun dispatchNativeBack() {
        // Bridge calls can arrive off the main thread, so the back press is posted to the UI
        // thread.
        Util.runOnUiThread { onBackPressed() }
    }

    override fun getStatusBarHeight(): Float {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Converts pixels to dp. For example, 48 px at density 2.0 gives 24.0.
        return resources.getDimensionPixelSize(id) / resources.displayMetrics.density
    }

    /**
     * Returns null without the permission instead of letting the location call fail. Only the GPS
     * provider is asked, and it can also return null when there is no fix.
     */
    override fun getLastLocation(): Location? =
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) null
        else (getSystemService(LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    override fun getLastHeading(): Double? =
        getLastLocation()?.takeIf { it.hasBearing() }?.bearing?.toDouble()

    override fun shareUrl(title: String, url: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, title))
    }

    override fun storeSetting(key: String, value: String) {
        // apply writes in the background. A key that was never stored reads back as null.
        getPreferences(MODE_PRIVATE).edit().putString(key, value).apply()
    }

    override fun readSetting(key: String): String? = getPreferences(MODE_PRIVATE).getString(key, null)

    companion object {
        /** The web front end; a server this project does not hold. */
        const val START_URL = "http://localhost:8080/"
    }
}
