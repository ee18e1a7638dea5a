package ladybug.engine;

import ladybug.parse.Term;
import ladybug.parse.TermIndex;
import ladybug.parse.TypeConflict;

/**
 * A term rewrite rule: a term matching the match pattern is replaced by
 * the replacement pattern instantiated with the match, e.g.
 * <code>S0 \ S{}</code> by <code>S0</code>.
 */
public class TermSimplifier {

  private TermPattern _match;

  private TermPattern _replacement;

  public TermSimplifier(TermPattern match, TermPattern replacement) {
    _match = match;
    _replacement = replacement;
  }

  /**
   * The index of the terms this simplifier can rewrite.
   */
  public TermIndex index() {
    return _match.index();
  }

  /**
   * The rewritten t, or null if t does not match. Only the first match
   * is used. The result keeps the type of t when the replacement does not
   * determine one (e.g. an untyped empty set).
   */
  public Term simplify(Term t, Simplifier s) {
    ReplacementEnumeration e = _match.matches(t);
    if (!e.hasMoreElements())
      return null;
    Term result = _replacement.instantiate(e.nextReplacement(), s);
    if (result.getType() == null && t.getType() != null) {
      try {
        result.setType(t.getType());
      } catch (TypeConflict tc) {
        // left untyped
      }
    }
    return result;
  }

  public String toString() {
    return _match.toString() + " => " + _replacement.toString();
  }

} // TermSimplifier
