/*
 * Open-addressing table with linear probing that stores RouteNode objects keyed by the low 32 bits
 * of their node id, matching entries by getNodeId. put adds without checking for an existing id
 * and needs a free slot to exist; remove closes the gap by shifting later chain entries back, so a
 * get probe can stop at the first empty slot without missing an entry.
 */
package app.util;

import app.route.RouteNode;

public final class LongHashTable
{
    private int   mask;
    private int   size;
    private int   gets;
    private int   probes;

    public Object [] table;     // hash table of node data
    public int    capacity;     // max size of hash table


    public final void clear()
    {
        size   = 0;
        gets   = 0;
        probes = 0;

        for (int i = 0;  i < capacity;  i++)
            table [i] = null;
    }


    public LongHashTable()
    {
        capacity = 65636;
        mask     = 65535;

        // These later values take effect: hashes fall in 0 to 32767, and slots above that are
        // reached only by probing past it.
        capacity = 32868;
        mask     = 32767;

        table    = new Object [capacity];
        size     = 0;
    }


    private int hash (int nodeId)
    {
        // Mixes the id's shifted halves; 0x1234 gives 0x123412 & 32767 = 13330.
        return ((nodeId << 8) + (nodeId >> 8)) & mask;
    }


    final public void put (long nodeId, RouteNode nodeData)
    {
        int nid;

        size++;
        nid = hash ((int) nodeId);
        while (true)
        {
            if (table [nid] == null)  break;

            nid++;
            if (nid >= capacity)  nid = 0;
        }

        table [nid] = nodeData;
    }


    final public void remove (long nodeId)
    {
        int nid;
        int lastSpace;

        size--;
        nid       = hash ((int) nodeId);
        lastSpace = -1;

        for (;  table [nid] != null;)
        {
            if (((RouteNode) table [nid]).getNodeId () == nodeId)
            {
                lastSpace = nid;
                break;
            }

            nid++;
            if (nid >= capacity)
                nid = 0;
        }

        // Id not present: size is restored and the table is left untouched.
        if (lastSpace == -1)
        {
            size++;

            return;
        }
        nid++;
        if (nid >= capacity)
            nid = 0;

        // shift following entries of the probe chain back into the freed slot
        for (;  table [nid] != null;)
        {
            // an entry moves back unless its home slot lies cyclically between the freed slot and its own
            int home = hash((int) ((RouteNode) table[nid]).getNodeId());
            if (lastSpace <= nid ? (home <= lastSpace || home > nid) : (home <= lastSpace && home > nid))
            {
                table [lastSpace] = table [nid];
                lastSpace       = nid;
            }

            nid++;
            if (nid >= capacity)
                nid = 0;
        }

        // Frees the last slot vacated by a shift, or the removed slot itself when nothing moved.
        table [lastSpace] = null;
    }

    final public Object get (long nodeId)
    {
        int slot = hash ((int) nodeId);
        gets++;

        while (table [slot] != null)
        {
            if (((RouteNode) table [slot]).getNodeId () == nodeId)
                return (table [slot]);

            slot++;
            if (slot >= capacity)
                slot = 0;

            probes++;
        }

        return (null);
    }
}
