package ladybug.engine;

import java.util.NoSuchElementException;
import java.util.Vector;

import ladybug.parse.AssocTerm;
import ladybug.parse.BinaryOperator;
import ladybug.parse.BinaryTerm;
import ladybug.parse.EmptyTerm;
import ladybug.parse.IdTerm;
import ladybug.parse.RelationType;
import ladybug.parse.SetDisplay;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.Term;
import ladybug.parse.TermEnumeration;
import ladybug.parse.TermIndex;
import ladybug.parse.TermList;
import ladybug.parse.Type;
import ladybug.parse.TypeConflict;
import ladybug.parse.UnaryOperator;
import ladybug.parse.UnaryTerm;
import ladybug.parse.UnivTerm;
import ladybug.parse.VarTerm;
import ladybug.parse.sym;

/**
 * A term pattern, parsed from a string such as <code>"S0 U (S1 \\ S0)"</code>.
 * It is matched against terms, giving replacement arrays indexed by slot
 * number, and instantiated from such arrays to build new terms.
 * <p>
 * The pattern language:
 * <ul>
 * <li><code>S</code>n, <code>R</code>n, <code>G</code>n, <code>I</code>n:
 *     the term in slot n, a set, relation, scalar of a given type or
 *     integer; with a <code>V</code> after the letter (<code>SV0</code>)
 *     only a variable reference matches. All letters share one slot
 *     numbering.
 * <li><code>S{}</code>, <code>R{}</code>, <code>SUn</code>,
 *     <code>RUn</code>, <code>RId</code>: the empty set or relation, the
 *     universe, the identity. A slot number after the constant
 *     (<code>S{}0</code>) gives an instantiated constant the type of the
 *     term in that slot; without it the type is inferred from the context.
 * <li><code>{ P }</code>: a one-element set display.
 * <li>binary operators <code>U &amp; \ ; $ &lt;: &lt;; :&gt; ;&gt;</code>
 *     (<code>$</code> is override), prefix operators <code>dom ran first
 *     last</code>, postfix <code>+</code> (closure), and parentheses.
 * </ul>
 * Patterns are immutable, so one pattern may be used from several threads.
 */
public class TermPattern {

  // node kinds
  private static final int VAR = 0;
  private static final int EMPTY = 1;
  private static final int UNIV = 2;
  private static final int ID = 3;
  private static final int DISPLAY = 4;
  private static final int UNARY = 5;
  private static final int BINARY = 6;

  private int _kind;

  // 'S', 'R', 'G' or 'I' for variables; 'S' or 'R' for constants
  private char _letter;

  // true if only a VarTerm matches this variable
  private boolean _varOnly;

  // slot of a variable or typed constant; -1 if none
  private int _slot;

  private UnaryOperator _uop;

  private BinaryOperator _bop;

  // the child of a display or unary node, or the left operand of a binary node
  private TermPattern _left;

  private TermPattern _right;

  // the text the node was parsed from
  private String _text;

  // 1 + the highest slot number in the pattern
  private int _numRepl;

  private TermPattern(int kind, String text) {
    _kind = kind;
    _text = text;
    _slot = -1;
    _numRepl = 0;
  }

  /**
   * Parse a term pattern.
   *
   * @exception IllegalArgumentException the text is not a term pattern
   */
  public static TermPattern parsePattern(String text) {
    Parser p = new Parser(text);
    TermPattern tp = p.term();
    p.expectEnd();
    return tp;
  }

  /**
   * 1 + the highest slot number in the pattern, or 0 if it has none. The
   * replacement arrays of <code>matches</code> have this length.
   */
  public int numReplacements() {
    return _numRepl;
  }

  /**
   * Every way t matches this pattern, as replacement arrays of length
   * <code>numReplacements()</code>. t is not changed.
   */
  public ReplacementEnumeration matches(Term t) {
    Vector found = new Vector();
    match(t, new Term[_numRepl], found);
    return new ReplEnum(distinct(found));
  }

