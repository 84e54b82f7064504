/*
 * Stand-in for the ad server's media CDN: the ad's audio (a plain sine tone, WAV) and its images
 * (a solid colour, PNG) are made in code instead of being fetched.
 */
package io.oblatec.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

internal object StandInMedia {
    private const val SAMPLE_RATE = 8000

    /** 16-bit mono PCM WAV of a 440 Hz tone lasting [durationMs]. */
    fun wav(durationMs: Long): ByteArray {
        val samples = (SAMPLE_RATE * durationMs / 1000).toInt()
        val data = samples * 2
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(data)
        for (i in 0 until samples) {
            buffer.putShort((sin(2 * PI * 440 * i / SAMPLE_RATE) * 8000).toInt().toShort())
        }
        return buffer.array()
    }

    /** PNG of [width] x [height] in one colour picked from [id]. */
    fun png(id: String, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((id.hashCode() and 0xff) / 255f, 0.6f, 0.8f)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
