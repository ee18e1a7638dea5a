package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** The parse tree for a unary term */
public final class UnaryTerm extends Term {

/**The child tree. Never null. */
  public Term child;
  
/** The unary operator that is being applied */
  public UnaryOperator op;
  
public UnaryTerm(Term c, UnaryOperator o, SourceLoc loc) {
    // The location spans both the operator and the child.
    super(loc.merge(c.getLocation()));
    child = c;
    op = o;
    computeType();
    debug_init();
  }

/**
 * copy, rename and prime use this to carry an already known type over instead of recomputing it. A
 * TypeConflict is swallowed.
 */
public UnaryTerm(Term c, UnaryOperator o, SourceLoc loc, Type type) {
    super(loc.merge(c.getLocation()));
    child = c;
    op = o;
    try {
      setType(type);
    } catch (TypeConflict error) {
      // conflicts are ignored here
    }
    debug_init();
  }
  
  public int precedence() {
    return op.precedence();
  }
  
  public VariableList vars() {
     return child.vars();
  }
  
  public TermList terms() {
    TermList res = new TermList(this);
    res = res.union(child.terms());
    return res;
  }

  public boolean dependsOn(Variable v, DerivedVars dv) {
    return child.dependsOn(v, dv);
  }
  
  public FormulaList constraints() {
    return child.constraints();
  }

   public Term copy() {
    return new UnaryTerm(child.copy(), op, location, getType());
  }

  public String toString() {
    // The rendering is cached in _str and reused on every later call.
    if (_str != null) {
      return _str;
    }
    String c = child.toString();
    // The child is parenthesized only when its precedence number is higher than the operator's, so
    // equal numbers print without parentheses.
    if (op.precedence() < child.precedence()) {
      c  = "(" + c + ")";
    }
    if (op.isPrefix()) {
      _str = op.toString()
        + (op.useSpaces() ? " " : "")
        + c;
    } else {
      _str = c
	+ (op.useSpaces() ? " " : "")
	+ op.toString();
    }
    return _str;
  }
  
  /** Return a new term, renaming the variables in r */
  public Term rename(Renaming r) {
    // Renamed and primed terms carry no source location.
    return new UnaryTerm(child.rename(r), op, SourceLoc.noLoc, getType());
  }
    
  public boolean isPrime() {
    return child.isPrime();
  }

  public boolean isPrimable() {
    return child.isPrimable();
  }

  public Term prime() {
    // A term that cannot be primed comes back as a plain copy.
    if (!isPrimable()) {
      return copy();
    }
    return new UnaryTerm(child.prime(), op, SourceLoc.noLoc, getType());
  }

  /** Set the type of this expression */
  public void setType(Type newType) throws TypeConflict {
    // A null type leaves the current type unchanged.
    if (newType == null) return; // just return if null

    super.setType(newType);
    
    // Only the variable matching newType's kind is set. Each case below reads the one its operator
    // expects.
    RelationType rtype = null;
    SetType stype = null;
    ScalarType sctype = null;
    if (newType.isRelation()) {
      rtype = (RelationType) newType;
    } else if (newType.isSet()) {
      stype = (SetType) newType;
    } else if (newType.isScalarType()) {
      sctype = (ScalarType) newType;
    }
    
    // Update the child; op.symbol holds the operator's token code
    switch (op.symbol) {
    // The expected type is pushed down to the child. For ~ the child gets this type's range as
    // its domain and its domain as its range.
    case sym.TILDE:
      if (child != null) {
        child.setDomain(rtype.range());
        child.setRange(rtype.domain());
      }
      break;
    case sym.PLUS:
    case sym.STAR:
      if (child != null) {
        child.setDomain(rtype.domain());
        child.setRange(rtype.range());
      }
      break;
    case sym.DOM:
      if (child != null) {
        child.setDomain(stype.elemType());
      }
      break;
    case sym.RAN:
      if (child != null) {
        child.setRange(stype.elemType());
      }
      break;
    case sym.FIRST:
    case sym.LAST:
      if (child != null) {
        child.setDomain(sctype);
      }
      break;
    case sym.FUNC_CAST:
      if (child != null) {
        child.setRange(rtype.range());
        child.setDomain(rtype.domain());
      }
      break;
    case sym.HASH: // # : an integer, whatever the set
      break;
    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.setType");
    }
  }

  /** Set the domain of this expression */
  public void setDomain(ScalarType newType) throws TypeConflict {
    if (newType == null) return; // just return if null

    super.setDomain(newType);
    
    switch (op.symbol) {
    // For ~ this term's domain is the child's range. setRange mirrors this.
    case sym.TILDE:
      if (child != null) {
        child.setRange(newType);
      }
      break;
    case sym.PLUS:
    case sym.STAR:
      if (child != null) {
        child.setDomain(newType);
      }
      break;
    case sym.FUNC_CAST:
      if (child != null) {
        child.setDomain(newType);
      }
      break;
    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.setDomain");
    }
  }

