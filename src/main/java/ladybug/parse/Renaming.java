package ladybug.parse;

import java.util.Hashtable;

/** A substitution of terms for variables, applied by the
  * <code>rename</code> methods of terms and formulas. Variables are matched
  * by identity.
  */
public class Renaming {

    private Hashtable map;

    /** Construct an empty renaming. */
    public Renaming() {
        map = new Hashtable();
    } // Renaming()

    /** Map variable <code>v</code> to term <code>t</code>, replacing any
      * earlier mapping of <code>v</code>. */
    public void put(Variable v, Term t) {
        map.put(v, t);
    } // put

    /** Return the term <code>v</code> is mapped to (the term itself, not a
      * copy), or null if <code>v</code> is not mapped. */
    public Term get(Variable v) {
        return (Term) map.get(v);
    } // get

} // Renaming
