package ladybug.parse;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import java_cup.runtime.Symbol;

/**
 * The scanner of the specification language.  It turns the text of a
 * specification file into the terminal symbols of the parser; the value
 * of every symbol is a Lexeme with its text and SourceLoc.
 *
 * Three tokens depend on their context:
 * <ul>
 * <li>a name that the parser knows as a schema is SCHEMA_NAME, else IDENT;
 * <li>a "(" glued to a preceding SCHEMA_NAME opens the arguments of an
 *     invocation (CALL), else it is LPAREN;
 * <li>a "+" glued to the preceding token and not followed by the start of
 *     a term is the postfix closure (PLUS), else the integer addition
 *     (INT_PLUS).
 * </ul>
 */
public class Lexer implements java_cup.runtime.Scanner {

    /** the specification text, read completely */
    private char[] buf;

    /** number of characters in buf */
    private int len;

    /** offset of the next character to read */
    private int pos;

    /** current line (1-based) and the offset at which it starts */
    private int line;
    private int lineStart;

    /** the source file, for the locations */
    private File file;

    /** the parser that knows the schema names, or null */
    private parser owner;

    /** terminal returned last, -1 before the first token */
    private int prevSym;

    /** true if nothing separated the current token from the previous one */
    private boolean glued;

    /** reserved words, String -> Integer terminal number */
    private static Hashtable keywords;

    static {
	keywords = new Hashtable();
	keywords.put("in", Integer.valueOf(sym.IN));
	keywords.put("and", Integer.valueOf(sym.AND));
	keywords.put("or", Integer.valueOf(sym.OR));
	keywords.put("not", Integer.valueOf(sym.NOT));
	keywords.put("U", Integer.valueOf(sym.UNION));
	keywords.put("dom", Integer.valueOf(sym.DOM));
	keywords.put("ran", Integer.valueOf(sym.RAN));
	keywords.put("set", Integer.valueOf(sym.SET));
	keywords.put("one", Integer.valueOf(sym.ONE));
	keywords.put("fun", Integer.valueOf(sym.FUN));
	keywords.put("inj", Integer.valueOf(sym.INJ));
	keywords.put("tot", Integer.valueOf(sym.TOT));
	keywords.put("suj", Integer.valueOf(sym.SUJ));
	keywords.put("Id", Integer.valueOf(sym.IDREL));
	keywords.put("Un", Integer.valueOf(sym.UNIV));
	keywords.put("first", Integer.valueOf(sym.FIRST));
	keywords.put("last", Integer.valueOf(sym.LAST));
	keywords.put("seq", Integer.valueOf(sym.SEQ));
	keywords.put("const", Integer.valueOf(sym.CONST));
	keywords.put("part", Integer.valueOf(sym.PART));
	keywords.put("true", Integer.valueOf(sym.TRUE));
	keywords.put("false", Integer.valueOf(sym.FALSE));
	keywords.put("Nat", Integer.valueOf(sym.NAT));
    }

    /**
     * Read the whole text from in (which is closed afterwards).
     * @param in the specification text
     * @param f the file the text comes from (kept in the locations)
     * @param p the parser asked for schema names; null means no schema names
     */
    public Lexer(Reader in, File f, parser p) throws IOException {
	file = f;
	owner = p;
	char[] b = new char[4096];
	int n = 0;
	int r;
	try {
	    while ((r = in.read(b, n, b.length - n)) > 0) {
		n += r;
		if (n == b.length) {
		    char[] nb = new char[2 * b.length];
		    System.arraycopy(b, 0, nb, 0, n);
		    b = nb;
		}
	    }
	} finally {
	    in.close();
	}
	buf = b;
	len = n;
	pos = 0;
	line = 1;
	lineStart = 0;
	prevSym = -1;
	glued = false;
    } // Lexer

    /**
     * Return the next terminal symbol; EOF at the end of the text.
     */
    public Symbol next_token() throws Exception {
	while (true) {
	    glued = !skipBlanks() && prevSym >= 0;
	    if (pos >= len) {
		return token(sym.EOF, pos, 0);
	    }
	    int start = pos;
	    char c = buf[pos];

	    if (isLetter(c)) {
		while (pos < len && (isLetter(buf[pos]) || isDigit(buf[pos])))
		    pos++;
		String word = new String(buf, start, pos - start);
		Integer kw = (Integer) keywords.get(word);
		if (kw != null)
		    return token(kw.intValue(), start, pos - start);
		if (isIntName(word))
		    return token(sym.INT, start, pos - start);
		if (owner != null && owner.isSchemaName(word))
		    return token(sym.SCHEMA_NAME, start, pos - start);
		return token(sym.IDENT, start, pos - start);
	    }
	    if (isDigit(c)) {
		while (pos < len && isDigit(buf[pos]))
		    pos++;
		return token(sym.NUMBER, start, pos - start);
	    }

	    int s = operator(c);
	    if (s >= 0)
		return token(s, start, pos - start);

	    // Not a token: report it and go on with the next character.
	    pos++;
	    ErrorReporter.error(location(start, 1),
				"illegal character '" + c + "'");
	}
    } // next_token

