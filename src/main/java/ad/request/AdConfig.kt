/*
 * Wraps one ad configuration JSON object and reads each field on every access, falling back to an
 * empty string, to -1 for timeout or to 0 for priority when a key is missing.
 */
package ad.request

import android.text.TextUtils
import org.json.JSONObject

class AdConfig(adConfig: JSONObject) {
    private val config = adConfig


    val unitId: String
        get() {
            return config.optString("unitId", "")
        }

    val source: String
        get() {
            return config.optString("source", "")
        }


    val type: String
        get() {
            return config.optString("type", "")
        }


    val timeout: Long
        get() {
            return config.optLong("timeout", -1)
        }


    val priority: Int
        get() {
            return config.optInt("priority", 0)
        }

    /**
     * Requires unitId, source and type to be non-empty; timeout and priority are not checked.
     */
    val isValid: Boolean
        get() {
            return !TextUtils.isEmpty(this.unitId)
                    && !TextUtils.isEmpty(this.source)
                    && !TextUtils.isEmpty(this.type)
        }
}
