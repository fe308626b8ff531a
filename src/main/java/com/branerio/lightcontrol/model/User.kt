/*
 * Immutable account record that the companion factory builds from a JSON object by reading each
 * field under its exact key.
 */
package com.branerio.lightcontrol.model

import org.json.JSONException
import org.json.JSONObject

class User(
        val userId: String,
        val userName: String,
        val password: String,
        val isAdmin: Boolean,
        val agentId: Int?,
        val mobilePhone: String,
        val roleId: Int,
        val isStop: Boolean
) {
    companion object {
        @Throws(JSONException::class)
        fun createUserFromJson(jsonObject: JSONObject): User {
            val userId = jsonObject.getString("userId")
            val userName = jsonObject.getString("userName")
            val password = jsonObject.getString("password")
            val isAdmin = jsonObject.getBoolean("isAdmin")
            // getInt fails on a JSON null, so the value is first compared with JSONObject.NULL and
            // mapped to a Kotlin null; a missing key still throws from get.
            val agentId = if (jsonObject.get("agentId") == JSONObject.NULL) null else jsonObject.getInt("agentId")
            val mobilePhone = jsonObject.getString("mobilePhone")
            val roleId = jsonObject.getInt("roleId")
            val isStop = jsonObject.getBoolean("isStop")
            return User(userId, userName, password, isAdmin, agentId, mobilePhone, roleId, isStop)
        }
    }
}
