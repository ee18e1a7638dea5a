/*
 * Represents all of a set or relation type as a term: a set stands for every value of its element
 * type, and a relation for every domain-range pair. It has no variables or constraints and depends
 * on nothing, so renaming and priming just return a copy with the same type and location. Its
 * type, set at construction or through setType, drives the other methods: printing, equivalence,
 * type merging and the cardinality estimates.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

public final class UnivTerm extends Term {
  public UnivTerm(Type t, SourceLoc loc) {
    super(loc, t);
    debug_init();
  }

  public int precedence() {
    return 0;
  }
  
  public VariableList vars() {
    return new VariableList();
  }
  
  public TermList terms() {
    return new TermList(this);
  }

  public boolean dependsOn(Variable v, DerivedVars dv) {
    return false;
  }

  public FormulaList constraints() {
    return new FormulaList();
  }

   public Term copy() {
    return new UnivTerm(type, location);
  }

  public String toString() {
    if (_str != null) {
      return _str;
    }
    // A set type prints as its element type's name. Any other type, or no type at all, prints as
    // "Un".
    if (getType() != null && getType().isSet()) {
      SetType st = (SetType) getType();
      if (st.elemType() != null) {
        _str = st.elemType().toString();
      }
    } else {
      _str = "Un";
    }
    return _str;
  }
  
  /** Return a new term, renaming the variables in r */
  public Term rename(Renaming r) {
    return this.copy();
  }
    
  public boolean isPrime() {
    return false;
  }

  public boolean isPrimable() {
    return false;
  }

  public Term prime() {
    return this.copy();
  }

  /** Set the type of this expression */
  public void setType(Type newType) throws TypeConflict {
    // Only set and relation types are accepted. Any other type raises TypeConflict before the
    // inherited type is touched.
    if (! (newType.isRelation() || newType.isSet())) {
      throw new TypeConflict(newType, null, 
	"Invalid type %1 for universal term");
    }
    super.setType(newType);
  }

  /** Check whether two terms are structurally equivalant */
  public boolean equiv(Tree other) {
    if (other.getClass() != this.getClass()) {
      return false;
    }
    UnivTerm ut = (UnivTerm) other;
    // A universal term carries nothing but its type, so two of them are equivalent exactly when
    // their types are.
    return this.type.equiv(ut.type);
  }
  
  /** Return an index for this item */
  public TermIndex index() {
    return new TermIndex(this);
  }
  
  int equivHashCode(int hashSize) {
    // Every universal term gets the same hash, so they all share one bucket, and equiv then
    // decides by type.
    return 1;
  }
  
  /** Return the merged type of this expression, with given types
      wrapped in delegate types. */
  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    Type t = this.getType();
    if (t == null) {
      return null;
    }
    if (t.isSet()) {
      SetType st = (SetType) t;
      // A given element type is wrapped in a DelegateType for merging. Other element types are
      // returned unchanged.
      if (st.elemType().isGivenType()) {
        return new SetType(new DelegateType((GivenType) st.elemType(), 0));
      } else {
        return st;
      }
    } else {
      // Any type that is not a set is taken to be a relation here, and its domain and range are
      // wrapped separately.
      RelationType rt = (RelationType) t;
      ScalarType d = rt.domain();
      ScalarType r = rt.range();
      if (d.isGivenType()) {
        d = new DelegateType((GivenType) d, 0);
      } 
      if (r.isGivenType()) {
        r = new DelegateType((GivenType) r, 0);
      } 
      return new RelationType(d, r);
    }
  }

  public double estCard(Scope scope) {
    if (_estCard < 0) {
      // A negative cached value means the estimate has not been computed yet. A relation whose
      // domain has 3 values and range has 4 values estimates to 3 * 4 = 12 pairs.
      if (type.isSet()) {
        _estCard = ((SetType) this.getType()).elemType().numValues(scope);
      } else {
	RelationType rtype = (RelationType) this.getType();
	_estCard = rtype.domain().numValues(scope) * rtype.range().numValues(scope);
      }
    }
    return _estCard;
  }
  
  public double estDomCard(Scope scope) {
    if (_estDomCard < 0) {
      // A set has no domain or range, so both side estimates are 0 for a set type.
      if (this.getType().isSet()) {
	_estDomCard = 0;
      } else {
	_estDomCard = ((RelationType) this.getType()).domain().numValues(scope);
      }
    }
    return _estDomCard;
  }
  
  public double estRanCard(Scope scope) {
    if (_estRanCard < 0) {
      if (this.getType().isSet()) {
	_estRanCard = 0;
      } else {
	_estRanCard = ((RelationType) this.getType()).range().numValues(scope);
      }
    }
    return _estRanCard;
  }
  
}
