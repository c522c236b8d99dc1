/*
 * Key function that ignores its item and always returns null.
 */
package com.brabera.jwiot.feature.devices

object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
