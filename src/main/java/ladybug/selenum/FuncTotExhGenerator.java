package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * Enumerates every total function Domain->Range by decoding nextIndex: each
 * domain element takes one base-ranSize digit, so every element is mapped.
 * Like the other exhaustive generators, it starts exhausted until reset().
 */
public class FuncTotExhGenerator extends Generator implements FunctionGenerator {
	private FunctionValue	valScratch;		// scratch value if variable being gend has funny denotation
	private FunctionValue	domScratch;		// for reducing domain to strip out gaps
	private FunctionValue	val;			// current value; doesn't have ends scrubbed
	private FunctionValue	domResult;		// used as layover on |result for domain scrubbed values
	private FunctionValue	ranSource;		// used as source for range scrubbing
	private FunctionValue	result;			// holds result of doing range &| domain scrubbing
	private long			nextIndex;		/* index of next value to be gend */
	private long			maxIndex;		/* # of values that will be gend */
	private int				domSize;
	private int				ranSize;
	private FunctionValue	domMap;
	private FunctionValue	ranMap;
	private boolean			mapDomain;
	private boolean			mapRange;

	public FuncTotExhGenerator(FunctionValue val, Variable var, Type type, Scope sc)
	{
		super(var, type);

		nextIndex = 0;
		result = val;

		RelationType rt = (RelationType)type;

		domSize = (int) rt.domain().numValues(sc);
		ranSize = (int) rt.range().numValues(sc);

		mapDomain = false;
		mapRange = false;

		domMap = new FunctionValue(new RelationType(rt.domain(), rt.domain(), true, true, false, false, false), domSize, domSize);
		ranMap = new FunctionValue(new RelationType(rt.range(), rt.range(), true, true, false, false, false), ranSize, ranSize);

		this.val = result;
		domScratch = new FunctionValue(rt, domSize, ranSize);
		valScratch = new FunctionValue(rt, domSize, ranSize);

		computeMax();

		rt = new RelationType(rt.domain(), rt.range());
		rt.setFunction(true);
		rt.setTotal(true);
		setTypeGenerated(rt);

		terminate();
	}

	@Override
	public void reset()
	{
		nextIndex = 0;
	}

	@Override
	public void terminate()
	{
		nextIndex = maxIndex;
	}

	@Override
	public boolean hasMoreElements() {
		return (nextIndex < maxIndex);
	}

	@Override
	public Value nextValue() throws NoSuchElementException
	{
		return nextFunction();
	}

	@Override
	public FunctionValue nextFunction() throws NoSuchElementException
	{
		long index;

		if(nextIndex >= maxIndex) {
			throw new NoSuchElementException();
		}

		// Example with domSize 2, ranSize 2: index 2 has digits 0 and 1, giving 0->0 and 1->1.
		index = nextIndex;
		val.init();

		/* each domain element takes one base-ranSize digit */
		for(int i = 0; i < domSize; i++) {
			val.addMapping(i, (int) (index % ranSize));
			index /= ranSize;
		}
		nextIndex++;

		if(mapDomain) {
			domMap.compose(val, domResult); // apply domain map to |val & store in |result
		}
		if(mapRange) {
			ranSource.compose(ranMap, result);
		}

		if(_coloring != null) {
			_coloring.updateColoring(result);
		}

		return result;
	}

	/**
	 * sets the appropriate function to contain all of the gend
	 * data.
	 **/
	@Override
	public void setValue(FunctionValue v) {
		result = v;
		if(mapRange) {		// no need to separately store domain map's value
			;
		} else if(mapDomain) {
			domResult = result;
		} else {
			val = v;
		}
	}

	/**
	 * alters the underlying domain so it is a set to the passed in domain.
	 * Parameter dom : SetValue
	 **/
	@Override
	public void setDomain(SetValue dom) {
		if(_coloring != null) {
			_coloring.getPrevColoring().resetDomain(dom);
		}
		domSize = dom.card();
		int maxe = dom.maxElem() + 1;

		// Gaps in the set, e.g. {0,2,5}: card 3 but maxe 6, so generation runs over 0..2 and
		// domMap takes 0->0, 2->1, 5->2.
		if(domSize < maxe) {		// need to remap scratch layer
			mapDomain = true;
			val = valScratch;
			if(mapRange) {		// need the domain map to store in domScratch
				domResult = domScratch;
				ranSource = domScratch;
			} else {
				domResult = result;
			}
			domMap.init();
			int j = 0;
			for(int i = 0; i < maxe; i++) {
				if(dom.hasElement(i)) {
					domMap.addMapping(i, j++);
				}
			}
		} else if (mapDomain) {
			mapDomain = false;
			if(mapRange) {
				ranSource = val;		// remap range off of |val
			} else {
				val = result;			// remap in target var
			}
		}
		computeMax();
	}

	/**
	 * alters the underlying range so it is a set to the passed in range.
	 * Parameter r : SetValue
	 **/
	@Override
	public void setRange(SetValue r) {
		if(_coloring != null) {
			_coloring.resetDomain(r);
		}
		ranSize = r.card();
		int maxe = r.maxElem() + 1;

		// ranMap runs from the dense index to the real element, the opposite direction to domMap.
		if(ranSize < maxe) {		// need to remap range
			mapRange = true;
			val = valScratch;
			if(mapDomain) {
				ranSource = domScratch;
				domResult = domScratch;
			} else {
				ranSource = val;
			}
			ranMap.init();
			int j = 0;
			for(int i = 0; i < maxe; i++) {
				if(r.hasElement(i)) {
					ranMap.addMapping(j++, i);
				}
			}
		} else if (mapRange) {
			mapRange = false;
			if(mapDomain) {
				domResult = result;
			} else {
				val = result;
			}
		}
		computeMax();
	}

	//------------------------------------------------------------------
	// code below reports information on the progress of generation

	@Override
	public double pctCompleted() {
		if(maxIndex == 0) {
			return 1;
		} else {
			return (double)nextIndex / (double)maxIndex;
		}
	}

	@Override
	public long totalValues() {
		return maxIndex;
	}

	@Override
	public long totalGenValues() {
		if(maxIndex == 0) {
			/* convention of gend's -- if there is only a null value gend, it is considered
			 * to have one element */
			return 1;
		} else {
			return maxIndex;
		}
	}

	@Override
	public long valuesGend() {
		return nextIndex;
	}

	private void computeMax()
	{
		// Each domain element maps to one of ranSize elements, e.g. ranSize 2 and domSize 3 give
		// 2^3 = 8 values; an empty domain gives the one empty function, and an empty range with a
		// non-empty domain gives none.
		maxIndex = pow(ranSize, domSize);
	}
}
