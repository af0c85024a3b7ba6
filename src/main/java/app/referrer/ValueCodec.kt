/*
 * Applies Base64 with UTF-8 text and no line wrapping twice to encode, and reverses both passes to
 * decode.
 */
package app.referrer

import android.util.Base64

class ValueCodec {
    companion object {
        private fun decodeBase64(s: String): String = Base64.decode(s, Base64.NO_WRAP).toString(Charsets.UTF_8)
        private fun encodeBase64(s: String): String = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        fun encode(string: String): String = encodeBase64(encodeBase64(string))
        fun decode(value: String): String = decodeBase64(decodeBase64(value))
    }
}
