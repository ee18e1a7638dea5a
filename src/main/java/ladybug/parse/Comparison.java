package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 ** Represents an basic comparison of terms.
 ** No quantification here, just terms with a comparison operator
 ** between them.
 **/

public final
class Comparison extends AtomicFormula {
    /***
     *** Construct an atomic comparison.
     *** l, r are not copied.
     **/
    public Comparison(Term l, Term r, BinaryOperator o) {
	// Type checking is always forced here, even when both operand types are already complete.
	this(l, r, o, true);
    }

    /**
     * With checkType false, checking is skipped only when both operand types are present and
     * complete; otherwise it runs anyway.
     */
    public Comparison(Term l, Term r, BinaryOperator o, boolean checkType) {
	super(l.location.merge(r.location));
	left = l;
	right = r;
	op = o;
	// Filled lazily by vars().
	cachedVars = null;

	// Typecheck and do type inference.
	checkTypes(checkType);

	debug_init();
    }

    public int precedence() {
	return op.precedence();
    }

    public VariableList vars(Schema s) {
	// The union is built once and reused, so later changes to left or right are not reflected. The
	// Schema argument is not used.
	if (cachedVars == null) {
	    cachedVars = left.vars().union(right.vars());
	}
	return cachedVars;
    }

    public TermList terms(Schema s) {
	return left.terms().union(right.terms());
    }

    /**
     * Requires left to have a type by now; only left's type class goes into the index.
     */
    public FormulaIndex index() {
	return new FormulaIndex(isNegated(), op.symbol,
			   left.getType().getTypeClass(),
			   left.index(), right.index());
    }

    public String toString() {
	if (_str == null) {
	    _str = ((isNegated()) ? "not " : "") +
		   left.toString() + " " + op.toString() + " " +
		   right.toString();
	}
	return _str;
    }

    public Formula rename(Renaming r) {
	// The new comparison starts un-negated and re-runs type checking, so negation is reapplied
	// afterwards.
	Comparison result = new Comparison(left.rename(r), right.rename(r), op);
	if (isNegated()) {
	    result.negate();
	}
	return result;
    }

    public boolean isPrime() {
	return left.isPrime() || right.isPrime();
    }

    public boolean isPrimable() {
	return left.isPrimable() || right.isPrimable();
    }

    public Formula prime() {
	if (!isPrimable()) {
	    return copy();
	}

	Comparison result = new Comparison(left.prime(), right.prime(), op);
	if (isNegated()) {
	    result.negate();
	}
	return result;
    }

    public Formula copy() {
	Comparison result = new Comparison(left.copy(), right.copy(), op);
	// Keep this formula's location; the constructor would otherwise derive one from the copied
	// terms.
	result.location = location;
	if (isNegated()) {
	    result.negate();
	}
	return result;
    }

    public boolean equiv(Tree other) {
	// Return true if the other object is another Comparison,
	// identical except possibly for variable naming conventions.
	if (other.getClass() != getClass()) {
	    return false;
	}
	Comparison otherAF = (Comparison)other;
	if (otherAF.isNegated() != isNegated()) {
	    return false;
	}
	if (otherAF.op != op) {
	    return false;
	}
	// If left matches the other left, right must match the other right. Otherwise only the swapped
	// pairing is tried.
	if (op.isCommutative()) {
	    // The order of terms in the comparison is not important.
	    if (left.equiv(otherAF.left)) {
		if (!right.equiv(otherAF.right)) {
		    return false;
		}
	    } else {
		if (!left.equiv(otherAF.right)) {
		    return false;
		}
		if (!right.equiv(otherAF.left)) {
		    return false;
		}
	    }
	} else {
	    // The order of the terms in the comparison is as-declared.
	    if (!left.equiv(otherAF.left)) {
		return false;
	    }
	    if (!right.equiv(otherAF.right)) {
		return false;
	    }
	}
	return true;
    }

