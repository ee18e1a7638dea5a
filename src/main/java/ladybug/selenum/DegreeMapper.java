package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.ValueError;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/**
 * class DegreeMapper is a FunctionGenerator that splits the domain and range
 * into color classes, generates all bijections within each class and uses the
 * union of the parts as the total value.
*/

class DegreeMapper implements FunctionGenerator {
    private int 			numColors;
    private boolean			first;
	private boolean			empty[];
	private boolean         noMaps;		// true iff no function matches some of the domain requirement
    private boolean         allEmpty;   // true iff all domains are empty
    private RelationType	rt;
    /**
     * Slot i of gens, vals, unions, domains, ranges and the two Used arrays all belong to color
     * class i, numbered in order of each class's lowest domain point.
     */
    private FunctionGenerator		gens[];
	private FunctionValue	vals[];		// values created by the generators
	private FunctionValue	unions[];	// used to build the total value
    private SetValue        domains[];
    private SetValue        domainsUsed[];
    private SetValue        ranges[];
    private SetValue        rangesUsed[];
	private SetValue	    scratch;	// used locally
    private SetValue        domSet;
    private SetValue        ranSet;

	/* 
	 * funcColors and rangColors give the color of each domain and range
	 * point; points of equal color are mapped onto each other.
       numColors is the number of parts to use.
	*/

	DegreeMapper(FunctionValue val, Variable var, Scope scope, int funcColors[], 
											   int rangColors[], int numColors)  {

		this.numColors = numColors;
		gens = new FunctionGenerator[this.numColors];		// generators for each color
		vals = new FunctionValue[this.numColors];			// used to produce the values
		unions = new FunctionValue[this.numColors];			// the partial results of the union
        empty = new boolean[this.numColors];		        // indicates that this domain/range is the empty set
        domains = new SetValue[this.numColors];			    // the set of domain points for each generator
        ranges = new SetValue[this.numColors];			    // the set of range points for each generator
        domainsUsed = new SetValue[this.numColors];			// the set of domain points for each generator
        rangesUsed = new SetValue[this.numColors];			// the set of range points for each generator

        // sets over the domain type of the function
        rt = (RelationType)var.getType();
        SetType st = new SetType(rt.domain());
        domSet = new SetValue(st, scope);
        domSet.fullSet();
        ranSet = new SetValue(st, scope);
        ranSet.fullSet();
        scratch = new SetValue(st, scope);
        noMaps = false;
        allEmpty = false;
        // Construct the sets of equivalent domain and ranges points, according to functional
        // equivalence. Reset all generators to have their appropriate sets of domain and ranges
        scratch.init();
        // Each distinct color in funcColors takes the next slot, so numColors must equal the
        // number of distinct colors. Example: funcColors {0,1,0} gives class 0 = {0,2} and class 1
        // = {1}.
        int c1 = 0;	// the color we are appending
        for (int i = 0; i < funcColors.length; i++) {
            // scratch marks domain points already placed in a class, so each class is built once.
            if (scratch.hasElement(i)) {
                continue;
            }
            domains[c1] = new SetValue(st, scope);			    // make sure the fields are non-null
            domains[c1].addElement(i);						    // add this domain value
            scratch.addElement(i);
            for (int i2 = i+1; i2 < funcColors.length; i2++) {
                if (funcColors[i] == funcColors[i2]) {
                    domains[c1].addElement(i2);    			    // add all with the same color
                    scratch.addElement(i2);
                }
            }
            ranges[c1] = new SetValue(st, scope);			    // make sure the fields are non-null
            // rangColors is read over funcColors.length entries, so it must be at least that long.
            // With rangColors {1,0,0}, class 0 gets range {1,2} and class 1 gets {0}.
            for (int j = 0; j < funcColors.length; j++) {	    // select all range values with the generator's domain color
                if (funcColors[i] == rangColors[j]) {
                    ranges[c1].addElement(j);
                }
            }
            // A bijection inside a class needs equal counts; a single mismatch makes the whole
            // mapping impossible.
            if (domains[c1].card() != ranges[c1].card()) {
                noMaps = true;                                  // indicate this variable is impossible to satisfy
            }
            rangesUsed[c1] = new SetValue(st, scope);           // make sure the fields are non-null
            domainsUsed[c1] = new SetValue(st, scope);          // make sure the fields are non-null
            vals[c1] = new FunctionValue(rt, scope);			// values to be used by things
	        // Slot 0's partial union is its own value, so it never needs rebuilding.
	        unions[c1] = vals[c1];								// initialize the parts 
	        gens[c1] = new FuncBijExhGenerator(vals[c1], var, var.getType(), scope);
                                                                // create the generator for this section
            empty[c1] = false;									// there may be no values here
            gens[c1].setDomain(domains[c1]);					// get the domain points
            gens[c1].setRange(ranges[c1]);						// get the range points
            domainsUsed[c1].init(domains[c1]);                  // in case the domain isnt changed, we need it initialized
            rangesUsed[c1].init(ranges[c1]);                    // in case the range isnt changed, we need it initialized
            c1++;
        }
        // The last partial union is the caller's value, so the complete function appears there.
        setValue(val);										    // make the final result the main value
        reset();
    }