  /**
   * The index a term matching this pattern has, or null when any term can
   * match (a bare pattern variable).
   */
  public TermIndex index() {
    switch (_kind) {
      case VAR:
        if (_varOnly)
          return TermIndex.createVarIndex(typeClass());
        return null;
      case EMPTY:
        return TermIndex.createEmptyIndex(typeClass());
      case UNIV:
        return TermIndex.createUnivIndex(typeClass());
      case ID:
        return TermIndex.createIdIndex(typeClass());
      case DISPLAY:
        return TermIndex.createSetDispIndex(typeClass());
      case UNARY:
        return new TermIndex(_uop.symbol, typeClass());
      default:
        return new TermIndex(_bop.symbol, typeClass());
    }
  }

  /**
   * Build the term this pattern describes, taking the term in slot n from
   * <code>replacements[n]</code> (copied). If s is not null, every compound
   * term built is simplified with it as soon as it is built.
   */
  public Term instantiate(Term[] replacements, Simplifier s) {
    switch (_kind) {
      case VAR: {
        Term t = null;
        if (_slot < replacements.length)
          t = replacements[_slot];
        if (t == null)
          throw new IllegalArgumentException("Slot " + _slot +
              " unbound when instantiating pattern " + _text);
        Term c = t.copy();
        return (c == null) ? t : c;
      }
      case EMPTY:
        return new EmptyTerm(constType(replacements), SourceLoc.noLoc);
      case UNIV:
        return new UnivTerm(constType(replacements), SourceLoc.noLoc);
      case ID:
        try {
          return new IdTerm(constType(replacements), SourceLoc.noLoc);
        } catch (TypeConflict tc) {
          throw new IllegalStateException("Instantiating " + _text + ": " + tc);
        }
      case DISPLAY: {
        Term elem = _left.instantiate(replacements, s);
        try {
          return simplified(new SetDisplay(new TermList(elem), SourceLoc.noLoc), s);
        } catch (TypeConflict tc) {
          throw new IllegalStateException("Instantiating " + _text + ": " + tc);
        }
      }
      case UNARY:
        return simplified(new UnaryTerm(_left.instantiate(replacements, s), _uop,
                                        SourceLoc.noLoc), s);
      default: {
        Term l = _left.instantiate(replacements, s);
        Term r = _right.instantiate(replacements, s);
        // An untyped constant beside a set operator takes the plain type of the other operand:
        // RUn \ f is a relation even when f is a function.
        if (_bop.symbol >= sym.UNION && _bop.symbol <= sym.DIFF) {
          l = _left.typedLike(l, r);
          r = _right.typedLike(r, l);
        }
        // Associative operators are always built flat, as the parser builds them.
        if (_bop.isAssociative())
          return simplified(new AssocTerm(l, r, _bop), s);
        return simplified(new BinaryTerm(l, r, _bop), s);
      }
    }
  }

  public String toString() {
    return _text;
  }

  // ------------------------------------------------------------------
  // matching

  /**
   * Add to found one replacement array for every way t matches this
   * pattern, given the bindings already in binding (which is not changed).
   */
  void match(Term t, Term[] binding, Vector found) {
    if (t == null)
      return;
    switch (_kind) {
      case VAR: {
        if (!fitsLetter(t.getType()))
          return;
        if (_varOnly && !(t instanceof VarTerm))
          return;
        // A repeated variable must match an equivalent term each time.
        if (binding[_slot] != null) {
          if (binding[_slot].equiv(t))
            found.addElement(copyOf(binding));
          return;
        }
        Term[] b = copyOf(binding);
        b[_slot] = t;
        found.addElement(b);
        return;
      }
      case EMPTY:
        if (t instanceof EmptyTerm && fitsConstant(t.getType()))
          found.addElement(copyOf(binding));
        return;
      case UNIV:
        if (t instanceof UnivTerm && fitsConstant(t.getType()))
          found.addElement(copyOf(binding));
        return;
      case ID:
        if (t instanceof IdTerm)
          found.addElement(copyOf(binding));
        return;
      case DISPLAY: {
        if (!(t instanceof SetDisplay))
          return;
        TermEnumeration e = ((SetDisplay) t).elements();
        if (!e.hasMoreElements())
          return;
        Term elem = e.nextTerm();
        if (e.hasMoreElements())
          return;
        _left.match(elem, binding, found);
        return;
      }
      case UNARY: {
        if (!(t instanceof UnaryTerm))
          return;
        UnaryTerm ut = (UnaryTerm) t;
        if (ut.op.symbol != _uop.symbol)
          return;
        _left.match(ut.child, binding, found);
        return;
      }
      default:
        if (t instanceof BinaryTerm) {
          BinaryTerm bt = (BinaryTerm) t;
          if (bt.op.symbol != _bop.symbol)
            return;
          matchPair(_left, bt.left, _right, bt.right, binding, found);
          if (_bop.isCommutative())
            matchPair(_left, bt.right, _right, bt.left, binding, found);
        }
        else if (t instanceof AssocTerm)
          matchAssoc((AssocTerm) t, binding, found);
        return;
    }
  }

