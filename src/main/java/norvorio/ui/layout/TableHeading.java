/*
 * Holds one row or column of a table layout. It keeps a base size and a weight, neither negative,
 * and the components whose cell starts here, each with its span. It also keeps a working size that
 * the heading list resets to the base and then grows during each sizing pass.
 */
package norvorio.ui.layout;

import java.awt.Component;
import java.io.Serializable;
import java.util.Vector;

class TableHeading implements Serializable {
    private int     _base;
    private int     _weight;
    private int     _size;
    private Vector  _components;        // Vector of components
    private Vector  _spans;             // ... and their span lengths

    public TableHeading () {
        this(0,0);
    }

    public TableHeading (int base, int weight) {
        super();
        
        setBase(base);
        setWeight(weight);
    }

    public int getBase() {
        return _base;
    }
    
    public void setBase(int base) {
        if (base < 0) {
            throw new IllegalArgumentException("Base must be >= 0");
        }
        _base = base;
    }
    
    public int getWeight() {
        return _weight;
    }
    
    public void setWeight(int weight) {
        if (weight < 0) {
            throw new IllegalArgumentException("Weight must be >= 0");
        }
        _weight = weight;
    }
    
    /**
     * Keeps the list ordered by ascending span, inserting before the first larger span so equal
     * spans keep their order: spans 1,1,3 plus a 2 become 1,1,2,3. A null component is ignored.
     */
    synchronized void addComponent(Component c, int span) {
        if (c==null) return;
        
        if (span < 1) {
            throw new IllegalArgumentException("span must be >= 1");
        }
        if (_components == null) {
            _components = new Vector();
            _spans = new Vector();
        }
        int count = _components.size();
        
        for (int i=0; i < count; ++i) {
            if (span < ((Integer)(_spans.elementAt(i))).intValue()) {
                _components.insertElementAt(c, i);
                _spans.insertElementAt(new Integer(span), i);
                return;
            }
        }
        _components.addElement(c);
        _spans.addElement(new Integer(span));
    }
    
    synchronized boolean removeComponent(Component c) {
        if (_components == null) return false;
        
        int  index = _components.indexOf(c);
        
        if (index >= 0) {
            _components.removeElementAt(index);
            _spans.removeElementAt(index);
            
            return true;
        }
        return false;
    }
    
    /**
     * Both return null until the first component is added; the two vectors run in parallel by
     * index.
     */
    Vector getComponents() {
        return _components;
    }
    
    Vector getSpans() {
        return _spans;
    }
    
    void resetSize() {
        _size = _base;
    }
    
    /**
     * Raises the working size to at least the given amount, never lowering it.
     */
    void ensureSize(int size) {
        _size = Math.max(_size, size);
    }
    
    void incrementSize(int increment) {
        _size += increment;
    }
    
    int getSize() {
        return _size;
    }
}
