package ladybug.engine;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import ladybug.parse.Formula;
import ladybug.parse.FormulaIndex;
import ladybug.parse.FormulaList;
import ladybug.parse.Term;

/**
 * A rule with several enabling patterns: it fires only when every pattern
 * matches a known fact with consistent replacements, one of them the new
 * fact. For example, S1 &lt;= S2 together with S0 &lt;= S1 gives S0 &lt;= S2.
 * The fact added is recorded as implied by all the facts matched.
 */
public class MultiRule extends Rule {

  // the FormulaPatterns that must all match
  private Vector _patterns;

  private FormulaPattern _action;

  private FormulaIndex[] _indices;

  /**
   * The facts matched for each replacement array handed out by enablers
   * and not yet fired, keyed by the array itself (arrays hash by
   * identity).
   */
  private Hashtable _premises;

  public MultiRule(Vector formulaPatterns, FormulaPattern action) {
    _patterns = formulaPatterns;
    _action = action;
    // The new fact may match any of the patterns, so the rule is indexed under each.
    _indices = new FormulaIndex[_patterns.size()];
    for (int i = 0; i < _indices.length; i++)
      _indices[i] = ((FormulaPattern) _patterns.elementAt(i)).index();
    _premises = new Hashtable();
  }

  public ReplacementEnumeration enablers(Formula f, FactSet facts) {
    // Without facts no other pattern can match.
    if (facts == null)
      return new TermPattern.ReplEnum(new Vector());
    FormulaList found = new FormulaList();
    return new PremiseRecorder(new MultiMatcher(_patterns, f, facts, found), found);
  }

  public Formula instantiate(Term[] replacements, Simplifier s) {
    Formula inst = _action.instantiate(replacements, s);
    if (s != null)
      return s.simplifyFormula(inst);
    return inst;
  }

  public void fire(Formula f, FactSet facts, Term[] replacements, Simplifier s) {
    FormulaList premises = (FormulaList) _premises.remove(replacements);
    if (premises == null)
      premises = new FormulaList(f);
    facts.addImpliedFact(instantiate(replacements, s), premises, this);
  }

  public FormulaIndex[] indices() {
    return _indices;
  }

  public String toString() {
    if (_descr != null)
      return _descr;
    String s = "";
    for (int i = 0; i < _patterns.size(); i++) {
      if (i > 0)
        s = s + ", ";
      s = s + _patterns.elementAt(i).toString();
    }
    s = s + " -> " + _action.toString();
    _descr = s;
    return s;
  }

  /**
   * Passes on the replacements of a MultiMatcher and records, for each,
   * the facts it matched. The matcher's list holds exactly those facts only
   * until its next replacement is fetched, so it is copied first.
   */
  private class PremiseRecorder implements ReplacementEnumeration {
    private MultiMatcher _matcher;
    private FormulaList _found;

    PremiseRecorder(MultiMatcher matcher, FormulaList found) {
      _matcher = matcher;
      _found = found;
    }

    public boolean hasMoreElements() {
      return _matcher.hasMoreElements();
    }

    public Object nextElement() {
      return nextReplacement();
    }

    public Term[] nextReplacement() throws NoSuchElementException {
      FormulaList premises = _found.copy();
      Term[] repl = _matcher.nextReplacement();
      _premises.put(repl, premises);
      return repl;
    }
  } // PremiseRecorder

} // MultiRule
