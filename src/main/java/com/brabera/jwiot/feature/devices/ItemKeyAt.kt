/*
 * Turns a list index into a key by applying key to the item there.
 */
package com.brabera.jwiot.feature.devices

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
