package ladybug.engine;

import ladybug.parse.Formula;
import ladybug.parse.FormulaIndex;
import ladybug.parse.Term;

// A rule is of the form <enabling formula>-><formula>
// when the enabling formula is matched, any replacement (other
// than the enabling formula itself) is equal to the formula in the rule when it is instantiated with the replacement.
public abstract class Rule {
  //a string denoting the rule, for printing purposes (if blank then toString provides it)
  protected String _descr;
  
  /** return an enumeration of replacements that show f enables this rule.
    procedure should not be destructive of f or facts.
    facts may be null. */
  public abstract ReplacementEnumeration enablers(Formula f, FactSet facts);

  /* instantiate the rule with the given replacements, applying the
     simplifier (which can be null) to the instantiated rule. */
  public abstract Formula instantiate(Term[] replacements, Simplifier s);
  
  // given formula f that matches this rule, add the fact
  // that the result of the rule is true to the fact set.
  // s is used to simplify the instantiated rule; it is allowed to be null.
  public abstract void fire(Formula f, FactSet facts, Term[] replacements, Simplifier s);

  // return an array of formula indices to determine whether this rule
  // is useful when matching formula f.
  public abstract FormulaIndex[] indices();
  
}
