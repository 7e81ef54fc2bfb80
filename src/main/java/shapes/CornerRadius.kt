/*
 * An optional corner radius; unset means square corners.
 */
package shapes

class CornerRadius(private val value: Number? = null) {
    fun isSet(): Boolean = value != null

    @Suppress("UNCHECKED_CAST")
    fun <T> valueAt(default: T): T = (value ?: default) as T
}