  /**
   * Match the pattern lp against l and then, for each way it matched, the
   * pattern rp against r.
   */
  static void matchPair(TermPattern lp, Term l, TermPattern rp, Term r, Term[] binding,
                        Vector found) {
    Vector lefts = new Vector();
    lp.match(l, binding, lefts);
    for (int i = 0; i < lefts.size(); i++)
      rp.match(r, (Term[]) lefts.elementAt(i), found);
  }

  /**
   * A flattened term t1 op ... op tn. For a commutative operator the left
   * pattern matches one operand ti and the right pattern the others; for
   * any other operator the operands are split in order, t1..tk on the left
   * and tk+1..tn on the right.
   */
  private void matchAssoc(AssocTerm at, Term[] binding, Vector found) {
    if (at.op.symbol != _bop.symbol)
      return;
    Term[] ops = new Term[at.numOperands()];
    TermEnumeration e = at.operands();
    int n = 0;
    while (e.hasMoreElements())
      ops[n++] = e.nextTerm();
    if (n < 2)
      return;
    if (_bop.isCommutative()) {
      for (int i = 0; i < n; i++) {
        Vector lefts = new Vector();
        _left.match(ops[i], binding, lefts);
        if (lefts.isEmpty())
          continue;
        // The rest is built only when the single operand matched.
        Term rest;
        if (n == 2)
          rest = ops[1 - i];
        else {
          AssocTerm copy = (AssocTerm) at.copy();
          copy.removeOperand(ops[i]);
          rest = copy;
        }
        for (int j = 0; j < lefts.size(); j++)
          _right.match(rest, (Term[]) lefts.elementAt(j), found);
      }
    } else {
      for (int k = 1; k < n; k++)
        matchPair(_left, span(ops, 0, k, at.op), _right, span(ops, k, n, at.op), binding, found);
    }
  }

  /**
   * The operands from..to-1 joined by op: the operand itself when there is
   * only one, otherwise a new term over copies of them.
   */
  private static Term span(Term[] ops, int from, int to, BinaryOperator op) {
    if (to - from == 1)
      return ops[from];
    Term t = ops[from].copy();
    for (int i = from + 1; i < to; i++)
      t = new AssocTerm(t, ops[i].copy(), op);
    return t;
  }

  private boolean fitsLetter(Type t) {
    if (t == null)
      return false;
    switch (_letter) {
      case 'S':
        return t.isSet();
      case 'R':
        return t.isRelation();
      case 'G':
        return t.isGivenType();
      default:
        return t.isIntType();
    }
  }

  // an untyped constant matches whatever the letter says
  private boolean fitsConstant(Type t) {
    return t == null || fitsLetter(t);
  }

  // ------------------------------------------------------------------
  // helpers

  /**
   * The type class of the terms this node matches (the classes used by
   * TermIndex and FormulaIndex).
   */
  int typeClass() {
    switch (_kind) {
      case VAR:
      case EMPTY:
      case UNIV:
        return letterClass(_letter);
      case ID:
        return relationClass();
      case DISPLAY:
        return setClass();
      case UNARY:
        switch (_uop.symbol) {
          case sym.DOM:
          case sym.RAN:
            return setClass();
          case sym.FIRST:
          case sym.LAST:
            return 3;
          default:
            return relationClass();
        }
      default:
        switch (_bop.symbol) {
          case sym.UNION:
          case sym.INTER:
          case sym.DIFF:
            return _left.typeClass();
          default:
            return relationClass();
        }
    }
  }

