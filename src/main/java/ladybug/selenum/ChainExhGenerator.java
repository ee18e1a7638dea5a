package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.ChainType;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * Exhaustive generator for chains over the elements of one type. A chain
 * is a sequence x1 ... xk of distinct elements, held as the function that
 * maps each x(j) to x(j+1) and the tail xk to itself; k = 0 gives the empty
 * function. All sequences of every length are generated, depth first: the
 * empty chain, then each chain is followed by its extensions before the
 * next chain of its length. A subclass may walk other chains, through
 * first, advance and count.
 **/
public class ChainExhGenerator extends Generator implements FunctionGenerator {
	private FunctionValue	result;		// the value written into
	private ScalarType		etype;		// the type of the elements
	private SetValue		domSet;		// the elements allowed by setDomain
	private SetValue		ranSet;		// the elements allowed by setRange
	private SetValue		allowed;	// the elements that may appear in a chain
	private int[]			elems;		// the allowed elements, in increasing order
	protected int			numElems;	// number of allowed elements
	protected int[]			seq;		// the current chain, as positions in elems
	private boolean[]		used;		// positions in elems used by the current chain
	protected int			len;		// the length of the current chain
	private long			nextIndex;	// index of next value to be gend
	private long			maxIndex;	// # of values that will be gend

	public ChainExhGenerator(FunctionValue val, Variable var, Type type, Scope sc) {
		this(val, var, type, sc, false);
	}

	/**
	 * total tells whether the generated chains run through all the allowed
	 * elements, for the type generated.
	 **/
	ChainExhGenerator(FunctionValue val, Variable var, Type type, Scope sc, boolean total) {
		super(var, type);

		result = val;
		// isChain and head/tail need the chain support of the value
		result.supportChain();
		RelationType rt = (RelationType)type;
		etype = rt.domain();

		int size = (int)etype.numValues(sc);
		SetType st = new SetType(etype);
		domSet = new SetValue(st, size);
		domSet.fullSet();
		ranSet = new SetValue(st, size);
		ranSet.fullSet();
		allowed = new SetValue(st, size);
		elems = new int[size];
		seq = new int[size];
		used = new boolean[size];
		computeElems();

		setTypeGenerated(new ChainType(etype, total));

		// Starts exhausted: hasMoreElements() stays false until reset() is called.
		terminate();
	}

	public void reset() {
		nextIndex = 0;
		first();
	}

	public void terminate() {
		nextIndex = maxIndex;
	}

	public boolean hasMoreElements() {
		return (nextIndex < maxIndex);
	}

	public Value nextValue() throws NoSuchElementException {
		return nextFunction();
	}

	public FunctionValue nextFunction() throws NoSuchElementException {
		if (nextIndex >= maxIndex) {
			throw new NoSuchElementException();
		}
		// The first value is the first chain; each later one is the chain advance moves to.
		if (nextIndex > 0) {
			advance();
		}
		nextIndex++;

		buildChain(result, elems, seq, len);

		if (_coloring != null) {
			_coloring.updateColoring(result);
		}
		return result;
	}

	public void setValue(FunctionValue v) {
		result = v;
		result.supportChain();
	}

	/**
	 * restricts the elements of the chains to those of dom.
	 **/
	public void setDomain(SetValue dom) {
		if (_coloring != null) {
			_coloring.getPrevColoring().resetDomain(dom);
		}
		domSet = dom;
		computeElems();
	}

	/**
	 * restricts the elements of the chains to those of ran as well.
	 **/
	public void setRange(SetValue ran) {
		if (_coloring != null) {
			_coloring.resetDomain(ran);
		}
		ranSet = ran;
		computeElems();
	}

	//------------------------------------------------------------------
	// code below reports information on the progress of generation

	public double pctCompleted() {
		if (maxIndex == 0) {
			return 1;
		} else {
			return (double)nextIndex / (double)maxIndex;
		}
	}

	public long totalValues() {
		return maxIndex;
	}

	public long totalGenValues() {
		if (maxIndex == 0) {
			return 1;
		} else {
			return maxIndex;
		}
	}

	public long valuesGend() {
		return nextIndex;
	}

	//------------------------------------------------------------------

	/**
	 * Makes the first chain, the empty one, the current chain.
	 */
	void first() {
		len = 0;
		for (int i = 0; i < numElems; i++) {
			used[i] = false;
		}
	}

	/**
	 * Moves to the next chain: the first extension of the current chain if
	 * it is not full, otherwise the next sibling of the nearest position
	 * that has one.
	 */
	void advance() {
		if (len < numElems) {
			int p = 0;
			while (used[p]) {
				p++;
			}
			seq[len++] = p;
			used[p] = true;
			return;
		}
		while (len > 0) {
			int p = seq[--len];
			used[p] = false;
			for (int q = p + 1; q < numElems; q++) {
				if (!used[q]) {
					seq[len++] = q;
					used[q] = true;
					return;
				}
			}
		}
		throw new NoSuchElementException();
	}

	private void computeElems() {
		domSet.intersect(ranSet, allowed);
		numElems = 0;
		for (int i = 0; i <= allowed.maxElem(); i++) {
			if (allowed.hasElement(i)) {
				elems[numElems++] = i;
			}
		}
		maxIndex = count(numElems);
		reset();
		terminate();
	}

	/**
	 * The number of chains over n allowed elements: the sum over k of
	 * n!/(n-k)!, the number of sequences of distinct elements.
	 */
	long count(int n) {
		long term = 1;
		long sum = 1;
		for (int k = 1; k <= n; k++) {
			term *= n - k + 1;
			sum += term;
		}
		return sum;
	}

	/**
	 * Writes the chain elems[seq[0]] ... elems[seq[len-1]] into v and marks
	 * its head and tail (-1 for the empty chain).
	 */
	static void buildChain(FunctionValue v, int[] elems, int[] seq, int len) {
		v.init();
		if (len == 0) {
			v.markHead(-1);
			v.markTail(-1);
			return;
		}
		for (int j = 0; j + 1 < len; j++) {
			v.addMapping(elems[seq[j]], elems[seq[j+1]]);
		}
		int tail = elems[seq[len-1]];
		v.addMapping(tail, tail);
		v.markHead(elems[seq[0]]);
		v.markTail(tail);
	}
}
