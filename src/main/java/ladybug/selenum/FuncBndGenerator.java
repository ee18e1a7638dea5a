package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/**
 * Enumerates all possible assignments of Function variables that satisfy domian restrictions
   placed on them. Preserves bounds already placed on it by lower bound variables.
 **/
public class FuncBndGenerator extends Generator implements FunctionGenerator {
	/**
	 * Output value; with req set it is genValue united with req, otherwise the same object as
	 * genValue.
	 */
	private FunctionValue	val;		/* current val the gend is being done on */
	private boolean			initialized;	/* whether orst latest storage data has been examined for restricted
												   domains/ranges */
	private boolean			anyElements;	/* whether or st any elements satisfy the given restrictions */
	private boolean			isInjective;
	private boolean			isTotal;
	private long			maxIndex;		/* the maximum # of elements that will be gend */
	private int				domSize;		/* the number of values possible for the domain */
	private SetValue		domSet;			/* the restricted domain for the variable */
	private SetValue		domEnum;		/* the restricted domain without any already prescribed domain elements */
	private SetValue		reqDom;			/* the domain required of the final electable conjunct */
	private int				ranSize;		/* the number of values possible in the range */
	private SetValue		ranSet;			/* the restricted range for the function */
	private SetValue		ranEnum;		/* the restricted range without any listed elements */
	private SetValue		reqRan;			/* the range required of the final electable conjunct */
	private FunctionValue	genValue;		/* the intermediate values the gen is using to track values */
	private FunctionValue	req;			/* the static data guaranteed to be needed in the final conjunct */
	private SetValue		rForb;			/* abbr for restrictedRangeSet */
	private SetValue		dForb;			/* abbr for restrictedDomainSet */
	private SetValue		dForb2;			/* ditto */
	private SetValue		rForb2;			/* ditto */
	private FunctionGenerator	gen;		/* the underlying gen driving the choice process */

	public FuncBndGenerator(FunctionValue val, Variable var, Type type, Scope sc, FunctionGenerator g, SetValue restrictedDomainSet, SetValue restrictedRangeSet, FunctionValue required) {
		super(var, type);

		RelationType rt = (RelationType)type;

		isInjective = rt.isInjection();
		isTotal = rt.isTotal();
		dForb = restrictedDomainSet;
		rForb = restrictedRangeSet;
		req = required;
		gen = g;
		initialized = false;

		domSize = (int)rt.domain().numValues(sc);
		domSet= new SetValue(new SetType(rt.domain()), domSize);
		domSet.fullSet();
		domEnum= new SetValue(new SetType(rt.domain()), domSize);

		ranSize = (int)rt.range().numValues(sc);
		ranSet = new SetValue(new SetType(rt.range()), ranSize);
		ranSet.fullSet();
		ranEnum = new SetValue(new SetType(rt.range()), ranSize);

		// With required mappings, gen writes into a private genValue and each result is genValue
		// united with req into val.
		if(required != null) {
			genValue = new FunctionValue(new RelationType(rt.domain(), rt.range(), true, false, false, false, false), sc);
			this.val = val;
			reqDom = new SetValue(new SetType(rt.domain()), domSize);
			if(restrictedDomainSet != null) {
				dForb2 = new SetValue(new SetType(rt.domain()), domSize);
			}
			// For injections, range elements used by req must also leave gen's range, since no
			// other domain element may reuse them; otherwise only rForb bounds the range.
			if(isInjective) {
				reqRan = new SetValue(new SetType(rt.range()), ranSize);
				if(rForb != null) {
					rForb2 = new SetValue(new SetType(rt.range()), ranSize);
				}
			} else {
				rForb2 = rForb;
			}
		} else {
			genValue = val;
			this.val = genValue;
			dForb2 = dForb;
			rForb2 = rForb;
		}

		// gen must write into genValue before any value is produced.
		gen.setValue(genValue);
		setTypeGenerated(g.typeGenerated());
		maxIndex = gen.totalValues();
	}

	/**
	 * sets the Coloring that will be used on subsequent gen.
	 **/
	@Override
	public void setColoring(Coloring coloring)
	{
		super.setColoring(coloring);
	}

	/**
	 * sets the appropriate function to contain all of the gend data.
	 * Parameter v : FunctionValue
	 **/	
	@Override
	public void setValue(FunctionValue v) {
		// With req set, gen keeps writing into the private genValue, so only the output target
		// changes.
		if(req == null) {
			genValue = v;
			gen.setValue(v);
		}
		val = v;
	}

	/**
	 * alters whatever bounds (if any) are placed on the gen so that its domain
	 * is restricted exactly to the passed in parameter. Resets the gen.
	 * Parameter dom : SetValue
	 */
	@Override
	public void setDomain(SetValue dom) {
		if(_coloring != null) {
			_coloring.getPrevColoring().resetDomain(dom);
		}
		domSet = dom;
		domSize = dom.maxElem() + 1;
		// The new bounds reach gen lazily, through initializeBounds() on the next query; with no
		// forbidden domain and no required mappings that passes nothing on, so gen takes dom here.
		if(dForb == null && req == null) {
			gen.setDomain(dom);
		}
		reset();
	}

