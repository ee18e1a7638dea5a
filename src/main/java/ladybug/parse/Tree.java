package ladybug.parse;

/** The common base of all syntax-tree nodes: terms and formulas.
  * It holds the caches that every node shares (the printed form and the
  * equivalence hash) and declares the structural operations that both
  * kinds of node provide.
  */
public abstract class Tree extends SourceObject {

    /** When true, every node logs its printed form to System.err once it
      * has been fully built (see <code>debug_init</code>). */
    static boolean debug = false;

    /** The platform line separator, looked up once. */
    private static String _linesep = null;

    /** Cache for <code>toString()</code>; null means "not computed yet".
      * Code that changes the printed content sets it back to null. */
    protected String _str = null;

    /** Cache for <code>equivHashCode</code>; a negative value means "not
      * computed yet". */
    protected int eqHashCode = -1;

    /** Construct a node at the given source location. */
    public Tree(SourceLoc loc) {
        super(loc);
    } // Tree()

    /** Return the line separator used in all multi-line printed output.
      * It is the same non-empty string on every call. */
    public static String linesep() {
        if (_linesep == null) {
            String sep = null;
            try {
                sep = System.getProperty("line.separator");
            } catch (SecurityException se) {
                sep = null;
            }
            _linesep = (sep == null || sep.length() == 0) ? "\n" : sep;
        }
        return _linesep;
    } // linesep

    /** Called when a node has been fully built, at the end of each
      * constructor and after in-place changes. It drops the caches that may
      * have been filled while the node was only partly built, so they are
      * recomputed from the final content. It must not throw, and it runs
      * while subclasses are still being constructed. */
    protected void debug_init() {
        _str = null;
        eqHashCode = -1;
        if (debug) {
            System.err.println(getClass().getName() + " at " +
                               getLocation().startPos() + ": " + toString());
            // An early call may cache a string for a partly built node.
            _str = null;
        }
    } // debug_init

    /** Structural (syntactic) equivalence, ignoring source locations. */
    public abstract boolean equiv(Tree other);

    /** A hash in <code>0..hashSize-1</code> that is equal for equivalent
      * trees. Package access only: every override is package-private. */
    abstract int equivHashCode(int hashSize);

    /** The binding strength used when parenthesising output; a larger
      * number binds more loosely, and atoms return 0. */
    public abstract int precedence();

    /** True if the node mentions a primed (after-state) variable. */
    public abstract boolean isPrime();

    /** True if priming would change the node. */
    public abstract boolean isPrimable();

} // Tree
