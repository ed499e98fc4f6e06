package netapp.daemons.sntp;

/**
 * A utility class to convert time between Java millisecond
 * time and RFC-1305's 64 bit time format.
 */
public class SntpDate {
    /**
     * Seconds between 1900 (NTP epoch) and 1970 (Java epoch).
     * An NTP time keeps the seconds since 1900 in its upper 32 bits
     * and the fraction of a second in its lower 32 bits.
     */
    public static final long NTP_JAVA_DELTA = 2208988800L;

    /**
     * The seconds are masked to 32 unsigned bits, so a timestamp with bit 63 set does not
     * sign-extend into negative seconds.
     */
    public static long
    convertToDate(long time) {
	long secsSince1900 = (time >> 32) & 0x00000000FFFFFFFFL;
	long msSince1900 = convertToDateMsec( time & 0x00000000FFFFFFFFL);
	return (((secsSince1900 - NTP_JAVA_DELTA) * 1000) + msSince1900);
    }

    /**
     * msecs is at most 999, and 999 << 22 = 4190109696, which still fits in the low 32 bits.
     */
    public static long convertToNtpTime(long milliseconds) {
	long secs = (milliseconds / 1000);
	long msecs = (milliseconds % 1000);
	long ntpTime = secs + NTP_JAVA_DELTA;
	ntpTime = ntpTime << 32;
	ntpTime |= convertToNtpFraction(msecs);
	return (ntpTime);
    }

    public static long convertToDateMsec(long fraction) {
	// Approximates milliseconds as fraction / 2^22, clamped to 999
	long rv = fraction >> 22;
	// fraction >> 22 can reach 1023 for a 32-bit fraction, so the result is clamped to keep it
	// within one second.
	if (rv >= 1000)
	    rv = 999;
	return (rv);
    }

    public static long convertToNtpFraction(long msecs) {
	// Inverse of convertToDateMsec: msecs * 2^22
	return (msecs << 22);
    }
}
