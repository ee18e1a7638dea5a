package ladybug.util;

/** Where messages, logs and status lines go.  The main window, the schema
    windows and SimpleConsole implement it; the width methods let the
    Formatter lay out columns in the console's own unit. */
public interface Console
{
    /** Replaces the whole text. */
    public void setText(String text);

    /** Appends text without a line break.  Must be thread safe. */
    public void appendText(String text);

    /** Appends text followed by a line break. */
    public void appendTextLine(String text);

    /** The width of the text in the console's unit. */
    public int stringLength(String text);

    /** A string that starts with base and is at least len wider than base. */
    public String fillerString(String base, int len);

    /** Shows a one-line status. */
    public void setStatus(String text);
} // interface Console
