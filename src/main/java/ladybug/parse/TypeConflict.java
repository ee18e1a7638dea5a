package ladybug.parse;

/** Two types that should agree do not. In the message, <code>%1</code>
  * stands for the first type and <code>%2</code> for the second; either may
  * be null.
  */
public class TypeConflict extends ParseError {

    public TypeConflict(Type t1, Type t2, String msg) {
        super(msg, typeName(t1), typeName(t2));
    } // TypeConflict()

    private static String typeName(Type t) {
        return (t == null) ? null : t.toString();
    } // typeName

} // TypeConflict