  /** Set the range of this expression */
  public void setRange(ScalarType newType) throws TypeConflict {
    if (newType == null) return; // just return if null

    super.setRange(newType);
    
    switch (op.symbol) {
    case sym.TILDE:
      if (child != null) {
        child.setDomain(newType);
      }
      break;
    case sym.PLUS:
    case sym.STAR:
      if (child != null) {
        child.setRange(newType);
      }
      break;
    case sym.FUNC_CAST:
      if (child != null) {
        child.setRange(newType);
      }
      break;
    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.setRange");
    }
  }

  /** Set the element type of this expression */
  public void setElemType(ScalarType newType) throws TypeConflict {
    if (newType == null) return; // just return if null

    super.setElemType(newType);
    
    switch (op.symbol) {
    // This matches computeType: dom builds its set from the child's domain and ran from the child's
    // range.
    case sym.DOM:
      if (child != null) {
        child.setDomain(newType);
      }
      break;
    case sym.RAN:
      if (child != null) {
        child.setRange(newType);
      }
      break;
    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.setElemType");
    }
  }
  
  /** Check whether two terms are structurally equivalant */
  public boolean equiv(Tree other) {
    if (other.getClass() != this.getClass()) {
      return false;
    }
    UnaryTerm otherUT = (UnaryTerm) other;
    // Operators are compared by identity, so equivalent terms must share the same UnaryOperator
    // instance.
    if (otherUT.op != this.op) {
      return false;
    }
    return this.child.equiv(otherUT.child);
  }
  
  /** Return an index for this item */
  public TermIndex index() {
    // getType() must be non-null here.
    return new TermIndex(this.op.symbol, this.getType().getTypeClass());
  }
  
  int equivHashCode(int hashSize) {
    // The hash is computed once, and a negative value means not yet computed. For example, a child
    // hash of 7, symbol 44 and hashSize 50 give 51 % 50 = 1.
    if (eqHashCode < 0) {
      eqHashCode = (child.equivHashCode(hashSize) + op.symbol) % hashSize;
    }
    return eqHashCode;
  }
  