    public void setColoring(Coloring c) {
        return;
    }
	// announces the beginning of the enumeration
	// in this case, requires that the child generators each be reset
	public void reset() {
        // With no possible mapping the children are left untouched and first is not set.
        if (noMaps)
            return;
		first = true;
		for (int i = 0; i < numColors; i++) {
			gens[i].reset();
		}
	}

	// announces the termination of the enumeration
	// in this case, requires that each of the child
	// generators be terminated.
	public void terminate() {
        if (noMaps)
            return;
		first = false;
		for (int i = 0; i < numColors; i++) {
			gens[i].terminate();
		}
	}
	// indicates whether this generator has more elements
	// to enumerate. 
	public boolean hasMoreElements() {
        if (noMaps)
            return false;
        else if (allEmpty && !first) {      // empty domain and ranges yield a single value
                return false;
        }

		for (int i = 0; i < numColors; i++) {
			if (gens[i].hasMoreElements()) {
				return true;
			}
		}
		return false;
	}

	// returns the next value to be generated
	// deals with the permutation of the function
	// colors.
	// The next index to advance is the highest index
	// that still has more values; the index after an
	// advanced one is reset.
	public FunctionValue nextFunction() throws NoSuchElementException {
        if (noMaps)                         // noMaps is set only when impossible to generate from current domain/range
            throw new NoSuchElementException();
		if (allEmpty) {
            if (!first) {
                throw new NoSuchElementException();
            }
            else {
                first = false;
                unions[numColors-1].init();
                return unions[numColors-1];
            }
        }
		// special check to produce the initial enumeration
		if (first) {
			for (int cnt = 0; cnt < numColors; cnt++) {
				if (!gens[cnt].hasMoreElements()) {
					// no more values, so we are done
					terminate();
					throw new NoSuchElementException();
				} else {
					gens[cnt].nextFunction();
					// we don't want to overwrite the one at zero
					if (cnt > 0) {
						// OK, because all are within the color ranges that we are splitting on
						try {
							// Union of this class's value with the partial union so far, stored
							// into unions[cnt].
							vals[cnt].union(unions[cnt-1], unions[cnt]);
						} catch (ValueError ve) {}
					}
				}
			}
			first = false;
			return unions[numColors-1];
		}
		// the next index to advance one is the one with the largest index
		// that still has more values
		for (int cnt = numColors-1; cnt < numColors; cnt++) {
			if (!gens[cnt].hasMoreElements()) {
				// do not advance this one, but continue to the next
				// low one
				if (cnt == 0) { // no more values
					throw new NoSuchElementException();
				} else {
					cnt -= 2;
					continue;
				}
			}
			// advance this one naturally - there is more to do
			gens[cnt].nextFunction();
			// we don't want to overwrite the one at 0
			if (cnt > 0) {
				// rebuild the partial union up to this part
				try {
					unions[cnt-1].union(vals[cnt], unions[cnt]);
				} catch (ValueError ve) {}
			}
			// reset the next one
			if (cnt+1 < numColors) {
				gens[cnt+1].reset();
			}
		}
		return unions[numColors-1];
	}


	
	// reset to the value provided
	public void setValue(FunctionValue val) {
		unions[numColors-1] = val;
		// A single class is never joined to another, so its generator writes the value itself.
		if (numColors == 1)
			gens[0].setValue(val);
		return;
	}
	// reset the generator by setting the domain value
	//     for each generator, this is the domain values to use.
	public void setDomain(SetValue dom) {
        allEmpty = true;        // reset
        noMaps = false;
        // domainsUsed[i] becomes dom restricted to class i and is checked against the current
        // rangesUsed[i]. After both setDomain and setRange, the flags therefore reflect both
        // sides. Example: class domain {0,2} with dom {0} gives {0}; against a range of {1,2} this
        // sets noMaps.
        for (int i=0; i < numColors; i++) {        // need to intersect each consruction domain with the current domain
            dom.intersect(domains[i], domainsUsed[i]);
            gens[i].setDomain(domainsUsed[i]);
            if (domainsUsed[i].card() == 0 && rangesUsed[i].card() == 0)
                empty[i] = true;
            else if (rangesUsed[i].card() != domainsUsed[i].card()) {
                noMaps = true;						// no functions possible
            } else  {
                empty[i] = false;
                allEmpty = false;
            }
	    }
        domSet.init(dom);
	} 
	// reset the generator by setting the range value
	//     for each generator, this is the range values to use.
	public void setRange(SetValue ran) {
        allEmpty = true;        // reset
        noMaps = false;
        // Mirror of setDomain for the range side, checked against the current domainsUsed.
        for (int i=0; i < numColors; i++) {        // need to intersect each construction range with the current range
            ran.intersect(ranges[i], rangesUsed[i]);
            gens[i].setRange(rangesUsed[i]);
            if (domainsUsed[i].card() == 0 && rangesUsed[i].card() == 0)
                empty[i] = true;
            else if (rangesUsed[i].card() != domainsUsed[i].card()) {
                noMaps = true;						// no functions possible
            } else  {
                empty[i] = false;
                allEmpty = false;
            }
	    }
        ranSet.init(ran);
    }

	// return an indication of how much of the generation
	// has been completed.  A number between 0 and 1
	public double pctCompleted() {
		return (double)0;
	}

	public long totalValues() {
		return 0;
	}
	public long totalGenValues() {
		return 0;
	}
	public long valuesGend() {
		return 0;
	}
	
	public Type typeGenerated() {
		return rt;
	}

}
