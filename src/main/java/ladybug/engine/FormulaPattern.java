package ladybug.engine;

import java.util.Vector;

import ladybug.parse.BinaryOperator;
import ladybug.parse.Comparison;
import ladybug.parse.ConstantFormula;
import ladybug.parse.Formula;
import ladybug.parse.FormulaIndex;
import ladybug.parse.Predicate;
import ladybug.parse.SourceLoc;
import ladybug.parse.Term;
import ladybug.parse.UnaryOperator;
import ladybug.parse.sym;

/**
 * An atomic formula pattern, parsed from a string such as
 * <code>"not G0 in (S1 U S2)"</code>: an optionally negated comparison
 * (<code>=  &lt;=  &lt;  in</code>) or predicate (<code>seq</code>) over
 * term patterns, or a truth constant (<code>true</code>,
 * <code>false</code>). See TermPattern for the term patterns.
 * <p>
 * Comparisons with a commutative operator (<code>=</code>) match in both
 * operand orders. Patterns are immutable, so one pattern may be used from
 * several threads.
 */
public class FormulaPattern {

  // pattern kinds
  private static final int CONSTANT = 0;
  private static final int COMPARISON = 1;
  private static final int PREDICATE = 2;

  private int _kind;

  // the value of a constant
  private boolean _value;

  private boolean _negated;

  // comparison operator
  private BinaryOperator _cop;

  // predicate operator
  private UnaryOperator _pop;

  // the left operand of a comparison, or the operand of a predicate
  private TermPattern _left;

  private TermPattern _right;

  private String _text;

  private int _numRepl;

  private FormulaPattern(int kind, String text) {
    _kind = kind;
    _text = text;
    _numRepl = 0;
  }

  /**
   * Parse a formula pattern.
   *
   * @exception IllegalArgumentException the text is not a formula pattern
   */
  public static FormulaPattern parsePattern(String text) {
    TermPattern.Parser p = new TermPattern.Parser(text);
    String trimmed = text.trim();
    FormulaPattern fp;
    String t = p.peek();
    if ("true".equals(t) || "false".equals(t)) {
      p.next();
      fp = new FormulaPattern(CONSTANT, trimmed);
      fp._value = t.equals("true");
    }
    else {
      boolean negated = false;
      if ("not".equals(t)) {
        p.next();
        negated = true;
      }
      if ("seq".equals(p.peek())) {
        p.next();
        fp = new FormulaPattern(PREDICATE, trimmed);
        fp._pop = UnaryOperator.findOperator(sym.SEQ);
        fp._left = p.unary();
        fp._numRepl = fp._left.numReplacements();
      }
      else {
        fp = new FormulaPattern(COMPARISON, trimmed);
        fp._left = p.term();
        fp._cop = TermPattern.Parser.comparisonOperator(p.next());
        if (fp._cop == null)
          throw p.error("comparison operator expected");
        fp._right = p.term();
        fp._numRepl = Math.max(fp._left.numReplacements(),
                               fp._right.numReplacements());
      }
      fp._negated = negated;
    }
    p.expectEnd();
    return fp;
  }

  /**
   * 1 + the highest slot number in the pattern, or 0 if it has none. The
   * replacement arrays of <code>matches</code> have this length.
   */
  public int numReplacements() {
    return _numRepl;
  }

  /**
   * Every way f matches this pattern, as replacement arrays of length
   * <code>numReplacements()</code>; empty if f does not match. f is not
   * changed.
   */
  public ReplacementEnumeration matches(Formula f) {
    Vector found = new Vector();
    Term[] none = new Term[_numRepl];
    switch (_kind) {
      case CONSTANT:
        if (f instanceof ConstantFormula &&
            ((ConstantFormula) f).value() == _value)
          found.addElement(none);
        break;
      case COMPARISON:
        if (f instanceof Comparison) {
          Comparison c = (Comparison) f;
          if (c.isNegated() != _negated || c.op.symbol != _cop.symbol)
            break;
          TermPattern.matchPair(_left, c.left, _right, c.right, none, found);
          if (_cop.isCommutative())
            TermPattern.matchPair(_left, c.right, _right, c.left, none, found);
        }
        break;
      default:
        if (f instanceof Predicate) {
          Predicate pr = (Predicate) f;
          if (pr.isNegated() != _negated || pr.op.symbol != _pop.symbol)
            break;
          _left.match(pr.term, none, found);
        }
        break;
    }
    return new TermPattern.ReplEnum(TermPattern.distinct(found));
  }

  /**
   * The index of the formulas this pattern can match, built the way the
   * formulas build their own; unknown operands are left out.
   */
  public FormulaIndex index() {
    switch (_kind) {
      case CONSTANT:
        return new FormulaIndex();
      case COMPARISON:
        return new FormulaIndex(_negated, _cop.symbol, _left.typeClass(),
                                _left.index(), _right.index());
      default:
        return new FormulaIndex(_negated, _pop.symbol, _left.typeClass(),
                                _left.index());
    }
  }

  /**
   * Build the formula this pattern describes from the replacements (see
   * TermPattern.instantiate); s, if not null, simplifies the terms built.
   */
  public Formula instantiate(Term[] replacements, Simplifier s) {
    switch (_kind) {
      case CONSTANT:
        return new ConstantFormula(_value, SourceLoc.noLoc);
      case COMPARISON: {
        Comparison c = new Comparison(_left.instantiate(replacements, s),
                                      _right.instantiate(replacements, s), _cop);
        if (_negated)
          c.negate();
        return c;
      }
      default: {
        Predicate pr = new Predicate(_pop, _left.instantiate(replacements, s),
                                     SourceLoc.noLoc);
        if (_negated)
          pr.negate();
        return pr;
      }
    }
  }

  public String toString() {
    return _text;
  }

} // FormulaPattern