    public double probability(Scope scope) {
	// Estimate the probability of the formula's being true,
	// based on the schema's operand-cardinality estimates.
	double nv;

	switch (op.symbol) {
	    // Left's kind decides the divisor: a set uses its element count, and anything else is cast
	    // to RelationType. Left must therefore be a set or a relation here.
	    case sym.LE:
	    case sym.GE: {
		if (left.getType().isSet()) {
		    nv = ((SetType)left.getType()).elemType().numValues(scope);
		} else {
		    RelationType lrt = (RelationType)left.getType();
		    nv = lrt.totalEdges(scope);
		}
		// (right card / nv) ^ left card. For example right 5, nv 10, left 2 gives 0.5^2 = 0.25.
		double p = Math.pow(right.estCard(scope) / nv,
				    left.estCard(scope));
		return p;
	    }
	    case sym.LT: {
		if (left.getType().isSet()) {
		    nv = ((SetType)left.getType()).elemType().numValues(scope);
		} else {
		    RelationType lrt = (RelationType)left.getType();
		    nv = lrt.totalEdges(scope);
		}
		double p = Math.pow(right.estCard(scope) / nv,
				    left.estCard(scope));
		nv = left.getType().numValues(scope);
		// Subtracts 1/numValues of left's own type. For example 0.25 - 1/4 = 0.
		p -= 1.0 / nv;
		return p;
	    }
	    case sym.IN: {
		// This is going to be very inaccurate!
		return right.estCard(scope) / left.getType().numValues(scope);
	    }
	    case sym.EQ: {
		// One chance in the larger value count. For example max(8, 4) gives 0.125.
		nv = Math.max(left.getType().numValues(scope),
			      right.getType().numValues(scope));
		return 1.0 / nv;
	    }
	    case sym.INT_LT: {
		nv = left.getType().numValues(scope);
		// (nv - 1) / (2 nv). For example nv = 10 gives 0.45.
		return (nv - 1) / (nv * 2);
	    }
	    case sym.INT_LE:
	    case sym.INT_GE:
	    default:
		// No better information: assume p = .5.
		return .5;
	}
    }

    int equivHashCode(int hashSize) {
	// A negative value means not yet computed. The product ignores operand order, so swapped
	// comparisons hash alike. For example left 3, right 5, symbol 20, hashSize 16 gives (15 + 20)
	// % 16 = 3.
	if (eqHashCode < 0) {
	    eqHashCode = (left.equivHashCode(hashSize) *
			  right.equivHashCode(hashSize) +
			  op.symbol) % hashSize;
	}
	return eqHashCode;
    }

    // ---- Helper functions ---

