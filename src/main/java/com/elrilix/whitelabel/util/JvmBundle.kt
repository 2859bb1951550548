package com.elrilix.whitelabel.util

import java.io.Serializable

/**
 * Plain-JVM arguments of a view model, kept by its controller so that the view model can be
 * created again from them.
 */
class JvmBundle : Serializable {

    private val values = HashMap<String, Any?>()

    fun put(key: String, value: Any?): JvmBundle {
        values[key] = value
        return this
    }

    fun get(key: String): Any? = values[key]

    fun long(key: String): Long? = values[key] as Long?

    fun boolean(key: String): Boolean? = values[key] as Boolean?

    fun boolean(key: String, default: Boolean): Boolean = boolean(key) ?: default
}
