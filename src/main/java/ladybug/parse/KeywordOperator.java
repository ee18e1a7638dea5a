/*
 * Keyword operators are described by four parallel tables read at the same index: symbols,
 * precedences, names and spacing. Each constructed operator stores itself in the operators array
 * under its grammar symbol, so later lookups return that instance. Lookup by symbol or by name
 * finds the table index and builds the operator on first use.
 */
package ladybug.parse;

/** an Operator that is a keyword in the grammar. */
public class KeywordOperator extends Operator {
    public static KeywordOperator findOperator(int s) {
	// The bound matches the 74 slots of the operators array.
	if (s < 0 || s > 73)
	    return null;
	if (operators[s] != null)
	    return operators[s];

	// A linear search over symbols; the matching index selects the entries of the other tables.
	// For example, index 11 gives "->" with precedence 90 and no spacing.
	for (int i = 0; i < symbols.length; i++)
	    if (symbols[i] == s)
		return new KeywordOperator(i);
	return null;
    }

    public static KeywordOperator findOperator(String n) {
	for (int i = 0; i < names.length; i++) {
	    if (names[i].equals(n)) {
		if (operators[symbols[i]] != null)
		    return operators[symbols[i]];
		return new KeywordOperator(i);
	    }
	}
	return null;
    }

    KeywordOperator(int sym, int precedence, String n, boolean useSpace) {
	super(sym, precedence, n, useSpace);
	operators[sym] = this;
    }

    KeywordOperator(int index) {
	super(symbols[index], precedences[index], names[index], spacing[index]);
	operators[symbol] = this;
    }

    /**
     * Shared cache, indexed by grammar symbol, and filled by both constructors.
     */
    private static final KeywordOperator[] operators
	    = new KeywordOperator[74];
    private static final int[] symbols = {
	    sym.PART, sym.SEMI, sym.ELLIPSIS, sym.LBRACKET, sym.COLON, sym.IDREL, sym.PLUS_ARROW, sym.RBRACKET,
	    sym.PRIME, sym.COMMA, sym.DOTDOT, sym.ARROW, sym.CONST, sym.UNIV, sym.LPAREN, sym.REL,
	    sym.RPAREN, sym.COLONCOLON, sym.BAR, sym.LBRACE, sym.SET, sym.RBRACE, sym.EMPTY, sym.EQEQ,
	    sym.TRUE, sym.FALSE };
    private static final int precedences[] = {
	    200, 200, 200, 200, 200, 
	    0, 90, 200, 0, 
	    200, 200, 90, 200, 0,
	    200, 200, 200, 200, 200,
	    200, 200, 200, 0, 200,
	    0, 0,
    };
    private static final String[] names = {
	    "part", ";", "...", "[", ":", "Id", "+>", "]",
	    "'", ",", "..", "->", "const", "Un", "(", "<->",
	    ")", "::", "|", "{", "set", "}", "{}", "==",
	    "true", "false" };
    private static final boolean[] spacing = {
	    true, false, false, true, true, true, true, true,
	    false, false, false, false, true, true, false, false,
	    false, false, true, false, true, false, true, true,
	    true, true };
}
