package norvorio.ui.window;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A flexible class representing a standard dialog that can be shown with typical
 * button options, such as "OK" and "cancel", "Yes", "No" and "Cancel," and more.
 * The button labels can be filled in with localized text, retrieved from a
 * {@link ResourceBundle} containing any appropriate text.<p>
 *
 * This dialog can be centered over the application automatically.
 *
 * @see ResourceBundle
 * @see #showStandardDialog(StandardDialog)
 */
public class StandardDialog extends Dialog
{
   /**
    * The bundle is loaded once, when the class is initialized. If it is missing, the first use of
    * StandardDialog fails.
    */
   private static ResourceBundle resources =
      ResourceBundle.getBundle("norvorio.ui.window.DialogResources");

   /** The action of the selected button. */
   String _result;

   /**
    * Creates a new instance of a <code>StandardDialog</code> with a specific set
    * of button options. The default button in the dialog is the last one; its
    * action is the result if the window is closed. Besides the set of actions,
    * individual button labels can also be specified.<p>
    *
    * For example, if the actions were <code>DialogConstants.YES_CANCEL</code>
    * and the labels were "Save" and "Don't Save", then Don't Save would be the
    * default button.
    *
    * @param parent        the component whose frame owns the dialog and is used
    *                      for centering it; if it has no frame the dialog is
    *                      centered on the screen
    * @param title         the dialog's title
    * @param message       the dialog's message
    * @param buttonLabels  the visible label of each button in the dialog
    * @param buttonActions the action of each button in the dialog
    */
   public StandardDialog
   (Component parent, String title, String message,
    String[] buttonLabels, String[] buttonActions)
   {
      // The last button is the default. For YES_NO_CANCEL the index is 3 - 1 = 2, which is
      // "cancel". Empty arrays give -1, meaning no default and no closing.
      this(parent, title, message, buttonLabels, buttonActions, buttonLabels.length - 1);
   }

   /**
    * Creates a new instance of a <code>StandardDialog</code> with a specific set
    * of button options. The default button in the dialog is specified by
    * <code>defaultIndex</code>.<p>
    *
    * For example, if the actions were <code>DialogConstants.YES_CANCEL</code>
    * and the labels were "Save" and "Don't Save", then Save could be the default
    * button.
    *
    * @param parent        the component whose frame owns the dialog and is used
    *                      for centering it; if it has no frame the dialog is
    *                      centered on the screen
    * @param title         the dialog's title
    * @param message       the dialog's message
    * @param buttonLabels  the visible label of each button in the dialog
    * @param buttonActions the action of each button in the dialog
    * @param defaultIndex  the default button index, between 0 and the number of
    *                      buttons, or negative for no default button and no
    *                      closing of the window
    */
   public StandardDialog
   (Component parent, String title, String message,
    String[] buttonLabels, String[] buttonActions, int defaultIndex)
   {
      // The message becomes a single centered Label.
      this(parent, title, new Label(message, Label.CENTER), buttonLabels, buttonActions, defaultIndex);
   }

   /**
    * Creates a new instance of a <code>StandardDialog</code> with a specific set of
    * options. This dialog uses a message component instead of a simple <code>String</code>,
    * which could be useful in complex messages with components, etc. The default
    * button in the dialog is the last one.<p>
    *
    * For example, if the actions were <code>DialogConstants.YES_CANCEL</code>
    * and the labels were "Save" and "Don't Save", then Don't Save would be the
    * default button.
    *
    * @param parent        the component whose frame owns the dialog and is used
    *                      for centering it; if it has no frame the dialog is
    *                      centered on the screen
    * @param title         the dialog's title
    * @param message       the dialog's message
    * @param buttonLabels  the visible label of each button in the dialog
    * @param buttonActions the action of each button in the dialog
    */
   public StandardDialog
   (Component parent, String title, Component message,
    String[] buttonLabels, String[] buttonActions)
   {
      this(parent, title, message, buttonLabels, buttonActions, buttonLabels.length - 1);
   }

