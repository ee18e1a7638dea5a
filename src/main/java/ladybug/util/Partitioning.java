/*
 * Tracks which elements share a group, in the manner of a union-find structure. Elements are
 * matched by equals and numbered in insertion order. Each partition chains its element numbers
 * through list and next, and r maps each element to its partition. join relabels the smaller chain
 * and splices it onto the larger one, and same compares labels.
 */
package ladybug.util;

import java.util.Vector;

/** Keeps a set of elements divided into disjoint partitions that can be joined. */
public class Partitioning
{
    public Partitioning()
    {
        _elements = new Vector();
        r = new int[_allocElemSize];
        list = new int[_allocPartSize];
        size = new int[_allocPartSize];
        next = new int[_allocElemSize];
    }

    /**
     * An element already present is ignored; otherwise it gets a partition of its own, after the
     * arrays double if they are full.
     */
    public void addElement(Object elem)
    {
        if (_elements.contains(elem))
            return;

        _elements.addElement(elem);

        if (_numElements == _allocElemSize)
        {
            int[] oldr = r;
            int[] oldnext = next;
            r = new int[_allocElemSize*2];
            next = new int[_allocElemSize*2];
            for (int i = 0; i < _allocElemSize; i++)
            {
                r[i] = oldr[i];
                next[i] = oldnext[i];
            }

            _allocElemSize *= 2;
        }

        if (_numPartitions == _allocPartSize)
        {
            int[] oldlist = list;
            int[] oldsize = size;
            list = new int[_allocPartSize*2];
            size = new int[_allocPartSize*2];
            for (int i = 0; i < _allocPartSize; i++)
            {
                list[i] = oldlist[i];
                size[i] = oldsize[i];
            }

            _allocPartSize *= 2;
        }

        // _numPartitions counts every partition number handed out, including those emptied by
        // join, so numbers are never reused.
        r[_numElements] = _numPartitions;
        list[_numPartitions] = _numElements;
        size[_numPartitions] = 1;
        next[_numElements] = -1;
        _numElements++;
        _numPartitions++;
    }

    public void join(Object elem1, Object elem2)
    {
        if (!_elements.contains(elem1))
            addElement(elem1);

        // Distinct but equal objects pass this check, then find the same partition below and
        // return.
        if (elem1 == elem2)
            return;

        if (!_elements.contains(elem2))
            addElement(elem2);

        int e1 = _elements.indexOf(elem1);
        int e2 = _elements.indexOf(elem2);
        int p1 = r[e1];
        int p2 = r[e2];
        if (p1 == p2)
            return;

        // merge the smaller partition into the larger one
        int t;
        if (size[p1] > size[p2])
        {
            t = p1;
            p1 = p2;
            p2 = t;
        }
        // Points each element of the smaller chain at p2, then links its tail to p2's old head; p1
        // is left with size 0 and head -1.
        int curr = list[p1];
        int last = 0;

        while (curr != -1)
        {
            r[curr] = p2;
            last = curr;
            curr = next[curr];
        }

        next[last] = list[p2];
        list[p2] = list[p1];
        size[p2] += size[p1];
        size[p1] = 0;
        list[p1] = -1;
    }

    /**
     * Returns false if either element was never added, even for the same object.
     */
    public boolean same(Object elem1, Object elem2)
    {
        int e1, e2;
        if (_elements.contains(elem1))
            e1 = _elements.indexOf(elem1);
        else
            return false;

        if (_elements.contains(elem2))
            e2 = _elements.indexOf(elem2);
        else
            return false;

        return r[e1] == r[e2];
    }

    private Vector _elements;
    // partition of each element
    private int[] r;
    // first element of each partition
    private int[] list;
    /**
     * element count of each partition, 0 once merged away
     */
    private int[] size;
    // next element in the same partition, -1 at the end
    private int[] next;
    private int _numElements = 0;
    private int _numPartitions = 0;
    /**
     * capacity of list and size; _allocElemSize is the capacity of r and next
     */
    private int _allocPartSize = 8;
    private int _allocElemSize = 8;
}
