package work.constraints

import androidx.work.Logger
import androidx.work.impl.utils.futures.c_2
import androidx.work.m_2

/**
 * The tag carries the library's log prefix, so these log lines group with its other output.
 */
val tag: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Both checks delegate to private matchers, each passing a different m_2.a_2 value to the future's
 * o.
 */
fun isConnectedConstraintMet(future: c_2<m_2.a_2>): Boolean {
    return matchesConnected(future)
}

fun isNotRoamingConstraintMet(future: c_2<m_2.a_2>): Boolean {
    return matchesNotRoaming(future)
}

private fun matchesConnected(future: c_2<m_2.a_2>): Boolean {
    return future.o(m_2.a_2.a())
}

private fun matchesNotRoaming(future: c_2<m_2.a_2>): Boolean {
    return future.o(m_2.a_2.b())
}
