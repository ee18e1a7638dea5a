package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * <code>RelExhGenerator</code> enumerates all possible values of a
 * binary relation, encoding the image of each domain value as a
 * bitvector over the range.
 * */
public class RelExhGenerator
extends Generator
implements RelationGenerator
{	
   /**
    * Scratch value that is generated into when the domain or the range
    * is compacted.
    * */
  private RelationValue valScratch;

  /**
   * Intermediate value used when both domain and range are compacted.
   * */
  private RelationValue domScratch;
   
  private RelationValue ranScratch;
    
  /**
   * The value into which each relation is generated directly.
   * */
  private RelationValue val;
   
  /**
   * Target of the domain mapping: result, or domScratch when the range is mapped too.
   */
  private RelationValue domResult;
  
  /**
   * Input of the range mapping: the generated val, or domScratch when the domain is mapped too.
   */
  private RelationValue ranSource;
  
  /**
   * The value returned to the caller for each generated relation.
   * */
  private RelationValue result;
   
  //index of next value to be generated in the sequence
   private long nextIndex = 0;
   /**
    * Number of relations, 2^(ranSize*domSize).
    */
   private long maxIndex;
   private long mask;
   
   private int domSize;
   private int ranSize;

   //lookups mapping compacted domain/range indices
   private FunctionValue domMap, ranMap;
   
   //compaction mode flags
   private boolean mapDomain;
   private boolean mapRange;

  /**
   * Constructs a generator for generating all possible relations
   * of type <code>type</code>.
   * <br>
   * @param value the relation into which values are generated.
   * @param var variable for which this generator is enumerating values
   * @param type the relation type of <code>value</code>.
   * @param scope used to determine the sizes of domain and range.
   * */
  public RelExhGenerator(RelationValue value,
			 Variable var,
			 Type type,
			 Scope scope) {
    super(var, type);

    result = value;
    RelationType rt = (RelationType) type;
    domSize = (int)rt.domain().numValues(scope);	
    ranSize = (int)rt.range().numValues(scope);	
    mapDomain = false;
    mapRange = false;
    domMap = new FunctionValue
    (new RelationType(rt.domain(), rt.domain(), true, true, false, false, false), domSize, domSize);
    ranMap = new FunctionValue
    (new RelationType(rt.range(), rt.range(), true, true, false, false, false), ranSize, ranSize);
    
    val = result;
    // Scratch relations are sized to the full domain and range taken from scope.
    domScratch = new RelationValue(rt, domSize, ranSize);
    ranScratch = new RelationValue(rt, domSize, ranSize);
    valScratch = new RelationValue(rt, domSize, ranSize);
    computeMax();
    setTypeGenerated(new RelationType(rt.domain(), rt.range()));
    // Leaves nextIndex at maxIndex, so hasMoreElements is false until reset.
    terminate(); //no values until reset is called
  }

   /**
    * Sets the enumerator to restart from the first value.
    * */
   public void reset() {
      nextIndex = 0;
   }
    
    /**
     * Signals that no further values should be generated until the
     * next reset.
     */
    public void terminate() {
      nextIndex = maxIndex;
    }

    public boolean hasMoreElements() {
        return nextIndex < maxIndex;
    }

   public Value nextValue() throws NoSuchElementException {
      return nextRelation();
   }

   /**
    * Generates and returns the next relation value.
    * @throws NoSuchElementException if all values have been generated
    * */
   public RelationValue nextRelation() throws NoSuchElementException {
      if (nextIndex == maxIndex)
         throw new NoSuchElementException();
      
      // Each domain value i takes ranSize bits of the index as its image. E.g. with ranSize 2,
      // domSize 3 and nextIndex 39 (100111), 0 gets bits 11, 1 gets 01 and 2 gets 10.
      // Rows from domSize on take no bits, which clears them.
      long bits = nextIndex;

      for (int i = 0; i < val.domainMax(); i++) {
          val.setMapping (i, (int) (mask & bits));
          bits >>= ranSize;
      }
      nextIndex ++;
      
      // Domain mapping must run before range mapping: with both active, val goes through
      // domScratch into result.
      if(mapDomain) domMap.compose(val, domResult);
      if(mapRange) ranSource.compose(ranMap, result);
      
      if(_coloring != null)
	 _coloring.updateColoring (result);
      return result;
   }

   public void setValue(RelationValue value) {
      result = value;
      // While the range is mapped, only the range compose writes result, so no other reference
      // changes.
      if (!mapRange) {
	if(mapDomain) domResult = result;
	else val = value;
      }
   }

  /**
   * Sets the active domain. If it has gaps, values are generated over
   * a compacted domain and mapped back onto the elements of
   * <code>dom</code>.
   * 
   * @param dom
   */
  public void setDomain(SetValue dom) {
    domSize = dom.card();
    int maxe = dom.maxElem()+1;
    
    if(domSize < maxe) {  //permute domain indices such that mapped domain values
                          //come first -- e.g. diff leaves holes where removed
                          //elements were
      mapDomain = true;
      val = valScratch;
      
      if(mapRange) {
	domResult = domScratch;
	ranSource = domScratch; //from
      } else domResult = result; //to
      domMap.init();
      // Maps each kept element to its compacted index, e.g. dom {0,2,3} gives 0->0, 2->1, 3->2.
      for(int i = 0, j = 0; i < maxe; i++)
	if( dom.hasElement(i) ) domMap.addMapping(i, j++);
	    
    } else if(mapDomain) { //domain no longer compacted
      mapDomain = false;
      // With the range still mapped, the range compose now reads val directly.
      if( mapRange) ranSource = val; //from
      else val = result; //to
    }

    if(_coloring != null)
      _coloring.getPrevColoring().resetDomain(dom);
    
    // nextIndex is left unchanged, so callers reset after changing the domain.
    computeMax();
  }
  
  /**
   * Sets the active range. If it has gaps, values are generated over
   * a compacted range and mapped back onto the elements of
   * <code>ran</code>.
   * 
   * @param ran
   */
  public void setRange(SetValue ran) {
      ranSize = ran.card();
      
      int maxe = ran.maxElem()+1;
      
      if(ranSize < maxe) {  //permute range indices such that mapped range values
                            //come first -- e.g. diff leaves holes where removed
                            //elements were
	mapRange = true;
	val = valScratch;
	
	if(mapDomain) {
	  ranSource = domScratch;
	  domResult = domScratch;
	} else ranSource = val;
      
        ranMap.init();
	for(int i = 0, j = 0; i < maxe; i++) {
	  // This is the opposite direction to domMap, from compacted index to kept element; e.g. ran
	  // {1,3} gives 0->1, 1->3.
	  if( ran.hasElement(i) ) ranMap.addMapping(j++, i);
	}      
      } else if(mapRange) { //range no longer compacted
	mapRange = false;
	if(mapDomain) domResult = result;
	else val = result;
      }
	    
      if(_coloring != null)
	_coloring.resetDomain(ran);
      // nextIndex is left unchanged here too, so a reset must follow.
      computeMax();
   }
  
  public double pctCompleted() {
	   // Reports complete instead of dividing by zero.
	   if (maxIndex == 0) return 1.0;
	   return ((double) nextIndex) / ((double) maxIndex);
   }
 
  public long totalValues() {
      return maxIndex;
  }

  public long totalGenValues() {
    // Never reports fewer than one value.
    return maxIndex <= 0 ? 1 : maxIndex;
  }

  public long valuesGend() {
      return nextIndex;
  }
  
  private void computeMax() {
      // E.g. ranSize 2 and domSize 3 give valSize 4, maxIndex 64 and mask 3. The long result wraps
      // once ranSize*domSize reaches 63.
      long valSize = pow(2,ranSize);
      maxIndex = pow(valSize, domSize);
      //mask selecting the ranSize bits that encode the image of one domain value
      mask = valSize - 1;
  }
}
