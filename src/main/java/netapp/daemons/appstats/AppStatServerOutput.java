package netapp.daemons.appstats;

import java.io.IOException;

/**
 * Interface used to write output from the AppStatServer.
 *
 */
public interface AppStatServerOutput {
    /**
     * Write a line to the output device, followed by a line terminator.
     *
     * @param line is the string which will be written, without a line terminator.
     * @exception IOException Devices can throw an IOException if the line can not be written.
     */
    public void writeLine(String line)  throws IOException;
}
