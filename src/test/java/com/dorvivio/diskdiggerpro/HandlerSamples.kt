package com.dorvivio.diskdiggerpro

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// The smallest files each file-type handler accepts, built as the handlers read them.

private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

/** An ISO media box: 32-bit size, type, body; when large, size 1, type, 64-bit size, body. */
fun box(type: String, body: ByteArray = ByteArray(24), large: Boolean = false): ByteArray =
    if (large) ByteBuffer.allocate(16 + body.size).putInt(1).put(type.toByteArray()).putLong(16L + body.size).put(body).array()
    else ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()

/** An ftyp box with the brand, followed by the named boxes. */
fun isoMedia(brand: String, vararg boxes: String): ByteArray =
    boxes.fold(box("ftyp", (brand + "\u0000\u0000\u0000\u0000isom").toByteArray())) { acc, t -> acc + box(t) }

/** A PNG made of IHDR, one IDAT and IEND chunks (CRCs are not checked). */
fun png(): ByteArray {
    fun chunk(type: String, data: ByteArray) =
        ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).array()
    return byteArrayOf(0x89.toByte()) + "PNG\r\n\u001a\n".toByteArray() +
        chunk("IHDR", ByteArray(13)) + chunk("IDAT", ByteArray(40)) + chunk("IEND", ByteArray(0))
}

/** A GIF89a with a two-colour palette, a comment, a graphic control extension and one image. */
fun gif(): ByteArray = "GIF89a".toByteArray() + bytes(
    2, 0, 2, 0, 0x80, 0, 0, 0, 0, 0, 255, 255, 255,
    0x21, 0xFE, 5) + "hello".toByteArray() + bytes(0,
    0x21, 0xF9, 4, 0, 0, 0, 0, 0,
    0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 0x44, 0x01, 0,
    0x3B)

fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/** An ID3 frame of encoding byte and data: four-char id, 32-bit size, flags; or (version 2.2) three-char id, 24-bit size. */
fun id3Frame(id: String, encoding: Int, data: ByteArray): ByteArray {
    val size = ByteBuffer.allocate(4).putInt(1 + data.size).array()
    return id.toByteArray() + (if (id.length == 3) size.copyOfRange(1, 4) else size + bytes(0, 0)) + bytes(encoding) + data
}

/** An ID3 tag (version 2.3 with title and artist unless given), followed by the given number of 417-byte MPEG frames. */
fun mp3(frames: Int, version: Int = 3,
        tag: ByteArray = id3Frame("TIT2", 0, "Song".toByteArray()) + id3Frame("TPE1", 0, "Band".toByteArray())): ByteArray {
    val head = "ID3".toByteArray() + bytes(version, 0, 0, 0, 0, tag.size shr 7, tag.size and 127)
    val audio = ByteArray(417 * frames)
    for (i in 0 until frames) audio.apply { this[i * 417] = -1; this[i * 417 + 1] = 0xFB.toByte(); this[i * 417 + 2] = 0x90.toByte() }
    return head + tag + audio
}

/** One Ogg page: header with the flags, one segment of the body. */
fun oggPage(flags: Int, body: ByteArray): ByteArray =
    "OggS".toByteArray() + bytes(0, flags) + ByteArray(20) + bytes(1, body.size) + body

/** A Vorbis comment packet holding TITLE=title. */
fun vorbisComment(title: String): ByteArray {
    val line = "TITLE=$title".toByteArray()
    return bytes(3) + "vorbis".toByteArray() + le(12 + line.size).putInt(0).putInt(1).putInt(line.size).put(line).array()
}

/**
 * A TIFF with one IFD: a 4x2 strip, a DateTime, optionally a Make and a DNGVersion tag. Its size is
 * the end of the strip.
 */
