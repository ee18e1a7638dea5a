/*
 * Represents the empty set or relation {} as a term with no variables or constraints, whose
 * cardinality estimates are all 0. Its type must be a set or relation. When types are merged, each
 * given element type is swapped for a new delegate with index 0, built afresh on every call.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** Pattern for matching on an empty set or relation
 */
public final class EmptyTerm extends Term {

  public EmptyTerm(Type t, SourceLoc loc) {
    super(loc, t);
    debug_init();
  }

  public Term copy() {
    return new EmptyTerm(type, location);
  }

  public void setType(Type newType) throws TypeConflict {
    // Rejects scalar types; mergeTypes relies on this when it treats every non-set type as a
    // relation.
    if(!newType.isRelation() && !newType.isSet()) 
      throw new TypeConflict(newType, null, 
			     "Setting the type of an empty term to a non-set or relation type %1");
    super.setType(newType);
  }

  // Inspection routines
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

  public String toString() {
    if(_str == null)
      _str = "{}";
    return _str;
  }

  // Other language - dependent routines
  public Term rename(Renaming r) {
    // There is nothing to rename, so a new copy is returned.
    return copy();
  }

  public boolean isPrime() {
    return false;   
  }

  public boolean isPrimable() {
    return false;
  }

  // prime() is irrelevant in an EmptyTerm
  public Term prime() {
    return copy();
  }

  // Indexing support
  public boolean equiv(Tree other) {
    // Matching requires the exact same class and equivalent types; two null types also match.
    if(other.getClass() != this.getClass())
      return false;
    EmptyTerm et = (EmptyTerm) other;
    if(getType() == null)
      return et.getType() == null;
    if(et.getType() == null)
      return false;
    return getType().equiv(et.getType());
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
    // For example, a set of given type T becomes a set of T$0, and a relation from T to a
    // non-given S becomes one from T$0 to S.
    if(t.isSet()) {
      SetType st = (SetType) t;
      if(st.elemType().isGivenType()) 
	return new SetType(new DelegateType((GivenType) st.elemType(), 0));
      else
	return getType();
    } else {
      RelationType rt = (RelationType) t;
      ScalarType d = rt.domain();
      ScalarType r = rt.range();
      if(d.isGivenType())
	d = new DelegateType((GivenType) d, 0);
      if(r.isGivenType())
	r = new DelegateType((GivenType) r, 0);
      return new RelationType(d, r);
    }
  }

  // Scope analysis
  public double estCard(Scope scope) {
    // An empty term holds no elements, so every estimate settles at 0.
    if(_estCard < 0.)
      _estCard = 0.;
    return _estCard;
  }

  public double estDomCard(Scope scope) {
    if(_estDomCard < 0.)
      _estDomCard = 0.;
    return _estDomCard;
  }

  public double estRanCard(Scope scope) {
    if(_estRanCard < 0.)
      _estRanCard = 0.; 
    return _estRanCard;
  }
}