  private static int letterClass(char letter) {
    switch (letter) {
      case 'S':
        return setClass();
      case 'R':
        return relationClass();
      case 'G':
        return 3;
      default:
        return 4;
    }
  }

  private static int setTypeClass = -1;
  private static int relTypeClass = -1;

  private static int setClass() {
    if (setTypeClass < 0)
      setTypeClass = new SetType(null).getTypeClass();
    return setTypeClass;
  }

  private static int relationClass() {
    if (relTypeClass < 0)
      relTypeClass = new RelationType(null, null).getTypeClass();
    return relTypeClass;
  }

  // the type of an instantiated constant: that of its slot's term, if any
  private Type constType(Term[] replacements) {
    if (_slot >= 0 && _slot < replacements.length && replacements[_slot] != null)
      return replacements[_slot].getType();
    return null;
  }

  /**
   * t, built from this node, or for an untyped empty or universal constant a new one with the
   * set or relation type of other (without function or other properties).
   */
  private Term typedLike(Term t, Term other) {
    Type ot = other.getType();
    if (t.getType() != null || ot == null || (_kind != EMPTY && _kind != UNIV))
      return t;
    if (ot.isRelation())
      ot = new RelationType(((RelationType) ot).domain(), ((RelationType) ot).range());
    else if (ot.isSet())
      ot = new SetType(((SetType) ot).elemType());
    if (_kind == EMPTY)
      return new EmptyTerm(ot, SourceLoc.noLoc);
    return new UnivTerm(ot, SourceLoc.noLoc);
  }

  private static Term simplified(Term t, Simplifier s) {
    if (s == null || t.getType() == null)
      return t;
    return s.simplifyTerm(t);
  }

  private static Term[] copyOf(Term[] a) {
    Term[] b = new Term[a.length];
    for (int i = 0; i < a.length; i++)
      b[i] = a[i];
    return b;
  }

  /**
   * The arrays of v without repeats (arrays whose slots are all equivalent
   * to those of an earlier one).
   */
  static Vector distinct(Vector v) {
    if (v.size() < 2)
      return v;
    Vector result = new Vector();
    for (int i = 0; i < v.size(); i++) {
      Term[] a = (Term[]) v.elementAt(i);
      boolean seen = false;
      for (int j = 0; j < result.size() && !seen; j++)
        seen = sameReplacement(a, (Term[]) result.elementAt(j));
      if (!seen)
        result.addElement(a);
    }
    return result;
  }

  private static boolean sameReplacement(Term[] a, Term[] b) {
    for (int i = 0; i < a.length; i++) {
      if (a[i] == null || b[i] == null) {
        if (a[i] != b[i])
          return false;
      }
      else if (a[i] != b[i] && !a[i].equiv(b[i]))
        return false;
    }
    return true;
  }

  // ------------------------------------------------------------------
  // construction of nodes (used by Parser)

  static TermPattern variable(char letter, boolean varOnly, int slot, String text) {
    TermPattern tp = new TermPattern(VAR, text);
    tp._letter = letter;
    tp._varOnly = varOnly;
    tp._slot = slot;
    tp._numRepl = slot + 1;
    return tp;
  }

  static TermPattern constant(int kind, char letter, int slot, String text) {
    TermPattern tp = new TermPattern(kind, text);
    tp._letter = letter;
    tp._slot = slot;
    tp._numRepl = slot + 1;
    return tp;
  }

  static TermPattern display(TermPattern elem, String text) {
    TermPattern tp = new TermPattern(DISPLAY, text);
    tp._left = elem;
    tp._numRepl = elem._numRepl;
    return tp;
  }

