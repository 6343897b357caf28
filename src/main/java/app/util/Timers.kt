/*
 * Builds one-shot timers measured by a pluggable clock that defaults to
 * SystemClock.elapsedRealtime. createTimer goes through TimerFactory to a CountdownTimer. Its
 * start creates a Countdown that records the start time, and its stop closes that Countdown to
 * record the end time. Expiry is judged only from those two recorded times, so a timer reports
 * expired only after stop and only if the recorded span reached the duration.
 */
package app.util

import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.TimeUnit

typealias Clock = (java.util.concurrent.TimeUnit) -> Long

object Timers {

    val defaultClock: Clock
        get() = ElapsedRealtimeClock.instance

    val factory = TimerFactory()

    @JvmStatic
    fun createTimer(duration: Long, unit: TimeUnit): Timer =
        factory.newTimer(
            duration,
            unit,
        )

    class TimerFactory {

        fun newTimerWithClock(
            duration: Long,
            durationTimeUnit: TimeUnit = TimeUnit.MILLISECONDS,
            clock: Clock = defaultClock,
        ): Timer =
            CountdownTimer(
                duration,
                durationTimeUnit,
                clock,
            )

        fun newCountdown(
            duration: Long,
            durationTimeUnit: TimeUnit,
            clock: Clock,
        ): Countdown =
            Countdown(
                duration,
                durationTimeUnit,
                clock,
            )

        fun newTimer(duration: Long, durationTimeUnit: TimeUnit): Timer =
            newTimerWithClock(duration, durationTimeUnit)
    }

    interface Timer {
        fun isExpired(): Boolean
        fun start()
        fun stop()
    }

    private class CountdownTimer(
        private val duration: Long,
        private val unit: TimeUnit,
        private val clock: Clock,
    ) : Timer {
        private var countdown: Countdown? = null

        /**
         * False before start, and false until stop, since an open Countdown never reports expired.
         */
        override fun isExpired(): Boolean = countdown?.isExpired == true

        override fun start() {
            // Starting while a countdown is open does nothing; after stop, a fresh countdown
            // restarts timing from now.
            if ((countdown == null) or (countdown?.isClosed == true)) {
                countdown = factory.newCountdown(duration, unit, clock)
            }
        }

        override fun stop() {
            countdown?.close()
        }
    }

    class Countdown(
        private val duration: Long, private val unit: TimeUnit,
        private val clock: Clock,
    ) : Closeable {

        private val startTime: Long

        @Volatile private var endTime = Long.MIN_VALUE

        val isClosed: Boolean
            get() = endTime != Long.MIN_VALUE

        val isExpired: Boolean
            get() {
                return if (endTime == Long.MIN_VALUE) {
                    false
                } else {
                    // With a duration of 2 seconds (2000 ms), a start at 1000 and a close at 3500
                    // give 2500, so the countdown is expired.
                    endTime - startTime >= unit.toMillis(duration)
                }
            }

        init {
            startTime = clock(TimeUnit.MILLISECONDS)
        }

        override fun close() {
            // Only the first close records an end time; Long.MIN_VALUE marks an open countdown.
            if (endTime == Long.MIN_VALUE) {
                endTime = clock(TimeUnit.MILLISECONDS)
            }
        }
    }

    private class ElapsedRealtimeClock : (TimeUnit) -> Long {

        companion object {
            val instance = ElapsedRealtimeClock()
        }

        fun elapsedTime(timeUnit: TimeUnit) =
            timeUnit.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)

        override fun invoke(timeUnit: TimeUnit): Long = elapsedTime(timeUnit)
    }
}
