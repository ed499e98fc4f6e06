/*
 * Carries a numeric error code and a message out of native storage calls as an IOException, so
 * callers that catch IOException also catch it. The code-only constructor looks the message up in
 * a static table indexed by code. The other two constructors store the message as given, and
 * getMessage returns that stored text.
 */
package netapp.io;

import java.io.IOException;

/**
 * Thrown when a WAFL error occurs
 *
 */
public class waflException extends IOException {

    /**
     * Stays 0 when the exception is built from a message alone, so getError cannot tell that case
     * from an explicit code 0.
     */
    private int errno;
    private String msg;
    /**
     * The index equals the error code, as the numbered comment beside each entry marks. The
     * constructor never reads index 0, so code 1 lands on index 1, and 107 is the highest code
     * with an entry.
     */
    private static String[] msgs = {
                                           "",
/*001*/ "Operation not permitted (NFS)",
/*002*/ "No such file or directory (NFS)",
/*003*/ "No such process",
/*004*/ "Interrupted system call",
/*005*/ "Input/output error (NFS)",
/*006*/ "Device not configured (NFS)",
/*007*/ "Argument list too long",
/*008*/ "Exec format error",
/*009*/ "Bad file descriptor",
/*010*/ "No child processes",
/*011*/ "Resource deadlock avoided",
/*012*/ "Cannot allocate memory",
/*013*/ "Permission denied (NFS)",
/*014*/ "Bad address",
/*015*/ "Block device required",
/*016*/ "Device busy",
/*017*/ "File exists (NFS)",
/*018*/ "Cross-device link (NFS)",
/*019*/ "Operation not supported by device (NFS)",
/*020*/ "Not a directory (NFS)",
/*021*/ "Is a directory (NFS)",
/*022*/ "Invalid argument (NFS)",
/*023*/ "Too many open files in system",
/*024*/ "Too many open files",
/*025*/ "Inappropriate ioctl for device",
/*026*/ "Text file busy",
/*027*/ "File too large (NFS)",
/*028*/ "No space left on device (NFS)",
/*029*/ "Illegal seek",
/*030*/ "Read-only file system (NFS)",
/*031*/ "Too many links (NFS)",
/*032*/ "Broken pipe",
/*033*/ "Numerical argument out of domain",
/*034*/ "Result too large",
/*035*/ "Resource temporarily unavailable",
/*036*/ "Operation now in progress",
/*037*/ "Operation already in progress",
/*038*/ "Socket operation on non-socket",
/*039*/ "Destination address required",
/*040*/ "Message too long",
/*041*/ "Protocol wrong type for socket",
/*042*/ "Protocol not available",
/*043*/ "Protocol not supported",
/*044*/ "Socket type not supported",
/*045*/ "Operation not supported on socket",
/*046*/ "Protocol family not supported",
/*047*/ "Address family not supported by protocol family",
/*048*/ "Address already in use",
/*049*/ "Can't assign requested address",
/*050*/ "Network is down",
/*051*/ "Network is unreachable",
/*052*/ "Network dropped connection on reset",
/*053*/ "Software caused connection abort",
/*054*/ "Connection reset by peer",
/*055*/ "No buffer space available",
/*056*/ "Socket is already connected",
/*057*/ "Socket is not connected",
/*058*/ "Can't send after socket shutdown",
/*059*/ "Too many references: can't splice",
/*060*/ "Connection timed out",
/*061*/ "Connection refused",
/*062*/ "Too many levels of symbolic links",
/*063*/ "File name too long (NFS)",
/*064*/ "Host is down",
/*065*/ "No route to host",
/*066*/ "Directory not empty (NFS)",
/*067*/ "Too many processes",
/*068*/ "Too many users",
/*069*/ "Disc quota exceeded (NFS)",
/*070*/ "Stale NFS file handle (NFS)",
/*071*/ "Too many levels of remote in path (NFS)",
/*072*/ "RPC struct is bad",
/*073*/ "RPC version wrong",
/*074*/ "RPC prog. not avail",
/*075*/ "Program version wrong",
/*076*/ "Bad procedure for program",
/*077*/ "No locks available",
/*078*/ "Function not implemented",
/*079*/ "Inappropriate file type or format",
/*080*/ "MTU too large",
/*081*/ "Volume is offline",
/*082*/ "",
/*083*/ "",
/*084*/ "",
/*085*/ "",
/*086*/ "",
/*087*/ "",
/*088*/ "",
/*089*/ "",
/*090*/ "",
/*091*/ "",
/*092*/ "",
/*093*/ "",
/*094*/ "",
/*095*/ "",
/*096*/ "",
/*097*/ "",
/*098*/ "",
/*099*/ "(NFS?)",
/*100*/ "CIFS - error before last component",
/*101*/ "CIFS - can't open file, somebody's locked it",
/*102*/ "CIFS - character in file name not legal in Windows",
/*103*/ "CIFS - WAFL's create_lock call blocked",
/*104*/ "CIFS - DFS path not covered",
/*105*/ "xinode has a bad format",
/*106*/ "xinode has a bad format",
/*107*/ "security descriptor has bad owner",
};


    /**
     * Creates an WAFL exception with the default
     * error message
     *
     */
    public waflException(int errno) {
        this.errno = errno;
        // Only codes from 1 to msgs.length - 1 get a table message; 0, negative and larger codes
        // leave msg null, so getMessage returns null. For example, 13 yields "Permission denied
        // (NFS)", while 500 yields null.
        if ((errno > 0) && (errno < msgs.length)) {
            msg = msgs[errno];
        }
    }

    /**
     * Creates an WAFL exception with the given
     * error message
     */
    public waflException(int errno, String msg) {
        this.errno = errno;
        // The text is stored as given, even if null, and the table is not consulted.
        this.msg = msg;
    }

    public waflException(String msg) {
        this.msg = msg;
    }

    /**
     * Return WAFL error code
     */
    public int getError() {
        // Returns 0 when the message-only constructor was used.
        return errno;
    }

    /**
     * Return the message
     */
    public String getMessage() {

        // Returns only this class's msg field. The constructors never pass text to IOException, so
        // the inherited message is null, and toString shows this value through
        // getLocalizedMessage.
        return msg;
    }

}
