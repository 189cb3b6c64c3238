package g0

import backgrounddownloader.Chunk

/** Orders chunks by the start of their byte range. */
class ChunkComparator(kind: Int) : Comparator<Chunk> {
    override fun compare(a: Chunk, b: Chunk): Int = a.fromByte.compareTo(b.fromByte)
}
