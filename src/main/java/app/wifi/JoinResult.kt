package app.wifi

/**
 * The answer to a join: status is "connected", "failed" or "cancelled"; message says why, or null.
 */
fun joinResult(status: String, ssid: String, message: String?): Map<String, Any?> =
    mapOf("status" to status, "ssid" to ssid, "message" to message)
