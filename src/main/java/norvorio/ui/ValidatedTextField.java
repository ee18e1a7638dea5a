package norvorio.ui;

import java.awt.AWTEvent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * TextField that lets you define what gets typed into the field.
 */
public class ValidatedTextField extends TextField {
    public ValidatedTextField() {
        super();
        
        init();
    }
    
    public ValidatedTextField(String text) {
        super(text);
        
        init();
    }
    
    public ValidatedTextField(int columns) {
        super(columns);
        
        init();
    }
    
    public ValidatedTextField(String text, int columns) {
        super(text, columns);
        
        init();
    }
    
    /**
     * Key events must be enabled, or processKeyEvent is not called unless a key listener is
     * registered.
     */
    private void init() {
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }
    
    protected void processKeyEvent(KeyEvent evt) {
        char theChar = evt.getKeyChar();
        
        // Only typed characters other than backspace are checked. Pressed and released events pass
        // through unchanged.
        if (evt.getID() == KeyEvent.KEY_TYPED && theChar != '\b') {
            String oldText = getText();
            int    position = getCaretPosition();
            
            // The caret may report a position past the end of the text. Clamping it keeps
            // substring from throwing.
            if (position > oldText.length())
                position = oldText.length();
            
            // This is the text as it would read after inserting the character at the caret.
            String newText = new StringBuffer().append(oldText.substring(0, position))
            .append(theChar)
            .append(oldText.substring(position))
            .toString();
            
            if (isValidChange(theChar,oldText,newText)) {
                super.processKeyEvent(evt);
            } else {
                // Consuming the event keeps the character out of the field.
                invalidChange(theChar, oldText, newText);
                evt.consume();
            }
        } else {
            super.processKeyEvent(evt);
        }
    }
    
    protected void processActionEvent(ActionEvent evt) {
        String s = getText();
        
        // A rejected Enter is not passed on, so action listeners never see it.
        if (isValidAction(s)){ 
            super.processActionEvent(evt);
        } else {
            invalidAction(s);
        }
    }
    
    /**
     * Returns true if we should let this (possible) change through.
     *
     */
    public boolean isValidChange(char theChar, String oldText, String newText) {
        return true;
    }
    
    /**
     * Called if <code>isValidChange()</code> returns false.
     *
     * @param theChar the character that was inserted
     * @param oldText String before the insertion
     * @param newText text that would result from insertion
     * 
     * @see #isValidChange
     */
    public void invalidChange(char theChar, String oldText, String newText) {
        Toolkit.getDefaultToolkit().beep();
    }
    
    /**
     * Returns true if we should send the action event, false if we should
     * ignore it.
     * 
     * @param text String that was typed when the "enter" button was pressed.
     */
    public boolean isValidAction(String text) {
        return true;
    }
    
    /**
     * Called if <code>isValidAction()</code> returns false.
     *
     * @param text String that was typed when the "enter" button was pressed.
     * 
     * @see #isValidAction
     */
    public void invalidAction(String text) {
        Toolkit.getDefaultToolkit().beep();
    }
}
