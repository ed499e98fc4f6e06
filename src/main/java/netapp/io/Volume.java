/*
 * Wraps one named storage volume. Each create, add and destroy overload forwards to a native call
 * and turns any nonzero status into an IOException. getSnapShots wraps the snapshot names reported
 * by the native side into SnapShot objects bound to this volume. The name given at construction is
 * the only state, and SnapShot reads it through name() to build paths under the volume's .snapshot
 * directory.
 */
package netapp.io;

import java.io.IOException;

/*
 * Class representing WAFL volume
 *
 *
 */
public class Volume
{
    String vol_name;
    /**
     * Passed as the RAID size by the overloads that take none, so create(disks) behaves as
     * create(RAID_SIZE_DEFAULT, disks).
     */
    private static final int RAID_SIZE_DEFAULT = -1;

    /*
     * Creates reference to a WAFL volume
     * @param name Name of the volume
     */
    public Volume(String name)
    {
        this.vol_name = name;
    }

    public Volume()
    {
        // Name used when none is given.
        this("//vol0");
    }

    /*
     * Attempts to create a WAFL volume from the given disks.
     */
    public void create(String [] disks) throws IOException
    {
        // Native status 0 means success; any other value, positive or negative, raises an
        // IOException whose message does not carry the status.
        if (create0(RAID_SIZE_DEFAULT, disks) != 0) {
            throw new IOException("Can't create volume");
        }
    }

    public void create(int raidSize, String [] disks) throws IOException
    {
        if (create0(raidSize, disks) != 0) {
            throw new IOException("Can't create volume");
        }
    }

    public void create(int numDisks, int numParity) throws IOException
    {
        // Same as create(RAID_SIZE_DEFAULT, numDisks, numParity); disks are given by count rather
        // than by name.
        if (create1(RAID_SIZE_DEFAULT, numDisks, numParity) != 0) {
            throw new IOException("Can't create volume");
        }
    }
    public void create(int raidSize, int numDisks, int numParity)
        throws IOException
    {
        if (create1(raidSize, numDisks, numParity) != 0) {
            throw new IOException("Can't create volume");
        }
    }

    public void add(String [] disks) throws IOException
    {
        if (add0(disks) != 0) {
            throw new IOException("Can't add to volume");
        }
    }

    public void add(int numDisks, int numParity) throws IOException
    {
        if (add1(numDisks, numParity) != 0) {
            throw new IOException("Can't add to volume");
        }
    }

    /* COMMANDS */
    public void destroy() throws IOException {
        if (destroy0() != 0) {
            throw new IOException("Can't destroy volume");
        }
    }

    public void status() throws IOException {
    }

    public boolean online() throws IOException {
        return false;
    }

    public boolean offline() throws IOException {
        return false;
    }

    public int raidSize(int size) throws IOException {
        return 0;
    }

    /* OPTIONS */

    public boolean minReadAhead(boolean on)
    {
        return false;
    }

    public boolean snapEnable(boolean on)
    {
        return false;
    }

    public boolean snapDirVisible(boolean visible)
    {
        return false;
    }

    public boolean root(boolean on) throws IOException
    {
        return false;
    }

    /* Snapshots */
    public SnapShot[] getSnapShots() {
        String[] names;

        // A null result from the native call is returned as null rather than as an empty array, so
        // callers must check for null before iterating.
        if ((names = getsnaps0()) == null)
            return null;

        int len = names.length;
        SnapShot[] m = new SnapShot[len];

        // Each name becomes a SnapShot that shares this Volume; three names give a three-element
        // array in the order the native call returned them.
        for (int i = 0; i < len; i++) {
            m[i] = new SnapShot(this, names[i]);
        }

        return m;
    }
    
    /**
     * @return name of the volume
     */
    public String name()
    {
        return vol_name;
    }
    private native int create0(int raid_size, String [] disks);
    private native int create1(int raid_size, int numDisks, int numParity);
    private native int add0(String [] disks);
    private native int add1(int numDisks, int numParity);
    private native int destroy0();
    private native String [] getsnaps0();

}
