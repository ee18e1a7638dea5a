package norvorio.ui.window;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;

/**
 * Provides a set of methods for easily creating and displaying some common
 * types of dialogs. This factory creates only <em>standard</em> dialogs
 * created using the {@link StandardDialog}, with one exception -- the
 * <code>showLoadDialog</code> and <code>showSaveDialog</code> methods
 * both simply call the corresponding methods in AWT's <code>FileDialog</code>
 * class, which means that they will adhere to the current Look and Feel.
 *
 * <p>The <code>show</code> methods in this class normally will do the
 * following, in order:
 *
 * <ol>
 * <li>allow the dialog to be shown,</li>
 * <li>wait for the dialog to be dismissed,</li>
 * <li>return control to the application</li>
 * </ol>
 *
 * @see StandardDialog
 * @see WindowUtil
 */

public class DialogFactory implements DialogConstants
{
   /**
    * Shows a dialog with an "ok" button and waits for it to be dismissed. The
    * resulting dialog will be centered over the specified component.
    *
    * @param parent  the application component to center the dialog over
    * @param title   the dialog's title
    * @param message the dialog's message
    */
   public static void showOkDialog(Component parent, String title, String message)
   {
      // The result is dropped because the only button is "ok", and closing the window also selects
      // "ok" as the last action.
      showDialog(parent, title, message, OK_ARRAY, true);
   }

   /**
    * Shows a dialog, waits for it to be dismissed, and returns "ok" or "cancel". The
    * resulting dialog will be centered over the specified component.
    *
    * @param parent  the application component to center the dialog over
    * @param title   the dialog's title
    * @param message the dialog's message
    */
   public static String showOkCancelDialog(Component parent, String title, String message)
   {
      // Closing the window returns "cancel", because cancelOption makes the last action the result
      // on close.
      return showDialog(parent, title, message, OK_CANCEL, true);
   }

   /**
    * Shows a dialog, waits for it to be dismissed, and returns "yes" or "no". The
    * resulting dialog will be centered over the specified component.
    *
    * @param parent  the application component to center the dialog over
    * @param title   the dialog's title
    * @param message the dialog's message
    */
   public static String showYesNoDialog(Component parent, String title, String message)
   {
      // With no cancel option the dialog gets a default index of -1, so its close box does nothing
      // and only the "yes" or "no" buttons can dismiss it.
      return showDialog(parent, title, message, YES_NO, false);
   }

   /**
    * Shows a dialog, waits for it to be dismissed, and returns "yes" or "cancel".
    * The resulting dialog will be centered over the specified component.
    *
    * @param parent  the application component to center the dialog over
    * @param title   the dialog's title
    * @param message the dialog's message
    */
   public static String showYesCancelDialog(Component parent, String title, String message)
   {
      // Closing the window returns "cancel", the last action.
      return showDialog(parent, title, message, YES_CANCEL, true);
   }

   /**
    * Shows a dialog, waits for it to be dismissed, and returns "yes", "no", or
    * "cancel". The resulting dialog will be centered over the specified component.
    *
    * @param parent  the application component to center the dialog over
    * @param title   the dialog's title
    * @param message the dialog's message
    */
   public static String showYesNoCancelDialog(Component parent, String title, String message)
   {
      // Closing the window returns "cancel", the last action.
      return showDialog(parent, title, message, YES_NO_CANCEL, true);
   }

   /**
    * Shows the corresponding dialog, waits for it to be dismissed, and returns the
    * user's selected value. The resulting dialog will be centered over the specified
    * component.
    *
    * @param parent the application component to center the dialog over
    */
   private static String showDialog(Component parent, String title, String message, String[] actions, boolean cancelOption)
   {
      // The actions double as resource keys for the button labels, so each one must exist in the
      // dialog resource bundle or localize throws a MissingResourceException.
      if (cancelOption)   // closing the window selects the last action
         return StandardDialog.showStandardDialog
            (new StandardDialog(parent, title, message, StandardDialog.localize(actions), actions));
      else
         return StandardDialog.showStandardDialog
            (new StandardDialog(parent, title, message, StandardDialog.localize(actions), actions, -1));
   }

   /**
    * Displays a <code>FileDialog</code> for loading and waits for the user to select
    * a file. This method doesn't call <code>StandardDialog</code>, but instead
    * simply calls {@link FileDialog#show()}, which means that look and feel
    * shouldn't be a problem. A value may be returned even if the file doesn't exist.
    *
    * @param parent the component to display the file dialog over (the file dialog will
    *        be owned by this component's <code>Frame</code>)
    * @param title  the dialog's title
    *
    * @return the <code>File</code> that was selected by the user, or null if none was
    *         selected (such as if the user canceled the dialog)
    */
   public static File showLoadDialog(Component parent, String title)
   {
      // The owner is the first Frame above parent, or null if parent has no Frame among its
      // ancestors.
      FileDialog fd = new FileDialog(WindowUtil.getFrame(parent), title);
      // FileDialog is modal, so this call blocks until the user picks a file or cancels.
      fd.show();
   
      // getFile returns null when the user cancels, which is reported as null. Otherwise the
      // chosen name is joined to the chosen directory.
      String fname = fd.getFile();
      if (fname != null)
         return new File(fd.getDirectory(), fname);
      else
         return null;
   }

   /**
    * Displays a <code>FileDialog</code> for saving and waits for the user to select
    * a file. This method doesn't call <code>StandardDialog</code>, but instead
    * simply calls <code>FileDialog.show()</code>, which means that look and feel
    * shouldn't be a problem. In some windowing systems a confirmation dialog
    * may be used to ask whether the specified file should be overwritten.
    *
    * @param parent the component to display the file dialog over (the file dialog will
    *        be owned by this component's <code>Frame</code>)
    * @param title  the dialog's title
    *
    * @return the <code>File</code> that was selected by the user, or null if none was
    *         selected (such as if the user canceled the dialog)
    */
   public static File showSaveDialog(Component parent, String title)
   {
      FileDialog fd = new FileDialog(WindowUtil.getFrame(parent), title, FileDialog.SAVE);
      fd.show();
   
      String fname = fd.getFile();
      if (fname != null)
         return new File(fd.getDirectory(), fname);
      else
         return null;
   }
}
