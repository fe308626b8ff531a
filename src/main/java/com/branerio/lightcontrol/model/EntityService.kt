/*
 * Copies entity fields to and from org.json objects by reflection, matching each declared field by
 * name; a failure on any one field is ignored.
 */
package com.branerio.lightcontrol.model

import java.lang.reflect.Field

import org.json.JSONObject

class EntityService {
    companion object {

        /**
         * json格式转泛型实体类
         */
        private inline fun <reified T> jsonToEntity(jsonObject: JSONObject): T {
            val output : T = T::class.java.newInstance()
            for (fieldAttr: Field in T::class.java.declaredFields) {
                fieldAttr.isAccessible = true
                // A missing key or a value of the wrong type throws, leaving that field at its
                // constructor default.
                try {
                    jsonObject[fieldAttr.name].apply {
                        // JSON null arrives as the JSONObject.NULL sentinel, so it becomes a real
                        // null.
                        if (this == JSONObject.NULL) {
                            fieldAttr.set(output, null)
                        } else {
                            fieldAttr.set(output, this)
                        }
                    }
                } catch (e: Exception) {
                }
            }
            return output
        }

        /**
         * 泛型实体转json格式
         */
        private inline fun <reified T> entityToJson(entity: T): JSONObject {
            val json = JSONObject()
            for (fieldAttr: Field in T::class.java.declaredFields) {
                fieldAttr.isAccessible = true
                try {
                    // A null field value makes put remove the key, so nulls are left out of the
                    // JSON.
                    json.put(fieldAttr.name,fieldAttr.get(entity))
                } catch (e: Exception) {
                }
            }
            return json
        }
    }
}
