package ladybug.parse;

import ladybug.engine.LadyBug;

/** The single channel for errors and warnings found while building and
  * checking the syntax tree. Each message is prefixed with the file name
  * and position of its source location and handed to LadyBug at once, on
  * the caller's thread: errors go to <code>LadyBug.parserError</code>, which
  * counts them so that the load fails, warnings to
  * <code>LadyBug.parserWarning</code>, which does not count them.
  */
public final class ErrorReporter {

    private ErrorReporter() {}

    /** Report an error at the given location. */
    public static void error(SourceLoc loc, String msg) {
        LadyBug.parserError(where(loc) + msg);
    } // error(SourceLoc, String)

    /** Report a parse error (its place holders already filled in) at the
      * given location. */
    public static void error(SourceLoc loc, ParseError e) {
        error(loc, e.getMessage());
    } // error(SourceLoc, ParseError)

    /** Report a warning at the given location; it does not count as an
      * error. */
    public static void warning(SourceLoc loc, String msg) {
        LadyBug.parserWarning(where(loc) + msg);
    } // warning

    /** Report an inconsistency in the program itself. It is counted like an
      * error, so a load that meets one fails visibly; the caller continues. */
    public static void internalError(SourceLoc loc, String msg) {
        error(loc, "internal error: " + msg);
    } // internalError(SourceLoc, String)

    /** Report an unexpected exception as an internal error. */
    public static void internalError(SourceLoc loc, Exception e) {
        String msg = e.getMessage();
        internalError(loc, (msg == null) ? e.toString() : msg);
    } // internalError(SourceLoc, Exception)

    /** The location prefix: "file:line.char: ", or "" when the location is
      * unknown. For example "spec.lb:12.5: ". */
    private static String where(SourceLoc loc) {
        if (loc == null || loc.start_line == 0)
            return "";
        return ((loc.file != null) ? loc.file.getName() + ":" : "")
            + loc.startPos() + ": ";
    } // where

} // ErrorReporter
