/*
 * An operator is a grammar symbol with its precedence, printed name and spacing flag. findOp
 * caches, in a 74-slot table, the first match found by binary, then unary, then keyword lookup.
 */
package ladybug.parse;

/** an operator symbol with its precedence and printed name */
public class Operator {
    public static Operator findOp(int sym) {
	// Only an empty slot triggers the search, so a symbol with no match stays null and is searched
	// again on each call.
	if (operators[sym] == null) {
	    operators[sym] = BinaryOperator.findOperator(sym);
	    if (operators[sym] == null) {
		operators[sym] = UnaryOperator.findOperator(sym);
		if (operators[sym] == null) {
		    operators[sym] = KeywordOperator.findOperator(sym);
		}
	    }
	}
	return operators[sym];
    }

    public Operator(int s, int precedence, String n, boolean useSpaces) {
	symbol = s;
	name = n;
	prec = precedence;
	space = useSpaces;
    }

    public String toString() {
	return name;
    }

    public boolean useSpaces() {
	return space;
    }

    public int precedence() {
	return prec;
    }

    public int symbol;
    private String name;
    private boolean space;
    private int prec;
    private static final Operator[] operators = new Operator[74];
}