   /**
    * Creates a new instance of a <code>StandardDialog</code> with a specific set of
    * options. This dialog uses a message component instead of a simple <code>String</code>
    * , which could be useful in complex messages with components, etc. The default
    * button is specified by <code>defaultIndex</code>.<p>
    *
    * For example, if the actions were <code>DialogConstants.YES_CANCEL</code>,
    * the labels were "Save" and "Don't Save", and <code>defaultIndex</code> was
    * 0, then Save would be the default button.<p>
    *
    * @param parent        the component whose frame owns the dialog and is used
    *                      for centering it; if it has no frame the dialog is
    *                      centered on the screen
    * @param title         the dialog's title
    * @param message       the dialog's message
    * @param buttonLabels  the visible label of each button in the dialog
    * @param buttonActions the action of each button in the dialog
    * @param defaultIndex  the default button index, between 0 and the number of
    *                      buttons, or negative for no default button and no
    *                      closing of the window
    */
   public StandardDialog
   (Component parent, String title, Component message,
    String[] buttonLabels, String[] buttonActions, int defaultIndex)
   {
      // The dialog is modal, so show() blocks until it is disposed. The owner is parent's Frame,
      // or null if there is none.
      super(WindowUtil.getFrame(parent), title, true);
   
      // Labels and actions are paired by index, with button i showing label i and returning action
      // i.
      if (buttonLabels.length != buttonActions.length)
         throw new IllegalArgumentException("buttonLabels must be the same size as buttonActions");
   
      // A defaultIndex equal to or above the number of buttons throws
      // ArrayIndexOutOfBoundsException here. A negative index installs no closer, so the close box
      // does nothing and _result stays null until a button is pressed.
      if (defaultIndex >= 0)
      {
         // The shared closer has no saver and no message, so it closes at once. _result is preset
         // so that closing the window reports the default action.
         addWindowListener(WindowCloser.getInstance());
         _result = buttonActions[defaultIndex];
      }
   
      // Add the message
      setLayout(new BorderLayout(6, 6));
      add("Center", message);
   
      // Add the buttons, and automatically size them to the same width
      final ButtonListener listener = new ButtonListener();
      // One row with zero columns lets GridLayout add a column per button and gives every button
      // the same width.
      final Container buttonGrid = new Panel(new GridLayout(1, 0, 6, 6));
      for (int i = 0; i < buttonLabels.length; i++)
      {
         final Button button = new Button(buttonLabels[i]);
         button.setActionCommand(buttonActions[i]);
         button.addActionListener(listener);
         buttonGrid.add(button);
      }
      // The FlowLayout panel keeps the button grid at its preferred width instead of stretching it
      // across the whole South region.
      final Container buttonRow = new Panel(new FlowLayout());
      buttonRow.add(buttonGrid);
      add("South", buttonRow);
   
      // Finish
      pack();
      // Centering must follow pack(), because center() reads getSize(), which is still zero before
      // packing.
      WindowUtil.center(this);
      setResizable(false);
   }

   /**
    * Gets the action of the selected button of this dialog.
    */
   public String getResult()
   {
      return _result;
   }
      
   /**
    * Overrides <code>Dialog.getPreferredSize</code> to make the dialog at least
    * 200 pixels wide.
    */
   public Dimension getPreferredSize()
   {
      Dimension preferredSize = super.getPreferredSize();
      // A packed width of 150 becomes 200. Widths of 200 or more pass through unchanged.
      return new Dimension(Math.max(preferredSize.width, 200), preferredSize.height);
   }
   
   /**
    * Overrides <code>Dialog.getInsets</code> to put small gaps in the dialog to
    * separate the content of the dialog from the border.
    */
   public Insets getInsets()
   {
      final Insets insets = super.getInsets();
      // A 6-pixel margin is added on every side, matching the 6-pixel layout gaps.
      return new Insets(insets.top + 6, insets.left + 6, insets.bottom + 6, insets.right + 6);
   }
   
   /**
    * Shows the specified standard dialog.
    *
    * @param dialog the dialog to show; It should not have been shown before, or else
    *               behavior will be undefined
    *
    * @return the selected result
    */
   public static String showStandardDialog(StandardDialog dialog)
   {
      // This blocks until a button or the closer disposes the dialog. The owner is then shown
      // again so it comes back to the front.
      dialog.show();
      Component parent = dialog.getParent();
      if (parent != null)
         parent.show();
   
      // This is the pressed button's action, or the default action if the window was closed.
      return dialog.getResult();
   }
   
   /**
    * Shows the specified dialog, even if it's not a StandardDialog. This is useful when
    * some of the application needs to have custom dialogs because the system dialog
    * options aren't good enough.
    *
    * @param dialog the dialog to show; It should not have been shown before, or else
    *               behavior will be undefined
    */
   public static void showDialog(Dialog dialog)
   {
      dialog.show();
      Component parent = dialog.getParent();
      if (parent != null)
         parent.show();
   }
   
   /**
    * Reads a String array specifying resource keys and returns an equal-sized array
    * containing corresponding localized values.
    *
    * @param keys   the text resource keys
    *
    * @return an array of localized text
    */
   public static String[] localize(String[] keys)
   {
      // The result is indexed like keys. A missing key throws MissingResourceException.
      String[] localized = new String[keys.length];
      for (int i = 0; i < keys.length; i++)
         localized[i] = resources.getString(keys[i]);
   
      return localized;
   }

   /**
    * Reads a String specifying a resource key and returns the corresponding
    * localized value.
    *
    * @param key   the text resource key
    *
    * @return the localized text
    */
   public static String localize(String key)
   {
      return resources.getString(key);
   }
   
   /**
    * A listener for button clicks.
    */
   class ButtonListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         // The action command is the action, not the label, so the result does not depend on the
         // locale.
         _result = event.getActionCommand();
         // Disposing the dialog lets the blocked show() call return.
         WindowUtil.close(StandardDialog.this);
      }
   }
}
