package ladybug.ui;

import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the data transfer items of a window's Edit menu for one text
 * component.  The only item the windows offer is "Copy", which puts the
 * selected text of the component on the system clipboard, or the whole
 * text when nothing is selected.
 */
public class DataTransferHandler implements ActionListener, ClipboardOwner {
    // The text component whose text is transferred
    private TextComponent text;

    /**
     * Creates a handler for the given text component.
     * @param text The component (the log or the schema text) to copy from
     */
    public DataTransferHandler(TextComponent text) {
        this.text = text;
    } // public DataTransferHandler(TextComponent text)

    /**
     * Performs the menu item that was chosen.  A MenuItem's action command
     * is its label, so the label selects the action.
     */
    public void actionPerformed(ActionEvent evt) {
        if ("Copy".equals(evt.getActionCommand())) {
            copy();
        }
    } // public void actionPerformed(ActionEvent evt)

    /**
     * Puts the selected text on the system clipboard.  With an empty
     * selection the whole text is copied, so that Copy always does
     * something useful in the read-only log.
     */
    private void copy() {
        String selected = text.getSelectedText();
        if (selected == null || selected.length() == 0) {
            selected = text.getText();
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(selected), this);
    } // private void copy()

    /**
     * Nothing needs to be done when another program takes the clipboard.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    } // public void lostOwnership(Clipboard clipboard, Transferable contents)
} // DataTransferHandler
