package norvorio.ui.window;

import norvorio.util.SavableObject;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window closing listener that can exit the application when the window closes,
 * and can also prompt the user to {@linkplain SavableObject save} their pending
 * changes before closing the window.<p>
 *
 * Shared default instances are kept for the common cases with and without
 * exiting the application.
 *
 * @see SavableObject
 */
public class WindowCloser extends WindowAdapter implements ActionListener
{
   /** The title of the dialog to show when closing the window. */
   private String _title;

   /** The message to show when closing the window. */
   private String _message;

   /** Whether the application exits when the window is closed. */
   private boolean _autoExit;

   /** The component to save before closing the window. */
   private SavableObject _saver;

   /** The shared default window closers, without and with auto-exit. */
   private static WindowCloser _defaultCloser, _defaultAutoExitCloser;

   /**
    * Creates a new <code>WindowCloser</code>. It will use the specified parameters
    * to control the behavior of the window closing events it handles. The title and
    * message should either both be <code>null</code> or neither be <code>null</code>.
    *
    * @param title    the title of the dialog to display
    * @param message  the message to display
    * @param saver    the component to save before closing this window
    * @param autoExit whether the application exits when the window is closed
    */
   protected WindowCloser(String title, String message, SavableObject saver, boolean autoExit)
   {
      super();
      // Exactly one of title and message being null is rejected, because the confirmation dialog
      // needs both.
      if (title == null && message != null || title != null && message == null)
         throw new IllegalArgumentException("Title and message must either both be null or both be non-null");

      _title    = title;
      _message  = message;
      _saver    = saver;
      _autoExit = autoExit;
   }

   /**
    * Gets the shared <code>WindowCloser</code> instance without auto-exit. If this
    * does not exist then a new one is created.
    */
   public static WindowCloser getInstance()
   {
      return getInstance(false);
   }

   /**
    * Creates a new instance of a <code>WindowCloser</code>. It will use the specified
    * parameters to control the behavior of the window closing events it handles. The
    * title and	message should either both be <code>null</code> or neither be
    * <code>null</code>.
    *
    * @param title    the title of the dialog to display
    * @param message  the message to display
    */
   public static WindowCloser getInstance(String title, String message)
   {
      return new WindowCloser(title, message, null, false);
   }

   /**
    * Creates a new instance of a <code>WindowCloser</code>. It will use the specified
    * parameters to control the behavior of the window closing events it handles. The
    * title and	message should either both be <code>null</code> or neither be
    * <code>null</code>.
    *
    * @param title    the title of the dialog to display
    * @param message  the message to display
    * @param autoExit whether the application exits when the window is closed
    */
   public static WindowCloser getInstance(String title, String message, boolean autoExit)
   {
      return new WindowCloser(title, message, null, autoExit);
   }

   /**
    * Creates a new instance of a <code>WindowCloser</code>. It will use the specified
    * parameters to control the behavior of the window closing events it handles. The
    * title and message should either both be <code>null</code> or neither be
    * <code>null</code>.
    *
    * @param title    the title of the dialog to display
    * @param message  the message to display
    * @param saver    the component to save before closing this window
    * @param autoExit whether the application exits when the window is closed
    */
   public static WindowCloser getInstance(String title, String message, SavableObject saver, boolean autoExit)
   {
      return new WindowCloser(title, message, saver, autoExit);
   }

   /**
    * Creates a new instance of a <code>WindowCloser</code> without a message. The
    * title must therefore be <code>null</code>.
    *
    * @param title      the title of the dialog to display
    * @param saver      the component to save before closing this window
    * @param autoExit   whether the application exits when the window is closed
    */
   public static WindowCloser getInstance(String title, SavableObject saver, boolean autoExit)
   {
      // This succeeds only when title is null. Any other title fails the constructor's pairing
      // check.
      return new WindowCloser(title, null, saver, autoExit);
   }

   /** Gets the shared <code>WindowCloser</code> instance with or without auto-exit. */
   public static WindowCloser getInstance(final boolean autoExit)
   {
      // Both shared closers have no saver and no message, so they close without prompting.
      if (autoExit)
      {
         if (_defaultAutoExitCloser == null)
            _defaultAutoExitCloser = new WindowCloser(null, null, null, true);
         return _defaultAutoExitCloser;
      }
      else
      {
         if (_defaultCloser == null)
            _defaultCloser = new WindowCloser(null, null, null, false);
         return _defaultCloser;
      }
   }

   /** Gets the message displayed when the window is closed. */
   public String getMessage()
   {
      return _message;
   }

   /** Gets the component to save before closing this window. */
   public SavableObject getSavable()
   {
      return _saver;
   }

   /** Gets whether this window will result in the application terminating when closed. */
   public boolean getAutoExit()
   {
      return _autoExit;
   }

   /**
    * Closes the window when the window is closing.
    *
    * @param evt the event
    */      
   public void windowClosing(WindowEvent evt)
   {
      // AWT windows do not close by themselves on a close request. If the user cancels inside
      // close(), the window simply stays open.
      close(evt.getWindow());
   }

   /**
    * Exits the application when the window is closed, if auto-exit is set.
    *
    * @param evt the event
    */      
   public void windowClosed(WindowEvent evt)
   {
      // If should exit after closing, exit
      if (_autoExit)
      {
         // Exit application
         try
         {
            System.exit(0);   // may throw a security exception
         }
         catch (SecurityException se)
         {
            // Stop the current thread instead
            Thread.currentThread().stop();
         }
      }
   }

   /**
    * Closes the window of the action's source when an action occurs.
    *
    * @param evt the event
    */      
   public void actionPerformed(ActionEvent evt)
   {
      Object source = evt.getSource();
      // A component action closes its enclosing Window. A menu action closes the Frame that holds
      // the menu bar.
      if (source instanceof Component)
         close(WindowUtil.getWindow((Component) source));
      else if (source instanceof MenuComponent)
         close(WindowUtil.getFrame((MenuComponent) source));
      else
         throw new IllegalArgumentException
            ("WindowCloser should only be registered to listen for ActionEvents from Components and MenuComponents.");
   }

   /**
    * Closes the specified window, first saving or asking for confirmation as
    * configured.
    *
    * @param window the window to close
    */      
   public void close(Window window)
   {
      // A saver with no message saves without asking, and the window closes even if save() returns
      // false.
      if (_saver != null)
      {
         if (_message == null)
            _saver.save();
         else if (_saver.needsSave())
         {
            // Create the dialog, show it, and save
            String result = DialogFactory.showYesNoCancelDialog(window, _title, _message);
            // "cancel" is also returned when the prompt window is closed, so dismissing the prompt
            // keeps this window open.
            if (result.equals(DialogConstants.CANCEL))
               return;

            // A failed save keeps the window open. "no" closes it without saving, and so does a
            // saver that needs no save, without any prompt.
            if (result.equals(DialogConstants.YES) && !_saver.save())
               return;
         }
      }
      else if (_message != null)
      {
         // Anything but "yes", including closing the prompt, leaves the window open.
         String result = DialogFactory.showYesCancelDialog(window, _title, _message);
         if (!result.equals(DialogConstants.YES))
            return;
      }

      // Close window
      WindowUtil.close(window);
   }
}
