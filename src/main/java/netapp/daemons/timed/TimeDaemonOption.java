/*
 * Holds one name/value option pair, as looked up by TimeDaemon.lookupOption, and prints it as a
 * single line.
 */
package netapp.daemons.timed;

import java.io.PrintStream;

public class TimeDaemonOption
{
    public String name;
    public String value;

    public TimeDaemonOption()
    {
    }

    public void print(PrintStream out)
    {
        out.print("name ");
        // An unset field prints as the word null, for example "name allowableSkew, value null".
        if (name != null)
            out.print(name);
        else
            out.print("null");

        out.print(", value ");
        if (value != null)
            out.println(value);
        else
            out.println("null");
    }
}
