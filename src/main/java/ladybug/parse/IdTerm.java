/*
 * Represents the identity relation Id, whose domain and range must be the same type. The type
 * setters keep the two sides equal, and mergeTypes builds a relation from one side's type to
 * itself. Size estimates use n, the number of values of the domain type in the scope: n squared
 * for the term, and n for both domain and range.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** An identity relation term.
 */
public final class IdTerm extends Term {

  // Construction
  public IdTerm(Type t, SourceLoc loc) throws TypeConflict {
    // A missing type becomes a relation with both sides unset, so the RelationType casts below
    // find a relation.
    super(loc, t == null ? new RelationType(null, null) : t);
    debug_init();
  }

  // Basic term information.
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

  public ladybug.parse.FormulaList constraints() {
    return new FormulaList();
  }

  public Term copy() {
    try {
      // The constructor declares TypeConflict, so copy reports it as an internal error and returns
      // null.
      return new IdTerm(this.type, this.location);
    } 
    catch(TypeConflict tc) {
      ErrorReporter.internalError(location, tc);
      return null;
    } 
  }

  public String toString() {
    if(_str == null) 
      _str = "Id";
    return _str;
  }

  // No need to rename
  public Term rename(Renaming r) {
    return copy();
  }

  // no need to prime
  public boolean isPrime() {
    return false;
  }
  public boolean isPrimable() {
    return false;
  }
  public Term prime() {
    return copy();
  }

  // Type stuff

  /** IdTerm's types must preserve well-definedness: the domain must
   * always equal the range.  So, type and both domain and range must
   * always be set to the same type or null.
   */
  public void setType(Type newType) throws TypeConflict {
    // newType must be a relation; if only one side is set, the other is filled in from it.
    super.setType(newType);
    RelationType rtype = (RelationType) newType;
    if(rtype.domain() == null) {
      if(rtype.range() != null)
	setDomain(rtype.range());
    } else if(rtype.range() == null) {
      setRange(rtype.domain());
    }
  }

  public void setDomain(ScalarType newType) throws TypeConflict {
    if(newType == null)
      return;
    // When the domain changes, the range follows. setRange sees a different range, sets it and
    // calls back here, where the domain now matches and the recursion stops.
    if(!newType.equiv(((RelationType) getType()).domain())) {
      super.setDomain(newType);
      setRange(newType);
    }
  }

  public void setRange(ScalarType newType) throws TypeConflict {
    // Null is ignored, so an unset side never clears the other.
    if(newType == null)
      return;
    if(!newType.equiv(((RelationType) getType()).range())) {
      super.setRange(newType);
      setDomain(newType);
    }
  }
 
  // Indexing support
  public boolean equiv(Tree other) {
    if(other.getClass() != this.getClass())
      return false;
    IdTerm id = (IdTerm) other;
    if(getType() == null) 
      return id.getType() == null;
    if(id.getType() == null)
      return false;
    return getType().equiv(id.getType());
  }

  public TermIndex index() {
    return new TermIndex(this);
  }

  int equivHashCode(int hashSize) {
    return 2;
  }

  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    Type t = getType();
    if(t == null)
      return null;
    RelationType rt = (RelationType) t;
    ScalarType d = rt.domain();
    // A given type is wrapped in one delegate that both sides share, keeping domain and range
    // identical.
    if(d.isGivenType())
      d = new DelegateType((GivenType) d, 0);
    return new RelationType(d, d);
  }

  // Scope analysis
  public double estCard(Scope scope) {
    if(_estCard < 0.) {
      ScalarType elems = ((RelationType) getType()).domain();
      long size = elems.numValues(scope);
      // For example, a domain type with 4 values in scope gives 4 * 4 = 16.
      _estCard = size * size;
    }
    return _estCard;
  }

  public double estDomCard(Scope scope) {
    if(_estDomCard < 0.) {
      ScalarType elems = ((RelationType) getType()).domain();
      long size = elems.numValues(scope);
      _estDomCard = size;
    }
    return _estDomCard;
  }

  public double estRanCard(Scope scope) {
    if(_estRanCard < 0.) {
      ScalarType elems = ((RelationType) getType()).domain();
      long size = elems.numValues(scope);
      _estRanCard = size;
    }
    return _estRanCard;
  }
}
