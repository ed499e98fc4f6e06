package netapp.daemons.ftpd;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * One instance is shared by every session, so writes are synchronized.
 */
class Logger {
    private PrintWriter writer;
    private static final int timeout = 1000;  // 1 second
    private long lastlog;

    // this is where filer logs go
    Logger(String logfilename)
    {
	writer = getlogfile(logfilename);
	lastlog = 0;
    }

    private PrintWriter getlogfile(String logfilename)
    {
	RandomAccessFile logfile;
	PrintWriter logwriter;
	logfile = null;
	try {
	    logfile = new RandomAccessFile(logfilename,"rw");
	    // Seeking to the end makes new lines append to the existing log.
	    logfile.seek(logfile.length());
	    logwriter = 
		new PrintWriter(new FileOutputStream(logfile.getFD()));
	    // Clearing the reference stops finally from closing the descriptor the writer still uses.
	    logfile = null;	// the writer goes on using the file
	}
	catch (IOException e) {
	    // With no writer, println and flush do nothing.
	    logwriter = null;
	}
	finally {
	    if (logfile != null) {
		try {
		    logfile.close();
		}
		catch (Exception e) {
		}
	    }
	}
	return logwriter;
    }

    public synchronized void flush()
    {
	if (writer != null)
	    writer.flush();
    }

    // write one line; the date tells when, and output is flushed
    // only if more than timeout has passed since the last line
    public synchronized void println(Date d, String str)
    {
	long ts = d.getTime();
	if (writer == null)
	    return;
	writer.println(str);
	// Flushes only after a gap of more than 1000 ms. A stream of lines each under a second apart
	// stays buffered until a later gap or flush().
	if (ts > lastlog + timeout)
	    writer.flush();
	lastlog = ts;
    }
}
