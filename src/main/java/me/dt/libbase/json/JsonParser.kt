/*
 * One shared Gson instance serves every call; parse only forwards to fromJson, which gives null
 * for null input.
 */
package me.dt.libbase.json

import com.google.gson.Gson

/**
 * Gson behind the app's JSON calls.
 */
object JsonParser {
    private val gson = Gson()

    @JvmStatic
    fun toJson(any: Any?): String = gson.toJson(any)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    @JvmStatic
    fun <T> parse(json: String?, clazz: Class<T>): T? = fromJson(json, clazz)
}