	/**
	 * alters whatever bounds (if any) are placed on the gen so that its range
	 * is restricted exactly to the passed in parameter. Resets the gen.
	 * Parameter ran : SetValue
	 * Return Type: void
	 **/	 	
	@Override
	public void setRange(SetValue ran) {
		if(_coloring != null) {
			_coloring.resetDomain(ran);
		}
		ranSet = ran;
		ranSize = ran.maxElem() + 1;
		// As in setDomain: initializeBounds() passes a range on only for a forbidden range or an
		// injection with required mappings.
		if(rForb == null && !(isInjective && req != null)) {
			gen.setRange(ran);
		}
		reset();
	}

	/**
	 * resets the underlying gen to begin generation of set of all values
	 * that satisfy restricted domain / range requirements.
	 * Return Type: void
	 */	 	
	@Override
	public void reset() {
		initialized = false;
		gen.reset();
	}

	/**
	 * tells the gen to quit producing values
	 * Return Type: void
	 **/	 	
	@Override
	public void terminate()
	{
		gen.terminate();
	}

	/**
	 * true if there are more objects in the enumeration.
	 * Return Type: boolean
	 **/
	@Override
	public boolean hasMoreElements() {
		// Bounds are applied on the first query after a reset, not at construction.
		if(!initialized) {
			initializeBounds();
		}
		if(!anyElements) {
			return false;
		} else {
			return gen.hasMoreElements();
		}
	}

	/**
	 * @see hasMoreElements
	 * Return Type: Value
	 * @throws NoSuchElementException
	 */
	@Override
	public Value nextValue() throws NoSuchElementException {
		return nextFunction();
	}

	/**
	 * @see nextValue
	 * returns the next valid value from the gen.
	 * @return FunctionValue
	 * @throws NoSuchElementException
	 */
	@Override
	public FunctionValue nextFunction() throws NoSuchElementException {

		if(!initialized) {
			initializeBounds();
		}
		if(!anyElements) {
			throw new NoSuchElementException();
		}
		gen.nextFunction();
		if(req != null) {
			try {
				// A ValueError from the union makes this call return null; gen has already
				// advanced past that value.
				genValue.union(req, val);
			} catch (ValueError ve) {
				return null;
			}
		}
		if(_coloring != null) {	// coloring deals with assigning scratch to |val
			_coloring.updateColoring(val);
		}
		return val;
	}

	//------------------------------------------------------------------
	// code below reports information on the progress of generation

	/**
	 * the percentage gend, as reported by the underlying gen.
	 **/
	@Override
	public double pctCompleted() {
		return gen.pctCompleted();
	}

	/**
	 * the total number of values in the enumeration.
	 * Return Type: long
	 **/
	@Override
	public long totalValues() {
		return maxIndex;
	}

	/**
	 * the total number of values being used by the underlying gen.
	 **/
	@Override
	public long totalGenValues() {
		return gen.totalGenValues();
	}

	/**
	 * the number of values that have already been gend.
	 * Return Type: long
	 **/
	@Override
	public long valuesGend() {
		return gen.valuesGend();
	}

	//------------------------------------------------------------------
	// code below deals with restricting domain space for gen

	private void initializeBounds() {
		initialized = true;

		// process any domain bounds
		if(dForb != null) {	// can forbid some domain elems
			// Elements already mapped by req are dropped from the enumerated domain as well.
			// Example: req domain {1}, dForb {3} gives dForb2 {1,3}; if req used 3, no value could
			// satisfy both.
			if(req != null) { // can forbid only those not required by last guy
				req.domain(reqDom);
				reqDom.intersect(dForb, domEnum);
				if(domEnum.card() > 0) { // one of the last guy required elements forbidden
					anyElements = false;
					return;
				} else {
					reqDom.union(dForb, dForb2);
				}
			}
			// A total function maps every element of its domain, so none may be forbidden.
			domSet.intersect(dForb, domEnum);
			if(isTotal && domEnum.card() > 0) {
				anyElements = false;
				return;
			}
			domSet.diff(dForb2, domEnum);
			gen.setDomain(domEnum);
		} else if(req != null) {
			req.domain(reqDom);
			domSet.diff(reqDom, domEnum);
			gen.setDomain(domEnum);
		}

		// process range bounds
		if(rForb != null) {
			if(isInjective && (req != null)) {
				req.range(reqRan);
				reqRan.intersect(rForb, ranEnum);
				if(ranEnum.card() > 0) {
					anyElements = false;
					return;
				} else {
					reqRan.union(rForb, rForb2);
				}
			}
			ranSet.diff(rForb2, ranEnum);
			gen.setRange(ranEnum);
		} else if(isInjective && (req != null)) {
			req.range(reqRan);
			ranSet.diff(reqRan, ranEnum);
			gen.setRange(ranEnum);
		}

		anyElements = true;
		// gen must be reset after its bounds change, so it starts over with them; the exhaustive
		// generators also start exhausted until reset.
		gen.reset();
	}

}//end class FuncBndGenerator