  static TermPattern unary(UnaryOperator op, TermPattern child, String text) {
    TermPattern tp = new TermPattern(UNARY, text);
    tp._uop = op;
    tp._left = child;
    tp._numRepl = child._numRepl;
    return tp;
  }

  static TermPattern binary(BinaryOperator op, TermPattern l, TermPattern r, String text) {
    TermPattern tp = new TermPattern(BINARY, text);
    tp._bop = op;
    tp._left = l;
    tp._right = r;
    tp._numRepl = Math.max(l._numRepl, r._numRepl);
    return tp;
  }

  // ------------------------------------------------------------------

  /**
   * An enumeration over a vector of replacement arrays.
   */
  static final class ReplEnum implements ReplacementEnumeration {
    private Vector _repls;
    private int _next;

    ReplEnum(Vector repls) {
      _repls = repls;
      _next = 0;
    }

    public boolean hasMoreElements() {
      return _next < _repls.size();
    }

    public Object nextElement() {
      return nextReplacement();
    }

    public Term[] nextReplacement() throws NoSuchElementException {
      if (_next >= _repls.size())
        throw new NoSuchElementException();
      return (Term[]) _repls.elementAt(_next++);
    }
  } // ReplEnum

  /**
   * Recursive-descent parser for term and formula patterns.
   * <pre>
   * formula := 'true' | 'false' | ['not'] atom
   * atom    := 'seq' unary | term cmpop term      cmpop := '=' | '&lt;=' | '&lt;' | 'in'
   * term    := unary [binop unary]
   * unary   := ('dom'|'ran'|'first'|'last') unary | primary ['+']
   * primary := patvar | constant | '(' term ')' | '{' term '}'
   * </pre>
   */
  static final class Parser {
    private String _src;
    // the tokens, and where each starts and ends in _src
    private Vector _toks;
    private Vector _starts;
    private Vector _ends;
    private int _pos;

    Parser(String text) {
      _src = text;
      _toks = new Vector();
      _starts = new Vector();
      _ends = new Vector();
      _pos = 0;
      tokenize();
    }

    private void tokenize() {
      int n = _src.length();
      int i = 0;
      while (i < n) {
        char c = _src.charAt(i);
        if (Character.isWhitespace(c)) {
          i++;
          continue;
        }
        int j = i;
        if (Character.isLetter(c)) {
          while (j < n && Character.isLetterOrDigit(_src.charAt(j)))
            j++;
          String word = _src.substring(i, j);
          // S{} and R{}, optionally followed by a slot number
          if ((word.equals("S") || word.equals("R")) && _src.startsWith("{}", j)) {
            j += 2;
            while (j < n && Character.isDigit(_src.charAt(j)))
              j++;
          }
        } else if (_src.startsWith("<=", i) || _src.startsWith("<:", i) ||
                   _src.startsWith("<;", i) || _src.startsWith(";>", i) ||
                   _src.startsWith(":>", i)) {
          j = i + 2;
        } else if ("(){}&\\;$<=+".indexOf(c) >= 0) {
          j = i + 1;
        } else
          throw error("unexpected character '" + c + "'");
        _toks.addElement(_src.substring(i, j));
        _starts.addElement(new Integer(i));
        _ends.addElement(new Integer(j));
        i = j;
      }
    }

    IllegalArgumentException error(String msg) {
      return new IllegalArgumentException("Bad pattern \"" + _src + "\": " + msg);
    }

    String peek() {
      if (_pos < _toks.size())
        return (String) _toks.elementAt(_pos);
      return null;
    }

    String next() {
      String t = peek();
      if (t == null)
        throw error("unexpected end");
      _pos++;
      return t;
    }

    void expect(String tok) {
      if (!tok.equals(next()))
        throw error("expected " + tok);
    }

    void expectEnd() {
      if (peek() != null)
        throw error("unexpected " + peek());
    }

    /** The source text of the tokens from first to the last one read. */
    String textFrom(int first) {
      int s = ((Integer) _starts.elementAt(first)).intValue();
      int e = ((Integer) _ends.elementAt(_pos - 1)).intValue();
      return _src.substring(s, e);
    }

