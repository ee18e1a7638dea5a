package norvorio.ui.window;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps track of the various application windows or <em>frames</em> that have
 * been opened. Each frame is stored together with a name; this is useful when
 * constructing Window menus that list the application's open windows. The list
 * can be set to exit the application when its last frame is closed.
 *
 * @see Frame
 */
public class FrameList
{
   /** The private <code>FrameList</code> instance. */
   private static FrameList _theInstance;

   /** The component's list of frames. */
   private Vector  _frames;

   /** The component's list of frame names, indexed in parallel with {@link #_frames} */
   private Vector  _names;

   /** The frame list event listeners. */
   private Vector  _listeners;

   /** Whether the application should exit after the last frame in the list is closed. */
   private boolean _autoExit;

   /** The internal listener for windows closing. */
   private CloseListener _remover;

   /**
    * Gets the <code>FrameList</code> instance for this application, creating it
    * if needed.
    */
   public static synchronized FrameList getInstance()
   {
      // The check and the creation run under the class lock, so callers on different threads still
      // get a single shared instance.
      if (_theInstance == null)
         _theInstance = new FrameList();
      return _theInstance;
   }

   /**
    * Creates a new <code>FrameList</code>. This constructor is <code>protected</code>
    * to ensure that only one <code>FrameList</code> is created for this application
    * through the {@link #getInstance()} method.
    */
   protected FrameList()
   {
      _frames = new Vector();
      _names  = new Vector();
      _listeners = new Vector();
   
      // A single listener serves every frame, so the same instance can be passed to
      // removeWindowListener later.
      _remover = new CloseListener(this);
   }

   /**
    * Gets whether the application should exit after the last frame is closed.
    *
    * @see #setAutoExit(boolean)
    */
   public boolean getAutoExit()
   {
      return _autoExit;
   }

   /**
    * Sets whether the application should exit after the last frame is closed. If this
    * is set to true, after the last frame that is added to this list is closed the
    * application will exit. By default this property is set to false.
    *
    * @see #getAutoExit()
    */
   public void setAutoExit(boolean autoExit)
   {
      _autoExit = autoExit;
   }

   /**
    * Adds a new frame to this list. The name of the window is set to its title.
    *
    * @param f the frame to add
    *
    * @see #removeFrame(Frame)
    */
   public void addFrame(Frame f)
   {
      addFrame(f, f.getTitle());
   }

   /**
    * Adds a new frame with the specified name to this list.
    *
    * @param f the frame to add
    *
    * @see #removeFrame(Frame)
    */
   public synchronized void addFrame(Frame f, String name)
   {
      // The frame and name vectors stay parallel, so index i in one always matches index i in the
      // other. Adding the same frame twice stores two entries.
      _frames.addElement(f);
      _names.addElement(name);
   
      // The frame leaves the list on windowClosed, which AWT sends after the frame is disposed.
      // Merely hiding a frame leaves it listed.
      f.addWindowListener(_remover);
   
      fireFrameAddedEvent(f, name);
   }

   /**
    * Removes a frame from this list. 
    *
    * @return <code>true</code> if the frame was present, <code>false</code> otherwise.
    *
    * @see #addFrame(Frame)
    */
   public synchronized boolean removeFrame(Frame f)
   {
      // indexOf finds only the first entry for a frame. A frame added twice needs two removals.
      int i = _frames.indexOf(f);
      if (i >= 0)
      {
         _frames.removeElementAt(i);
         // The name must be read before its slot is removed. Removing the frame first does not
         // shift _names.
         String name = (String) _names.elementAt(i);
         _names.removeElementAt(i);
   
         f.removeWindowListener(_remover); 
   
         // The event fires after both vectors are updated, so listeners already see the list
         // without the frame.
         fireFrameRemovedEvent(f, name);
   
         return true;
      }
      else
         return false;
   }

   /**
    * Gets a specific frame from this list. If multiple frames have the same name
    * then only the first one that was added will be returned.
    *
    * @return the frame, or null if one with the specified name isn't in this list
    *
    * @see #addFrame(Frame, String)
    * @see #getFrames()
    */
   public synchronized Frame getFrame(String name)
   {
      // The search runs in insertion order, so the earliest frame with an equal name wins.
      int i = _names.indexOf(name);
      if (i >= 0)
         return (Frame) _frames.elementAt(i);
      else
         return null;
   }

   /**
    * Returns an enumeration of this list's frame names.
    */
   public Enumeration getNames()
   {
      // The enumeration reads the live vector, so later additions and removals can appear in it
      // while it is being read.
      return _names.elements();
   }

   /**
    * Returns an enumeration of this list's frames.
    */
   public Enumeration getFrames()
   {
      return _frames.elements();
   }

   /**
    * Adds a listener to this list.
    */
   public synchronized void addFrameListListener(FrameListListener listener)
   {
      _listeners.addElement(listener);
   }

   /**
    * Removes a listener from this list.
    */
   public synchronized void removeFrameListListener(FrameListListener listener)
   {
      _listeners.removeElement(listener);
   }

   /**
    * Signals that a frame has been added to this list.
    */
   private synchronized void fireFrameAddedEvent(Frame f, String name)
   {
      // When nobody is listening, the event object is never created.
      if (_listeners.size() == 0)
         return;
   
      FrameListEvent evt = new FrameListEvent(this, FrameListEvent.FRAME_ADDED, f, name);
      Enumeration e = _listeners.elements();
      while (e.hasMoreElements())
      {
         FrameListListener listener = (FrameListListener) e.nextElement();
         // Listeners run on the caller's thread while the list's lock is held.
         listener.frameAdded(evt);
      }
   }

   /**
    * Signals that a frame has been removed from this list.
    */
   private synchronized void fireFrameRemovedEvent(Frame f, String name)
   {
      if (_listeners.size() == 0)
         return;
   
      FrameListEvent evt = new FrameListEvent(this, FrameListEvent.FRAME_REMOVED, f, name);
      Enumeration e = _listeners.elements();
      while (e.hasMoreElements())
      {
         FrameListListener listener = (FrameListListener) e.nextElement();
         listener.frameRemoved(evt);
      }
   }

   /**
    * Handles the situation when a top-level frame closes.
    *
    * @see java.awt.Frame#addWindowListener(java.awt.event.WindowListener)
    */
   static class CloseListener extends WindowAdapter
   {
      private final FrameList frameList;

      /**
       * This runs only after the frame is disposed, not on the close request itself.
       */
      public void windowClosed(WindowEvent evt)
      {
         Window w = evt.getWindow();
         if (w instanceof Frame)
         {
            // removeFrame returns false if the frame has already been removed, but the auto-exit
            // check below still runs.
            frameList.removeFrame((Frame) w);
   
            // If this was the last frame and auto-exit is set, exit the app
            if (frameList._autoExit && frameList._frames.size() == 0)
               System.exit(0);
         }
      }

      CloseListener(FrameList frameList)
      {
         super();
         this.frameList = frameList;
      }
   }
}
