/*
 * Paints a one-pixel frame around the panel's children, with an optional text label set into a gap
 * in the top edge. insets() reserves room for the frame, the padding and the label, so a layout
 * manager keeps the children inside the frame. Drawing goes through the buffered paintBuffer hook.
 * Painting and insets both measure the label by the font's maximum ascent and descent, so the
 * label band and the top inset match.
 */
package norvorio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public class BorderPanel extends BufferedPanel {
    
    /**
     * Index positions in the array from calcLabelSizes; all three entries are zero when there is
     * no label.
     */
    private final static int HEIGHT = 0;
    private final static int ASCENT = 1;
    private final static int WIDTH = 2;
    
    private final static int DEFAULT_PADDING = 0;
    
    private int _padding;
    private String _label;
    
    public BorderPanel() {
        this(null, DEFAULT_PADDING);
    }

    public BorderPanel(String label) {
        this(label, DEFAULT_PADDING);
    }

    public BorderPanel(String label, int padding) {
        setLabel(label);
        setPadding(padding);
    }

    public int getPadding() {
        return _padding;
    }

    public synchronized void setPadding(int padding) {
        if (padding < 0) {
            throw new IllegalArgumentException("Padding must be >= 0");
        }
        _padding = padding;
        invalidate();
    }

    public String getLabel() {
        return _label;
    }

    public synchronized void setLabel(String label) {
        _label = label;
        // The label's height is part of the top inset, so the children are laid out again.
        invalidate();
        repaint();
    }

    /**
     * The frame's top edge sits at half the label height so the text straddles it; with ascent 11
     * and descent 3 the band is 14 and the edge is drawn at y=7.
     */
    public synchronized void paintBuffer(Graphics g) {
        super.paintBuffer(g);
        
        Dimension  d = size();
        int        y = 0;
        int[]      labelSizes = calcLabelSizes();
        Rectangle  r;
        
        y = labelSizes[HEIGHT] / 2;
        
        r = new Rectangle(0,y,d.width-1,d.height-1-y);
        g.drawRect(r.x, r.y, r.width, r.height);

        if (_label != null && !_label.equals("")) {
            int x = 0;
            int ascent = labelSizes[ASCENT];
            
            // The label starts at twice the padding. The background-colored line reaches one pixel
            // past the text on each side, opening a gap in the edge before the text is drawn over
            // it.
            x = _padding * 2;
            
            g.setColor(getBackground());
            g.drawLine(x-1,y,x+labelSizes[WIDTH]+1,y);
            
            g.setColor(getForeground());
            g.drawString(_label, x, ascent);
        }
    }
    
    /**
     * Each side gets the padding plus one pixel for the frame line, and the top also gets the full
     * label height; padding 3 and a 14-pixel label give 18 extra on top and 4 elsewhere.
     */
    public Insets insets() {
        Insets i = super.insets();
        int    pad = _padding+1;
        
        return new Insets(i.top + pad + calcLabelHeight(),
                          i.left + pad,
                          i.bottom + pad,
                          i.right + pad);
    }

    private synchronized int calcLabelHeight() {
        if (_label != null && !_label.equals("")) {
            FontMetrics fm = getFontMetrics(getFont());

            return fm.getMaxAscent() + fm.getMaxDescent();
        }
        return 0;
    }

    private synchronized int[] calcLabelSizes() {
        int[]       retval = new int[3];
        
        if (_label != null && !_label.equals("")) {
            FontMetrics fm = getFontMetrics(getFont());
            int         ascent = fm.getMaxAscent();
            
            retval[HEIGHT] = ascent + fm.getMaxDescent();
            retval[ASCENT] = ascent;
            retval[WIDTH]  = fm.stringWidth(_label);
        }
        return retval;
    }
    
    /**
     * Wraps a component with no label and no padding; BorderLayout stretches it to fill the area
     * inside the frame's insets.
     */
    public static BorderPanel decorateComponent(Component c) {
        BorderPanel ret = new BorderPanel();
        
        ret.setLayout(new BorderLayout());
        ret.add("Center", c);
        
        return ret;
    }
}