    private void checkTypes(boolean forceCheck) {
	// Check that the operand types suit the operator, and infer
	// a missing operand type from the other operand where possible.
	if (! forceCheck &&
	    left.getType() != null && left.getType().isComplete() &&
	    right.getType() != null && right.getType().isComplete()) {
	    return;
	}

	RelationType lrt, rrt;
	SetType lst, rst;
	ScalarType lgt, rgt;

	// For each side at most one of the three is set, and none is set when that side has no type.
	lrt = rrt = null;
	lst = rst = null;
	lgt = rgt = null;

	try {
	    // Left term.
	    if (left.getType() != null) {
		if (left.getType().isRelation()) {
		    lrt = ((RelationType)left.getType());
		} else if (left.getType().isSet()) {
		    lst = ((SetType)left.getType());
		} else {
		    lgt = ((ScalarType)left.getType());
		}
	    }
	    // Right term.
	    if (right.getType() != null) {
		if (right.getType().isRelation()) {
		    rrt = ((RelationType)right.getType());
		} else if (right.getType().isSet()) {
		    rst = ((SetType)right.getType());
		} else {
		    rgt = ((ScalarType)right.getType());
		}
	    }
	    // Perform type filtering.
	    switch (op.symbol) {
		case sym.LE:
		case sym.LT:
		case sym.GE:
		case sym.EQ:
		// Require both operands to be of the same kind.
		{
		    // If both sides are untyped, nothing is inferred or reported.
		    if (left.getType() == null) {
			// Infer the lhs type from the rhs.
			if (right.getType() != null) {
			    if (rrt != null) {
				left.setType(new RelationType(null, null));
				if (rrt.domain() != null) {
				    left.setDomain(rrt.domain());
				}
				if (rrt.range() != null) {
				    left.setRange(rrt.range());
				}
			    } else if (rst != null) {
				left.setType(new SetType(null));
				if (rst.elemType() != null) {
				    left.setElemType(rst.elemType());
				}
			    } else if (op.symbol == sym.EQ && rgt != null) {
				left.setType(rgt);
			    } else {
				ErrorReporter.error(getLocation(),
				    "rhs of " + op.toString() +
				    " is not a set or a relation");
			    }
			}
		    } else if (right.getType() == null) {
			// Infer the rhs type from the lhs.
			if (lrt != null) {
			    right.setType(new RelationType(null, null));
			    if (lrt.domain() != null) {
				right.setDomain(lrt.domain());
			    }
			    if (lrt.range() != null) {
				right.setRange(lrt.range());
			    }
			} else if (lst != null) {
			    right.setType(new SetType(null));
			    if (lst.elemType() != null) {
				right.setElemType(lst.elemType());
			    }
			} else if (op.symbol == sym.EQ && lgt != null) {
			    right.setType(lgt);
			} else {
			    ErrorReporter.error(getLocation(),
				"lhs of " + op.toString() +
				" is not a set or a relation");
			}
		    } else if (lrt != null) {
			// Operands are relation terms.
			if (rrt != null) {
			    if (lrt.domain() == null) {
				if (rrt.domain() != null) {
				    left.setDomain(rrt.domain());
				}
			    } else {
				if (rrt.domain() == null) {
				    right.setDomain(lrt.domain());
				} else {
				    if (lrt.domain().isIntType() && rrt.domain().isIntType()) {
					// Numbers in a display on either side take the other
					// side's ranges where they are narrower.
					right.setDomain(lrt.domain());
					left.setDomain(rrt.domain());
				    }
				    if (! rrt.domain().includes(lrt.domain())) {
					ErrorReporter.error(getLocation(),
					    "domains of lhs and rhs of " +
					    op.toString() + " disagree");
				    }
				}
			    }
			    if (lrt.range() == null) {
				if (rrt.range() != null) {
				    left.setRange(rrt.range());
				}
			    } else {
				if (rrt.range() == null) {
				    right.setRange(lrt.range());
				} else {
				    if (lrt.range().isIntType() && rrt.range().isIntType()) {
					right.setRange(lrt.range());
					left.setRange(rrt.range());
				    }
				    if (! rrt.range().includes(lrt.range())) {
					ErrorReporter.error(getLocation(),
					    "ranges of lhs and rhs of " +
					    op.toString() + " disagree");
				    }
				}
			    }
			} else {
			    // lhs relation, rhs not.
			    ErrorReporter.error(getLocation(),
				"lhs of " + op.toString() +
				" is a relation, but not the rhs");
			}
		    } else if (lst != null) {
			// lhs set
			if (rst != null) {
			    if (lst.elemType() == null) {
				// Resolve to rhs.
				if (rst.elemType() != null) {
				    left.setElemType(rst.elemType());
				}
			    } else {
				if (rst.elemType() == null) {
				    right.setElemType(lst.elemType());
				} else {
				    if (lst.elemType().isIntType() && rst.elemType().isIntType()) {
					// Numbers in a display on either side take the other
					// side's range where it is narrower.
					right.setElemType(lst.elemType());
					left.setElemType(rst.elemType());
				    }
				    if (! rst.elemType().includes(lst.elemType())) {
					ErrorReporter.error(getLocation(),
					    "element types of lhs and rhs of " +
					    op.toString() + " disagree");
				    }
				}
			    }
			} else {
			    // lhs set, rhs not.
			    ErrorReporter.error(getLocation(),
				"lhs of " + op.toString() +
				" is a set, but not the rhs");
			}
		    } else if (rgt != null) {
			// Both operands are scalars: switch to the
			// numeric form of the operator.
			if (op.symbol != sym.EQ) {
			    if (op.symbol == sym.LE) {
				op = BinaryOperator.findOperator(sym.INT_LE);
			    }
			    else if (op.symbol == sym.LT) {
				op = BinaryOperator.findOperator(sym.INT_LT);
			    }
			    else if (op.symbol == sym.GE) {
				op = BinaryOperator.findOperator(sym.INT_GE);
			    }
			    // The integer requirement applies only to the rewritten operators, not to =.
			    if (! rgt.isIntType()) {
				ErrorReporter.error(getLocation(),
				    op.toString() +
				    " comparison of non-integer");
			    }
			}
			// lgt is non-null here, since left is typed but neither relation nor set.
			if (rgt.includes(lgt) || lgt.includes(rgt) || lgt.equiv(rgt)) {
			    lgt.unify(rgt);
			} else {
			    ErrorReporter.error(getLocation(),
				"types of lhs and rhs of " +
				op.toString() + " disagree");
			}
		    } else {
			ErrorReporter.error(getLocation(),
			    "lhs of " + op.toString() +
			    " is a scalar, but not the rhs");
		    }
		} break;

		case sym.IN: {
		    // An untyped side gets no type inferred here; only a mistyped other side is reported.
		    if (left.getType() == null) {
			if (right.getType() != null && rst == null) {
			    ErrorReporter.error(getLocation(),
				"rhs of " + op.toString() + " is not a set");
			}
		    } else if (right.getType() == null) {
			if (lgt == null) {
			    ErrorReporter.error(getLocation(),
				"lhs of " + op.toString() + " is not a scalar");
			}
		    } else if (lgt == null) {
			ErrorReporter.error(getLocation(),
			    "lhs of " + op.toString() + " is not a scalar");
		    } else if (rst == null) {
			ErrorReporter.error(getLocation(),
			    "rhs of " + op.toString() + " is not a set");
		    } else if (rst.elemType() == null) {
			// Resolve the rhs element type to the lhs type.
			rst.setElemType(lgt);
		    } else {
			// If left and right's types agree, we ratchet
			// them up to a consensus.
			if (rst.elemType().includes(lgt) ||
			    lgt.includes(rst.elemType())) {
			    rst.elemType().unify(lgt);
			} else {
			    ErrorReporter.error(getLocation(),
				"rhs of " + op.toString() +
				" is not typed as an element of the lhs");
			}
		    }
		} break;

		default: {
		} break;
	    }
	} catch (TypeConflict tc) {
	    // Type conflicts are reported rather than thrown, so construction always completes.
	    ErrorReporter.error(getLocation(), tc);
	}
    }

