/*
 * Assembles chunked base64 strings, with one in-flight Transfer per id kept in a map guarded by a
 * single lock. append checks its arguments without the lock. Under the lock it prunes idle
 * entries, finds or opens the entry, checks order and size, and appends. The final chunk removes
 * the entry and returns the joined text. Callers must send index 0 first and then each following
 * index once, in order.
 */
package com.brasabex.app

import android.os.SystemClock

/**
 * Collects a chunked base64 transfer. The sender splits a base64 string into ordered pieces
 * (each ≤ MAX_CHUNK_CHARS); the app assembles them per transfer id.
 *
 * In-flight transfers are bounded, idle transfers expire and the assembled size is capped, so
 * abandoned or oversized transfers cannot grow memory without limit.
 */
class BlobTransfers {

    private companion object {
        // Upper bound on the assembled base64 string of one transfer.
        const val MAX_B64_CHARS = 160_000_000

        // Max in-flight transfers; a new id beyond this is rejected.
        const val MAX_TRANSFERS = 4

        // Transfers idle longer than this are dropped.
        const val TRANSFER_IDLE_MS = 60_000L

        // Max length of a transfer id.
        const val MAX_NAME_CHARS = 256

        // Max length of a single chunk.
        const val MAX_CHUNK_CHARS = 256 * 1024

        const val TAG = "BrasabexApp"
    }

    /**
     * received holds the next index expected; lastAtMs is refreshed on every accepted chunk and
     * drives idle pruning.
     */
    class Transfer(var lastAtMs: Long) {
        var received = 0
        val buffer = StringBuilder()
    }

    private val lock = Any()

    private val transfers = HashMap<String, Transfer>()

    /**
     * Append one chunk to the transfer [id]. Chunks must arrive in order. Returns the complete
     * assembled base64 string once the final chunk lands, null while still collecting, and
     * null on any rejection (empty, missing or overlong id, out-of-range index, missing or
     * oversized chunk, too many concurrent transfers, out-of-order index, or the size cap).
     * An out-of-order or oversized transfer is discarded. [nowMs] defaults to
     * SystemClock.elapsedRealtime().
     */
    fun append(
        id: String?,
        index: Int,
        total: Int,
        data: String?,
        nowMs: Long = SystemClock.elapsedRealtime(),
    ): String? {
        if (id.isNullOrEmpty() || id.length > MAX_NAME_CHARS) return null
        // For total 3, only indexes 0, 1 and 2 pass; total is not stored, so each call's own value
        // decides which chunk is final.
        if (total < 1 || index !in 0 until total || data == null) return null
        if (data.length > MAX_CHUNK_CHARS) return null
        synchronized(lock) {
            // Drop idle transfers; an id that timed out starts over.
            transfers.values.removeAll { nowMs - it.lastAtMs > TRANSFER_IDLE_MS }
            var t = transfers[id]
            if (t == null) {
                // A chunk other than the first for an unknown or expired id returns null and
                // leaves the map unchanged.
                if (index != 0) return null
                if (transfers.size >= MAX_TRANSFERS) return reject("too many concurrent transfers")
                t = Transfer(nowMs).also { transfers[id] = it }
            } else if (index != t.received) {
                transfers.remove(id)
                return reject("out-of-order chunk")
            }
            // Checked before appending, so a buffer never exceeds MAX_B64_CHARS.
            if (t.buffer.length + data.length > MAX_B64_CHARS) {
                transfers.remove(id)
                return reject("size cap reached")
            }
            t.buffer.append(data)
            t.received = index + 1
            t.lastAtMs = nowMs
            if (index != total - 1) return null
            // Removing the entry lets the same id begin a new transfer.
            transfers.remove(id)
            return t.buffer.toString()
        }
    }

    private fun reject(reason: String): String? {
        return null
    }
}
