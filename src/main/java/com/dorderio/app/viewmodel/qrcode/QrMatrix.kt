package com.dorderio.app.viewmodel.qrcode

/**
 * A QR code (ISO 18004) of [text] in byte mode at error-correction level M, versions 1-10 (up to
 * 213 bytes of UTF-8): [modules] holds the dark modules, row by row. The mask is the one with the
 * lowest penalty. Returns null from [encode] when the text does not fit.
 */
class QrMatrix private constructor(val size: Int, val modules: Array<BooleanArray>) {

    operator fun get(row: Int, col: Int) = modules[row][col]

    /** The code as SVG: one unit per module, with a quiet zone of four modules. */
    fun toSvg(): String = buildString {
        val n = size + 8
        append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $n $n\" shape-rendering=\"crispEdges\"><rect width=\"$n\" height=\"$n\" fill=\"#fff\"/><path fill=\"#000\" d=\"")
        for (r in 0 until size) for (c in 0 until size) if (modules[r][c]) append("M${c + 4} ${r + 4}h1v1h-1z")
        append("\"/></svg>")
    }

    companion object {
        // Level M: EC codewords per block and the (count, data codewords) groups of blocks, by version.
        private val EC = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
        private val BLOCKS = arrayOf(
            intArrayOf(1, 16), intArrayOf(1, 28), intArrayOf(1, 44), intArrayOf(2, 32), intArrayOf(2, 43),
            intArrayOf(4, 27), intArrayOf(4, 31), intArrayOf(2, 38, 2, 39), intArrayOf(3, 36, 2, 37), intArrayOf(4, 43, 1, 44)
        )
        private val ALIGN = arrayOf(intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26), intArrayOf(6, 30),
            intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42), intArrayOf(6, 26, 46), intArrayOf(6, 28, 50))

        private fun dataCapacity(v: Int) = BLOCKS[v - 1].let { b -> (b.indices step 2).sumOf { b[it] * b[it + 1] } }

        fun encode(text: String): QrMatrix? {
            val bytes = text.toByteArray(Charsets.UTF_8)
            val version = (1..10).firstOrNull { v -> 4 + (if (v < 10) 8 else 16) + bytes.size * 8 <= dataCapacity(v) * 8 } ?: return null
            return build(version, codewords(version, bytes))
        }

        private fun codewords(v: Int, bytes: ByteArray): IntArray {
            val capacity = dataCapacity(v)
            val bits = ArrayList<Boolean>()
            fun put(value: Int, count: Int) { for (i in count - 1 downTo 0) bits += (value ushr i) and 1 == 1 }
            put(4, 4)
            put(bytes.size, if (v < 10) 8 else 16)
            bytes.forEach { put(it.toInt() and 0xFF, 8) }
            put(0, minOf(4, capacity * 8 - bits.size))
            while (bits.size % 8 != 0) bits += false
            val data = IntArray(capacity)
            for (i in 0 until bits.size / 8) data[i] = (0 until 8).fold(0) { acc, b -> (acc shl 1) or (if (bits[i * 8 + b]) 1 else 0) }
            for (i in bits.size / 8 until capacity) data[i] = if ((i - bits.size / 8) % 2 == 0) 0xEC else 0x11

            val groups = BLOCKS[v - 1]
            val blocks = ArrayList<IntArray>()
            var offset = 0
            for (g in groups.indices step 2) repeat(groups[g]) { blocks += data.copyOfRange(offset, offset + groups[g + 1]); offset += groups[g + 1] }
            val divisor = divisor(EC[v - 1])
            val ecc = blocks.map { remainder(it, divisor) }
            val out = ArrayList<Int>()
            for (i in 0 until blocks.maxOf { it.size }) blocks.forEach { if (i < it.size) out += it[i] }
            for (i in 0 until EC[v - 1]) ecc.forEach { out += it[i] }
            return out.toIntArray()
        }

        private fun mul(x: Int, y: Int): Int {
            var z = 0
            for (i in 7 downTo 0) {
                z = (z shl 1) xor ((z ushr 7) * 0x11D)
                z = z xor (((y ushr i) and 1) * x)
            }
            return z
        }

        private fun divisor(degree: Int): IntArray {
            val result = IntArray(degree).also { it[degree - 1] = 1 }
            var root = 1
            repeat(degree) {
                for (j in 0 until degree) {
                    result[j] = mul(result[j], root)
                    if (j + 1 < degree) result[j] = result[j] xor result[j + 1]
                }
                root = mul(root, 2)
            }
            return result
        }

        private fun remainder(data: IntArray, divisor: IntArray): IntArray {
            val result = IntArray(divisor.size)
            for (b in data) {
                val factor = b xor result[0]
                System.arraycopy(result, 1, result, 0, result.size - 1)
                result[result.size - 1] = 0
                for (i in result.indices) result[i] = result[i] xor mul(divisor[i], factor)
            }
            return result
        }

        private fun build(v: Int, codewords: IntArray): QrMatrix {
            val size = v * 4 + 17
            val dark = Array(size) { BooleanArray(size) }
            val function = Array(size) { BooleanArray(size) }
            fun set(r: Int, c: Int, on: Boolean) { dark[r][c] = on; function[r][c] = true }

            for (i in 0 until size) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0) }
            for ((fr, fc) in listOf(3 to 3, 3 to size - 4, size - 4 to 3))
                for (dr in -4..4) for (dc in -4..4) {
                    val r = fr + dr; val c = fc + dc
                    if (r in 0 until size && c in 0 until size) maxOf(Math.abs(dr), Math.abs(dc)).let { d -> set(r, c, d != 2 && d != 4) }
                }
            val align = ALIGN[v - 1]
            for (ar in align) for (ac in align) {
                if ((ar == 6 && ac == 6) || (ar == 6 && ac == align.last()) || (ar == align.last() && ac == 6)) continue
                for (dr in -2..2) for (dc in -2..2) set(ar + dr, ac + dc, maxOf(Math.abs(dr), Math.abs(dc)) != 1)
            }
            drawFormat(dark, function, 0)
            if (v >= 7) {
                var rem = v
                repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
                val bits = (v shl 12) or rem
                for (i in 0 until 18) {
                    val on = (bits ushr i) and 1 == 1
                    val a = size - 11 + i % 3; val b = i / 3
                    set(b, a, on); set(a, b, on)
                }
            }

            var i = 0
            var right = size - 1
            while (right >= 1) {
                if (right == 6) right = 5
                for (vert in 0 until size) for (j in 0..1) {
                    val c = right - j
                    val r = if ((right + 1) and 2 == 0) size - 1 - vert else vert
                    if (!function[r][c] && i < codewords.size * 8) {
                        dark[r][c] = (codewords[i ushr 3] ushr (7 - (i and 7))) and 1 == 1
                        i++
                    }
                }
                right -= 2
            }

            val best = (0 until 8).minBy { mask ->
                val copy = Array(size) { dark[it].clone() }
                applyMask(copy, function, mask)
                drawFormat(copy, function, mask)
                penalty(copy)
            }
            applyMask(dark, function, best)
            drawFormat(dark, function, best)
            return QrMatrix(size, dark)
        }

        private fun drawFormat(dark: Array<BooleanArray>, function: Array<BooleanArray>, mask: Int) {
            val size = dark.size
            val data = mask // level M's bits are 00
            var rem = data
            repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
            val bits = ((data shl 10) or rem) xor 0x5412
            fun bit(i: Int) = (bits ushr i) and 1 == 1
            fun set(r: Int, c: Int, on: Boolean) { dark[r][c] = on; function[r][c] = true }
            for (i in 0..5) set(i, 8, bit(i))
            set(7, 8, bit(6)); set(8, 8, bit(7)); set(8, 7, bit(8))
            for (i in 9..14) set(8, 14 - i, bit(i))
            for (i in 0..7) set(8, size - 1 - i, bit(i))
            for (i in 8..14) set(size - 15 + i, 8, bit(i))
            set(size - 8, 8, true)
        }

        private fun applyMask(dark: Array<BooleanArray>, function: Array<BooleanArray>, mask: Int) {
            for (r in dark.indices) for (c in dark.indices) {
                if (function[r][c]) continue
                val flip = when (mask) {
                    0 -> (r + c) % 2 == 0
                    1 -> r % 2 == 0
                    2 -> c % 3 == 0
                    3 -> (r + c) % 3 == 0
                    4 -> (c / 3 + r / 2) % 2 == 0
                    5 -> r * c % 2 + r * c % 3 == 0
                    6 -> (r * c % 2 + r * c % 3) % 2 == 0
                    else -> ((r + c) % 2 + r * c % 3) % 2 == 0
                }
                if (flip) dark[r][c] = !dark[r][c]
            }
        }

        /** Runs of five or more, 2x2 blocks and an unbalanced share of dark modules cost points. */
        private fun penalty(dark: Array<BooleanArray>): Int {
            val size = dark.size
            var points = 0
            for (line in 0 until size) for (byRow in listOf(true, false)) {
                var run = 1
                for (k in 1 until size) {
                    val same = if (byRow) dark[line][k] == dark[line][k - 1] else dark[k][line] == dark[k - 1][line]
                    if (same) run++ else { if (run >= 5) points += run - 2; run = 1 }
                }
                if (run >= 5) points += run - 2
            }
            for (r in 0 until size - 1) for (c in 0 until size - 1)
                if (dark[r][c] == dark[r][c + 1] && dark[r][c] == dark[r + 1][c] && dark[r][c] == dark[r + 1][c + 1]) points += 3
            val darkCount = dark.sumOf { row -> row.count { it } }
            points += Math.abs(darkCount * 20 - size * size * 10) / (size * size) * 10
            return points
        }
    }
}
