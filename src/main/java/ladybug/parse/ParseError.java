package ladybug.parse;

/** A semantic error found while building or checking the syntax tree.
  * Message templates given to the subclasses may contain the place holders
  * <code>%1</code> and <code>%2</code>, which stand for the first and the
  * second object given to the constructor (in constructor order); they are
  * filled in when the error is built.
  */
public class ParseError extends Exception {

    /** The text used for a null object in a message. */
    private static final String unknown = "<unknown>";

    /** Construct an error with the given message. */
    public ParseError(String msg) {
        super(msg);
    } // ParseError(String)

    /** Construct an error from a template, replacing every <code>%1</code>
      * by <code>arg1</code> and every <code>%2</code> by <code>arg2</code>. */
    protected ParseError(String template, String arg1, String arg2) {
        super(fill(template, arg1, arg2));
    } // ParseError(String, String, String)

    /** Replace the place holders of a template. A null argument prints as
      * <code>&lt;unknown&gt;</code>. */
    protected static String fill(String template, String arg1, String arg2) {
        if (template == null) return null;
        if (arg1 == null) arg1 = unknown;
        if (arg2 == null) arg2 = unknown;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int len = template.length();
        while (i < len) {
            char c = template.charAt(i);
            // Only "%1" and "%2" are place holders; any other '%' is kept.
            if (c == '%' && i + 1 < len) {
                char d = template.charAt(i + 1);
                if (d == '1') { sb.append(arg1); i += 2; continue; }
                if (d == '2') { sb.append(arg2); i += 2; continue; }
            }
            sb.append(c);
            i++;
        } //endwhile
        return sb.toString();
    } // fill

} // ParseError
