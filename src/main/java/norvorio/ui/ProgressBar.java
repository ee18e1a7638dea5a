/*
 * Draws a filled bar showing where a value lies between a minimum and a maximum, growing from the
 * left when the panel is at least as wide as it is tall and from the bottom otherwise.
 */
package norvorio.ui;

import java.awt.Dimension;
import java.awt.Graphics;

public class ProgressBar extends BufferedPanel {
    private int _min;
    private int _max;
    private int _value;
    
    public ProgressBar() {
        this(0, 100, 0);
    }

    public ProgressBar(int min, int max) {
        this(min, max, min);
    }

    public ProgressBar(int min, int max, int value) {
        super();
        
        setValues(min, max, value);
    }
    
    public int getMin() {
        return _min;
    }
    
    public void setMin(int min) {
        setValues(min, _max, _value);
    }
    
    public int getMax() {
        return _max;
    }
    
    public void setMax(int max) {
        setValues(_min, max, _value);
    }
    
    public int getValue() {
        return _value;
    }
    
    public void setValue(int value) {
        setValues(_min, _max, value);
    }
    
    /**
     * Every setter goes through here, so min stays strictly below max and the value stays between
     * them; moving min above the current value throws instead of clamping.
     */
    public void setValues(int min, int max, int value) {
        if (min >= max) {
            throw new IllegalArgumentException("min must be < max");
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("value must be between min and max");
        }
        _min = min;
        _max = max;
        _value = value;
        repaint();
    }
    
    public void paintBuffer(Graphics g) {
        super.paintBuffer(g);
        
        Dimension d = size();
        // Float division gives the filled fraction; min 0, max 200, value 50 and width 120 fill 30
        // pixels.
        float     factor = (float)(_value - _min) / (float)(_max - _min);
        
        if (d.width >= d.height) {
            g.fillRect(0,0,(int)(d.width * factor),d.height);
        } else {
            int h = (int)(d.height * factor);
            
            g.fillRect(0,d.height-h,d.width,h);
        }
    }
}
