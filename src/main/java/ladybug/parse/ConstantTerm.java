/*
 * Wraps a fixed engine Value as a term. It has no variables, dependencies or constraints. It is
 * equivalent to another constant only when their types and values match. Its size estimates come
 * straight from the value and are computed once per field.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.util.Partitioning;

/** Constant terms.
 */
public final class ConstantTerm extends Term {
  /**
   * The constant itself; setType keeps the term's type equivalent to this value's own type.
   */
  private Value	val;

  public ConstantTerm(Type t, Value value, SourceLoc loc) {
    super(loc, t);
    val = value;
    debug_init();
  }

  public Value getValue() {
    return val;
  }

  public Term copy() {
    return new ConstantTerm(type, val, location);
  }

  /**
   * Constants hold no names to rename, so the same object is returned rather than a copy.
   */
  public Term rename(Renaming renames) {
    return this;
  }

  public void setType(Type newType) throws TypeConflict {
    // Only a type equivalent to the value's own type is accepted; anything else raises
    // TypeConflict before the stored type changes.
    if(!val.getType().equiv(newType))
      throw new TypeConflict(newType, val.getType(),
			     "Resetting the type (%2) of a constant term to a different type (%1)");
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
      _str = val.toString();
    return _str;
  }

  public boolean isPrime() {
    return false;
  }

  public boolean isPrimable() {
    return false;
  }

  // prime() is irrelevant in a ConstantTerm
  public Term prime() {
    return copy();
  }

  // Indexing Support
  public boolean equiv(Tree other) {
    if(!(other instanceof ConstantTerm))
      return false;
    ConstantTerm ct = (ConstantTerm) other;
    if(getType() == null)
      return ct.getType() == null && val.equals(ct.getValue());
    if(ct.getType() == null)
      return false;
    if(!this.getType().equiv(ct.getType()))
      return false;
    return val.equals(ct.getValue());
  }

  public TermIndex index() {
    return new TermIndex(this);
  }

  /**
   * Every ConstantTerm hashes to the same bucket, so equiv alone tells constants apart.
   */
  int equivHashCode(int hashSize) {
    return 2;
  }

  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    return getType();
  }

  // Scope analysis
  public double estCard(Scope scope) {
    // A negative field means no estimate yet. The value's class is assumed to match the type: a
    // set value holding 3 elements gives 3.0, and a plain scalar gives 1.0.
    if(_estCard < 0.) {
      if(getType().isSet()) 
	_estCard = ((SetValue) val).card();
      else if(getType().isRelation()) 
	_estCard = ((RelOrFuncValue) val).card();
      else
	_estCard = 1.;
    }
    return _estCard;
  }

  public double estDomCard(Scope scope) {
    // Only relation values have a domain, so sets and scalars estimate 0.
    if(_estDomCard < 0.) {
      if(getType().isRelation())
	_estDomCard = ((RelOrFuncValue) val).domCard();
      else 
	_estDomCard = 0.;
    }  
    return _estDomCard;
  }

  public double estRanCard(Scope scope) {
    if(_estRanCard < 0.) {
      if(getType().isRelation())
	_estRanCard = ((RelOrFuncValue) val).ranCard();
      else 
	_estRanCard = 0.;
    }  
    return _estRanCard;
  }
}
