/*
 * Checks whether a JSON object's "AgentId" entry is an explicit JSON null and logs it; a missing
 * key is caught and printed instead.
 */
package com.branerio.lightcontrol.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaTest {
    public static  void readUser(JSONObject jsonObject){
            try {
                Object agentId = jsonObject.get("AgentId");
                // Identity comparison works because org.json represents every explicit null with
                // the single JSONObject.NULL sentinel.
                if (agentId == JSONObject.NULL){
                    Log.e("类型","null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
}
