package ladybug.parse;

/** A schema is used where it is not allowed. In the message,
  * <code>%1</code> stands for the name of the first schema and
  * <code>%2</code> for the name of the second, which may be null.
  */
public class SchemaConflict extends ParseError {

    public SchemaConflict(Schema s1, Schema s2, String msg) {
        super(msg, schemaName(s1), schemaName(s2));
    } // SchemaConflict()

    private static String schemaName(Schema s) {
        // The name, not toString(), which prints the whole schema body.
        return (s == null) ? null : s.getName();
    } // schemaName

} // SchemaConflict