    /**
     ** Clear all type estimates associated with this formula
     ** and its operands.
     **/
    public void clearEstimates() {
	left.clearEstimates();
	right.clearEstimates();
    }

    /**
     ** Merge any variables' types with the current type table.
     ** @param varTypes the table of current types
     ** @param merges the partitioning of
     ** domains, ranges, elemTypes and valueTypes
     **/
    public void mergeTypes(Hashtable varTypes, Partitioning merges) {
	Type ltype = left.mergeTypes(varTypes, merges);
	Type rtype = right.mergeTypes(varTypes, merges);

	// Nothing is merged unless both operand types are known.
	if (ltype == null ||
	    rtype == null) {
	    return;
	}

	RelationType lrt = null; 
	RelationType rrt = null;
	SetType lst = null;
	SetType rst = null;
	ScalarType lgt = null;
	ScalarType rgt = null;

	if (ltype.isRelation()) {
	    lrt = (RelationType)ltype;
	} else if (ltype.isSet()) {
	    lst = (SetType)ltype;
	} else {
	    lgt = (ScalarType)ltype;
	}

	if (rtype.isRelation()) {
	    rrt = (RelationType)rtype;
	} else if (rtype.isSet()) {
	    rst = (SetType)rtype;
	} else {
	    rgt = (ScalarType)rtype;
	}

	switch (op.symbol) {
	    case sym.EQ: {
		// Scalars are joined directly; any other operand kinds fall through to the set and
		// relation handling.
		if (lgt != null && rgt != null) {
		    merges.join(lgt, rgt);
		    break;
		}
		// fall through
	    }
	    case sym.LE:
	    case sym.LT:
	    case sym.GE: {
		// Merge each compatible element to a common bundle.
		if (lst != null && rst != null) {
		    if (lst.elemType() != null && rst.elemType() != null) {
			merges.join(lst.elemType(), rst.elemType());
		    }
		} else if (lrt != null && rrt != null) {
		    if (lrt.domain() != null && rrt.domain() != null) {
			merges.join(lrt.domain(), rrt.domain());
		    }
		    if (lrt.range() != null && rrt.range() != null) {
			merges.join(lrt.range(), rrt.range());
		    }
		}
	    } break;

	    case sym.IN: {
		// Merge each compatible element to a common bundle.
		if (lgt != null && rst != null) {
		    if (rst.elemType() != null) {
			// The scalar is joined with the set's element type.
			merges.join(lgt, rst.elemType());
		    }
		}
	    } break;

	    default:
		break;
	}
    }

    /* The binary comparison terms */
    public Term left;
    public Term right;
    public BinaryOperator op;
    private VariableList cachedVars;
}
