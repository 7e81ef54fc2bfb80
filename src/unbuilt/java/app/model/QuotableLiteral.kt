/*
 * Holds any value as text together with a flag saying whether it prints quoted. Equality and
 * hashing look only at that flag and the text, so the optional descriptor never affects them.
 */
package app.model

import descriptors.Descriptor
import strings.StringEscaper

class QuotableLiteral(body: Any, private val quoted: Boolean, val descriptor: Descriptor? = null) :
    ValueBase() {
    override val content: String = body.toString()

    init {
        // Throws IllegalArgumentException when a descriptor is given that is not inline.
        require(descriptor == null || descriptor.isInline)
    }

    val isQuoted get() = quoted

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when (other) {
            null, !is QuotableLiteral -> false
            else -> when {
                isQuoted != other.isQuoted -> false
                content != other.content -> false
                else -> true
            }
        }
    }

    override fun hashCode(): Int {
        return isQuoted.hashCode() * 0x1F + content.hashCode()
    }

    override fun toString(): String {
        return if (isQuoted) StringBuilder().also { StringEscaper.appendQuoted(it, content) }.toString()
        else content
    }
}
