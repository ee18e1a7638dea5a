package ladybug.selenum.isomorph;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.RelationType;

/**
 * Policy whose colorings are all GlobalColoring instances, at every link of the chain.
 */
public class GlobalAtomicPolicy extends ColorPolicy {

  /**
   * This alternative implementation colors all atoms with a global coloring.
   */


  public GlobalAtomicPolicy(Scope scope) {
    super(scope);
  }

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain     A SetValue that is the domain of the color set.
   */
  public Coloring createColoring(SetValue domain) {
    // A null previous coloring starts a new chain.
    return new GlobalColoring(domain, _scope, null, this);
  } //createColoring(SetValue)

  public Coloring createColoring(SetValue domain, SetValue range) {
    return new GlobalColoring(domain, range, _scope, null, this);
  } //createColoring(SetValue, SetValue)

  public Coloring createColoring(RelationType rt) {
    // Both sets are the full universes of the relation's domain and range types under this
    // policy's scope.
    return createColoring(rt.domain().universe(_scope), rt.range().universe(_scope));
  } //createColoring(RelationType)

  /**
   * Create a new Coloring object to be used during isomorphism testing.
   *
   * @param   prevColoring   The previous Coloring object (i.e. - a local color) or null if
   *                         this is the first Coloring.
   * @param   domain    A SetValue that is the domain of the color set.
   * @return  A Coloring object.
   */
  public Coloring extend(Coloring prevColoring, SetValue domain) {
    return new GlobalColoring(domain, _scope, prevColoring, this);
  } //extend(Coloring, SetValue)

  public Coloring extend(Coloring prevColoring, SetValue domain, SetValue range) {
    return new GlobalColoring(domain, range, _scope, prevColoring, this);
  } //extend(Coloring, SetValue, SetValue)


  /**
   * Get an efficient method to update a Coloring.
   *
   * @param   base    The Coloring to be updated.
   * @return  A Coloring updater.
   */
  public ColorUpdater chooseUpdater(Coloring base) {
    // As in the atomic policy, a two-set coloring gets an updater that refines the range too.
    if (base.range() == null)
      return new AtomicUpdater(base, base.domain());
    else
      return new AtomicUpdater(base, base.domain(), base.range());
  } //chooseUpdater(Coloring)
}
