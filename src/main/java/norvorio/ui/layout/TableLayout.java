/*
 * Lays out a container's children in a grid of rows and columns, each child covering a rectangle
 * of cells recorded as start column, start row, column span and row span. Children registered for
 * sizing are attached to the headings of their start column and start row, so their minimum or
 * preferred sizes grow the grid. The grid size plus the container's insets gives the container's
 * layout sizes. At layout time the content area is split into row and column offsets, and each
 * visible child is reshaped to cover its cells.
 */
package norvorio.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;

public class TableLayout implements LayoutManager, Serializable {
    private TableHeadingList _rows;
    private TableHeadingList _cols;
    private Hashtable        _components = new Hashtable();

    /**
     * Starts with no rows or columns; headings must be added before a component is positioned with
     * sizing, since registering looks up its start column and row.
     */
    public TableLayout() {
        super();
        
        _cols = new TableHeadingList(TableHeadingList.VERTICAL);
        _rows = new TableHeadingList(TableHeadingList.HORIZONTAL);
    }

    public TableLayout(int[] colbases, int[] colweights, int[] rowbases, int[] rowweights) {
        super();
        
        _cols = new TableHeadingList(TableHeadingList.VERTICAL, colbases,colweights);
        _rows = new TableHeadingList(TableHeadingList.HORIZONTAL, rowbases, rowweights);
    }

    public void addRow(int base, int weight) {
        _rows.addHeading(base,weight);
    }

    public void removeLastRow() {
        _rows.removeLastHeading();
    }

    public void removeAllRows() {
        _rows.removeAllHeadings();
    }

    public int getRowCount() {
        return _rows.getHeadingCount();
    }

    public void addCol(int base, int weight) {
        _cols.addHeading(base,weight);
    }

    public void removeLastCol() {
        _cols.removeLastHeading();
    }

    public void removeAllCols() {
        _cols.removeAllHeadings();
    }
    
    public void setComponentPosition(Component c, int x, int y) {
        setComponentPosition(c,x,y,1,1,true);
    }
    
    public void setComponentPosition(Component c, int x, int y, int width, int height) {
        setComponentPosition(c,x,y,width,height,true);
    }
    
    /**
     * Any earlier record and heading attachment is removed first, so the component is counted only
     * at its new cells. Without usePreferredSize the component is only placed and adds nothing to
     * the grid's sizes. With it, a start column or row that does not exist yet makes the heading
     * lookup throw.
     */
    public void setComponentPosition(Component c, int x, int y, int width, int height,
        boolean usePreferredSize) {

        removeLayoutComponent(c);
        _components.put(c, new Rectangle(x,y,width,height));
        if (usePreferredSize) {
            _cols.getHeading(x).addComponent(c,width);
            _rows.getHeading(y).addComponent(c,height);
        }        
    }
    
    public void addComponent(Component c, Container cont, int x, int y) {
        addComponent(c,cont,x,y,1,1,true);
    }

    public void addComponent(Component c, Container cont, int x, int y, int width, int height) {
        addComponent(c,cont,x,y,width,height,true);
    }

    /**
     * Records the cell before adding to the container, so the position is known when the layout
     * next runs.
     */
    public void addComponent(Component c, Container cont, int x, int y,
        int width, int height, boolean usePreferredSize) {

        setComponentPosition(c,x,y,width,height,usePreferredSize);
        cont.add(c);
    }
    
    /**
     * Names given to Container.add are ignored; a child added that way has no cell until
     * setComponentPosition is called.
     */
    public void addLayoutComponent(String name, Component comp) {
    }
    
    public void layoutContainer(Container parent) {
        Dimension size = parent.size();
        Component[] comps = parent.getComponents();
        Insets      in = parent.insets();
        // Rows divide the content height and columns the content width, each after subtracting the
        // matching insets; offsets are relative to the content area, so the insets are added back
        // below.
        int[]       rowpos = _rows.getPositions(size.height - (in.top + in.bottom));
        int[]       colpos = _cols.getPositions(size.width - (in.left + in.right));
        
        for (int i=0; i < comps.length; ++i) {
            Component theComponent = comps[i];
                        
            if (theComponent.isVisible()) {
                Rectangle r = (Rectangle)_components.get(theComponent);
                int       x;
                int       y;
                int       width;
                int       height;
                
                // A component with no recorded position, or whose start cell lies beyond the grid,
                // gets a zero-size cell at the top-left of the content area; its recorded position
                // is kept.
                if (r == null) {
                    r = new Rectangle(0,0,0,0);
                } else
                if (r.x >= colpos.length - 1 || r.y >= rowpos.length - 1)  {
                    r = new Rectangle(0,0,0,0);
                }
                
                x = colpos[r.x] + in.left;
                y = rowpos[r.y] + in.top;
                // The width runs from the start column to the offset after the last spanned
                // column, and a span past the last column is cut off there. For example, offsets
                // {0,40,100,150}, column 1 and span 2 give a width of 110.
                width = colpos[Math.min(r.x+r.width, colpos.length-1)] - colpos[r.x];
                height = rowpos[Math.min(r.y+r.height, rowpos.length-1)] - rowpos[r.y];

                theComponent.reshape(x,y,width,height);
            }
        }
    }
    
    /**
     * Both sum the heading sizes for the given mode and add the insets; each call also resets the
     * headings' working sizes.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Insets i = parent.insets();
        int    width = _cols.getMinimumSize() + i.left + i.right;
        int    height = _rows.getMinimumSize() + i.top + i.bottom;
        
        return new Dimension(width, height);
    }
    
    public Dimension preferredLayoutSize(Container parent) {
        Insets i = parent.insets();
        int    width = _cols.getPreferredSize() + i.left + i.right;
        int    height = _rows.getPreferredSize() + i.top + i.bottom;
        
        return new Dimension(width, height);
    }
    
    /**
     * Called by setComponentPosition as well as when the container removes a child, so both the
     * cell record and any heading attachments go.
     */
    public void removeLayoutComponent(Component comp) {
        Rectangle oldPosition = (Rectangle)_components.remove(comp);

        // A heading taken off since (removeLastCol, removeLastRow) went with its components.
        if (oldPosition != null) {
            if (oldPosition.x < _cols.getHeadingCount())
                _cols.getHeading(oldPosition.x).removeComponent(comp);
            if (oldPosition.y < _rows.getHeadingCount())
                _rows.getHeading(oldPosition.y).removeComponent(comp);
        }
    }

}
