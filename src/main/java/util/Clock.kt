/*
 * Current wall-clock time in milliseconds, used for events, screens and ticks.
 */
package util

object Clock {
    fun now() = System.currentTimeMillis()
}
