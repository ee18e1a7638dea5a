package ladybug.parse;

/** A variable is defined in conflict with an earlier definition. In the
  * message, <code>%1</code> stands for the name of the variable.
  */
public class VarConflict extends ParseError {

    public VarConflict(Variable v, String msg) {
        super(msg, (v == null) ? null : v.getName(), null);
    } // VarConflict()

} // VarConflict
