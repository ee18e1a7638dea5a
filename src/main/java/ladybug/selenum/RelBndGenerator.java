/*
 * Wraps another relation generator and removes forbidden domain and range elements before it
 * enumerates. The constructor builds full domain and range sets sized by the scope and hands the
 * target relation to the wrapped generator. initializeBounds runs lazily on the first
 * hasMoreElements or nextRelation after construction or reset: it computes the allowed sets by
 * difference, passes them down, and restarts the wrapped generator. Each relation is produced in
 * the shared value, which is also fed to the coloring when one is set.
 */
package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.RelationValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * <code>RelBndGenerator</code> wraps another relation generator and
 * restricts the domain and range it enumerates by removing the given
 * forbidden elements before generation starts.
 * */
public class RelBndGenerator
extends Generator
implements RelationGenerator
{
  private RelationValue val;
  /**
   * Cleared by the constructor and by reset, and set by initializeBounds, so the forbidden
   * elements are subtracted once per enumeration.
   */
  private boolean initialized;
  private long maxIndex;
  private int domSize;

  private SetValue domSet;
  private SetValue domEnum;

  private int ranSize;
  private SetValue ranSet;
  private SetValue ranEnum;

  private SetValue rForb;
  private SetValue dForb;

  private RelationGenerator gen;

  public RelBndGenerator(RelationValue value,
			 Variable var,
			 Type type,
			 Scope scope,
			 RelationGenerator generator,
			 SetValue domForbidden,
			 SetValue ranForbidden) {
    super(var, type);
    RelationType rt = (RelationType) type;
    dForb = domForbidden;
    rForb = ranForbidden;
    gen = generator;
    initialized = false;
    domSize = (int)rt.domain().numValues(scope);	
    domSet = new SetValue(new SetType(rt.domain()), domSize);
    domSet.fullSet();
    domEnum = new SetValue(new SetType(rt.domain()), domSize);
    
    ranSize = (int)rt.range().numValues(scope);	
    ranSet = new SetValue(new SetType(rt.range()), ranSize);
    ranSet.fullSet();
    ranEnum = new SetValue(new SetType(rt.range()), ranSize);

    val = value;
    gen.setValue(value);
    setTypeGenerated(generator.typeGenerated());
    // maxIndex is read only here, before any bounds are applied, so totalValues reports the
    // wrapped generator's count from construction even after initializeBounds narrows the domain
    // or range.
    maxIndex = gen.totalValues();
  }

  public  void setValue (RelationValue value) {
    gen.setValue(value);
    val = value;
  }

  public  void setDomain (SetValue dom) {
    if (_coloring != null)
      _coloring.getPrevColoring().resetDomain(dom);
    domSet = dom;
    // The size is the largest element plus one rather than the cardinality, so a set with gaps
    // still spans every index up to its top element.
    domSize = domSet.maxElem() + 1;
  }

  public  void setRange (SetValue ran) {
    if (_coloring != null)
      _coloring.resetDomain(ran);
    ranSet = ran;
    ranSize = ran.maxElem() + 1;
  }

  public  void reset() {
    initialized = false;
    gen.reset();
  }

  public  void terminate() { gen.terminate(); }

  public  boolean hasMoreElements() {
    if(! initialized) initializeBounds();
    return gen.hasMoreElements();
  }

  public  Value nextValue() throws NoSuchElementException { return nextRelation(); }

  public  RelationValue nextRelation() throws NoSuchElementException {
      if (! initialized) initializeBounds();
      // The wrapped generator was handed val through setValue, so the relation is read from val
      // and the call's return value is not used.
      gen.nextRelation();
      if (_coloring != null) _coloring.updateColoring (val);
      return val;
  }

  public  double pctCompleted() { return gen.pctCompleted(); }
  public  long totalValues()    { return maxIndex; }
  public  long totalGenValues() { return gen.totalGenValues(); }
  public  long valuesGend()     { return gen.valuesGend(); }

  // removes the forbidden elements from domain and range and restarts the wrapped generator
  private void initializeBounds() {
    initialized = true;
    if(dForb != null) {
      // The allowed domain is the full set minus dForb, placed in domEnum; removing an element
      // from the middle leaves a gap, which the wrapped generator's setDomain has to handle.
      domSet.diff(dForb, domEnum);
      gen.setDomain(domEnum);
    }
    if(rForb != null) {
      ranSet.diff(rForb, ranEnum);
      gen.setRange(ranEnum);
    }
    // The reset comes after the new bounds are set, so the wrapped generator restarts from its
    // first value under the restricted domain and range.
    gen.reset();
  }
}
