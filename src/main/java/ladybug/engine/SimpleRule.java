/*
 * Pairs an enabling pattern with an action pattern: enablers matches a formula against the
 * enabler, instantiate fills the action with those replacements and optionally simplifies the
 * result, and fire adds that result to the fact set as implied by the matched formula.
 */
package ladybug.engine;

import ladybug.parse.Formula;
import ladybug.parse.FormulaIndex;
import ladybug.parse.Term;

public class SimpleRule extends Rule {
  private FormulaPattern _enabler;
  private FormulaPattern _action;

  // number of replacements in the enabling formula (non bound variables).
  private int num_repl;
  private FormulaIndex[] _indices;
  
  public SimpleRule(FormulaPattern enabler,
                    FormulaPattern action) {
    _enabler = enabler;
    _action = action;
    num_repl=0;
    if (enabler != null)
      num_repl = enabler.numReplacements();
    if (action != null)
      if (num_repl < action.numReplacements())
        ;
    _indices = new FormulaIndex[1];
    // The rule's only index comes from the enabler, the pattern a formula must match.
    _indices[0]= enabler.index();
  }

  public ReplacementEnumeration enablers(Formula f, FactSet facts) {
    return _enabler.matches(f);
  }

  public Formula instantiate(Term[] replacements, Simplifier s) {
    if (_action != null) {
      Formula inst =_action.instantiate(replacements, s);
      // The simplifier may be applied twice: once within the action's instantiation, then to the
      // whole formula.
      if (s != null) return s.simplifyFormula(inst);
      else return inst;
    }
    else return null;
  }
    
  public void fire(Formula f, FactSet facts, Term[] replacements, Simplifier s) {
    if (_action != null) {
      Formula inst = instantiate(replacements, s);
      facts.addImpliedFact(inst,f,this);
    }
  }


  public FormulaIndex[] indices() { return _indices; }

  public String toString() {
    if (_descr != null) return _descr;
    String s = "";
    if (_enabler != null)
      s = _enabler.toString();
    s = s + " -> ";
    if (_action != null)
      s = s + _action.toString();
    // Cached in the inherited _descr, so later calls return the same text.
    _descr = s;
    return s;
  }
  
}
