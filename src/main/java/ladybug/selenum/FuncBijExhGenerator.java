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
 * Exhaustive generator for total functions of type Domain->Range that
 * are injections.
 **/
public final class FuncBijExhGenerator extends Generator implements FunctionGenerator {
	private FunctionValue		valScratch;	// scratch value if variable being gend has funny denotation
	private FunctionValue		domScratch;	// for reducing domain to strip out gaps
	private FunctionValue		ranScratch;	// for reducing range to strip out gaps
	private FunctionValue		val;		// current value; doesn't have ends scrubbed
	private FunctionValue		domResult;	// used as layover on |result for domain scrubbed values
	private FunctionValue		ranSource;	// used as source for range scrubbing
	private FunctionValue		result;		// holds result of doing range &| domain scrubbing
	private int					nextIndex;	// index of next value to be gend
	private int					maxIndex;	// # of values that will be gend
	private int					domSize;
	private int					ranSize;
	private FunctionValue		domMap;
	private FunctionValue		ranMap;
	private boolean				mapDomain;
	private boolean				mapRange;

	public FuncBijExhGenerator(FunctionValue val, Variable var, Type type, Scope sc) {
		super(var, type);

		nextIndex = 0;
		result = val;

		RelationType rt = (RelationType)type;

		domSize = (int)rt.domain().numValues(sc);
		ranSize = (int)rt.range().numValues(sc);

		mapDomain = false;
		mapRange = false;

		domMap = new FunctionValue(new RelationType(rt.domain(), rt.domain(), true, true, false, false, false), domSize, domSize);
		ranMap = new FunctionValue(new RelationType(rt.range(), rt.range(), true, true, false, false, false), ranSize, ranSize);

		this.val = result;
		domScratch = new FunctionValue(rt, domSize, ranSize);
		ranScratch = new FunctionValue(rt, domSize, ranSize);
		valScratch = new FunctionValue(rt, domSize, ranSize);

		computeMax();

		rt = new RelationType(rt.domain(), rt.range());
		rt.setInjection(true);
		rt.setFunction(true);
		rt.setTotal(true);
		setTypeGenerated(rt);

		// Starts exhausted: hasMoreElements() stays false until reset() is called.
		terminate();
	}

	@Override
	public void reset() {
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
	public Value nextValue() throws NoSuchElementException {
		return nextFunction();
	}

	@Override
	public FunctionValue nextFunction() throws NoSuchElementException {
		int index;
		int ind1;
		int ind2;
		int usedBits;
		int usr;

		if(nextIndex == maxIndex) {
			throw new NoSuchElementException();
		}

		index = nextIndex;
		// Domain element i takes one digit of base ranSize-i from index and maps to the digit-th
		// range element not yet used. Example with ranSize 3, domSize 2, index 5: 5%3=2 gives
		// 0->2, then 1%2=1 picks the second free of {0,1}, giving 1->1.
		usedBits = 0;	/* bits used gets filled in left-right (0-N) */
		val.init();
		usr = ranSize;
		for(int i = 0; i < domSize; i++) {
			ind1 = index % usr;
			ind2 = ind1;
			int bit = 1;
			// usedBits keeps one bit per range element, so ranSize has to stay below 32.
			int mask = (1<<ranSize) - 1;
			int bitnum = 0;
			while(true) {
				// No range element used yet, which happens for the first domain element: the digit
				// is the element itself.
				if((usedBits & mask) == 0) {
					bitnum += ind1;
					bit <<= ind1;
					break;
				}
				// Only free bits are counted; the loop stops on the ind2-th free one.
				if((bit & usedBits) == 0) {
					if(ind2 == 0) {
						break;
					}
					--ind2;
				}

				bit <<= 1;
				bitnum++;
			}
			usedBits |= bit;
			val.addMapping(i, bitnum);
			index /= usr;
			--usr;
		}
		// The same result object is returned by every call and overwritten by the next one.
		nextIndex++;

		// With gaps, val is a dense scratch; domMap and then ranMap carry it back to the real
		// element numbers, ending in result.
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
		// With range mapping the last stage already writes into result, so nothing else is
		// redirected.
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

		// Gaps in the set, e.g. {0,2,5}: card 3 but maxe 6, so values are generated over 0..2 and
		// domMap takes 0->0, 2->1, 5->2.
		if(domSize < maxe) {		// need to remap scratch layer
			mapDomain = true;
			val = valScratch;
			// Both maps active: the domain stage writes domScratch, which the range stage then
			// reads.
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
		// The count changes with the dense size; nextIndex is not reset here.
		computeMax();
	}

	/**
	 * alters the underlying range so it is a set to the passed in range.
	 * Parameter ran : SetValue
	 **/	 	
	@Override
	public void setRange(SetValue ran) {
		if(_coloring != null) {
			_coloring.resetDomain(ran);
		}
		ranSize = ran.card();
		int maxe = ran.maxElem() + 1;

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
				if(ran.hasElement(i)) {
					// ranMap runs from the dense index to the real element, the opposite direction
					// to domMap.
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
		// No values: reports complete instead of dividing by zero.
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

	private void computeMax() {
		// Counts injections as ranSize!/(ranSize-domSize)!, e.g. 4 range and 2 domain elements
		// give 24/2 = 12; a larger domain than range gives none. The quotient is taken as the
		// product of its factors, as 21! already wraps a long.
		if(domSize == ranSize) {
			maxIndex = (int)fact(domSize);
		} else if(domSize > ranSize) {
			maxIndex = 0;
		} else {
			maxIndex = 1;
			for(int i = ranSize - domSize + 1; i <= ranSize; i++) {
				maxIndex *= i;
			}
		}
	}
}