  private void computeType() {
    Type ctype = null;
    RelationType crt = null;
    SetType cst = null;

    if (child != null) {
      ctype = child.getType();
      if (ctype != null) {
        if (ctype.isRelation()) {
	  crt = (RelationType) ctype;
	} else if (ctype.isSet()) {
	  cst = (SetType) ctype;
        }
      }
    }
    
    switch (op.symbol) {
    case sym.TILDE:
      // When the child's type is unknown, the child is given an untyped relation and the result is
      // left untyped as well.
      if (ctype == null) {
        try {
          if (child != null) {
            child.setType(new RelationType(null, null));
          }
        } catch (TypeConflict tc) {
          ErrorReporter.internalError(getLocation(), tc);
        }
        type = new RelationType(null, null);
        return;
      }
      // A child that is not a relation is reported, and the result falls back to an untyped
      // SetType.
      if (crt == null) {
        ErrorReporter.error(getLocation(),
          "The operand of " + op.toString() + " is not a relation");
        type = new SetType(null);
        return;
      }
      {
        // Inverse swaps domain and range, so the flags swap too: a function child gives an
        // injective result, an injective child a function, a total child an onto result, and an
        // onto child a total one.
        RelationType reltype = new RelationType(crt.range(), crt.domain());
        if (crt.isFunction()) {
          reltype.setInjection(true);
        }
        if (crt.isInjection()) {
          reltype.setFunction(true);
        }
        if (crt.isTotal()) {
          reltype.setOnto(true);
        }
        if (crt.isOnto()) {
          reltype.setTotal(true);
        }
        type = reltype;
      }
      return;

    case sym.STAR:
    case sym.PLUS:
      if (ctype == null) {
        try {
          if (child != null) {
            child.setType(new RelationType(null, null));
          }
        } catch (TypeConflict tc) {
          ErrorReporter.internalError(getLocation(), tc);
        }
        type = new RelationType(null, null);
        return;
      }
      if (crt == null) {
        ErrorReporter.error(getLocation(),
          "The operand of " + op.toString() + " is not a relation");
        type = new SetType(null);
        return;
      }
      // For + and * the domain and range must agree. A missing side is filled in on the child's
      // own type from the other side before the result is built. When both sides are known but
      // disagree, only an error is reported.
      if (crt.domain() == null) {
	try {
	  if (crt.range() != null) {
	    crt.setDomain(crt.range());
	  }
	} catch (TypeConflict tc) {
	  ErrorReporter.internalError(getLocation(), tc);
	}
      } else if (crt.range() == null) {
	try {
	  if (crt.domain() != null) {
	    crt.setRange(crt.domain());
	  }
	} catch (TypeConflict tc) {
	  ErrorReporter.internalError(getLocation(), tc);
	}
      } else if (! crt.domain().includes(crt.range())) {
	ErrorReporter.error(getLocation(),
	  "The domain and range disagree for " + op.toString());
      }
      {
        RelationType reltype = new RelationType(crt.domain(), crt.range());
        // * always yields a total and onto relation. + keeps those flags only when the
        // child already had them.
        if (op.symbol == sym.STAR) {
          reltype.setTotal(true);
          reltype.setOnto(true);
        } else {
          if (crt.isTotal()) {
            reltype.setTotal(true);
          }
          if (crt.isOnto()) {
            reltype.setOnto(true);
          }
        }
        type = reltype;
      }
      return;
      
    case sym.DOM:
      if (ctype == null) {
        try { if (child != null) child.setType(new RelationType(null, null)); }
        catch (TypeConflict tc) { ErrorReporter.internalError(getLocation(), tc); }
        type = new SetType(null);
        return;
      }
      if (crt == null) {
        ErrorReporter.error(getLocation(), "The operand of dom is not a relation");
        type = new SetType(null);
        return;
      }
      type = new SetType(crt.domain());
      return;

    case sym.RAN:
      if (ctype == null) {
        try { if (child != null) child.setType(new RelationType(null, null)); }
        catch (TypeConflict tc) { ErrorReporter.internalError(getLocation(), tc); }
        type = new SetType(null);
        return;
      }
      if (crt == null) {
        ErrorReporter.error(getLocation(), "The operand of ran is not a relation");
        type = new SetType(null);
        return;
      }
      type = new SetType(crt.range());
      return;
      
    // Without a child type the range is 0 to Integer.MAX_VALUE. Otherwise the range is built from
    // the set's element type, from the domain for a function, or from the range for an injection.
    // On the error path type is left unchanged.
    case sym.HASH:
      if (ctype == null) {
        type = new IntType(0, Integer.MAX_VALUE);
        return;
      }
      if (cst != null) {
        type = new IntType(cst.elemType());
        return;
      }
      if (crt != null) {
        if (crt.isFunction()) {
	  type = new IntType(crt.domain());
        } else if (crt.isInjection()) {
	  type = new IntType(crt.range());
        } else {
	  type = new IntType(0, Integer.MAX_VALUE);
        }
        return;
      }
      ErrorReporter.error(getLocation(),
	"Operand of " + op.toString() + 
	   " is not a set or a relation");
      return;

    case sym.LAST:
    case sym.FIRST:
      if (ctype == null) return;
      if (crt != null) {
        // The result is the domain type. A chain returns quietly, a relation that might still be a
        // chain gets a warning, and any other relation is an error.
        type = crt.domain();
	if (crt.isChain()) {
          return;
	}
	// The warning applies only when the relation is neither injective nor onto and its domain is
	// unknown or equivalent to its range.
	if (!crt.isInjection() && !crt.isOnto() && ((crt.domain() == null) || crt.domain().equiv(crt.range()))) {
          ErrorReporter.warning(getLocation(),
	    "Operand of " + op.toString() + 
	    " may not be a chain()");
	  return;
	}
        ErrorReporter.error(getLocation(),
	  "Operand of " + op.toString() + 
	  " cannot be a chain()");
	return;
      }
      ErrorReporter.error(getLocation(),
	"Operand of " + op.toString() + 
	   " is not a chain or a relation");
      return;

    case sym.FUNC_CAST:
      if (ctype == null) {
        try {
          if (child != null) {
            child.setType(new RelationType(null, null));
          }
        } catch (TypeConflict tc) {
          ErrorReporter.internalError(getLocation(), tc);
        }
	{
          RelationType reltype = new RelationType(null, null);
	  // (func) always marks the result as a function, even when the child's type is unknown or
	  // not a relation. Other flags are copied from the child.
	  reltype.setFunction(true);
          type = reltype;
	}
        return;
      }
      if (crt == null) {
        ErrorReporter.error(getLocation(), "The operand of (func) is not a relation");
	{
          RelationType reltype = new RelationType(null, null);
	  reltype.setFunction(true);
          type = reltype;
	}
        return;
      }
      {
        RelationType reltype = new RelationType(crt.domain(), crt.range());
	reltype.setFunction(true);
	if (crt.isInjection()) {
	  reltype.setInjection(true);
	}
	if (crt.isTotal()) {
	  reltype.setTotal(true);
	}
	if (crt.isOnto()) {
	  reltype.setOnto(true);
	}
	type = reltype;
      }
      return;

    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.computeType");
    }
  }
  
  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    Type ctype = null;
    RelationType crt = null;
    SetType cst = null;

