/*
 * Exposes an exec entry point to JavaScript in a WebView and hands each call to ClientRpcService.
 * The result goes back to the page as a nativeClient.onRpcResponse call carrying the call id, an
 * encoded error and an encoded value. Each exec builds its own callback context bound to its call
 * id.
 */
package de.js.bayerninfo.webrpc

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import de.js.bayerninfo.Util
import org.json.JSONArray
import org.json.JSONObject

class RpcServiceJavascriptInterface(private val webView: WebView, serviceName: String, private val rpcService: ClientRpcService) {

    init {
        webView.addJavascriptInterface(this, serviceName)
    }

    @JavascriptInterface
    fun exec(callId: Int, methodName: String, encodedArgs: String?) {
        val context: CallbackContext = CallbackContextImpl(callId)
        try {
            // A malformed argument string makes JSONArray throw. That exception, like any thrown
            // by the RPC itself, is caught and answered as an error.
            rpcService.executeClientRpc(methodName, JSONArray(encodedArgs), context)
        } catch (e: Exception) {
            Log.e("BayernInfo", "Calling RPC method $methodName failed", e)
            context.error(e.message)
        }
    }

    inner class CallbackContextImpl(var callId: Int) : CallbackContext {

        override fun success(value: JSONObject?) {
            send(null, value?.toString())
        }

        override fun success(value: JSONArray?) {
            send(null, value?.toString())
        }

        override fun success() {
            send(null, null)
        }

        override fun success(value: String?) {
            // Strings are quoted as JavaScript string literals. A null value reaches the page as
            // the literal null.
            send(null, value?.let { JSONObject.quote(it) })
        }

        override fun success(value: Number?) {
            send(null, value?.toString())
        }

        override fun error(msg: String?) {
            send(JSONObject.quote(msg), null)
        }

        private fun send(encodedError: String?, encodedValue: String?) {
            // evaluateJavascript must run on the UI thread.
            Util.runOnUiThread {
                // A call is answered at most once; -1 marks it as already answered.
                if (callId != -1) {
                    webView.evaluateJavascript("nativeClient.onRpcResponse($callId,$encodedError,$encodedValue)", null)
                    callId = -1
                }
            }
        }
    }
}
