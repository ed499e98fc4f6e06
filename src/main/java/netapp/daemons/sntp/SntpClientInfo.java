/*
 * Derives one clock sample from an SNTP reply: timestamps in Java milliseconds, one-way delay and
 * local-minus-server skew.
 */
package netapp.daemons.sntp;

public class SntpClientInfo {
    public SntpMessage message;
    public long originateTimestamp;
    public long receiveTimestamp;
    public long transmitTimestamp;
    public long skew;
    public long absSkew;
    public long displacement;

    public SntpClientInfo(SntpMessage m, long activeOriginateTimestamp,  long rxTime) {
        message = m;

        // A zero originate timestamp falls back to the locally recorded send time.
        if (message.originateTimestamp == 0) {
            originateTimestamp = activeOriginateTimestamp;
        } else {
            originateTimestamp =  SntpDate.convertToDate(message.originateTimestamp);
        }

        receiveTimestamp = rxTime;
        transmitTimestamp =  SntpDate.convertToDate(message.transmitTimestamp);

        // Half the round trip estimates the one-way delay: sent 1000, received 1200, server sent
        // 5000 gives displacement 100 and skew -3900.
        displacement = (receiveTimestamp - originateTimestamp) / 2;
        skew = receiveTimestamp -  (transmitTimestamp + displacement);
        absSkew = (skew < 0) ? -skew : skew;
    }
}
