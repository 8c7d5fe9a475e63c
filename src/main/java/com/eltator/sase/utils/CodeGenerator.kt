/*
 * Builds random codes from uppercase letters and digits; generateCode joins a two-character random
 * prefix to the current epoch seconds broken into pairs.
 */
package com.eltator.sase.utils

class CodeGenerator {
    fun randomAlphanumeric(length: Int): String {
        return (1..length)
            .map { ALPHANUMERIC_LIST.random() }
            .joinToString("")
    }

    // Two random characters, then the epoch seconds split into dash-separated pairs.
    fun generateCode(): String {
        val currentSeconds: String = (System.currentTimeMillis() / 1000).toString()
        var ss = ""
        currentSeconds.toCharArray().forEachIndexed() { idx, i ->
            ss += i
            // A dash follows each odd index except the last, so "123456789" becomes
            // "12-34-56-78-9".
            if (idx % 2 != 0 && idx != currentSeconds.length - 1) {
                ss += "-"
            }
        }
        return randomAlphanumeric(2) + "-" + ss
    }

    companion object {
        private const val ALPHANUMERIC_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }
}
