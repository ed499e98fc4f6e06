package netapp.daemons.sntp;

import java.io.PrintStream;

/**
 * RFC-1305 Message Packet.
 * Note: There's only one version because the subset of information
 * needed from RFC-1305 is trivial.
 */
public class SntpMessage {
    /**
     * Header length without keyIdentifier and messageDigest. Leap indicator, version and mode
     * share one byte; stratum, poll and precision take three bytes; three 4-byte words and four
     * 8-byte timestamps follow: 4 + 12 + 32 = 48.
     */
    public static final int MIN_LENGTH = 48;

    /*
     *     leapIndicator: byte
     *
     * Leap Indicator (LI).  This is a two-bit code warning of an
     * impending leap second to be inserted in the NTP timescale.  The
     * bits are set before 23:59 on the day of insertion and reset after
     * 00:00 on the following day.  This causes the number of seconds
     * (rollover interval) in the day of insertion to be increased or
     * decreased by one.  In the case of primary servers the bits are set
     * by operator intervention, while in the case of secondary servers
     * the bits are set by the protocol.
     *
     *     Value   Meaning
     *     -----   --------
     *     0       no warning
     *     1       last minute has 61 seconds
     *     2       last minute has 59 seconds)
     *     3       alarm condition (clock not synchronized)
     */
    public byte leapIndicator;
    /**
     * These values index LI_STRING, so the constants and the array order must stay in step.
     */
    public static final byte LI_NO_WARNING = 0;
    public static final byte LI_LAST_MIN_HAS_61 = 1;
    public static final byte LI_LAST_MIN_HAS_59 = 2;
    public static final byte LI_ALARM = 3;

    public static final String[] LI_STRING = {
	"NO_WARNING",
	"LAST_MIN_HAS_61",
	"LAST_MIN_HAS_59",
	"ALARM"
    };

    /**
     * version: byte
     *
     * NTP version number of the packet.
     */
    public byte version;
    public static final byte NTP_V1 = 0x01;
    public static final byte NTP_V2 = 0x02;
    public static final byte NTP_V3 = 0x03;
    public static final byte NTP_V4 = 0x04;

    /**
     * Entry 0 exists with no matching constant so that printEnum, with base 0, maps version n to
     * element n.
     */
    public static final String[] VERSION_STRING = {
	"NTP_V0",
	"NTP_V1",
	"NTP_V2",
	"NTP_V3",
	"NTP_V4",
    };

    /**
     * mode: byte
     *
     * Mode.  This is a byte indicating the mode of the sender.  The
     * values for this byte are specified by the NTP specification.
     *
     *	 Value	Meaning
     * 	 -----	--------
     * 	 0	reserved
     * 	 1	symmetric active
     * 	 2	symmetric passive
     * 	 3	client
     * 	 4	server
     * 	 5	broadcast
     * 	 6	reserved for NTP control message
     * 	 7	reserved for private use
     */
    public byte mode;
    public static final byte MODE_RESERVED = 0;
    public static final byte MODE_SYMMETRIC_ACTIVE = 1;
    public static final byte MODE_SYMMETRIC_PASSIVE = 2;
    public static final byte MODE_CLIENT = 3;
    public static final byte MODE_SERVER = 4;
    public static final byte MODE_BROADCAST = 5;
    public static final byte MODE_RESERVED_NTP = 6;
    public static final byte MODE_RESERVED_PRIVATE = 7;

    /**
     * Indexed directly by mode value, so the order must match MODE_RESERVED through
     * MODE_RESERVED_PRIVATE.
     */
    public static final String[] MODE_STRING = {
	"RESERVED",
	"SYMMETRIC_ACTIVE",
	"SYMMETRIC_PASSIVE",
	"CLIENT",
	"SERVER",
	"BROADCAST",
	"RESERVED_NTP",
	"RESERVED_PRIVATE"
    };

    /**
     * stratum
     *
     *	 Value	Meaning
     *	 -----	--------
     * 	 0	unspecified
     * 	 1	primary reference (e.g., radio-clock)
     * 	 2	secondary reference (via NTP or SNTP)
     * 	 ....
     * 	 15	unsynchronized
     * 	 16-255	reserved
     */
    public byte stratum;
    /**
     * 0xF is 15, the unsynchronized value in the table above.
     */
    public static final byte STRATUM_DEFAULT = 0xF;

    /**
     * poll: byte
     *
     * Poll Exponent.  This is an eight bit signed integer indicating the
     * maximum interval between successive messages, in seconds to the
     * nearest power of two.  The values that can appear in this field
     * presently range from 4 (16 s) to 14 (16384 s); however, most
     * applications use only the sub-range 6 (64 s) to 10 (1024 s).
     */
    public byte poll;

    /**
     * precision: byte
     *
     * Precision.  This is an eight bit signed integer indicating the
     * precision of the local clock, in seconds to the nearest power of
     * two.  The values that normally appear in this field range from -6
     * for mains-frequency clocks to -18 for microsecond clocks found in
     * some minicomputers.
     */
    public byte precision;

    /**
     * rootDelay: int
     *
     * Root Delay.  This is a 32-bit signed fixed-point number indicating
     * the total roundtrip delay to the primary reference source, in
     * seconds.  Note that this variable can take on both positive and
     * negative values, depending on the relative time and frequency
     * offsets.  The values that normally appear in this field range from
     * positive values of a few milliseconds to negative values of tens
     * of milliseconds on LANs and positive values of several
     * hundreds of milliseconds to negative values of
     * several seconds on international
     * paths.
     */
    public int rootDelay;