    TermPattern term() {
      int first = _pos;
      TermPattern l = unary();
      BinaryOperator op = binaryOperator(peek());
      if (op == null)
        return l;
      next();
      TermPattern r = unary();
      return binary(op, l, r, textFrom(first));
    }

    TermPattern unary() {
      int first = _pos;
      UnaryOperator op = prefixOperator(peek());
      if (op != null) {
        next();
        TermPattern child = unary();
        return TermPattern.unary(op, child, textFrom(first));
      }
      TermPattern p = primary();
      if ("+".equals(peek())) {
        next();
        return TermPattern.unary(UnaryOperator.findOperator(sym.PLUS), p, textFrom(first));
      }
      return p;
    }

    TermPattern primary() {
      int first = _pos;
      String t = next();
      if (t.equals("(")) {
        TermPattern p = term();
        expect(")");
        return p;
      }
      if (t.equals("{")) {
        TermPattern p = term();
        expect("}");
        return display(p, textFrom(first));
      }
      return leaf(t);
    }

    private TermPattern leaf(String t) {
      if (t.equals("RId"))
        return constant(ID, 'R', -1, t);
      if (t.startsWith("S{}") || t.startsWith("R{}"))
        return constant(EMPTY, t.charAt(0), slotNumber(t, 3, true), t);
      if (t.startsWith("SUn") || t.startsWith("RUn"))
        return constant(UNIV, t.charAt(0), slotNumber(t, 3, true), t);
      char letter = t.charAt(0);
      if ("SRGI".indexOf(letter) >= 0 && t.length() > 1) {
        boolean varOnly = (t.charAt(1) == 'V');
        return variable(letter, varOnly, slotNumber(t, varOnly ? 2 : 1, false), t);
      }
      throw error("unexpected " + t);
    }

    /** The slot number in t from position start on; -1 if optional and absent. */
    private int slotNumber(String t, int start, boolean optional) {
      if (start == t.length() && optional)
        return -1;
      if (start == t.length())
        throw error("missing slot number in " + t);
      for (int i = start; i < t.length(); i++)
        if (!Character.isDigit(t.charAt(i)))
          throw error("bad slot number in " + t);
      return Integer.parseInt(t.substring(start));
    }

    static BinaryOperator binaryOperator(String t) {
      if (t == null)
        return null;
      if (t.equals("U"))
        return BinaryOperator.findOperator(sym.UNION);
      if (t.equals("&"))
        return BinaryOperator.findOperator(sym.INTER);
      if (t.equals("\\"))
        return BinaryOperator.findOperator(sym.DIFF);
      if (t.equals(";"))
        return BinaryOperator.findOperator(sym.COMPOSE);
      if (t.equals("$")) // override, printed (+)
        return BinaryOperator.findOperator(sym.OVERRIDE);
      if (t.equals("<:"))
        return BinaryOperator.findOperator(sym.DRES);
      if (t.equals("<;"))
        return BinaryOperator.findOperator(sym.DSUB);
      if (t.equals(":>"))
        return BinaryOperator.findOperator(sym.RRES);
      if (t.equals(";>"))
        return BinaryOperator.findOperator(sym.RSUB);
      return null;
    }

    static UnaryOperator prefixOperator(String t) {
      if (t == null)
        return null;
      if (t.equals("dom"))
        return UnaryOperator.findOperator(sym.DOM);
      if (t.equals("ran"))
        return UnaryOperator.findOperator(sym.RAN);
      if (t.equals("first"))
        return UnaryOperator.findOperator(sym.FIRST);
      if (t.equals("last"))
        return UnaryOperator.findOperator(sym.LAST);
      return null;
    }

    static BinaryOperator comparisonOperator(String t) {
      if (t == null)
        return null;
      if (t.equals("="))
        return BinaryOperator.findOperator(sym.EQ);
      if (t.equals("<="))
        return BinaryOperator.findOperator(sym.LE);
      if (t.equals("<"))
        return BinaryOperator.findOperator(sym.LT);
      if (t.equals("in"))
        return BinaryOperator.findOperator(sym.IN);
      return null;
    }
  } // Parser

} // TermPattern
