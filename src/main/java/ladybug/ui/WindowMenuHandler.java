package ladybug.ui;

import norvorio.ui.window.FrameList;
import norvorio.ui.window.FrameListEvent;
import norvorio.ui.window.FrameListListener;
import norvorio.ui.window.WindowUtil;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a window's "Window" menu in step with a FrameList.  The menu holds
 * one item for each open frame of the list, labelled with the frame's
 * title; choosing an item brings that frame to the front.  The handler
 * registers itself with the list when it is created, and lists the frames
 * that are already open at that time.
 */
public class WindowMenuHandler implements FrameListListener, ActionListener {
    // The list of open frames
    private FrameList frames;
    // The menu kept in step with the list
    private Menu menu;
    // The frame shown by each item of the menu, keyed by the item
    private Hashtable itemFrames = new Hashtable();

    /**
     * Creates a handler that fills the given menu from the given list and
     * keeps it up to date.
     * @param list The list of frames to show
     * @param menu The (empty) Window menu to fill
     */
    public WindowMenuHandler(FrameList list, Menu menu) {
        frames = list;
        this.menu = menu;
        // The list only reports frames added from now on, so the frames
        // already in it are put in the menu here.
        list.addFrameListListener(this);
        rebuildMenu();
    } // public WindowMenuHandler(FrameList list, Menu menu)

    /**
     * A frame was added to the list.
     */
    public void frameAdded(FrameListEvent evt) {
        rebuildMenu();
    } // public void frameAdded(FrameListEvent evt)

    /**
     * A frame was removed from the list.  A frame can be listed several
     * times and is then removed several times, so the menu is rebuilt from
     * the frames that are still listed.  When the frame that owns the menu
     * goes away, the handler stops listening.
     */
    public void frameRemoved(FrameListEvent evt) {
        Frame owner = WindowUtil.getFrame(menu);
        if (owner != null && owner == evt.getFrame() && !owner.isDisplayable()) {
            // The list is going through its listeners right now, so the
            // handler is removed later rather than in this call.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    frames.removeFrameListListener(WindowMenuHandler.this);
                }
            });
            return;
        }
        rebuildMenu();
    } // public void frameRemoved(FrameListEvent evt)

    /**
     * Brings the frame of the chosen item to the front.
     */
    public void actionPerformed(ActionEvent evt) {
        Frame f = (Frame) itemFrames.get(evt.getSource());
        if (f == null || !f.isDisplayable()) return;
        f.setVisible(true);
        if (f.getState() == Frame.ICONIFIED) {
            f.setState(Frame.NORMAL);
        }
        f.toFront();
    } // public void actionPerformed(ActionEvent evt)

    /**
     * Replaces the items of the menu with one item for each distinct frame
     * in the list that has not been disposed.  Items are labelled with the
     * current titles, since a frame may have been retitled since it was
     * added to the list.
     */
    private synchronized void rebuildMenu() {
        Vector shown = new Vector();
        Enumeration e = frames.getFrames();
        while (e.hasMoreElements()) {
            Frame f = (Frame) e.nextElement();
            if (f.isDisplayable() && !shown.contains(f)) {
                shown.addElement(f);
            }
        } // while there are more frames
        menu.removeAll();
        itemFrames.clear();
        for (int i = 0; i < shown.size(); i++) {
            Frame f = (Frame) shown.elementAt(i);
            MenuItem item = new MenuItem(f.getTitle());
            item.addActionListener(this);
            itemFrames.put(item, f);
            menu.add(item);
        }
    } // private void rebuildMenu()
} // WindowMenuHandler