    if (child == null) {
      return null;
    }

    // null is returned whenever the child's type is unknown or is not the kind the operator needs.
    ctype = child.mergeTypes(varTypes, merges);
    if (ctype == null) {
      return null;
    }
    
    if (ctype.isRelation()) {
      crt = (RelationType) ctype;
    } else if (ctype.isSet()) {
      cst = (SetType) ctype;
    }

    switch (op.symbol) {
    case sym.TILDE:
      if (crt == null) {
        return null;
      }
      return new RelationType(crt.range(), crt.domain());
    case sym.STAR:
    case sym.PLUS:
      if (crt == null) {
        return null;
      }
      if (! (crt.domain() == null || crt.range() == null)) {
        // For + and * the domain and range are joined into one partition, matching computeType,
        // where they must agree.
        merges.join(crt.domain(), crt.range());
      }
      return crt;
      
    case sym.DOM:
      if (crt == null) {
        return null;
      }
      return new SetType(crt.domain());

    case sym.RAN:
      if (crt == null) {
        return null;
      }
      return new SetType(crt.range());
      
    case sym.HASH:
      // # ignores the child's type here.
      return new IntType(0, Integer.MAX_VALUE);

    case sym.LAST:
    case sym.FIRST:
      if (crt == null) {
        return null;
      }
      return crt.domain();

    case sym.FUNC_CAST:
      if (crt == null) {
        return null;
      }
      return crt;
      
    default:
      ErrorReporter.internalError(getLocation(), "Unexpected op in UnaryTerm.mergeTypes");
    }
    return null;
  }
  
  public double estCard(Scope scope) {
    // A negative value means not yet computed. The estimate is cached until clearEstimates resets
    // it.
    if (_estCard < 0) {
      switch (op.symbol) {
      case sym.TILDE:
	_estCard = child.estCard(scope);
	break;
	
      case sym.PLUS: {
	  RelationType rtype = (RelationType) getType();
	  long size = rtype.domain().numValues(scope);
	  // This averages the full square of the domain with the child's estimate. For example, 10
	  // domain values and a child estimate of 20 give (100 + 20) / 2 = 60.
	  _estCard = (size * size + child.estCard(scope))/2.0;
        }
        break;
	
      case sym.STAR: {
	  RelationType rtype = (RelationType) getType();
	  long size = rtype.domain().numValues(scope);
	  // This weights the full square two to one against the child's estimate. For example, 10
	  // domain values and a child estimate of 30 give (200 + 30) / 3, about 76.7.
	  _estCard = (2 * size * size + child.estCard(scope))/3.0;
        }
        break;

      case sym.DOM:
        _estCard = child.estDomCard(scope);
	break;
	
      case sym.RAN:
        _estCard = child.estRanCard(scope);
	break;
	
      case sym.FUNC_CAST:
	_estCard = child.estDomCard(scope);
	break;
	
      default:
        _estCard = 1.0;
      } // end switch op
    }
    return _estCard;
  }
  
  public double estDomCard(Scope scope) {
    if (_estDomCard < 0) {
      switch (op.symbol) {
      case sym.TILDE:
	// Domain and range are swapped for ~, so this reads the child's range estimate. estRanCard
	// mirrors this.
	_estDomCard = child.estRanCard(scope);
	break;
	
      case sym.PLUS:
	_estDomCard = child.estDomCard(scope);
	break;

      case sym.STAR: {
	  RelationType rtype = (RelationType) getType();
	  // For * the estimate is the full size of the domain type. Operators that do not yield
	  // relations get 0.
	  _estDomCard = rtype.domain().numValues(scope);
	}
	break;
	
      case sym.FUNC_CAST:
	_estDomCard = child.estDomCard(scope);
	break;
	
      default:
        _estDomCard = 0;
      } // end switch op
    }
    return _estDomCard;
  }
  
  public double estRanCard(Scope scope) {
    if (_estRanCard < 0) {
      switch (op.symbol) {
      case sym.TILDE:
	_estRanCard = child.estDomCard(scope);
	break;
	
      case sym.PLUS:
	_estRanCard = child.estRanCard(scope);
	break;

      case sym.STAR: {
	  RelationType rtype = (RelationType) getType();
	  _estRanCard = rtype.domain().numValues(scope);
	}
	break;
	
      case sym.FUNC_CAST:
	_estRanCard = child.estRanCard(scope);
	break;
	
      default:
        _estRanCard = 0;
      } // end switch op
    }
    return _estRanCard;
  }
  
  /** Reset all of the cardinality estimates */
  public void clearEstimates() {
    // The child's cached estimates feed into this term's, so both levels are cleared.
    child.clearEstimates();
    super.clearEstimates();
  }
}
