package app.referrer

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValueCodecTest {
    @Test
    fun encodeIsBase64TwiceWithoutLineBreaksAndDecodeUndoesIt() {
        // Ten repeats make a long input, so an encoder that wrapped lines would insert breaks and
        // fail the equality.
        val value = "Картинка загружена ".repeat(10)
        val once = Base64.getEncoder().encodeToString(value.toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(once.toByteArray()), ValueCodec.encode(value))
        assertEquals(value, ValueCodec.decode(ValueCodec.encode(value)))
    }

    @Test(expected = IllegalArgumentException::class)
    fun decodeOfInputThatIsNotBase64Throws() {
        // The space and '!' are outside the Base64 alphabet, and decode must throw rather than
        // return bytes.
        ValueCodec.decode("not base64!")
    }
}
