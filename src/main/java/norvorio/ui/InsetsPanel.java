/*
 * Panel whose insets can be fixed to chosen values, which a layout manager leaves free around the
 * children; decorate wraps one component so it fills the space inside them.
 */
package norvorio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Panel;

public class InsetsPanel extends Panel {
    private Insets _theInsets;
    
    public InsetsPanel() {
        super();
    }

    public InsetsPanel(int top, int left, int bottom, int right) {
        super();
        
        setInsets(top, left, bottom, right);
    }

    /**
     * Both this and the older insets() are overridden so either call sees the same values; with
     * none set, Panel's defaults are returned.
     */
    public Insets getInsets() {
        if (_theInsets != null) {
            return _theInsets;
        }
        return super.getInsets();
    }

    public Insets insets() {
        if (_theInsets != null) {
            return _theInsets;
        }
        return super.insets();
    }

    public void setInsets(int top, int left, int bottom, int right) {
        setInsets(new Insets(top,left,bottom,right));
    }

    /**
     * Passing null restores the defaults.
     */
    public void setInsets(Insets i) {
        _theInsets = i;
    }

    public static InsetsPanel decorate(Component c) {
        InsetsPanel ret = new InsetsPanel();
        
        ret.setLayout(new BorderLayout());
        ret.add("Center", c);
        
        return ret;
    }
}
