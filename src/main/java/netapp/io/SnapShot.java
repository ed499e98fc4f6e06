package netapp.io;

import java.io.File;
import java.io.IOException;

/**
 * Class representing WAFL Snapshot
 *
 */
public class SnapShot
{

    /**
     * Both files are looked up under the snapshot's own directory in the volume's .snapshot tree.
     */
    final private String inofile = "inofile";
    final private String bmapfile = "blkmap";

    Volume vol;
    String snapname;

    /**
     * Creates reference to a Snapshot object of WAFL
     * @param vol Volume where this Snapshot resides
     * @param name Name of this Snapshot
     */
    SnapShot(Volume vol, String name)
    {
        // Package-private; instances come from Volume.getSnapShots, and all share that Volume
        // object.
        this.vol = vol;
        this.snapname = name;
    }

    /**
     * Attempts to create a Snapshot of WAFL
     */
    public void create() throws IOException
    {
        // Any nonzero native status means failure; no error code is kept.
        if (create0() != 0) {
            throw new IOException("Can't create snapshot " + snapname);
        }
    }

    /**
     * Attempts to delete a Snapshot of WAFL
     */
    public void delete() throws IOException
    {
        if (delete0() != 0) {
            throw new IOException("Can't delete snapshot " + snapname);
        }
    }

    /**
     * Attempts to rename a Snapshot of WAFL
     */
    public void rename(String newname) throws IOException
    {
        if (rename0(newname) != 0) {
            // The message names the requested new name, not the current one.
            throw new IOException("Can't rename snapshot " + newname);
        }
    }

    /**
     * Attempts to reserve disk space in a WAFL volume for 
     * Snapshot of WAFL
     */
    public int reserve(int pc) throws IOException
    {
        int oldPc = 0;

        // The percentage must be in 0..100 inclusive; anything else is rejected before the native
        // call.
        if ((pc < 0) || (pc > 100))
            throw new IOException("Illegal percent: " + pc);

        // reserve0 returns the previous percentage, or -1 on failure, so -1 is never a valid old
        // value.
        if ((oldPc = reserve0(pc)) == -1) {
            throw new IOException("Can't reserve " + pc);
        }

        return oldPc;
    }

    /**
     * Returns the inodes file handle in a Snapshot of WAFL as
     * an File object
     */
    public synchronized File getInodeFile() throws IOException
    {
        /* Make the snapshot directory visible while building the path,
           then restore the previous setting. */
        boolean old = vol.snapDirVisible(true);

        // Builds vol.name() + "/.snapshot/" + snapname + "/inofile", e.g.
        // "//vol0/.snapshot/nightly/inofile". synchronized only orders calls on this SnapShot;
        // another SnapShot of the same volume holds a different lock.
        File inodes = new File(vol.name() + "/.snapshot/" +
                               snapname + "/" + inofile);

        vol.snapDirVisible(old);

        return inodes;
    }

    /**
     * Returns the bmapfile file handle in a Snapshot of WAFL as
     * an File object
     */
    public synchronized File getBlkMap()
    {
        /* Make the snapshot directory visible while building the path,
           then restore the previous setting. */
        boolean old = vol.snapDirVisible(true);

        File blkmap = new File(vol.name() + "/.snapshot/" +
                               snapname + "/" + bmapfile);

        vol.snapDirVisible(old);

        return blkmap;
    }

    /**
     * @return name of this Snapshot of WAFL
     */
    public String name()
    {
        return snapname;
    }
    /**
     * @return volume where this Snapshot resides
     */
    public Volume volume()
    {
        return vol;
    }
    private native int create0();
    private native int delete0();
    private native int rename0(String newname);
    private native int reserve0(int pc);

}
