package ladybug.selenum;

import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.DerivedVars;
import ladybug.engine.EnumVars;
import ladybug.engine.Scope;
import ladybug.engine.VarOrder;
import ladybug.parse.Tree;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * A list of ordering constraints on the enumerated variables, from which
 * an enumeration order is computed.
 */
class OrderConstraintList {
	private Vector _constraints;

	/**
	 * constructs an empty list
	 */
	OrderConstraintList() {
		_constraints = new Vector();
	}

	void addConstraint(OrderConstraint c) {
		_constraints.addElement(c);
	}

	/**
	 * adds all the constraints of other to this list
	 */
	OrderConstraintList merge(OrderConstraintList other) {
		Enumeration e = other._constraints.elements();
		while (e.hasMoreElements()) {
			_constraints.addElement(e.nextElement());
		}
		return this;
	}

	/**
	 * Computes an order of all the enumerated variables. The order is built
	 * greedily from the first position: each step places the variable with
	 * the smallest expected number of surviving values, i.e. its number of
	 * values times the reduction of every constraint on it whose other
	 * variables are all placed already. Ties keep the enumeration order.
	 *
	 * @param enums  the enumerated variables
	 * @param derived  the derived variables (may be null); derived
	 *		variables among the others of a constraint stand for the
	 *		variables they are derived from
	 * @param scope  the scope giving the number of values of each variable
	 */
	VarOrder computeOrdering(EnumVars enums, DerivedVars derived, Scope scope) {
		int num = enums.numVars();
		Variable[] vars = new Variable[num];
		double[] sizes = new double[num];
		boolean[] placed = new boolean[num];
		for (int i = 0; i < num; i++) {
			vars[i] = enums.findVar(i);
			sizes[i] = (double) vars[i].getType().numValues(scope);
			placed[i] = false;
		}

		// constraints by variable position, with the positions of the others
		int numc = _constraints.size();
		int[] cvar = new int[numc];
		int[][] cothers = new int[numc][];
		double[] creduce = new double[numc];
		for (int c = 0; c < numc; c++) {
			OrderConstraint oc = (OrderConstraint) _constraints.elementAt(c);
			Variable v = oc.getVariable();
			cvar[c] = enums.isEnumerated(v) ? enums.findPosition(v) : -1;
			creduce[c] = oc.reduction();
			VariableList others = oc.getOthers();
			if (derived != null) {
				others = derived.extractVars(others);
			}
			int[] pos = new int[others.size()];
			int npos = 0;
			VarEnumeration ve = others.elements();
			while (ve.hasMoreElements()) {
				Variable o = ve.nextVar();
				if (o != v && enums.isEnumerated(o)) {
					pos[npos++] = enums.findPosition(o);
				}
			}
			cothers[c] = new int[npos];
			for (int j = 0; j < npos; j++) {
				cothers[c][j] = pos[j];
			}
		}

		OrderedVars order = new OrderedVars(enums);
		for (int n = 0; n < num; n++) {
			int best = -1;
			double bestCost = 0.0;
			for (int i = 0; i < num; i++) {
				if (placed[i]) {
					continue;
				}
				double cost = sizes[i];
				for (int c = 0; c < numc; c++) {
					if (cvar[c] == i && allPlaced(cothers[c], placed)) {
						cost *= creduce[c];
					}
				}
				if (best < 0 || cost < bestCost) {
					best = i;
					bestCost = cost;
				}
			}
			placed[best] = true;
			order.setVar(n, vars[best]);
		}
		return order;
	}

	public String toString() {
		String s = "";
		Enumeration e = _constraints.elements();
		while (e.hasMoreElements()) {
			s += e.nextElement().toString() + Tree.linesep();
		}
		return s;
	}

	private static boolean allPlaced(int[] positions, boolean[] placed) {
		for (int j = 0; j < positions.length; j++) {
			if (!placed[positions[j]]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The order computed from the constraints.
	 */
	private static class OrderedVars extends VarOrder {
		OrderedVars(EnumVars enums) {
			super(enums);
		}

		void setVar(int i, Variable v) {
			varlist[i] = v;
		}
	}
} // OrderConstraintList
