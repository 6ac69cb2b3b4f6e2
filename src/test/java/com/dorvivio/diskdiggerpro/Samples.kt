package com.dorvivio.diskdiggerpro

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/** A real JPEG of the given size, with an Exif DateTime and camera Model when given. */
fun jpeg(width: Int = 64, height: Int = 48, date: String? = null, model: String? = null): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(200, 60, 30))
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    val plain = out.toByteArray()
    val entries = listOfNotNull(model?.let { 0x0110 to it }, date?.let { 0x0132 to it })
    if (entries.isEmpty()) return plain
    // Exif APP1 segment: a big-endian TIFF header and one IFD of ASCII tags.
    val values = entries.map { (it.second + "\u0000").toByteArray() }
    val tiff = ByteBuffer.allocate(8 + 2 + 12 * entries.size + 4 + values.sumOf { it.size })
    tiff.put("MM".toByteArray()).putShort(42).putInt(8).putShort(entries.size.toShort())
    var valueOffset = 8 + 2 + 12 * entries.size + 4
    for ((i, entry) in entries.withIndex()) {
        tiff.putShort(entry.first.toShort()).putShort(2).putInt(values[i].size).putInt(valueOffset)
        valueOffset += values[i].size
    }
    tiff.putInt(0)
    values.forEach { tiff.put(it) }
    val payload = "Exif\u0000\u0000".toByteArray() + tiff.array()
    val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload
    return plain.copyOfRange(0, 2) + app1 + plain.copyOfRange(2, plain.size)
}

/** A WAV file holding the given number of bytes of 8-bit mono samples. */
fun wav(dataBytes: Int = 4000): ByteArray {
    val b = ByteBuffer.allocate(44 + dataBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVEfmt ".toByteArray())
    b.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
    b.put("data".toByteArray()).putInt(dataBytes)
    for (i in 0 until dataBytes) b.put((128 + 100 * Math.sin(i / 4.0)).toInt().toByte())
    return b.array()
}

/** A disk image of the given size filled with 0xAA, with each file written at its offset. */
fun diskImage(file: File, size: Long, plants: Map<Long, ByteArray>): File {
    RandomAccessFile(file, "rw").use { raf ->
        val fill = ByteArray(65536) { 0xAA.toByte() }
        var pos = 0L
        while (pos < size) {
            val n = minOf(fill.size.toLong(), size - pos).toInt()
            raf.write(fill, 0, n)
            pos += n
        }
        for ((offset, bytes) in plants) {
            raf.seek(offset)
            raf.write(bytes)
        }
    }
    return file
}
