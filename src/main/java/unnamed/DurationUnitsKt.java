/*
 * Builds packed duration values: the amount is shifted left one bit, and the low bit marks the
 * unit, 1 for milliseconds and 0 for nanoseconds, before DurationValue.of wraps it. The converters
 * pick whichever form fits.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.time.DurationUnit;

public abstract class DurationUnitsKt {
    public static final long rawMillisDuration(long value, int unitFlag) {
        return encodeRawMillis(value, unitFlag);
    }

    public static final long durationOfMillis(long value) {
        return encodeMillis(value);
    }

    public static final long millisAsNanos(long value) {
        return millisToNanos(value);
    }

    public static final long encodeRawMillis(long value, int unitFlag) {
        return DurationValue.of((value << 1) + unitFlag);
    }

    public static final long encodeMillis(long value) {
        return DurationValue.of(value << 1 | 1);
    }

    public static final long encodeNanos(long value) {
        return DurationValue.of(value << 1 | 0);
    }

    public static final long millisToNanos(long value) {
        return value * 1_000_000;
    }

    public static final long durationOfInt(int value, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        // Any int in a unit up to seconds fits as nanoseconds: the largest int count of seconds is
        // about 2.1e18 ns. Larger units go through durationOfLong's range check.
        if (durationUnit.compareTo(DurationUnit.SECONDS) <= 0) {
            return DurationUnitsKt.encodeNanos(DurationConverter.convertUnchecked((long)value, durationUnit, DurationUnit.NANOSECONDS));
        }
        return DurationUnitsKt.durationOfLong(value, durationUnit);
    }

    public static final long durationOfLong(long value, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        // The bound of the nanosecond form, expressed in the caller's unit; a value inside it
        // keeps nanosecond precision.
        long maxInUnit = DurationConverter.convertUnchecked(4611686018426999999L, DurationUnit.NANOSECONDS, durationUnit);
        if (-maxInUnit <= value && value <= maxInUnit) {
            return DurationUnitsKt.encodeNanos(DurationConverter.convertUnchecked(value, durationUnit, DurationUnit.NANOSECONDS));
        }
        // Out of the nanosecond range: stored as milliseconds, clamped to the representable range.
        long millis = RangeUtils.coerceIn(DurationConverter.convert(value, durationUnit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L);
        // The clamp bound is 2^62 - 1, so shifting left and setting the low bit still fits in a
        // long.
        return DurationUnitsKt.encodeMillis(millis);
    }

}
