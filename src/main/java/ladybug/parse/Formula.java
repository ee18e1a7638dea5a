package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.BadPeerClass;
import ladybug.engine.FormulaPeer;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** A first-order logic formula.
 */
public abstract class Formula extends Tree {

  public Formula(SourceLoc loc) {
    super(loc);
  }

  public Formula() {
    super(SourceLoc.noLoc);
  }

  /**
   * Builds the engine-side peer by instantiating the class registered in peerTypes for this
   * formula's exact runtime class. Throws BadPeerClass if no class is registered or instantiation
   * fails.
   */
  public FormulaPeer createPeer(Hashtable peerTypes) throws BadPeerClass {
    Class thisClass = getClass();
    if(!peerTypes.containsKey(thisClass))
      throw new BadPeerClass(thisClass, "missing class");
    Class cl = (Class) peerTypes.get(thisClass);
    // newInstance passes no arguments, so the source formula and the peer table are handed over
    // through static fields. Both must be set before the peer is created.
    FormulaPeer.peerSource = this;
    FormulaPeer.peerTypes = peerTypes;
    try {
      FormulaPeer fp = (FormulaPeer) cl.newInstance();
      // peerSource is cleared only on this success path.
      FormulaPeer.peerSource = null;
      return fp;
    } 
    catch (InstantiationException ie) {
      throw new BadPeerClass(thisClass, "newInstance failed - " + ie.toString());
    } 
    catch (IllegalAccessException iae) {
      throw new BadPeerClass(thisClass, "newInstance failed - " + iae.toString());
    }
  }

  /** Creates an exact copy of THIS. */
  public abstract Formula copy(); 

  /** Returns copy with appropriate replacements made. */
  public abstract Formula rename(Renaming renames); 

  /** returns a primed copy of THIS */
  public abstract Formula prime();

  /** returns a normalized form of THIS */
  public abstract NormalizedFormula normalize(boolean negate);

  /** result is this formula. */
  public Formula formula() {
    return this;
  }

  /** Returns the logical negation. */
  public abstract Formula negated();

  /** Creates version of THIS with independent bound vars for both
   * propositional and axiom instantiation.
   */
  public abstract Formula instantiate(Schema s);

  /** Returns a <code>VariableList</code> of the variables the
   * receiver depends on. 
   */
  public abstract VariableList vars(Schema s);

  /** Returns a list of all the terms (in depth-first order) in
   * THIS. */
  public abstract TermList terms(Schema s);

  /** Returns a list of all of the ground atoms that are term of
   * THIS.
   */
  public abstract FormulaList facts(Schema s);

  /** estimates the 'a priori' probability that THIS is true.
   */
  public abstract double probability(Scope scope);

  /** clear out estimates */
  public abstract void clearEstimates();

  /** merge the types of the variables using 'varTypes' */
  public abstract void mergeTypes(Hashtable varTypes, Partitioning merges);

  // Indexing Support
  public FormulaIndex index() {
    // This is the default index: root 0 with no children. Every formula that does not override
    // this method shares the same key.
    return new FormulaIndex();
  }
}
