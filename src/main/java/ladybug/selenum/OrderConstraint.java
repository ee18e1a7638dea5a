package ladybug.selenum;

import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * A wish that a variable be enumerated after some other variables.
 * Short circuit constraints (not bounded) come from a fact over the
 * variables: once the last of them is generated, the fact can be tested,
 * and the weight is the chance that the test fails. Bounded generation
 * constraints come from a bound term over the others: once they are all
 * generated, the bound can be used, and the weight is a rough estimate of
 * the fraction of the variable's values that survive the bound.
 */
class OrderConstraint {
	private Variable		_var;
	private VariableList	_others;
	private double			_weight;
	private boolean			_bounded;

	/**
	 * constructs a constraint that v should come after every variable
	 * in others.
	 *
	 * @param v  the variable to be placed later
	 * @param others  the variables to be placed before v
	 * @param weight  the value of satisfying the constraint (see above)
	 * @param bounded  true for a bounded generation constraint, false
	 *		for a short circuit one
	 */
	OrderConstraint(Variable v, VariableList others, double weight,
					boolean bounded) {
		_var = v;
		_others = others;
		_weight = weight;
		_bounded = bounded;
	}

	Variable getVariable() { return _var; }

	VariableList getOthers() { return _others; }

	/**
	 * the factor by which the number of cases at the level of the variable
	 * is expected to shrink when the constraint is satisfied
	 */
	double reduction() {
		if (_bounded) {
			return _weight;
		}
		return 1.0 - _weight;
	}

	public String toString() {
		String s = _var.getName() + " after {";
		VarEnumeration e = _others.elements();
		boolean first = true;
		while (e.hasMoreElements()) {
			if (!first) {
				s += ", ";
			}
			first = false;
			s += e.nextVar().getName();
		}
		s += "} weight " + _weight;
		if (_bounded) {
			s += " (bounded gen)";
		}
		return s;
	}
} // OrderConstraint