    /**
     * rootDispersion: int
     *
     * Root Dispersion.  This is a 32-bit signed fixed-point number
     * indicating the nominal error relative to the primary reference
     * source, in seconds.  The values that normally appear in this field
     * range from 0 to several hundred milliseconds on LANs and from a
     * few hundred milliseconds to several seconds on international
     * paths.
     */
    public int rootDispersion;

    /**
     * referenceId: int
     *
     * Reference Clock Identifier.  This is a 32-bit bitstring identifying
     * the particular reference source.
     */
    public int referenceId;

    /**
     * referenceTimestamp: long
     *
     * Reference Timestamp.  This is the time at which the local clock was
     * last set or corrected, in seconds since 1900.
     */
    public long referenceTimestamp;

    /**
     * originateTimestamp: long
     *
     * Originate Timestamp.  This is the local time at which the request
     * departed the client host, in seconds since 1900.
     */
    public long originateTimestamp;

    /**
     * receiveTimestamp: long
     *
     * Receive Timestamp.  This is the local time at which the request
     * arrived at the server host, in seconds since 1900.
     */
    public long receiveTimestamp;

    /**
     * transmitTimestamp: long
     *
     * Transmit Timestamp.  This is the local time at which the reply
     * departed the server host, in seconds since 1900.
     */
    public long transmitTimestamp;

    /**
     * keyIdentifier: int
     *
     * Key Identifier used for authentication.
     */
    public int keyIdentifier;

    /**
     * messageDigest: byte []
     *
     * Message Digest used for authentication; null when absent.
     */
    public byte messageDigest[];

    /**
     * Builds a client request: version 3, leap indicator ALARM, stratum 15 and every timestamp
     * zero. SntpClient.main sends one of these, and SntpClientInfo falls back to the local send
     * time when the reply's originate timestamp is zero.
     */
    public SntpMessage()
    {
	this.leapIndicator = LI_ALARM;
	this.version = NTP_V3;
	this.mode = MODE_CLIENT;
	this.stratum = STRATUM_DEFAULT;
	this.poll = 0;
	this.precision = 0;
	this.rootDelay = 0;
	this.rootDispersion = 0;
	this.referenceId = 0;
	this.referenceTimestamp = 0;
	this.originateTimestamp = 0;
	this.receiveTimestamp = 0;
	this.transmitTimestamp = 0;
	this.keyIdentifier = 0;
	// Null means the message carries no key identifier or digest.
	this.messageDigest = null;
    }

    /**
     * The messageDigest array is kept by reference, so later changes by the caller show through
     * this message.
     */
    public SntpMessage(byte leapIndicator,
		       byte version,
		       byte mode,
		       byte stratum,
		       byte poll,
		       byte precision,
		       int rootDelay,
		       int rootDispersion,
		       int referenceId,
		       long referenceTimestamp,
		       long originateTimestamp,
		       long receiveTimestamp,
		       long transmitTimestamp,
		       int keyIdentifier,
		       byte [] messageDigest)
    {
	this.leapIndicator = leapIndicator;
	this.version = version;
	this.mode = mode;
	this.stratum = stratum;
	this.poll = poll;
	this.precision = precision;
	this.rootDelay = rootDelay;
	this.rootDispersion = rootDispersion;
	this.referenceId = referenceId;
	this.referenceTimestamp = referenceTimestamp;
	this.originateTimestamp = originateTimestamp;
	this.receiveTimestamp = receiveTimestamp;
	this.transmitTimestamp = transmitTimestamp;
	this.keyIdentifier = keyIdentifier;
	this. messageDigest = messageDigest;
    }

    /**
     * Prints only a subset of fields. rootDelay, rootDispersion, keyIdentifier and messageDigest
     * are not shown.
     */
    public void print(PrintStream ps)
    {
	printEnum(ps, "leapIndicator", this.leapIndicator, LI_STRING, 0);
	printEnum(ps, "version", this.version, VERSION_STRING, 0);
	printEnum(ps, "mode", this.mode, MODE_STRING, 0);
	printByte(ps, "stratum", this.stratum);
	printByte(ps, "poll", this.poll);
	printInt(ps, "precision", this.precision);
	printInt(ps, "referenceId", this.referenceId);

	printTime(ps, "referenceTimestamp", referenceTimestamp);
	printTime(ps, "originateTimestamp", originateTimestamp);
	printTime(ps, "receiveTimestamp", receiveTimestamp);
	printTime(ps, "transmitTimestamp", transmitTimestamp);
    }

    /**
     * base is the value that names[0] describes. Values outside the table, including negative
     * bytes, print the raw number instead of throwing. For example, mode 9 prints "mode: ??? (9)".
     */
    public void printEnum(PrintStream ps, String s, int b,
	String [] names, int base)
    {
	if ((b >= base) && (b < names.length + base)) {
	    ps.println(s + ": " + names[b-base]);
	} else {
	    ps.println(s + ": ???" + " (" + b + ")");
	}
    }

    public void printByte(PrintStream ps, String s, byte b)
    {
	ps.println(s + ": " + b);
    }

    public void printInt(PrintStream ps, String s, int b)
    {
	ps.println(s + ": " + b);
    }

    /**
     * The unsigned shift keeps the seconds positive when bit 63 is set. The fraction is printed as
     * a raw integer, not as decimal digits: 0x0000000180000000 prints "1.2147483648".
     */
    public void printTime(PrintStream ps, String s, long time)
    {
	long top = time >>> 32;
	long bot = time & 0xFFFFFFFFL;

	ps.println(s + ": " + top + "." + bot);
	ps.println(s + ": " + time);
    }
}
