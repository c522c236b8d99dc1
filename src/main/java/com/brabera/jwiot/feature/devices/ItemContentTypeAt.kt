/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package com.brabera.jwiot.feature.devices

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
