package ladybug.selenum.isomorph;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.RelationType;

/**
 * Policy whose colorings are local, one per domain (or domain and range) pair, and whose updater
 * colors every atom individually.
 */
public class AtomicPolicy extends ColorPolicy {

  /**
   * This alternative implementation colors all atoms and relational tuples with a
   * single local coloring.
   */

  public AtomicPolicy(Scope scope) {
    super(scope);
  }

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain     A SetValue that is the domain of the color set.
   * @return  A Coloring object.
   */
  public Coloring createColoring(SetValue domain) {
    // A null previous coloring makes this the first link of a new coloring chain.
    return new LocalColoring(domain, _scope, null, this);
  } //createColoring(SetValue)

   /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain    A SetValue that is the domain of the color set.
   * @param   range     A SetValue that is the range of the color set.
   * @return  A Coloring object.
   */
  public Coloring createColoring(SetValue domain, SetValue range) {
    return new RelLocalColoring(domain, range, _scope, null, this);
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
    return new LocalColoring(domain, _scope, prevColoring, this);
  } //extend(Coloring, SetValue)

  /**
   * Create a new Coloring object to be used during isomorphism testing.
   *
   * @param   prevColoring   The previous Coloring object (i.e. - a local color) or null if
   *                         this is the first Coloring.
   * @param   domain    A SetValue that is the domain of the color set.
   * @param   range     A SetValue that is the range of the color set.
   * @return  A Coloring object.
   */
  public Coloring extend(Coloring prevColoring, SetValue domain, SetValue range) {
    return new RelLocalColoring(domain, range, _scope, prevColoring, this);
  } //extend(Coloring, SetValue, SetValue)

  /**
   * Get an efficient method to update a Coloring.
   *
   * @param   base    The Coloring to be updated.
   * @return  A Coloring updater.
   */
  public ColorUpdater chooseUpdater(Coloring base) {
    // A coloring built from a single set has a null range. The three-argument updater reads the
    // range, so it is chosen only when a range exists.
    if (base.range() == null)
      return new AtomicUpdater(base, base.domain());
    else
      return new AtomicUpdater(base, base.domain(), base.range());
  } //chooseUpdater(Coloring)
}