fun tiff(bigEndian: Boolean, date: String, make: String? = null, dng: Boolean = false): ByteArray {
    val texts = listOfNotNull(make?.let { 0x10F to it }, 0x132 to date).map { it.first to (it.second + "\u0000").toByteArray() }
    val count = 4 + texts.size + (if (dng) 1 else 0)
    var data = 8 + 2 + 12 * count + 4
    val strip = data + texts.sumOf { it.second.size }
    val b = ByteBuffer.allocate(strip + 8).order(if (bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
    b.put((if (bigEndian) "MM" else "II").toByteArray()).putShort(42).putInt(8).putShort(count.toShort())
    fun entry(tag: Int, type: Int, n: Int) = b.putShort(tag.toShort()).putShort(type.toShort()).putInt(n)
    entry(0x100, 3, 1).putShort(4).putShort(0)
    entry(0x101, 3, 1).putShort(2).putShort(0)
    for ((tag, text) in texts.filter { it.first < 0x111 }) entry(tag, 2, text.size).putInt(data).also { data += text.size }
    entry(0x111, 4, 1).putInt(strip)
    entry(0x117, 4, 1).putInt(8)
    for ((tag, text) in texts.filter { it.first > 0x117 }) entry(tag, 2, text.size).putInt(data).also { data += text.size }
    if (dng) entry(0xC612, 1, 4).put(bytes(1, 4, 0, 0))
    b.putInt(0)
    texts.forEach { b.put(it.second) }
    return b.array()
}

/** A PDF whose text holds a /Title and ends with %%EOF, padded to about the given size. */
fun pdf(size: Int): ByteArray {
    val head = "%PDF-1.4\n1 0 obj\n<< /Title(Report) >>\nendobj\n"
    val tail = "%%EOF\r\n"
    return (head + " ".repeat(size - head.length - tail.length) + tail).toByteArray()
}

/** A linearized PDF whose dictionary gives its length with /L. */
fun linearizedPdf(length: Int): ByteArray =
    "%PDF-1.5\n1 0 obj\n<< /Linearized 1/L $length/O 3 >>\nendobj\n".toByteArray().copyOf(length)

/** A zip of text entries as java.util.zip writes them (deflated, with data descriptors); stored when asked. */
fun zip(vararg entries: Pair<String, String>, stored: Boolean = false): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, text) in entries) {
            val data = text.toByteArray()
            val entry = ZipEntry(name)
            if (stored) {
                entry.method = ZipEntry.STORED
                entry.size = data.size.toLong()
                entry.crc = CRC32().apply { update(data) }.value
            }
            zip.putNextEntry(entry)
            zip.write(data)
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** A RAR 4 archive: marker, main header, one file header with packed data, a comment subblock when given, end of archive. */
fun rar(packed: Int, comment: Int = 0): ByteArray {
    fun block(type: Int, name: String, packed: Int): ByteArray {
        val file = le(32 + name.length).putShort(0).put(type.toByte()).putShort(0x8000.toShort())
            .putShort((32 + name.length).toShort()).putInt(packed)
        file.position(26)
        file.putShort(name.length.toShort()).putInt(0).put(name.toByteArray())
        return file.array() + ByteArray(packed)
    }
    return "Rar!".toByteArray() + bytes(0x1A, 7, 0) + bytes(0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0) + block(0x74, "a.txt", packed) +
        (if (comment > 0) block(0x7A, "CMT", comment) else ByteArray(0)) + bytes(0xC4, 0x3D, 0x7B, 0, 0x40, 7, 0)
}

fun vcard(name: String) = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nTEL:+1 555 0100\r\nEND:VCARD\r\n".toByteArray()

/** An SQLite header with the stored page size and page count. */
fun sqliteHeader(pageSizeWord: Int, pages: Int): ByteArray =
    ByteBuffer.allocate(512).put("SQLite format 3\u0000".toByteArray()).putShort(pageSizeWord.toShort())
        .position(28).putInt(pages).array()

/** An OBML16 saved page of the given total size: its header stores the size less 7 in 24 bits. */
fun obml16(size: Int): ByteArray =
    ByteBuffer.allocate(size).put(bytes(2, 0xD3, 0x55, 0x10)).putInt((size - 7) shl 8 or 0xFF).array()
