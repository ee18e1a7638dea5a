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
 * Generates all injective relations between two scalar types.
 *
 */
public class RelInjExhGenerator extends Generator implements RelationGenerator{
    private RelationValue valScratch;
    private RelationValue domScratch;
    private RelationValue ranScratch;
    private RelationValue val;	  // relation built before any mapping
    private RelationValue domResult;   // target of the domain mapping
    private RelationValue ranSource;   // source of the range mapping
    private RelationValue result;
    private int nextIndex;  // the next relation to be generated
    private int maxIndex;   // the total number of relations
    private long mask;
    private int domSize;
    private int ranSize;
    private FunctionValue domMap;
    private FunctionValue ranMap;
    private boolean mapDomain;  // true => mapping domain
    private boolean mapRange;   // true => mapping range
    /**
     * RelInjExhGenerator constructor -- allocates the domain and range maps
     * and the scratch relations.
     * @param  rel the RelationValue to get overwritten during generation, this is the target
     * @param  var  the Variable we will replace with each value
     * @param  type the Type we will enumerate
     * @param  scope the Scope giving the sizes of the domain and range
     */
    public RelInjExhGenerator( RelationValue rel, Variable var,
	    Type type,Scope scope) {
	super(var,type);
	result = rel;
	RelationType  rt = (RelationType) type;
	
	domSize = (int) rt.domain().numValues(scope);
	ranSize = (int) rt.range().numValues(scope);
	mapDomain = false;
	mapRange = false;
	domMap = new FunctionValue(new RelationType(rt.domain(),rt.domain(),
		  true,true,false,false,false),domSize,domSize);
	ranMap = new FunctionValue(new RelationType(rt.range(),rt.range(),
		  true,true,false,false,false),ranSize,ranSize);
	val = result;		   
	valScratch = new RelationValue(rt,domSize,ranSize);
	domScratch = new RelationValue(rt,domSize,ranSize);
	ranScratch = new RelationValue(rt,domSize,ranSize);
	computeMax();
	rt = new RelationType(rt.domain(), rt.range());
	rt.setInjection(true);
	setTypeGenerated(rt);
	terminate();
    }
    /**
     * reset: reinitialize the iteration process.
     */
    public void reset() {
	nextIndex = 0;
    }
    /**
     * terminate: signal the end of the iteration process.
     */
    public void terminate() {
	nextIndex = maxIndex;
    }
    /**
     * hasMoreElements: are there any more values?
     * @return true for success, false for failure.
     */
    public boolean hasMoreElements() {
	return (nextIndex < maxIndex);
    }
    /**
     * nextElement: compute the "next" value or abort if none left.
     */
    public Value nextValue() throws NoSuchElementException {
	return nextRelation();
    }
    public RelationValue nextRelation() throws NoSuchElementException {
        if (nextIndex == maxIndex) {
	  throw new NoSuchElementException();
	}
	int bits = nextIndex;
	val.init();
	for (int i=0; i<ranSize;i++) {
	    int to = bits % (domSize+1);
	    if ( to != 0)
		val.addMapping(to-1,i);
	    bits = bits/(domSize+1);
	}
	nextIndex++;
	if (mapDomain)
	    domMap.compose(val,domResult);
	if (mapRange)
	    ranSource.compose(ranMap,result);
	if (_coloring != null) 
	    _coloring.updateColoring(result);
	return result;
    }
    /**
     * setValue: set the value to be generated for (used to handle the
     * case of a generator for multiple values).
     */
    public void setValue(RelationValue value) {
	result = value;
        if (!mapRange) {
	  if (mapDomain)
	  domResult = result;
	  else val = value;
	}
    }
    /**
     * setDomain: change the domain on which iteration occurs and restart
     * @param  dom the new domain.
     */
    public void setDomain(SetValue dom) {
        domSize = dom.card(); 
	int maxe = dom.maxElem()+1;
	if (domSize < maxe) {
	  mapDomain = true;
	  val = valScratch;
	  if (mapRange) {
	      domResult = domScratch;
	      ranSource = domScratch;
	  } else domResult = result;
	  domMap.init();
	  for (int i = 0, j = 0; i < maxe; i++) 
	    if (dom.hasElement(i)) {
	      domMap.addMapping(i,j);
	      j++;
	    }
	} else if (mapDomain) {
	    mapDomain = false;
	    if (mapRange)
		ranSource = val;
	    else val = result;
	}
	if (_coloring != null)
	    _coloring.getPrevColoring().resetDomain(dom);
	computeMax();
    }
    /**
     * setRange: change the range on which iteration occurs and restart
     * @param  ran the new range.
     */
    public void setRange(SetValue ran) {
        ranSize = ran.card(); 
	int maxe = ran.maxElem()+1;
	if (ranSize < maxe) {
	  mapRange = true;
	  val = valScratch;
	  if (mapDomain) {
	      ranSource = domScratch;
	      domResult = domScratch;
	  } else ranSource = val;
	  ranMap.init();
	  for (int i = 0, j = 0; i < maxe; i++) 
	    if (ran.hasElement(i)) {
	      ranMap.addMapping(j,i);
	      j++;
	    }
	} else if (mapRange) {
	    mapRange = false;
	    if (mapDomain)
		domResult = result;
	    else val = result;
	}
	if (_coloring != null)
	    _coloring.resetDomain(ran);
	computeMax();
    }
    /**
     * pctCompleted: the fraction of iterator completed, useful to determine
     * when the loop is nearly done.
     *
     * @return the ratio completed exactly as needed for each type.
     */
    public double pctCompleted() {
	if (maxIndex == 0) return 1.0;
        return ( (double) nextIndex) / ((double) maxIndex);
    }
    /**
     * totalValues: returns -- exactly -- the total number of values being
     * iterated over to the top.
     *
     * @return the exact total number
     */
    public long totalValues() {
        return maxIndex;
    }
    /**
     * totalGenValues: returns -- exactly -- the total number of values being
     * iterated over to the bottom.
     *
     * @return the exact total number
     */
    public long totalGenValues() {
        if (maxIndex <= 0) return 1;
        return maxIndex;
    }
    /**
     * valuesGend: returns -- exactly -- the number of values iterated
     * over so far
     *
     * @return the exact total number
     */
    public long valuesGend() {
        return nextIndex;
    }
    /**
     * computeMax: compute and set the max number of relations we can have.
     * Each range element is related to either no domain element or exactly
     * one of the domSize domain elements, so there are
     * (domSize+1)^ranSize relations.
     */
    private void computeMax() {
        maxIndex = (int)pow(domSize+1,ranSize);
    }
}
