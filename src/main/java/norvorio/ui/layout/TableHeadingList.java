/*
 * Computes sizes and offsets for the rows or the columns of a table layout, measuring component
 * heights for HORIZONTAL and widths for VERTICAL. Each sizing pass resets every heading to its
 * base. Each component then grows the headings it spans until they cover its preferred or minimum
 * size, with the shortfall shared by weight. The resulting sizes are kept in the headings and read
 * by getPositions, so the last pass run decides the sizes used.
 */
package norvorio.ui.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.Vector;

class TableHeadingList implements Serializable {
    public static final boolean HORIZONTAL = false;
    public static final boolean VERTICAL   = true;
    
    private Vector   _headings;
    private boolean  _direction;

    public TableHeadingList(boolean direction) {
        super();
        
        _direction = direction;
        _headings = new Vector();
    }

    public TableHeadingList(boolean direction, int[] bases, int[] weights) {
        super();
        
        _direction = direction;
        setHeadings(bases, weights);
    }
    
    public TableHeading getHeading(int pos) {
        return (TableHeading)(_headings.elementAt(pos));
    }
    
    public synchronized void addHeading(int base, int weight) {
        if (_headings == null) {
            _headings = new Vector();
        }
        _headings.addElement(new TableHeading(base,weight));
    }
    
    public synchronized void removeLastHeading() {
        if (_headings == null || _headings.size() == 0) return;
        
        _headings.removeElementAt(_headings.size()-1);
    }
    
    public synchronized void removeAllHeadings() {
        if (_headings == null) return;
        
        _headings.removeAllElements();
    }
    
    /**
     * Replaces all headings, so components registered with the old ones no longer count toward
     * sizing.
     */
    public synchronized void setHeadings(int[] bases, int[] weights) {
        int count = bases.length;
        
        if (count != weights.length) {
            throw new IllegalArgumentException("There must be an equal number of bases and weights.");
        }
        
        _headings = new Vector(count * 2);
        
        for (int i=0; i < count; ++i) {
            _headings.addElement(new TableHeading(bases[i],weights[i]));
        }
    }
    
    public int getHeadingCount() {
        return _headings.size();
    }
    
    public int getMinimumSize() {
        return calcSizes(false);
    }
    
    public int getPreferredSize() {
        return calcSizes(true);
    }
    
    private int getTotalWeight() {
        return getRangeWeight(0, getHeadingCount());
    }
    
    /**
     * Space beyond the preferred total is shared by weight. If the preferred total does not fit,
     * sizes are recomputed from minimums and only the excess over those is shared, or nothing when
     * even that is short. Preferred sizes 40 and 60, weights 1 and 1, and size 150 give offsets 0,
     * 65, 150. The array has one more entry than there are headings, starting at 0.
     */
    public synchronized int[] getPositions(int realSize) {
        int   totalWeight = getTotalWeight();
        int   count = getHeadingCount();
        int[] retval = new int[count + 1];
        int   leftover = realSize - calcSizes(true);
        
        if (leftover < 0) {
            leftover = Math.max(realSize - calcSizes(false),0);
        }
        for (int i=0; i < count; ++i) {
            int weighting = totalWeight > 0 ? (int)((leftover * getWeight(i)) / totalWeight) : 0;

            retval[i+1] = retval[i] + getHeading(i).getSize() + weighting;
        }
        return retval;
    }

    private float getWeight(int index) {
        return getHeading(index).getWeight();
    }
    
    private synchronized int calcSizes(boolean preferred) {
        int count = getHeadingCount();
        
        for (int i=0; i < count; ++i) {
            getHeading(i).resetSize();
        }
        
        // Iterate through the headings from last to first.
        for (int i=count-1; i >= 0; --i) {
            Vector components = getHeading(i).getComponents();
            Vector spans = getHeading(i).getSpans();
            
            if (components != null) {
                int size = components.size();
                
                for (int j = 0; j < size; ++j) {
                    ensureSize((Component)(components.elementAt(j)), i,
                               ((Integer)(spans.elementAt(j))).intValue(), preferred);
                }
            }
        }
        
        int totalSize = 0;
        
        for (int i=0; i < count; ++i) {
            totalSize += getHeading(i).getSize();
        }
        return totalSize;
    }
    
    /**
     * Invisible components take no space, and a span past the last heading is cut at the end. The
     * shortfall is split by weight with float division truncated per heading, so a little can be
     * lost: 50 over weights 1 and 3 adds 12 and 37. With all weights 0, the first spanned heading
     * takes it all.
     */
    private synchronized void ensureSize(Component c, int position, int span, boolean preferred) {
        if (!c.isVisible()) return;
        
        int count = getHeadingCount();
        
        if (position + span > count) {
            span = count - position;
        }
        int totalSize = getRangeSize(position, span);
        int leftover  = getAutoSize(c,preferred) - totalSize;
        
        if (leftover <= 0) return;
        
        int totalWeight = getRangeWeight(position,span);
        
        if (totalWeight > 0) {
            for (int i = position + span - 1; i >= position; --i) {
                getHeading(i).incrementSize((int)((leftover * getWeight(i)) / totalWeight));
            }
        } else {
            getHeading(position).incrementSize(leftover);
        }
    }
    
    /**
     * HORIZONTAL (false) reads the height, VERTICAL the width.
     */
    private int getScalar(Dimension d) {
        return !_direction ? d.height : d.width;
    }
    
    private int getAutoSize(Component c, boolean preferred) {
        return getScalar(preferred ? c.preferredSize() : c.minimumSize());
    }
    
    /**
     * Both sum the headings from position up to but not including position plus span.
     */
    private synchronized int getRangeSize(int position, int span) {
        int retVal = 0;
        
        for (int i = position + span - 1; i >= position; --i) {
            retVal += getHeading(i).getSize();
        }
        return retVal;
    }
    
    private synchronized int getRangeWeight(int position, int span) {
        int retVal = 0;
        
        for (int i = position + span - 1; i >= position; --i) {
            retVal += getHeading(i).getWeight();
        }
        return retVal;
    }
}
