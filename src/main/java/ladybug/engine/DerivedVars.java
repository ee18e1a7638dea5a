package ladybug.engine;

import ladybug.parse.BinaryOperator;
import ladybug.parse.Comparison;
import ladybug.parse.ErrorReporter;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.RelationType;
import ladybug.parse.SimpleVarEnum;
import ladybug.parse.SourceLoc;
import ladybug.parse.Term;
import ladybug.parse.Tree;
import ladybug.parse.UnaryOperator;
import ladybug.parse.UnaryTerm;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * Maps variables to the terms they are derived from. Entries 0 to _numVars - 1 of vars, values and
 * baseValues always describe the same variable.
 */
public class DerivedVars
{
    // Variable mapping
    private Variable vars[] = new Variable[20];
    /**
     * Value as stored for use, possibly wrapped in a function cast to match the variable's type.
     */
    private Term values[];
    /**
     * Value exactly as given, used to rebuild the equality fact when the derivation is replaced or
     * removed.
     */
    private Term baseValues[];
    private int _allocVars = 20;
    private int _numVars = 0;
    // Number of variables to allocate at a time.
    private static final int allocSize = 20;
    private OptionSet dependencies; // Which options does the derivation
				    // depend on
    // The Facts set which defines the variables
    private FactSet _facts;
    // Whether we optimize the derived variables for implications.
    private boolean optimized;
    private boolean debug_derived;
    // Scope we use, if we optimize the solving
    private Scope _scope;
    public DerivedVars(FactSet facts, boolean optim, boolean debugIt,
	    Scope scope)
    {
	values = new Term[_allocVars];
	baseValues = new Term[_allocVars];
	dependencies = new OptionSet();
	_facts = facts;
	// Left false so that optimize() runs in full and sets it itself.
	optimized = false;
	_scope = scope;
	debug_derived = debugIt;
	if (facts != null)
	{
	    if (optim)
		optimize();
	    else
		computeDerived();
	}
    }
    /**
       Returns an enumeration of the variables for which we have
       derivations.
    */
    public VarEnumeration derivedVars()
    {
	// Works on a copy of the array, so later derive or underive calls do not shift the entries
	// being enumerated.
	return new SimpleVarEnum((Variable[]) vars.clone(), _numVars);
    }
    public int numDerived()
    {
	return _numVars;
    }
    public boolean isDerived(Variable var)
    {
	for (int i = 0; i < _numVars; i++)
	    if (vars[i] == var)
		return true;
	return false;
    }
    public Term findEquiv(Variable var)
    {
	for (int i = 0; i < _numVars; i++)
	    if (vars[i] == var)
		return values[i];
	return null;
    }
    /** Returns true if the first parameter requires the value of
	the second */
    public boolean dependsOn(Variable var, Variable other)
    {
	if (var == other)
	    return true;
	if (!isDerived(var))
	    return false;
	// Follows derivation chains. The callers in this class check dependsOn before makeDerived so
	// that no chain leads back to its own variable, which keeps this recursion finite.
	return dependsOn(findEquiv(var), other);
    }
    public boolean dependsOn(Term t, Variable other)
    {
	VarEnumeration ve = t.vars().elements();
	while (ve.hasMoreElements())
	    if (dependsOn(ve.nextVar(), other))
		return true;
	return false;
    }
    public void makeDerived(Variable var, Term value)
    {
	if (debug_derived)
	    LadyBug.logMessage("Deriving " + var.getName()
		    + " from " + value.toString());
	Term typedValue = value;
	// A narrower value type is accepted. A non-function relation given to a function-typed
	// variable gets a function cast. An unrelated type is reported as an internal error.
	if (!var.getType().includes(value.getType()))
	{
	    if (value.getType().includes(var.getType()))
	    {
		if (var.getType().isRelation())
		{
		    RelationType varType = (RelationType) var.getType();
		    RelationType valType = (RelationType) value.getType();
		    if (varType.isFunction() && !valType.isFunction())
			typedValue =
			    new UnaryTerm(typedValue, UnaryOperator.funcCastOp(),
				    SourceLoc.noLoc);
		}
	    } else
		ErrorReporter.
		    internalError(value.getLocation(),
			    "Mismatch in type for equivalent variable");
	}
	for (int i = 0; i < _numVars; i++)
	    if (vars[i] == var)
	    {
		// Replacing a derivation: the old equality goes back to untested and the new one is marked
		// tested.
		try
		{
		    Term oldVal = baseValues[i];
		    Formula eq =
			new Comparison(new VarTerm(var), oldVal.copy(),
				BinaryOperator.equalsOp());
		    _facts.markNotTested(eq);
		    eq =
			new Comparison(new VarTerm(var), value.copy(),
			BinaryOperator.equalsOp());
		    _facts.markTested(eq);
		    baseValues[i] = value.copy();
		    values[i] = typedValue.copy();
		    return;
		} catch (ArrayIndexOutOfBoundsException e)
		{
		}
	    }
	// Must add a new value.
	if (_numVars >= _allocVars)
	{
	    // We need to reallocate the arrays to provide room.
	    _allocVars += allocSize;
	    Variable[] old = vars;
	    Term[] oldt = values;
	    Term[] oldbt = baseValues;
	    vars = new Variable[_allocVars];
	    values = new Term[_allocVars];
	    baseValues = new Term[_allocVars];
	    for (int i = 0; i < _numVars; i++)
	    {
		vars[i] = old[i];
		values[i] = oldt[i];
		baseValues[i] = oldbt[i];
	    }
	}
	vars[_numVars] = var;
	values[_numVars] = typedValue.copy();
	baseValues[_numVars] = value.copy();
	++_numVars;
	Formula eq =
	    new Comparison(new VarTerm(var), value.copy(),
		    BinaryOperator.equalsOp());
	_facts.markTested(eq);
    }
    /**
     * Does nothing for a variable that is not derived.
     */
    public void makeUnderived(Variable var)
    {
	for (int i = 0; i < _numVars; i++)
	    if (vars[i] == var)
	    {
		try
		{
		    Term value = baseValues[i];
		    if (debug_derived)
			LadyBug.logMessage("Underiving "
				+ var.getName() + " from "
				+ value.toString());
		    Formula eq =
			new Comparison(new VarTerm(var), value.copy(),
				BinaryOperator.equalsOp());
		    _facts.markNotTested(eq);
		    // Later entries shift down one place, keeping the arrays dense and in order.
		    --_numVars;
		    for (; i < _numVars; i++)
		    {
			values[i] = values[i + 1];
			baseValues[i] = baseValues[i + 1];
			vars[i] = vars[i + 1];
		    }
		    return;
		} catch (ArrayIndexOutOfBoundsException e)
		{
		}
	    }
    }
    public void makeDependOn(int option)
    {
	dependencies.addOption(option);
    }
    public boolean stillValid(OptionSet changes)
    {
	return dependencies.intersect(changes).isEmpty();
    }
    public void setDebugDerived(boolean debugIt)
    {
	debug_derived = debugIt;
    }
    public boolean isOptimized()
    {
	return optimized;
    }
    public void optimize()
    {
	if (optimized)
	    return;
	// If we can't optimize, don't bother.
	if (_facts == null)
	    return;
	if (debug_derived)
	    LadyBug.logMessage("Optimized derived vars");
	// First move all the variables out of their derived values,
	// going backwards.
	for (int i = _numVars - 1; i >= 0; i--)
	    makeUnderived(vars[i]);
	// Now we create a graph of possible derivations.
	DerivGraph derivations =
	    new DerivGraph(_facts, _scope, debug_derived);
	while (!derivations.isEmpty())
	{
	    // Take the simple derivations first.
	    Variable v;
	    Term der;
	    VarEnumeration ve = derivations.simpleDerives();
	    boolean foundAny = false;
	    while (ve.hasMoreElements())
	    {
		v = ve.nextVar();
		if (debug_derived)
		    if (v == null)
			LadyBug.logMessage("Selected null as simple derivation");
		der = derivations.bestDerived(v);
		if (debug_derived)
		    LadyBug.logMessage("Selected " + v.getName() + " as simple derivation");
		// A derivation that refers back to its own variable stops optimizing. optimized stays
		// false and no dependencies are added.
		if (der.dependsOn(v, this))
		{
		    LadyBug.logMessage("Bad derived variable chosen");
		    return;
		}
		makeDerived(v, der);
		// Removing the chosen variable from the graph is what lets the outer loop reach an empty
		// graph.
		derivations.removeDeriveds(v, this);
		foundAny = true;
	    }
	    // If we couldn't find any simple derivations, go for the
	    // best.
	    if (!foundAny)
	    {
		v = derivations.bestDerived();
		if (debug_derived)
		    if (v == null)
			LadyBug.logMessage("Selected null as best derivation");
		der = derivations.bestDerived(v);
		if (debug_derived)
		    LadyBug.logMessage("Selected " + v.getName() + " as best derivation");
		// Add the derived variable to our list.
		if (der.dependsOn(v, this))
		{
		    LadyBug.logMessage("Bad derived variable chosen");
		    return;
		}
		makeDerived(v, der);
		derivations.removeDeriveds(v, this);
	    }
	}
	// stillValid() reports false once a change touches either option below.
	optimized = true;
	makeDependOn(4096);
	makeDependOn(256);
    }
    /**
       Returns a list of the vars, except those which are dependent on
       other values.  If a variable is dependent on others, then we
       take its underlying vars instead, since those are the ones
       relevant to the facts.
    */
    public VariableList extractVars(VariableList vars)
    {
	VariableList newVars = new VariableList();
	VarEnumeration ve = vars.elements();
	while (ve.hasMoreElements())
	{
	    Variable v = ve.nextVar();
	    addBaseVar(newVars, v);
	}
	return newVars;
    }
    /**
       Adds the variable to the list if it is not derived; otherwise
       adds the underlying vars its derivation depends on.
    */
    public void addBaseVar(VariableList vars, Variable var)
    {
	// Each base variable appears only once, even when it is reached through several derivations.
	if (!isDerived(var))
	{
	    if (!vars.contains(var))
		vars.addVar(var);
	} else
	{
	    Term equiv = findEquiv(var);
	    VarEnumeration ve = equiv.vars().elements();
	    while (ve.hasMoreElements())
		addBaseVar(vars, ve.nextVar());
	}
    }
    public String toString()
    {
	String s = "";
	for (int i = 0; i < _numVars; i++)
	{
	    Variable v = vars[i];
	    Term t = values[i];
	    s += v.getName() + " = "
		+ t.toString() + Tree.linesep();
	}
	return s;
    }
    private void computeDerived()
    {
	FormulaEnumeration e = _facts.facts();
	while (e.hasMoreElements())
	{
	    Formula af = e.nextFormula();
	    if (af instanceof Comparison)
	    {
		Comparison c = (Comparison) af;
		// Only non-negated equalities count. The left variable is tried first, and a variable
		// keeps the first derivation it gets.
		if (!c.isNegated() && c.op == BinaryOperator.equalsOp())
		{
		    if (c.left instanceof VarTerm)
		    {
			Variable v = ((VarTerm) c.left).getVariable();
			if (!isDerived(v) && !c.right.dependsOn(v, this))
			{
			    makeDerived(v, c.right);
			    // Skips the right-hand side so a single equality derives at most one variable.
			    continue;
			}
		    }
		    if (c.right instanceof VarTerm)
		    {
			Variable v = ((VarTerm) c.right).getVariable();
			if (!isDerived(v) && !c.left.dependsOn(v, this))
			    makeDerived(v, c.left);
		    }
		}
	    }
	}
	dependencies.addOption(4096);
    }
}
