package norvorio.ui.window;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * A set of useful utilities for Windows and Frames and each of the other AWT
 * graphical containers.
 */
public class WindowUtil
{
   /** The next X coordinate in the cascade sequence of windows. */
   private static int _cascadeX = 0;

   /** The next Y coordinate in the cascade sequence of windows. */
   private static int _cascadeY = 0;

   /**
    * "Closes" the specified window in the sense that it will be hidden, then
    * disposed.
    *
    * @param w  the window to close
    */
   public static void close(Window w)
   {
      // The window is hidden before it is disposed. Disposing sends windowClosed, which FrameList
      // and WindowCloser react to.
      w.setVisible(false);
      w.dispose();
   }
         
   /**
    * Centers the specified window over its parent's {@linkplain Frame frame}.
    * If the frame could not be found the center of the screen will be used.
    *
    * @param w  the window to center
    *
    * @see #center(Window, Rectangle)
    */
   public static void center(Window w)
   {
      // A window's parent is its owner, so a dialog is centered over its owner's Frame.
      Frame f = getFrame(w.getParent());
      if (f == null)
         center(w, new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
      else
         center(w, f.getBounds());
   }

   /**
    * Centers the specified window in the specified boundaries, kept on the screen.
    *
    * @param w      the window to center
    * @param where  the position to center them within
    */
   private static void center(Window w, Rectangle where)
   {
      Dimension size = w.getSize();
      // In an 800-wide area at x=100, a 300-wide window gets x = (800 - 300) / 2 + 100 = 350.
      int x = (where.width - size.width) / 2 + where.x;
      int y = (where.height - size.height) / 2 + where.y;
      // The centered point is then clamped so the window stays on the screen.
      setLocation(w, x, y);
   }
      
   /**
    * Cascades a window so that in a group of windows in the application, they will
    * be slightly offset from each other. This helps unclutter a screen where many
    * windows might open at the same location. If the window wouldn't fit on the
    * screen at the next cascade position, the cascade sequence will reset. 
    *
    * @param w  the window to cascade
    */
   public static synchronized void cascade(Window w)
   {
      // Reset cascade when appropriate
      Point where = getLocation(w, _cascadeX, _cascadeY);
      // If clamping moved the next point, the window would not fit there, so the sequence restarts
      // at the top-left corner.
      if (where.x != _cascadeX || where.y != _cascadeY)
      {
         _cascadeX = 0;
         _cascadeY = 0;
      }

      // Set it and change the cascade indices
      w.setLocation(_cascadeX, _cascadeY);
      Insets insets = w.getInsets();
      // With left inset 4 and top inset 23, each window sits 24 pixels right of and below the
      // previous one.
      int increment = Math.max(insets.left, insets.top) + 1;
      _cascadeX += increment;
      _cascadeY += increment;
   }

   /**
    * Returns the {@link Frame} that is attached to the specified component. If the
    * component is itself a <code>Frame</code>, or has a <code>Frame</code> among
    * its ancestors, the <code>Frame</code> is returned. Null is returned if a
    * <code>Frame</code> is not within this component's ancestral tree.
    */
   public static Frame getFrame(Component c)
   {
      // c itself is returned if it is a Frame. A null c gives null.
      while (c != null && (! (c instanceof Frame)))
         c = c.getParent();
   
      return (Frame) c;
   }

   /**
    * Returns the {@link Frame} that is attached to the specified MenuComponent, that
    * is the first container above its chain of menu ancestors, if that container is a
    * <code>Frame</code>. Null is returned otherwise.
    */
   public static Frame getFrame(MenuComponent c)
   {
      MenuContainer parent = null;
      if (c != null)
         parent = c.getParent();
   
      // The walk climbs through menus and menu bars and stops at the first container that is not a
      // menu component. null is returned unless that container is a Frame.
      while (parent != null && parent instanceof MenuComponent)
         parent = ((MenuComponent) parent).getParent();
   
      if (parent instanceof Frame)
         return (Frame) parent;
      else
         return null;
   }

   /**
    * Returns the {@link Window} that is attached to the specified component. If the
    * component is itself a <code>Window</code>, or has a <code>Window</code> among
    * its ancestors, the <code>Window</code> is returned. Null is returned if a
    * <code>Window</code> is not within this component's ancestral tree.
    */
   public static Window getWindow(Component c)
   {
      // c itself is returned if it is already a Window.
      while (c != null && (! (c instanceof Window)))
         c = c.getParent();

      return (Window) c;
   }
   
   /**
    * Simplifies setting a component's location, keeping it on the screen.
    *
    * @param c   the component to set
    * @param x   the x location
    * @param y   the y location
    */
   private static void setLocation(Component c, int x, int y)
   {
      Point where = getLocation(c, x, y);
      c.setLocation(where);
   }
   
   /**
    * Returns the location closest to the specified one at which the component
    * would lie on the screen, without going off its edges where possible.
    *
    * @param c   the component to place
    * @param x   the x location
    * @param y   the y location
    *
    * @return the bound location
    */
   private static Point getLocation(Component c, int x, int y)
   {
      // Find width and height of screen
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension screen = tk.getScreenSize();
      int screenWidth  = screen.width;
      int screenHeight = screen.height;
      
      // Find width and height of component
      Dimension size = c.getSize();
      int width  = size.width;
      int height = size.height;
   
      // Perform the binding operation
      return new Point(bind(x, width, 0, screenWidth), bind(y, height, 0, screenHeight));
   }
   
   /**
    * Binds a rectangle within a specific range by offsetting its minimum x and y
    * values.
    *
    * @param value  the value to bind; after this method executes the value will be
    *               within the specified min, max range, and will represent the best
    *               approximation to the original value subject to this condition
    * @param size   the size of the rectangle
    * @param min    the minimum value
    * @param max    the maximum value
    *
    * @return the bound value
    */
   private static int bind(int value, int size, int min, int max)
   {
      // Clamping to max - size first and then to min means min wins when the component is larger
      // than the range. On a 1024-wide screen, x=900 with width 300 gives 724, and width 1200
      // gives 0.
      value = Math.min(value, max - size);
      value = Math.max(value, min);
      return value;
   }
}
