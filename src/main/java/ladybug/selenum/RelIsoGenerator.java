package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/**
 * Generate all the binary relations which are not isomorphic to each other
 * relative to a particular coloring of the domain and the range (which are same
 * set in some cases). The underlying colorings are given in the default
 * colorings supplied at the moment this generator is created.
 */
public class
RelIsoGenerator extends Generator
implements RelationGenerator {

    private RelationValue result;
    private RelationValue scratch;
    private RelationValue val;            // (partial) result of an iteration
    private SetGenerator domGen;          // the generator for set of domains
    private Coloring _baseColoring;
    private Coloring domainColoring;
    private Coloring ranColors[];         // coloring of range for each domain
    private SetValue _domain;
    private SetValue _range;
    private SetValue genDomain;           // the current domain generated
    private SetValue restrRange;
    private SetValue[] genRanges;         // range generated for each domain val
    private SetValue[] subRanges;
    private SetGenerator ranGens[];       // generator of ranges for each dom val
    private int[][] _dcolors;             // colors of domain
    private int[][] _rcolors;             // colors of range for each domain val
    private int[] _numColors;
    private int[] domElems;               // list of domain elements
    private int domSize;                  // size of original domain
    private int ranSize;                  // size of original range
    private int numDomElems;              // number of elements in the use domain
    private long nextIndex;               // the next relation to be generated
    private long maxIndex;                // the total relation space size
    private int numElems;
    private boolean mapResult;            // flag
    private boolean computed;             // flag indicating computed status
    private boolean sameTypes;            // set if the domain and range are same
    private FunctionValue rangeMap;
    private ScalarType dtype;            // the type of objects in the domain
    private ScalarType rtype;            // the type of objects in the range

    /**
     * RelIsoGenerator constructor -- allocates the domain and range
     * generators, their colorings and the scratch relations.
     * @param  rel the RelationValue to get overwritten during generation
     * @param  var  the Variable we will replace with each value
     * @param  type the Type we will enumerate
     * @param  scope the Scope giving the sizes of the domain and range
     * @param  coloring the base coloring of the domain and range
     */
    public RelIsoGenerator( RelationValue rel, Variable var,
        Type type,Scope scope, Coloring coloring) {
        super(var,type);
	_baseColoring = coloring;
	RelationType rt = (RelationType)type;

	dtype = rt.domain();
	_domain = dtype.universe(scope);
	rtype = rt.range();
	_range = rtype.universe(scope);
	sameTypes = dtype.equiv(rtype);

	nextIndex = 0;
	domSize = (int)dtype.numValues(scope);
	ranSize = (int)rtype.numValues(scope);
	_rcolors = new int[domSize][ranSize];
	_numColors = new int[domSize];
	_dcolors = new int[domSize][domSize];
	domElems = new int[domSize];
	genDomain = new SetValue (new SetType(dtype),domSize);
        domGen = new SetIsoGenerator (genDomain, null, genDomain.getType(),
            scope,coloring);
	ranColors = new Coloring[domSize];
	ranGens = new SetGenerator[domSize];
	genRanges = new SetValue[domSize];

	domainColoring = coloring.extend(_domain);
	SetType ranType = new SetType(rtype);
	subRanges = new SetValue[domSize];
	restrRange = new SetValue(new SetType(rtype),ranSize);
	// prepare generators and base colors for each domain
	for (int i=0; i<domSize; i++) {
	    ranColors[i] = domainColoring.extend(_domain, _range);
	    genRanges[i] = new SetValue(ranType, scope);
	    subRanges[i] = new SetValue(ranType, scope);
	    ranGens[i] = new SetIsoGenerator(genRanges[i],null,ranType,
		 scope,ranColors[i]);
             ranGens[i].setMinCard(1);
	}

	result = rel;
	mapResult = false;
	val = result;
	numElems = domSize;
	maxIndex = domSize;
	rangeMap = new FunctionValue(new RelationType(rtype,rtype,
		    true,true,false,false,false),domSize,domSize);
	scratch = 
	    new RelationValue(new RelationType(dtype,rtype,false,false,
			false,false,false), domSize, ranSize);
	rt = new RelationType(dtype, rtype);
	setTypeGenerated(rt);
	terminate();
    }
    /**
     * setValue: set the value to be generated for (used to handle the
     * case of a generator for multiple values).
     */
    public void setValue(RelationValue value) {
	result = value;
        if (!mapResult) val = value;
    }
    /**
     * setDomain: change the domain on which iteration occurs and restart
     * @param  dom the new domain.
     */
    public void setDomain(SetValue dom) {
        domGen.setDomain(dom);
	_domain = dom;
	if (_coloring != null)
	    _coloring.getPrevColoring().resetDomain(dom);
	reset();
    }
    /**
     * setRange: change the range on which iteration occurs and restart
     * @param  ran the new range.
     */
    public void setRange(SetValue ran) {
      for (int i = 0; i<domSize; i++)
	ranGens[i].setDomain(ran);
      if (_coloring != null)
	  _coloring.resetDomain(ran);
      _range = ran;
      reset();
    }
    public void reset() {
	nextIndex = 0;
	if (ranSize == 0) {
	    maxIndex = 0;
	    return;
	}
	domainColoring.reset();
	domainColoring.coloring(_domain,_dcolors[0]);
        _baseColoring.coloring(_range,_rcolors[0]);
	domGen.reset();
	domGen.nextSet();
	val.init();
	computed = true;
	nextIndex = 1;
	numDomElems = 0;
	// upper bound on the number of relations, 2^(ranSize*domSize)
	int cells = ranSize*domSize;
	maxIndex = (cells < 63) ? (1L << cells) : Long.MAX_VALUE;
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
	if (computed)  return true;
	if (nextIndex >= maxIndex) return false;
	return computeNextRelation();
    }
    /**
     * nextElement: compute the "next" value or abort if none left.
     */
    public Value nextValue() throws NoSuchElementException {
	return nextRelation();
    }
    public RelationValue nextRelation() throws NoSuchElementException {
	if (!computed) {
            if (nextIndex == maxIndex) {
                throw new NoSuchElementException();
            }
            if (!computeNextRelation()) throw new NoSuchElementException();
	}
	computed = false;
	if ( _coloring != null)
	    _coloring.updateColoring(result);
	return result;
    }
    public boolean computeNextRelation() {
	if (computed) return true;
	if (!chooseNewEdgeSet()) {
	    return chooseNewDomain();
	}
	nextIndex++;
	computed = true;
	return true;
    }
    public boolean chooseNewDomain() {
	// choose domain first
        if (!domGen.hasMoreElements()) {
	    computed = false;
	    return false;
	}
	genDomain = domGen.nextSet();
	numDomElems = 0;
	for (int i=0; i<domSize; i++)
	    if (genDomain.hasElement(i)) {
		domElems[numDomElems] = i;
		numDomElems++;
	    }
	val.init();
	domainColoring.updateColoring(genDomain);
	domainColoring.coloring(_domain,_dcolors[0]);
	domainColoring.distinguish(dtype,domElems[0]);
	ranColors[0].reset();
	ranGens[0].reset();
	ranColors[0].coloring(_range,_rcolors[0]);
	if (!ranGens[0].hasMoreElements()){
	    computed = false;
	    return false;
	}
	ranGens[0].nextSet();
	val.setMapping(domElems[0],genRanges[0].bits());
	for (int i=1; i < numDomElems; i++) {
	    domainColoring.updateColoring(genDomain);
	    ranColors[i].updateColoring(val);
	    ranColors[i].coloring(_domain,_dcolors[i]);
	    domainColoring.distinguish(dtype,domElems[i]);
	    ranColors[i].updateColoring(val);
	    ranColors[i].coloring(_range,_rcolors[i]);
	    if (_dcolors[i-1][domElems[i-1]] == _dcolors[i-1][domElems[i]]) {
		ranGens[i].setMaxCard(genRanges[i-1].card());
	    } else {
		ranGens[i].setMaxCard(ranSize);
	    }
	    ranGens[i].reset();
	    if (!ranGens[i].hasMoreElements()) {
		computed = false;
		return false;
	    }
	    ranGens[i].nextSet();
	    val.setMapping(domElems[i],genRanges[i].bits());
	}
	nextIndex++;
	computed = true;
	return true;
    }
    public boolean chooseNewEdgeSet() {
	if (numDomElems == 0) return false;
	// find out if there is an edge set
	int d = numDomElems-1;
	while (d < numDomElems) {
	    val.setMapping(domElems[d],0);
	    for (;;) {
		if (!ranGens[d].hasMoreElements()) {
		    if (d > 0) {
			ranGens[d].reset();
			d--;   // try the next lower index of domain
		    }else return false;
		    break;
		}
		ranGens[d].nextSet();
		if ( (d == 0) || (_dcolors[d-1][domElems[d]] != 
		     _dcolors[d-1][domElems[d-1]]) ||
		    (!preceeds(genRanges[d],genRanges[d-1],sameTypes,
		      domElems[d],domElems[d-1]))) {
			val.setMapping(domElems[d],genRanges[d].bits());
			d++;
			if (d < numDomElems) {
			    domainColoring.updateColoring(genDomain);
			    ranColors[d].updateColoring(val);
			    ranColors[d].coloring(_domain,_dcolors[d]);
			    domainColoring.distinguish(dtype,domElems[d]);
			    ranColors[d].updateColoring(val);
			    ranColors[d].coloring(_range,_rcolors[d]);
			    if (_dcolors[d-1][domElems[d-1]] ==
				_dcolors[d-1][domElems[d]]) {
				ranGens[d].setMaxCard(genRanges[d-1].card());
			    } else {
				ranGens[d].setMaxCard(ranSize);
			    }
			    ranGens[d].reset();
			    break;
			} else {
			    // d reaches numDomElems meaning finding a good edge set
			    return true;
			}
		}
	    }
	}
	return true;
    }
    private static boolean preceeds(SetValue s1, SetValue s2, boolean sameTypes,
	    int d1, int d2) {
	if (s1.card() > s2.card()) return true;
	if (s2.card() > s1.card()) return false;
	for (int i=0; i<=s1.maxElem(); i++) {
	    if (sameTypes && i == d1) {
		// check these two together
		if (s1.hasElement(i)) {
		    if (!s2.hasElement(d2)) return true;
		} else {
		    if (s2.hasElement(d2)) return false;
		}
		if (s2.hasElement(i)) {
		    if (!s1.hasElement(d2)) return false;
		} else {
		    if (s1.hasElement(d2)) return true;
		}
	    } else {
		if (!sameTypes || i != d2) {
		    if (s1.hasElement(i)) {
			if (!s2.hasElement(i)) return true;
		    } else {
			if (s2.hasElement(i)) return false;
		    }
		}
	    }
	}
	return false;  // they are same by this class of domain isomorphism
    }
    private void computeRestr(int ix) {
	// compute the restricted range in the form of a set container
	if (genRanges[ix-1].isEmpty()) {
	    restrRange.init();
	    return;
	}
	restrRange.fullSet();
	int startColor = 0;
	boolean hasColor = genRanges[ix-1].hasElement(0);
	if (hasColor) restrRange.removeElement(0);
	for (int i=1; i<ranSize; i++) {
	    if (_rcolors[ix-1][i] != _rcolors[ix-1][i-1]) {
		if (!hasColor)
		    for (int j=startColor; j<i; j++) {
			restrRange.removeElement(j);
		    }
		startColor = i;
		hasColor = false;
	    }
	    if (genRanges[ix-1].hasElement(i)) {
		hasColor = true;
	    }
	    if (hasColor) {
		restrRange.removeElement(i);
	    }
	}
	if (!hasColor) {
	    for (int j=startColor; j<ranSize; j++)
		restrRange.removeElement(j);
	}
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
};
