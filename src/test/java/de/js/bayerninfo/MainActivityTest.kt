/*
 * Drives MainActivity through its JavaScript bridge the way the page does under Robolectric. Each
 * call invokes exec on the registered interface, then runs everything posted to the main looper.
 * It then reads the last JavaScript the WebView evaluated, which should be a
 * nativeClient.onRpcResponse(callId,error,value) call with a JSON-encoded error and value. JUnit
 * makes a new instance for each test, so each test gets a freshly built activity.
 */
package de.js.bayerninfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import de.js.bayerninfo.webrpc.RpcServiceJavascriptInterface
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs the lifecycle through resume, so onCreate has already loaded the URL and attached
     * the bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The WebView is the content frame's only child, because onCreate passes it to setContentView.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Calls the bridge as the page does and returns the answer the page gets. */
    private fun call(callId: Int, name: String, args: String): String {
        (shadowOf(webView).getJavascriptInterface("nativeService") as RpcServiceJavascriptInterface).exec(callId, name, args)
        // Idling lets posted work, such as the back press, finish before the answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun answer(callId: Int, error: String?, value: String?) =
        "nativeClient.onRpcResponse($callId,$error,$value)"

    /**
     * Keeps only the JSON value by cutting everything up to ",null," and the final parenthesis, so
     * it assumes the error is null. For example, "nativeClient.onRpcResponse(1,null,{...})"
     * becomes "{...}".
     */
    private fun initSettings() = JSONObject(call(1, "getInitSettings", "[]").substringAfter(",null,").dropLast(1))

    @Test
    fun start() {
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("nativeService") is RpcServiceJavascriptInterface)
    }

    @Test
    fun settings() {
        assertEquals(answer(1, null, null), call(1, "storeSetting", """["a","1"]"""))
        // "%22" checks that the value comes back unchanged and JSON-quoted, not URL-decoded.
        call(2, "storeSetting", """["b","%22"]""")
        assertEquals(answer(3, null, "\"1\""), call(3, "readSetting", """["a"]"""))
        assertEquals(answer(4, null, "\"%22\""), call(4, "readSetting", """["b"]"""))
        assertEquals(answer(5, null, null), call(5, "readSetting", """["c"]"""))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun initSettingsWithAndWithoutPosition() {
        var result = initSettings()
        // Without the permission, getLastLocation returns null, so neither key should appear.
        assertFalse(result.has("location") || result.has("heading"))
        assertTrue(result.getBoolean("hasNativeShare"))
        assertEquals(24.0, result.getDouble("statusBarHeight"), 0.0)

        // After the grant, a GPS fix with bearing 90 should produce both location and heading
        // 90.0.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 11.5; bearing = 90f }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        result = initSettings()
        // Compared as a string, so the key order lng then lat matters.
        assertEquals("""{"lng":11.5,"lat":48.1}""", result.getJSONObject("location").toString())
        assertEquals(90.0, result.getDouble("heading"), 0.0)
    }

    @Test
    fun share() {
        call(1, "share", """["Title","http://localhost/x"]""")
        // share starts a chooser. The title goes in EXTRA_TITLE, and the send intent is wrapped in
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Title", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("http://localhost/x", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun back() {
        call(1, "dispatchNativeBack", "[]")
        // The default back handling should finish the activity once the posted back press runs.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun log() {
        call(1, "log", """["hello"]""")
        // Messages from the page should be logged under the tag BayernInfo with a "[JavaScript] "
        // prefix.
        assertTrue(ShadowLog.getLogsForTag("BayernInfo").any { it.msg == "[JavaScript] hello" })
    }

    @Test
    fun errors() {
        // Failures come back as a JSON string in the error slot with a null value. A missing
        // argument gives an index error.
        assertEquals(answer(1, "\"Executing unknown RPC action failed: nope\"", null), call(1, "nope", "[]"))
        assertEquals(answer(2, "\"Index 0 out of range [0..0)\"", null), call(2, "readSetting", "[]"))
    }
}
