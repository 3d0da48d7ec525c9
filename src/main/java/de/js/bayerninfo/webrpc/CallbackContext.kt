/*
 * Reports one RPC call's outcome: success with an optional JSON, string or number value, or an
 * error message.
 */
package de.js.bayerninfo.webrpc

import org.json.JSONArray
import org.json.JSONObject

interface CallbackContext {
    fun success()
    fun success(value: JSONArray?)
    fun success(value: JSONObject?)
    fun success(value: String?)
    fun success(value: Number?)

    fun error(msg: String?)
}
