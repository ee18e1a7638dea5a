package ladybug.engine;

import java.util.Vector;

import ladybug.parse.BinaryOperator;
import ladybug.parse.Comparison;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.SimpleVarEnum;
import ladybug.parse.Term;
import ladybug.parse.Type;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * The candidate derivations v := t of a fact set, one for each side of an
 * equality fact whose other side is a variable.  DerivedVars.optimize takes
 * derivations from it until it is empty: first the simple ones, whose term
 * uses no variable that could itself still be derived, then the one that
 * saves the most cases.
 */
class DerivGraph
{
    /** the variables that still have candidates */
    private Vector nodes;
    /** for each node, a Vector of its candidate terms */
    private Vector candidates;
    private Scope _scope;
    private boolean debug;
    /** the derived variables so far, known from the first removeDeriveds */
    private DerivedVars _derived;

    DerivGraph(FactSet facts, Scope scope, boolean debugIt)
    {
	nodes = new Vector();
	candidates = new Vector();
	_scope = scope;
	debug = debugIt;
	FormulaEnumeration e = facts.facts();
	while (e.hasMoreElements())
	{
	    Formula f = e.nextFormula();
	    if (!(f instanceof Comparison))
		continue;
	    Comparison c = (Comparison) f;
	    if (c.isNegated() || c.op != BinaryOperator.equalsOp())
		continue;
	    if (c.left instanceof VarTerm)
		addCandidate(((VarTerm) c.left).getVariable(), c.right);
	    if (c.right instanceof VarTerm)
		addCandidate(((VarTerm) c.right).getVariable(), c.left);
	}
    }

    /**
     * Records v := t unless t uses v itself or its type does not fit the
     * type of v.
     */
    private void addCandidate(Variable v, Term t)
    {
	if (t.vars().contains(v))
	    return;
	Type vt = v.getType();
	Type tt = t.getType();
	if (vt == null || tt == null || !(vt.includes(tt) || tt.includes(vt)))
	    return;
	int i = nodes.indexOf(v);
	if (i < 0)
	{
	    nodes.addElement(v);
	    candidates.addElement(new Vector());
	    i = nodes.size() - 1;
	}
	((Vector) candidates.elementAt(i)).addElement(t);
	if (debug)
	    LadyBug.logMessage("Candidate derivation " + v.getName() + " = "
		    + t.toString());
    }

    boolean isEmpty()
    {
	return nodes.isEmpty();
    }

    /**
     * The variables that have a simple candidate, one depending on no
     * variable that still has candidates. Deriving one of them never removes the
     * simple candidate of another, so all can be taken in turn.
     */
    VarEnumeration simpleDerives()
    {
	Vector simple = new Vector();
	for (int i = 0; i < nodes.size(); i++)
	    if (bestSimple(i) != null)
		simple.addElement(nodes.elementAt(i));
	Variable[] vars = new Variable[simple.size()];
	simple.copyInto(vars);
	return new SimpleVarEnum(vars, vars.length);
    }

    /**
     * The candidate to use for v: its best simple one if it has one,
     * otherwise the one using the fewest variables.
     */
    Term bestDerived(Variable v)
    {
	int i = nodes.indexOf(v);
	if (i < 0)
	    return null;
	Term t = bestSimple(i);
	if (t != null)
	    return t;
	return fewestVars((Vector) candidates.elementAt(i));
    }

    /**
     * The variable whose derivation saves the most cases, the one with the
     * most possible values.
     */
    Variable bestDerived()
    {
	Variable best = null;
	double bestValues = -1.0;
	for (int i = 0; i < nodes.size(); i++)
	{
	    Variable v = (Variable) nodes.elementAt(i);
	    double values = v.getType().numValues(_scope);
	    if (values > bestValues)
	    {
		best = v;
		bestValues = values;
	    }
	}
	if (debug && best != null)
	    LadyBug.logMessage("Best derivation saves " + bestValues
		    + " values of " + best.getName());
	return best;
    }

    /**
     * After v has been made derived in dv: drops v with its candidates, and
     * every other candidate w := t that now depends on w through v.
     */
    void removeDeriveds(Variable v, DerivedVars dv)
    {
	_derived = dv;
	int i = nodes.indexOf(v);
	if (i >= 0)
	{
	    nodes.removeElementAt(i);
	    candidates.removeElementAt(i);
	}
	for (i = nodes.size() - 1; i >= 0; i--)
	{
	    Variable w = (Variable) nodes.elementAt(i);
	    Vector terms = (Vector) candidates.elementAt(i);
	    for (int j = terms.size() - 1; j >= 0; j--)
		if (((Term) terms.elementAt(j)).dependsOn(w, dv))
		{
		    if (debug)
			LadyBug.logMessage("Dropped circular derivation "
				+ w.getName() + " = " + terms.elementAt(j));
		    terms.removeElementAt(j);
		}
	    if (terms.isEmpty())
	    {
		nodes.removeElementAt(i);
		candidates.removeElementAt(i);
	    }
	}
    }

    /** the simple candidate of node i using the fewest variables, null if none */
    private Term bestSimple(int i)
    {
	Vector terms = (Vector) candidates.elementAt(i);
	Vector simple = new Vector();
	for (int j = 0; j < terms.size(); j++)
	    if (isSimple((Term) terms.elementAt(j)))
		simple.addElement(terms.elementAt(j));
	return fewestVars(simple);
    }

    /**
     * t depends on no variable that still has candidates, neither directly
     * nor through the derivation of a variable it uses.
     */
    private boolean isSimple(Term t)
    {
	VariableList vl = t.vars();
	for (int i = 0; i < nodes.size(); i++)
	{
	    Variable n = (Variable) nodes.elementAt(i);
	    if (_derived == null ? vl.contains(n) : t.dependsOn(n, _derived))
		return false;
	}
	return true;
    }

    /** the first of terms with the fewest variables, null for no terms */
    private static Term fewestVars(Vector terms)
    {
	Term best = null;
	int bestVars = Integer.MAX_VALUE;
	for (int j = 0; j < terms.size(); j++)
	{
	    Term t = (Term) terms.elementAt(j);
	    VariableList vl = t.vars();
	    if (vl.size() < bestVars)
	    {
		best = t;
		bestVars = vl.size();
	    }
	}
	return best;
    }
}
