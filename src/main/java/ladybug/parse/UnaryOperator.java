package ladybug.parse;

/* Represents a unary (prefix or postfix) operator. */
public class UnaryOperator extends Operator {

    /** The boolean not operator. */
    public static final UnaryOperator notOp() { return findOperator(sym.NOT); }

    /** The <code>one</code> operator. */
    public static final UnaryOperator oneOp() { return findOperator(sym.ONE); }

    /** The total operator. */
    public static final UnaryOperator totalOp() { return findOperator(sym.TOT); }

    /** The surjective operator. */
    public static final UnaryOperator sujOp() { return findOperator(sym.SUJ); }

    /** The functional operator. */
    public static final UnaryOperator funcOp() { return findOperator(sym.FUN); }

    /** The injective operator. */
    public static final UnaryOperator injOp() { return findOperator(sym.INJ); }

    /** The range operator. */
    public static final UnaryOperator ranOp() { return findOperator(sym.RAN); }

    /** The domain operator. */
    public static final UnaryOperator domOp() { return findOperator(sym.DOM); }

    /** The cast-to-functional operator. */
    public static final UnaryOperator funcCastOp()
        { return findOperator(sym.FUNC_CAST); }

    /** Find operator by symbol value.  If a symbol value is invalid, return
      * null. */
    public static UnaryOperator findOperator(int sym) {
        // The bound matches the 74-slot operators array. A cached instance is returned first;
        // otherwise the symbol is searched in the table below, and constructing the operator
        // caches it for later calls.
        if ((sym < 0) || (sym > 73)) return null;
        else if (operators[sym] != null) {
            return operators[sym]; }
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] == sym) { 
                return new UnaryOperator(i); } 
        } //endfor
        // A symbol within 0..73 but absent from the table also yields null.
        return null;
    } // public static UnaryOperator findOperator()

    /** Find operator by name.  If name is invalid, return null. */
    public static UnaryOperator findOperator(String name) {
        for (int i = 0; i < names.length; i++) {
            // Names are matched exactly and case-sensitively; a null name matches nothing.
            if (names[i].equals(name)) {
                // The cache is keyed by symbol, so the name and symbol lookups return the same
                // instance once either has created it.
                if (operators[symbols[i]] != null) {
                    return operators[symbols[i]]; }
                else { return new UnaryOperator(i); } } } //endfor
        return null;
    } // public static UnaryOperator findOperator()

    public boolean isPrefix() { return isPref; }

    /** Construct unary operator with given symbol, precedence, name,
      * spacing and prefix/suffix properties. */
    UnaryOperator (int sym, int precedence, String name, boolean useSpaces, 
                   boolean pref) {
        // Registering by symbol replaces any operator already cached for sym, so sym must lie in
        // 0..73.
        super(sym, precedence, name, useSpaces);
        isPref = pref;
        operators[sym] = this;
    }

    /** Construct unary operator with given index. */
    UnaryOperator (int index) {
        super(symbols[index], precedences[index], names[index], 
              spacing[index]);
        isPref = prefix[index];
        // Caches this operator so later lookups by symbol or name return it instead of building a
        // new one.
        operators[symbol] = this;
    } // UnaryOperator()

    /**
     * The array has 74 slots so that the largest symbol, 73, is a valid index.
     */
    private static final UnaryOperator[] operators = new UnaryOperator[74];

    /* Representation of all defined operators. */
    private static final int[] symbols = { 
        /* [0] */  sym.DOM,
        /* [1] */  sym.PLUS,
        /* [2] */  sym.TOT,
        /* [3] */  sym.SEQ,
        /* [4] */  sym.FIRST,
        /* [5] */  sym.LAST,
        /* [6] */  sym.SUJ,
        /* [7] */  sym.RAN,
        /* [8] */  sym.FUN,
        /* [9] */  sym.STAR,
        /* [10] */ sym.INJ,
        /* [11] */ sym.TILDE,
        /* [12] */ sym.ONE,
        /* [13] */ sym.NOT,
        /* [14] */ sym.HASH,
        /* [15] */ sym.FUNC_CAST           //(func)           
    };

    /**
     * symbols, precedences, prefix, names and spacing are parallel arrays: entry i of each
     * describes one operator, so all five must keep the same length and order. Example: index 0 is
     * symbol 47, precedence 8, prefix, "dom", printed with a space.
     */
    private static final int[] precedences = { 
        /* [0] */  8,
        /* [1] */  4,
        /* [2] */  96,
        /* [3] */  96,
        /* [4] */  8,
        /* [5] */  8,
        /* [6] */  96,
        /* [7] */  8,
        /* [8] */  96,
        /* [9] */  4,
        /* [10] */ 96,
        /* [11] */ 4,
        /* [12] */ 96,
        /* [13] */ 108,
        /* [14] */ 2,
        /* [15] */ 8
    };

    private static final boolean[] prefix = { 
        /* [0] */  true,
        /* [1] */  false,
        /* [2] */  true,
        /* [3] */  true,
        /* [4] */  true,
        /* [5] */  true,
        /* [6] */  true,
        /* [7] */  true,
        /* [8] */  true,
        /* [9] */  false,
        /* [10] */ true,
        /* [11] */ false,
        /* [12] */ true,
        /* [13] */ true,
        /* [14] */ true,
        /* [15] */ true 
    };

    /**
     * Lookups scan in index order and stop at the first hit, so a duplicated name or symbol would
     * only ever find its first entry.
     */
    private static final String[] names = { 
        /* [0] */  "dom",
        /* [1] */  "+",
        /* [2] */  "tot",
        /* [3] */  "seq",
        /* [4] */  "first",
        /* [5] */  "last",
        /* [6] */  "suj",
        /* [7] */  "ran",
        /* [8] */  "fun",
        /* [9] */  "*",
        /* [10] */ "inj",
        /* [11] */ "~",             // inverse
        /* [12] */ "one",
        /* [13] */ "not",
        /* [14] */ "#",             // cardinality
        /* [15] */ "(func)"         // cast to functional
    };

    /* True if the operator is printed with a space separating the
     * operator name and its operand. */
    private static final boolean[] spacing = { 
        /* [0] */  true,
        /* [1] */  false,
        /* [2] */  true,
        /* [3] */  true,
        /* [4] */  true,
        /* [5] */  true,
        /* [6] */  true,
        /* [7] */  true,
        /* [8] */  true,
        /* [9] */  false,
        /* [10] */ true,
        /* [11] */ false,
        /* [12] */ true,
        /* [13] */ true,
        /* [14] */ false,
        /* [15] */ false
    };

    private boolean isPref;

} //endclass, public class UnaryOperator
