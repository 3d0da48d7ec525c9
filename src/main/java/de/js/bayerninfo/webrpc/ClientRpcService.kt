/*
 * Dispatches RPC calls from the web page by method name to a Delegate that supplies device state
 * and platform actions, then answers through the given CallbackContext. Arguments arrive as a
 * positional JSONArray, and each branch reads its own indexes. Unknown method names are logged and
 * answered with error.
 */
package de.js.bayerninfo.webrpc

import android.location.Location
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class ClientRpcService(val delegate: Delegate) {

    fun executeClientRpc(methodName: String, args: JSONArray, callback: CallbackContext) {

        when (methodName) {

            "storeSetting" -> {
                val key = args.getString(0)
                // optString gives an empty string when index 1 is missing. getString at index 0
                // throws instead, and that exception goes up to the caller because nothing here
                // catches it.
                val value = args.optString(1)
                delegate.storeSetting(key, value)
                callback.success()
            }
            "readSetting" -> callback.success(delegate.readSetting(args.getString(0)))

            "getInitSettings" -> {
                val loc: JSONObject? = delegate.getLastLocation()?.let {
                    JSONObject()
                        .put("lng", it.longitude).put("lat", it.latitude)
                }

                // A null location or heading leaves that key out of the response, since put with a
                // null value removes the key.
                callback.success(
                    JSONObject()
                        .put("statusBarHeight", delegate.getStatusBarHeight())
                        .put("hasNativeShare", true)
                        .put("location", loc)
                        .put("heading", delegate.getLastHeading())
                )
            }

            "dispatchNativeBack" -> {
                delegate.dispatchNativeBack()
                callback.success()
            }

            "share" -> {
                delegate.shareUrl(args.getString(0), args.getString(1))
                callback.success()
            }

            "log" -> {
                Log.i("BayernInfo", "[JavaScript] ${args.getString(0)}")
                callback.success()
            }

            else -> {
                val msg = "Executing unknown RPC action failed: $methodName"
                Log.e("BayernInfo", msg)
                callback.error(msg)
            }

        }

    }


    /**
     * Supplies device state and performs platform actions for the RPC branches above.
     */
    interface Delegate {
        fun dispatchNativeBack()
        fun getStatusBarHeight(): Float
        fun getLastLocation(): Location?
        fun getLastHeading(): Double?

        fun shareUrl(title: String, url: String)

        fun storeSetting(key: String, value: String)
        fun readSetting(key: String): String?
    }
}
