package norvorio.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * Derive from this class if you want your component to be drawn in a memory
 * buffer before it is painted onto the screen.
 *
 * <P>Implement your drawing with <code>paintBuffer()</code> instead of
 * <code>paint()</code>.
 *
 * @see #paintBuffer
 */
public class BufferedPanel extends Panel {
    private Image _offscreenImg;
    private boolean _clearBackground = true;
    
    /**
     * Only a size change drops the buffer, so the next paint creates one that matches the new
     * size. A move alone keeps the buffer.
     */
    public void reshape (int x, int y, int width, int height) {
        Dimension d = size();
        
        if (d.width != width || d.height != height) {
            _offscreenImg = null;
        }
        super.reshape(x,y,width,height);
    }
    
    /**
     * Skips the default background clear, because paint covers the whole area from the buffer
     * anyway; this avoids flicker.
     */
    public void update (Graphics g) {
        paint(g);
    }
    
    public void paint (Graphics g) {
        Dimension d = size();
        Rectangle clip = g.getClipRect();
        
        if (_offscreenImg == null) {
            // createImage needs a positive size, so a zero-size panel paints nothing until it is
            // resized.
            if (d.width < 1 || d.height < 1) {
                return;
            }
            _offscreenImg = createImage(d.width, d.height);
        }
        Graphics offscreenG = _offscreenImg.getGraphics();
        
        if (_clearBackground) {
            offscreenG.setColor(getBackground());
            offscreenG.fillRect(0,0,d.width,d.height);
        }
        offscreenG.setColor(getForeground());
        offscreenG.setFont(getFont());
        // Drawing is limited to the requested region. Outside it, the buffer keeps its earlier
        // content, which is copied to the screen as well.
        offscreenG.clipRect(clip.x,clip.y,clip.width,clip.height);
        // Children are drawn first, so paintBuffer draws on top of them.
        super.paint(offscreenG);
        paintBuffer(offscreenG);
        g.drawImage(_offscreenImg,0,0,this);
        offscreenG.dispose();
    }

    /**
     * Implement your drawing here instead of <code>paint()</code>.
     */
    public void paintBuffer(Graphics g) {
    }

    /**
     * Set the flag indicating whether we should clear the background before
     * we call <code>paintBuffer</code>.
     * 
     * @see #paintBuffer
     */
    public void setClearBackground(boolean clear) {
        _clearBackground = clear;
    }

    public boolean doesClearBackground() {
        return _clearBackground;
    }
}
