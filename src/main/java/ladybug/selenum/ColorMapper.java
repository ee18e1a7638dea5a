package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/**
 * class ColorMapper is a FunctionGenerator of the bijections of a type onto
 * itself that map every element to an element of the same color, i.e. the
 * color-preserving permutations. After setDomain and setRange it generates
 * the color-preserving bijections from the domain onto the range, and none
 * when some color has a different number of elements on the two sides.
 * The colors are the same on both sides, so the work is done by a
 * DegreeMapper with the colors given for the domain and the range.
 */
class ColorMapper implements FunctionGenerator {
	private DegreeMapper mapper;

	/*
	 * colors gives the color of each element of the type; equal colors are
	 * contiguous, and numColors counts the runs of equal colors.
	 */
	ColorMapper(FunctionValue map, Variable v, Scope scope, int colors[],
				int numColors) {
		// DegreeMapper needs one slot per distinct color.
		int distinct = 0;
		for (int i = 0; i < colors.length; i++) {
			int j;
			for (j = 0; j < i; j++) {
				if (colors[j] == colors[i]) {
					break;
				}
			}
			if (j == i) {
				distinct++;
			}
		}
		mapper = new DegreeMapper(map, v, scope, colors, colors, distinct);
	}

	public void setColoring(Coloring c) {
		return;
	}

	public void reset() {
		mapper.reset();
	}

	public void terminate() {
		mapper.terminate();
	}

	public boolean hasMoreElements() {
		return mapper.hasMoreElements();
	}

	public FunctionValue nextFunction() throws NoSuchElementException {
		return mapper.nextFunction();
	}

	public void setValue(FunctionValue val) {
		mapper.setValue(val);
	}

	public void setDomain(SetValue dom) {
		mapper.setDomain(dom);
	}

	public void setRange(SetValue ran) {
		mapper.setRange(ran);
	}

	public double pctCompleted() {
		return mapper.pctCompleted();
	}

	public long totalValues() {
		return mapper.totalValues();
	}

	public long totalGenValues() {
		return mapper.totalGenValues();
	}

	public long valuesGend() {
		return mapper.valuesGend();
	}

	public Type typeGenerated() {
		return mapper.typeGenerated();
	}
} // ColorMapper