    /**
     * Read an operator starting with c at pos (longest match first) and
     * return its terminal number, or -1 if no operator starts here.
     */
    private int operator(char c) {
	switch (c) {
	case '(':
	    if (looking("(+)")) return sym.OVERRIDE;
	    pos++;
	    if (glued && prevSym == sym.SCHEMA_NAME)
		return sym.CALL;
	    return sym.LPAREN;
	case ')': pos++; return sym.RPAREN;
	case '[': pos++; return sym.LBRACKET;
	case ']': pos++; return sym.RBRACKET;
	case '{':
	    if (looking("{}")) return sym.EMPTY;
	    pos++;
	    return sym.LBRACE;
	case '}': pos++; return sym.RBRACE;
	case '.':
	    if (looking("...")) return sym.ELLIPSIS;
	    if (looking("..")) return sym.DOTDOT;
	    pos++;
	    return sym.DOT;
	case ':':
	    if (looking("::")) return sym.COLONCOLON;
	    if (looking(":>")) return sym.RRES;
	    pos++;
	    return sym.COLON;
	case ',': pos++; return sym.COMMA;
	case '|': pos++; return sym.BAR;
	case '<':
	    if (looking("<=>")) return sym.IFF;
	    if (looking("<->")) return sym.REL;
	    if (looking("<=")) return sym.LE;
	    if (looking("<:")) return sym.DRES;
	    if (looking("<;")) return sym.DSUB;
	    pos++;
	    return sym.LT;
	case '=':
	    if (looking("=>")) return sym.IMPLIES;
	    if (looking("==")) return sym.EQEQ;
	    pos++;
	    return sym.EQ;
	case '+':
	    if (looking("+>")) return sym.PLUS_ARROW;
	    pos++;
	    if (glued && !termStartsAt(pos))
		return sym.PLUS;
	    return sym.INT_PLUS;
	case '-':
	    if (looking("->")) return sym.ARROW;
	    pos++;
	    return sym.MINUS;
	case '\\': pos++; return sym.DIFF;
	case '&': pos++; return sym.INTER;
	case ';':
	    if (looking(";>")) return sym.RSUB;
	    pos++;
	    return sym.SEMI;
	case '~': pos++; return sym.TILDE;
	case '*': pos++; return sym.STAR;
	case '\'': pos++; return sym.PRIME;
	case '#': pos++; return sym.HASH;
	default:
	    return -1;
	}
    } // operator

    /**
     * If the text at pos starts with s, move past it and return true.
     */
    private boolean looking(String s) {
	int n = s.length();
	if (pos + n > len)
	    return false;
	for (int i = 0; i < n; i++)
	    if (buf[pos + i] != s.charAt(i))
		return false;
	pos += n;
	return true;
    } // looking

    /**
     * Whether a term may start at offset p: a letter, digit, "_", "{",
     * "#" or a "(" that does not begin "(+)".
     */
    private boolean termStartsAt(int p) {
	if (p >= len)
	    return false;
	char c = buf[p];
	if (isLetter(c) || isDigit(c) || c == '{' || c == '#')
	    return true;
	if (c == '(')
	    return !(p + 2 < len && buf[p + 1] == '+' && buf[p + 2] == ')');
	return false;
    } // termStartsAt

    /**
     * Skip white space and comments.
     * @return true if anything was skipped
     */
    private boolean skipBlanks() {
	int start = pos;
	while (pos < len) {
	    char c = buf[pos];
	    if (c == '\n') {
		pos++;
		newLine();
	    } else if (c == '\r') {
		pos++;
		if (pos < len && buf[pos] == '\n')
		    pos++;
		newLine();
	    } else if (c == ' ' || c == '\t' || c == '\f') {
		pos++;
	    } else if (c == '/' && pos + 1 < len && buf[pos + 1] == '/') {
		while (pos < len && buf[pos] != '\n' && buf[pos] != '\r')
		    pos++;
	    } else if (c == '/' && pos + 1 < len && buf[pos + 1] == '*') {
		SourceLoc cloc = location(pos, 2);
		pos += 2;
		while (pos < len && !(buf[pos] == '*' && pos + 1 < len && buf[pos + 1] == '/')) {
		    if (buf[pos] == '\n' || (buf[pos] == '\r' && !(pos + 1 < len && buf[pos + 1] == '\n'))) {
			pos++;
			newLine();
		    } else {
			pos++;
		    }
		}
		if (pos >= len) {
		    ErrorReporter.error(cloc, "comment not closed");
		} else {
		    pos += 2;
		}
	    } else {
		break;
	    }
	}
	return pos > start;
    } // skipBlanks

    private void newLine() {
	line++;
	lineStart = pos;
    } // newLine

    /**
     * Build the symbol for a token of length n starting at offset start,
     * and remember it as the previous token.
     */
    private Symbol token(int s, int start, int n) {
	String text = new String(buf, start, n);
	SourceLoc loc = location(start, (n > 0) ? n : 1);
	prevSym = s;
	return new Symbol(s, start, start + n, new Lexeme(text, loc));
    } // token

    /**
     * The location of n characters at offset start on the current line.
     */
    private SourceLoc location(int start, int n) {
	return new SourceLoc(file, line, start - lineStart + 1, start, n, lineStart);
    } // location

    private static boolean isLetter(char c) {
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    } // isLetter

    private static boolean isDigit(char c) {
	return c >= '0' && c <= '9';
    } // isDigit

    /** "Int" followed only by digits names an integer type. */
    private static boolean isIntName(String w) {
	if (!w.startsWith("Int"))
	    return false;
	for (int i = 3; i < w.length(); i++)
	    if (!isDigit(w.charAt(i)))
		return false;
	return true;
    } // isIntName

} // Lexer
