/*
 * Checks isomorph-free generators against exhaustive ones for functions, relations, sets and
 * chains over the given types A and B. main reads the type, bounds, coloring policy and options
 * into static fields. For each coloring string it then calls a testGenerator overload. That
 * overload first gathers one representative per isomorphism class from the isomorph-free
 * generator, reporting any two generated values that turn out isomorphic. Unless checks are off,
 * it then looks up every exhaustively generated value among those representatives and reports
 * values with no isomorphic match. Isomorphism is decided by brute-force search in the
 * areIsomorphs overloads, which enumerate bijections from findBijGen; all of these share static
 * scratch sets, flags, the output stream and running totals, so main must build the scratch sets
 * before any test runs.
 */
package ladybug.selenum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.FunctionValue;
import ladybug.engine.LadyBug;
import ladybug.engine.RelationValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.GivenType;
import ladybug.parse.ParseError;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.Tree;
import ladybug.parse.TypeList;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.AtomicPolicy;
import ladybug.selenum.isomorph.ColorPolicy;
import ladybug.selenum.isomorph.Coloring;
import ladybug.selenum.isomorph.GlobalAtomicPolicy;
import ladybug.selenum.isomorph.StructuralPolicy;

/**
 * Test program for isomorphism detectors.
 */
public class IsoTester {

	/**
	 * Searches for bijections that turn fv1 into fv2 under the given coloring, returning true at
	 * the first composition equal to fv2. Range and domain cardinalities are compared first as
	 * cheap rejections; this fills the static scratch sets ran1, ran2, dom1 and dom2, so they must
	 * already exist. When domain and range share one type, each candidate leftMap is paired with
	 * its own transpose as rightMap. Otherwise leftMap is restricted to dom2 onto dom1, and every
	 * rightMap from ran1 to ran2 is tried for each surviving leftMap.
	 */
	public static boolean areIsomorphs(FunctionValue fv1, FunctionValue fv2,
								Scope scope, Coloring coloring) {
		RelationType rt = (RelationType)fv1.getType();
		fv2.range(ran2);
		fv1.range(ran1);
		if (ran1.card() != ran2.card()) return false;
		fv2.domain(dom2);
		fv1.domain(dom1);
		if (dom1.card() != dom2.card()) return false;
		if (showMappings) {
			outFile.println("Testing isomorphism of");
			outFile.println(fv1.toString());
			outFile.println(fv2.toString());
		}
		// Right map is an isomorphism from range(fv1) to range(fv2)
		// Left map is an inverse isomorphism from domain(fv2) to domain(fv1)
		// fv2 = rightMap o fv1 o leftMap
		// Thus, fv1 o leftMap o rightMap = fv2
		FunctionGenerator genLeft = findBijGen(scope, rt.domain(), coloring);
		FunctionGenerator genRight = null;
		FunctionValue rightMap = null;
		FunctionValue scr1 = new FunctionValue(rt, scope);
		FunctionValue scr2 = new FunctionValue(rt, scope);
		boolean sameTypes = false;
		// Type objects are compared by reference, so A->A takes this branch because main passes
		// the same GivenType for domain and range.
		if (rt.domain() == rt.range()) {
			sameTypes = true;
			// Only a holder here; transpose refills it for each leftMap.
			rightMap = new FunctionValue(rt, scope);
		} else {
			genLeft.setDomain(dom2);
			genLeft.setRange(dom1);
			genRight = findBijGen(scope, rt.range(), coloring);
			genRight.setDomain(ran1);
			genRight.setRange(ran2);
		}
		genLeft.reset();
		if (sameTypes) {
			while (genLeft.hasMoreElements()) {
				FunctionValue leftMap = genLeft.nextFunction();
				if (showMappings) {
					outFile.println("Mapping lhs: "+leftMap.toString());
				}
				leftMap.compose(fv1, scr1);
				// scr1's domain overwrites dom1, and a leftMap goes further only when that domain
				// equals fv2's domain in dom2, pruning maps before the right-hand step.
				scr1.domain(dom1);
				if (dom1.equals(dom2)) {
					try {
						// A ValueError from transpose skips just this leftMap, and the search goes
						// on with the next one.
						leftMap.transpose(rightMap);
					} catch (ValueError e) {
						continue;
					}
					if (showMappings) {
						outFile.println("Mapping rhs: "+rightMap.toString());
					}
					scr1.compose(rightMap, scr2);
					if (scr2.equals(fv2)) {
						return true;
					}
				}
			}
		} else {
			while (genLeft.hasMoreElements()) {
				FunctionValue leftMap = genLeft.nextFunction();
				if (showMappings) {
					outFile.println("Mapping lhs: "+leftMap.toString());
				}
				leftMap.compose(fv1, scr1);
				scr1.domain(dom1);
				if (dom1.equals(dom2)) {
					// genRight restarts for every surviving leftMap, so the cost can reach the
					// number of left bijections times the number of right bijections.
					genRight.reset();
					while (genRight.hasMoreElements()) {
						rightMap = genRight.nextFunction();
						if (showMappings) {
							outFile.println("Mapping rhs: "+rightMap.toString());
						}
						scr1.compose(rightMap, scr2);
						if (scr2.equals(fv2)) {
							return true;
						}
					}
				}
			}
		}
		// Reached only when no tried pair of maps produced fv2.
		return false;
	}
	
	/**
	 * Same search as the function overload, preceded by a degree test. Domain elements are grouped
	 * by ddegree into dsets and range elements by rdegree into rsets, and the pair is rejected
	 * unless each class has the same size on both sides. The classes then refine the coloring
	 * inside findBijGen, and a null generator from it also means the pair is reported as not
	 * isomorphic.
	 */
	public static boolean areIsomorphs(RelationValue fv1, RelationValue fv2,
								Scope scope, Coloring coloring) {
		RelationType rt = (RelationType)fv1.getType();
		fv2.range(ran2);
		fv1.range(ran1);
		if (ran1.card() != ran2.card()) return false;
		fv2.domain(dom2);
		fv1.domain(dom1);
		if (dom1.card() != dom2.card()) return false;
		{	int degree;
			// Only the slots compared below are cleared: dsets up to ran1.card() and rsets up to
			// dom1.card().
			for (int i=1 ; i<=dom1.card() ; i++) {
				rsets1[i-1].init();
				rsets2[i-1].init();
			}
			for (int i=1 ; i<=ran1.card() ; i++) {
				dsets1[i-1].init();
				dsets2[i-1].init();
			}
			// Each element index below maxBound joins the set at slot degree-1 for its degree, and
			// degree 0 joins none; the arrays have maxBound slots, as main sized them.
			for (int i=0 ; i<maxBound ; i++) {
				degree = fv1.ddegree(i);
				if (degree > 0) dsets1[degree-1].addElement(i);
				degree = fv2.ddegree(i);
				if (degree > 0) dsets2[degree-1].addElement(i);
				degree = fv1.rdegree(i);
				if (degree > 0) rsets1[degree-1].addElement(i);
				degree = fv2.rdegree(i);
				if (degree > 0) rsets2[degree-1].addElement(i);
			}
			// Example: if fv1 has one domain element of ddegree 1 and one of ddegree 2 while fv2
			// has two of ddegree 2, then dsets1[0].card() is 1 against 0 and the test fails before
			// any map is built.
			for (int i=0 ; i<ran1.card() ; i++) {
				if (dsets1[i].card() != dsets2[i].card()) return false;
			}
			for (int i=0 ; i<dom1.card() ; i++) {
				if (rsets1[i].card() != rsets2[i].card()) return false;
			}
		}
		if (showMappings) {
			outFile.println("Testing isomorphism of");
			outFile.println(fv1.toString());
			outFile.println(fv2.toString());
		}
		// Right map is an isomorphism from range(fv1) to range(fv2)
		// Left map is an inverse isomorphism from domain(fv2) to domain(fv1)
		// fv2 = rightMap o fv1 o leftMap
		// Thus, fv1 o leftMap o rightMap = fv2
		FunctionGenerator genLeft = findBijGen(scope, rt.domain(), coloring, dsets2, dsets1, ran1.card());
		// A null result means the two degree-refined colorings have different numbers of colors.
		if (genLeft == null) return false;
		FunctionGenerator genRight = null;
		FunctionValue rightMap = null;
		RelationValue scr1 = new RelationValue(rt, scope);
		RelationValue scr2 = new RelationValue(rt, scope);
		boolean sameTypes = false;
		if (rt.domain() == rt.range()) {
			sameTypes = true;
			rightMap = new FunctionValue(rt, scope);
		} else {
			genLeft.setDomain(dom2);
			genLeft.setRange(dom1);
			// The order rsets1, rsets2 matches genRight's direction from ran1 to ran2, with
			// dom1.card() bounding the rdegree classes.
			genRight = findBijGen(scope, rt.range(), coloring, rsets1, rsets2, dom1.card());
			if (genRight == null) return false;
			genRight.setDomain(ran1);
			genRight.setRange(ran2);
		}
		genLeft.reset();
		if (sameTypes) {
			while (genLeft.hasMoreElements()) {
				FunctionValue leftMap = genLeft.nextFunction();
				if (showMappings) {
					outFile.println("Mapping lhs: "+leftMap.toString());
				}
				leftMap.compose(fv1, scr1);
				scr1.domain(dom1);
				if (dom1.equals(dom2)) {
					try {
						leftMap.transpose(rightMap);
					} catch (ValueError e) {
						continue;
					}
					if (showMappings) {
						outFile.println("Mapping rhs: "+rightMap.toString());
					}
					scr1.compose(rightMap, scr2);
					if (showMappings) {
						outFile.println("Yields "+scr2.toString());
					}
					if (scr2.equals(fv2)) {
						return true;
					}
				}
			}
		} else {
			while (genLeft.hasMoreElements()) {
				FunctionValue leftMap = genLeft.nextFunction();
				if (showMappings) {
					outFile.println("Mapping lhs: "+leftMap.toString());
				}
				leftMap.compose(fv1, scr1);
				scr1.domain(dom1);
				if (dom1.equals(dom2)) {
					genRight.reset();
					while (genRight.hasMoreElements()) {
						rightMap = genRight.nextFunction();
						if (showMappings) {
							outFile.println("Mapping rhs: "+rightMap.toString());
						}
						scr1.compose(rightMap, scr2);
						if (scr2.equals(fv2)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sets of equal size count as isomorphic when some bijection of the element type, built by
	 * findBijGen from the coloring, carries sv1 onto sv2 through image. Unlike the other
	 * overloads, it uses none of the static scratch sets.
	 */
	public static boolean areIsomorphs(SetValue sv1, SetValue sv2,
								Scope scope, Coloring coloring) {
		SetType st = (SetType)sv1.getType();
		if (sv1.card() != sv2.card()) return false;
		if (showMappings) {
			outFile.println("Testing isomorphism of");
			outFile.println(sv1.toString());
			outFile.println(sv2.toString());
		}
		FunctionGenerator genMap = findBijGen(scope, st.elemType(), coloring);
		genMap.reset();
		FunctionValue map;
		SetValue scr1 = new SetValue(st, scope);
		while (genMap.hasMoreElements()) {
			map = genMap.nextFunction();
			if (showMappings) {
				outFile.println("Mapping with "+map.toString());
			}
			// scr1 receives the image of sv1 under map, and the whole image is compared with sv2.
			map.image(sv1, scr1);
			if (scr1.equals(sv2)) {
				return true;
			}
		}
		return false;
	}
	
	/* Handle parameters
	 * 
	 * arg1: name of type to generate (e.g. A->B, A->A, A=A, A=B, setA, chainA)
	 * args starting with #: bound for that type (e.g. #A4, #B4, #A31, #B12)
	 * args: out and then name for output file
	 * args: color, then A or B, then the coloring string for that type
	 * args: noChecks says not to run exhaustive generator to check that
	 *   isomorph-free gen did the right thing
	 * args: total says print statistics about efficiency: number of colors, number of
	 *   values, efficiency
	 * args: atom uses atomic coloring, str uses structural coloring, global uses
	 *   global atomic coloring
	 * args: showMaps says show sample maps as they are tested
	 * args: showIso says show isomorph-free values as they are generated
	 * args: noCountDups says skip counting of duplicates
	 */
	public static void main(String[] args) {
		try {
			// Set up environment
			TypeList tl = new TypeList();
			GivenType typeA = new GivenType("A");
			typeA.setPrefix("a");
			tl.addType(typeA);
			GivenType typeB = new GivenType("B");
			typeB.setPrefix("b");
			tl.addType(typeB);
			LadyBug.init();
			Scope scope = new Scope(tl);
			Variable variable;
			// Get parameters and set up defaults
			maxBound = 3;
			variable = new Variable("x", null, null, SourceLoc.noLoc);
			boolean doFuncs = false;
			boolean doSets  = false;
			boolean doRels  = false;
			boolean doChains= false;
			boolean sameTypes = false;
			boolean totals = false;
			boolean checkAll = true;
			showIsoFree = false;
			showMappings = false;
			countDups = true;
			GivenType t;
			Coloring baseColoring;
			Value isoValue;
			Value baseValue;
			// First set bounds
			for (int i=1 ; i<args.length ; i++) {
				if (args[i].substring(0,1).equals("#")) {
					String tname = args[i].substring(1,2);
					if (tname.equals("A")) {
						t = typeA;
					} else {
						t = typeB;
					}
					int value = Integer.valueOf(args[i].substring(2)).intValue();
					if (value > maxBound) {
						maxBound = value;
					}
					scope.setBound(t, value);
				}
			}
			// Set up default coloring policy
			ColorPolicy policy = null;
			// The first of atom, str or global decides the policy and later ones are ignored; with
			// none, the structural policy is used.
			for (int i=1 ; i<args.length ; i++) {
				if (args[i].equals("atom")) {
					policy = new AtomicPolicy(scope);
					break;
				}
				if (args[i].equals("str")) {
					policy = new StructuralPolicy(scope);
					break;
				}
				if (args[i].equals("global")) {
					policy = new GlobalAtomicPolicy(scope);
					break;
				}
			}
			if (policy == null) {
				policy = new StructuralPolicy(scope);
			}
			// Now set up desired type
			if (args.length == 0) { // Default
				RelationType rt = new RelationType(typeA, typeB, 
													true, false, false, false, false);
				// For two types, the coloring of A's universe is extended with B's, so one
				// Coloring covers both; setColoring later finds the part for each type.
				baseColoring = policy.createColoring(typeA.universe(scope)).extend(typeB.universe(scope));
				variable.setType(rt);
				isoValue = new FunctionValue(rt, scope);
				baseValue = new FunctionValue(rt, scope);
				doFuncs = true;
			} else if (args[0].equals("A->B") || args[0].equals("A-B")) {
				RelationType rt = new RelationType(typeA, typeB, 
													true, false, false, false, false);
				baseColoring = policy.createColoring(typeA.universe(scope)).extend(typeB.universe(scope));
				variable.setType(rt);
				isoValue = new FunctionValue(rt, scope);
				baseValue = new FunctionValue(rt, scope);
				doFuncs = true;
			} else if (args[0].equals("A->A") || args[0].equals("A-A")) {
				RelationType rt = new RelationType(typeA, typeA, 
													true, false, false, false, false);
				baseColoring = policy.createColoring(typeA.universe(scope));
				variable.setType(rt);
				baseValue = new FunctionValue(rt, scope);
				isoValue = new FunctionValue(rt, scope);
				sameTypes = true;
				doFuncs = true;
			} else if (args[0].equals("A<->B") || args[0].equals("A=B")) {
				RelationType rt = new RelationType(typeA, typeB, 
													false, false, false, false, false);
				baseColoring = policy.createColoring(typeA.universe(scope)).extend(typeB.universe(scope));
				variable.setType(rt);
				isoValue = new RelationValue(rt, scope);
				baseValue = new RelationValue(rt, scope);
				doRels = true;
			} else if (args[0].equals("A<->A") || args[0].equals("A=A")) {
				RelationType rt = new RelationType(typeA, typeA, 
													false, false, false, false, false);
				baseColoring = policy.createColoring(typeA.universe(scope));
				variable.setType(rt);
				baseValue = new RelationValue(rt, scope);
				isoValue = new RelationValue(rt, scope);
				sameTypes = true;
				doRels = true;
			} else if (args[0].equals("setA")) {
				SetType st = new SetType(typeA);
				baseColoring = policy.createColoring(st.elemType().universe(scope));
				variable.setType(st);
				baseValue = new SetValue(st, scope);
				isoValue = new SetValue(st, scope);
				doSets = true;
			} else if (args[0].equals("chainA")) {
				RelationType rt = new RelationType(typeA, typeA, 
													true, false, false, false, false);
				baseColoring = policy.createColoring(typeA.universe(scope));
				variable.setType(rt);
				baseValue = new FunctionValue(rt, scope);
				((FunctionValue)baseValue).markChain();
				isoValue = new FunctionValue(rt, scope);
				((FunctionValue)isoValue).markChain();
				sameTypes = true;
				doChains = true;
			} else {
				System.out.println("Unsupported type: "+args[0]);
				return;
			}
			// Set up out file and colors
			String colorA = null;
			String colorB = null;
			// The options are scanned again in order, and out and color consume the arguments
			// after them, so those words are never read as options. After color, any word other
			// than A selects B's coloring string. Unknown words are printed and the run continues.
			for (int i=1 ; i<args.length ; i++) {
				if (args[i].equals("out")) {
					i++;
					outFile = new PrintStream(
								new FileOutputStream(
									new File(args[i])
								)
							  );
				} else if (args[i].equals("noChecks")) {
					checkAll = false;
				} else if (args[i].equals("total")) {
					totals = true;
				} else if (args[i].equals("showMaps")) {
					showMappings = true;
				} else if (args[i].equals("showIso")) {
					showIsoFree = true;
				} else if (args[i].equals("noCountDups")) {
					countDups = false;
				} else if (args[i].substring(0,1).equals("#")) {
					// Already processed
				} else if (args[i].equals("atom")) {
					// Already processed
				} else  if (args[i].equals("str")) {
					// Already processed
				} else if (args[i].equals("global")) {
					// Already processed
				} else if (args[i].equals("color")) {
					i++;
					if (args[i].equals("A")) {
						i++;
						colorA = args[i];
					} else {
						i++;
						colorB = args[i];
					}
				} else {
					System.out.println("Unsupported option: "+args[i]);
				}
			}
			// Set up temp sets for isomorph/basic tests
			{	SetType dtype = new SetType(typeA);
				SetType rtype;
				if (sameTypes) {
					rtype = new SetType(typeA);
				} else {
					rtype = new SetType(typeB);
				}
				dom1 = new SetValue(dtype, scope);
				dom2 = new SetValue(dtype, scope);
				ran1 = new SetValue(rtype, scope);
				ran2 = new SetValue(rtype, scope);
				// Degree-class arrays get maxBound slots, one per possible degree from 1 up to the
				// largest bound.
				dsets1 = new SetValue[maxBound];
				rsets1 = new SetValue[maxBound];
				dsets2 = new SetValue[maxBound];
				rsets2 = new SetValue[maxBound];
				for (int i=0 ; i<maxBound ; i++) {
					dsets1[i] = new SetValue(dtype, scope);
					dsets2[i] = new SetValue(dtype, scope);
					rsets1[i] = new SetValue(rtype, scope);
					rsets2[i] = new SetValue(rtype, scope);
				}
			}
			// Now start the real work
			outFile.println("Testing "+(doFuncs ? "functions" :
										doSets ? "sets" : 
										doRels ? "rels" : doChains ? "chains" : "??"));
			outFile.println("For "+scope.toString());
			totalValues = 0;
			totalIsos = 0;
			totalMissing = 0;
			totalColors = 0;
			// setColoring recolors this same baseColoring object, already handed to the
			// isomorph-free generator, in place before each testGenerator call.
			if (doFuncs) {
				FunctionGenerator isoGen = new FuncIsoGenerator(
														(FunctionValue)isoValue,
														variable, variable.getType(),
														scope, baseColoring);
				FunctionGenerator baseGen = new FuncExhGenerator(
														(FunctionValue)baseValue, 
														variable, variable.getType(),
														scope);
				if (sameTypes) {
					String[] colors;
					// Without a color option, every coloring string for A's current bound is
					// tried; for example, bound 3 gives 000, 001, 011 and 012.
					if (colorA == null) {
						colors = allColorings(typeA, scope);
					} else {
						colors = new String[1];
						colors[0] = colorA;
					}
					for (int i=0 ; i<colors.length ; i++) {
						totalColors++;
						setColoring(baseColoring, typeA, scope, colors[i]);
						System.err.println("Checking "+
								baseColoring.dumpColors());
						outFile.println("with "+baseColoring.dumpColors());
						testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
						outFile.println();
					}
				} else {
					String[] colorsA;
					if (colorA == null) {
						colorsA = allColorings(typeA, scope);
					} else {
						colorsA = new String[1];
						colorsA[0] = colorA;
					}
					String[] colorsB;
					if (colorB == null) {
						colorsB = allColorings(typeB, scope);
					} else {
						colorsB = new String[1];
						colorsB[0] = colorB;
					}
					// Every A coloring is paired with every B coloring; with bounds 3 and 2 that
					// is 4 times 2 = 8 test passes.
					for (int i=0 ; i<colorsA.length ; i++) {
						for (int j=0 ; j<colorsB.length ; j++) {
							totalColors++;
							setColoring(baseColoring, typeA, scope, colorsA[i]);
							setColoring(baseColoring, typeB, scope, colorsB[j]);
							System.err.println("Checking "+
									baseColoring.dumpColors());
							outFile.println("with "+baseColoring.dumpAllColors());
							testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
							outFile.println();
						}
					}
				}
			} else if (doRels) {
				RelationGenerator isoGen = new RelIsoGenerator(
														(RelationValue)isoValue, 
														variable, variable.getType(),
														scope, baseColoring);
				RelationGenerator baseGen = new RelExhGenerator(
														(RelationValue)baseValue, 
														variable, variable.getType(),
														scope);
				if (sameTypes) {
					String[] colors;
					if (colorA == null) {
						colors = allColorings(typeA, scope);
					} else {
						colors = new String[1];
						colors[0] = colorA;
					}
					for (int i=0 ; i<colors.length ; i++) {
						totalColors++;
						setColoring(baseColoring, typeA, scope, colors[i]);
						System.err.println("Checking "+
								baseColoring.dumpColors());
						outFile.println("with "+baseColoring.dumpColors());
						testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
						outFile.println();
					}
				} else {
					String[] colorsA;
					if (colorA == null) {
						colorsA = allColorings(typeA, scope);
					} else {
						colorsA = new String[1];
						colorsA[0] = colorA;
					}
					String[] colorsB;
					if (colorB == null) {
						colorsB = allColorings(typeB, scope);
					} else {
						colorsB = new String[1];
						colorsB[0] = colorB;
					}
					for (int i=0 ; i<colorsA.length ; i++) {
						for (int j=0 ; j<colorsB.length ; j++) {
							totalColors++;
							setColoring(baseColoring, typeA, scope, colorsA[i]);
							setColoring(baseColoring, typeB, scope, colorsB[j]);
							System.err.println("Checking "+
									baseColoring.dumpColors());
							outFile.println("with "+baseColoring.dumpAllColors());
							testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
							outFile.println();
						}
					}
				}
			} else if (doChains) {
				FunctionGenerator isoGen = new ChainIsoGenerator(
														(FunctionValue)isoValue,
														variable, variable.getType(),
														scope, baseColoring);
				FunctionGenerator baseGen = new ChainExhGenerator(
														(FunctionValue)baseValue,
														variable, variable.getType(),
														scope);
				{	String[] colors;
					if (colorA == null) {
						colors = allColorings(typeA, scope);
					} else {
						colors = new String[1];
						colors[0] = colorA;
					}
					for (int i=0 ; i<colors.length ; i++) {
						totalColors++;
						setColoring(baseColoring, typeA, scope, colors[i]);
						System.err.println("Checking "+
								baseColoring.dumpColors());
						outFile.println("with "+baseColoring.dumpColors());
						testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
						outFile.println();
					}
				}
			} else if (doSets) {
				SetGenerator isoGen = new SetIsoGenerator(
														(SetValue)isoValue, 
														variable, variable.getType(),
														scope, baseColoring);
				SetGenerator baseGen = new SetExhGenerator(
														(SetValue)baseValue, 
														variable, variable.getType(),
														scope);
				String[] colors;
				if (colorA == null) {
					colors = allColorings(typeA, scope);
				} else {
					colors = new String[1];
					colors[0] = colorA;
				}
				for (int i=0 ; i<colors.length ; i++) {
					totalColors++;
					setColoring(baseColoring, typeA, scope, colors[i]);
					System.err.println("Checking "+
							baseColoring.dumpColors());
					outFile.println("with "+baseColoring.dumpColors());
					testGenerator(isoGen, baseGen, scope, baseColoring, checkAll);
					outFile.println();
				}
			}
			// Averages are per coloring tried. Efficiency is the share of values from the
			// isomorph-free generators that were kept; for example, 40 values with 10 kept gives
			// 0.25.
			if (totals) {
				System.out.println(String.valueOf(totalColors)+" colors generated");
				System.out.println("  "+String.valueOf(totalValues)+" values ("+String.valueOf(((double)totalValues)/totalColors)+")" );
				System.out.println("  "+String.valueOf(totalIsos)+" isofree values ("+
								String.valueOf(((double)totalIsos)/totalColors)+")");
				System.out.println("  "+String.valueOf(totalValues - totalIsos)+" dup values ("+
								String.valueOf((((double)totalValues - totalIsos))/totalColors)+")");
				System.out.println("        efficiency = "+String.valueOf(((double)totalIsos)/totalValues));
				if (checkAll) {
					System.out.println("  "+String.valueOf(totalMissing)+" missing values ("+
									String.valueOf(((double)totalMissing)/totalColors)+")");
				}
			}
			System.out.println("Finished test");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gathers representatives through isoFreeSet and adds their count to totalIsos. With checkAll,
	 * it then looks up every baseline function in the bucket for its domain and range cardinality,
	 * counting those with no isomorphic representative. A bijection keeps both cardinalities, so
	 * one bucket is enough to search.
	 */
	public static void testGenerator(FunctionGenerator isoFree, FunctionGenerator baseLine,
								Scope scope, Coloring coloring, boolean checkAll) {
		RelationType rt = (RelationType)isoFree.typeGenerated();
		SetValue dom = new SetValue(new SetType(rt.domain()), scope);
		SetValue ran = new SetValue(new SetType(rt.range()), scope);
		
		// Set up hash table so that we investigate isomorphism
		// of functions only within domain/range card classes.
		Vector[][] isoFunctions = new Vector[(int)rt.domain().numValues(scope) + 1]
											[(int)rt.range().numValues(scope) + 1];
		// Only cells with r <= d get a Vector, since a function's range is never larger than its
		// domain, and the others stay null. Example: bounds 3 and 2 give 9 buckets in a 4-by-3
		// table.
		for (int d=0 ; d<=rt.domain().numValues(scope) ; d++) {
			for (int r=0 ; r<=rt.range().numValues(scope) ; r++) {
				if (r > d) continue;
				isoFunctions[d][r] = new Vector();
			}
		}
		
		FunctionValue[] isoFreeValues =
				isoFreeSet(isoFree, scope, true, coloring, isoFunctions);
		outFile.println("Found "+String.valueOf(isoFreeValues.length)+" isomorph-free values");
		totalIsos += isoFreeValues.length;
		if (!checkAll) return;
		
		baseLine.reset();
		FunctionValue fv;
		FunctionValue fv2;
		Enumeration fe;
		int numUnmatched = 0;
		int d,r;
		while (baseLine.hasMoreElements()) {
			fv = baseLine.nextFunction();
			fv.domain(dom);
			d = dom.card();
			fv.range(ran);
			r = ran.card();
			fe = isoFunctions[d][r].elements();
			// Ends at the first isomorphic representative, or reports the function once the bucket
			// is exhausted.
			while (true) {
				// If no match found, report unmatched function
				if (!fe.hasMoreElements()) {
					outFile.println("unmatched function "+fv.toString());
					numUnmatched++;
					break;
				}
				fv2 = (FunctionValue)fe.nextElement();
				if (areIsomorphs(fv, fv2, scope, coloring)) {
					break;
				}
			}
		}
		if (numUnmatched > 0) {
			outFile.println("Found "+String.valueOf(numUnmatched)+
								" unmatched values");
			totalMissing += numUnmatched;
		}
	}
	
	/**
	 * Runs gen from the start and keeps each function that is not isomorphic to an earlier keeper
	 * in its cardinality bucket, storing a copy in the result array and in that bucket.
	 * totalGenValues() sizes the array, so it must be at least the number of keepers. Every
	 * generated value adds one to totalValues.
	 */
	private static FunctionValue[] isoFreeSet(FunctionGenerator gen, Scope scope,
								boolean reportDups, Coloring coloring, Vector[][] isoFunctions) {
		gen.reset();
		int max = (int)gen.totalGenValues();
		FunctionValue[] isoFree = new FunctionValue[max];
		int numIsoFree = 0;
		RelationType rt = (RelationType)gen.typeGenerated();
		SetValue dom = new SetValue(new SetType(rt.domain()), scope);
		SetValue ran = new SetValue(new SetType(rt.range()), scope);
		// Data for hash table:
		// isoFunctions is basically a hash table where the index is the
		// domain/range card of a function.
		int d,r;
		FunctionValue fv;
		FunctionValue fv2;
		Enumeration fe;
		int numDups=0;
		while (true) {
			if (!gen.hasMoreElements()) break;
			fv = gen.nextFunction(); totalValues++;
			fv.domain(dom);
			d = dom.card();
			fv.range(ran);
			r = ran.card();
			fe = isoFunctions[d][r].elements();
			while (true) {
				if (!fe.hasMoreElements()) {
					if (showIsoFree)
						outFile.println(fv.toString());
					fv = (FunctionValue)fv.copy();
					isoFree[numIsoFree++] = fv;
					// Inserting at the front makes the newest keeper the first one compared for
					// later values with the same cardinalities.
					isoFunctions[d][r].insertElementAt(fv, 0);
					break;
				}
				fv2 = (FunctionValue)fe.nextElement();
				if (areIsomorphs(fv, fv2, scope, coloring)) {
					if (reportDups) {
						outFile.println("Isomorphic function discovered");
						// merge prints the new function and its earlier match side by side.
						outFile.println(merge(fv.toString(), fv2.toString()));
					}
					// With countDups cleared, the duplicate is still reported above but not
					// tallied.
					if (countDups) {
						numDups++;
					}
					break;
				}
			}
		}
		if (countDups && numDups > 0) {
			outFile.println(String.valueOf(numDups)+" duplicates discovered");
		}
		// When fewer than max values are kept, the array is trimmed, so callers can use its length
		// as the count.
		if (numIsoFree == max) {
			return isoFree;
		} else {
			FunctionValue[] justFree = new FunctionValue[numIsoFree];
			for (int i=0 ; i<numIsoFree ; i++) {
				justFree[i] = isoFree[i];
			}
			return justFree;
		}
	}
	
	/**
	 * Works like the function overload, but relations are bucketed only by their number of pairs,
	 * since isomorphic relations have equal cardinality.
	 */
	public static void testGenerator(RelationGenerator isoFree, RelationGenerator baseLine,
								Scope scope, Coloring coloring, boolean checkAll) {
		RelationType rt = (RelationType)isoFree.typeGenerated();
		
		// Set up hash table so that we investigate isomorphism
		// of relations only within cardinality classes.
		Vector[] isoRels = new Vector[1 +
										(int)rt.domain().numValues(scope) *
										(int)rt.range().numValues(scope) + 1];
		for (int e=(int)rt.domain().numValues(scope) *
					   (int)rt.range().numValues(scope) ;
				 e>=0 ; e--) {
			isoRels[e] = new Vector();
		}
		
		RelationValue[] isoFreeValues =
				isoFreeSet(isoFree, scope, true, coloring, isoRels);
		outFile.println("Found "+String.valueOf(isoFreeValues.length)+" isomorph-free values");
		totalIsos += isoFreeValues.length;
		if (!checkAll) return;
		
		baseLine.reset();
		RelationValue rv;
		RelationValue rv2;
		Enumeration re;
		int numUnmatched = 0;
		int e;
		while (baseLine.hasMoreElements()) {
			rv = baseLine.nextRelation();
			e = rv.card();
			re = isoRels[e].elements();
			while (true) {
				// If no match found, report unmatched function
				if (!re.hasMoreElements()) {
					outFile.println("unmatched function "+rv.toString());
					numUnmatched++;
					break;
				}
				rv2 = (RelationValue)re.nextElement();
				if (areIsomorphs(rv, rv2, scope, coloring)) {
					break;
				}
			}
		}
		if (numUnmatched > 0) {
			outFile.println("Found "+String.valueOf(numUnmatched)+
							" unmatched values");
			totalMissing += numUnmatched;
		}
	}
	
	/**
	 * Same keep-or-report loop as the function isoFreeSet, with buckets chosen by rv.card();
	 * totalGenValues() must again be at least the number of keepers.
	 */
	private static RelationValue[] isoFreeSet(RelationGenerator gen, Scope scope,
								boolean reportDups, Coloring coloring, Vector[] isoRels) {
		gen.reset();
		int max = (int)gen.totalGenValues();
		RelationValue[] isoFree = new RelationValue[max];
		int numIsoFree = 0;
		// Data for hash table:
		// isoRels is basically a hash table where the index is the cardinality
		// of the relation.
		int e;
		RelationValue rv;
		RelationValue rv2;
		Enumeration re;
		int numDups=0;
		while (true) {
			if (!gen.hasMoreElements()) break;
			rv = gen.nextRelation(); totalValues++;
			e = rv.card();
			re = isoRels[e].elements();
			while (true) {
				if (!re.hasMoreElements()) {
					if (showIsoFree)
						outFile.println(rv.toString());
					rv = (RelationValue)rv.copy();
					isoFree[numIsoFree++] = rv;
					isoRels[e].insertElementAt(rv, 0);
					break;
				}
				rv2 = (RelationValue)re.nextElement();
				if (areIsomorphs(rv, rv2, scope, coloring)) {
					if (reportDups) {
						outFile.println("Isomorphic relation discovered");
						outFile.println(merge(rv.toString(), rv2.toString()));
					}
					if (countDups) {
						numDups++;
					}
					break;
				}
			}
		}
		if (countDups && numDups > 0) {
			outFile.println(String.valueOf(numDups)+" duplicates discovered");
		}
		if (numIsoFree == max) {
			return isoFree;
		} else {
			RelationValue[] justFree = new RelationValue[numIsoFree];
			for (int i=0 ; i<numIsoFree ; i++) {
				justFree[i] = isoFree[i];
			}
			return justFree;
		}
	}
	
	/**
	 * Sets are not bucketed, so each baseline set is compared with every isomorph-free set in
	 * turn.
	 */
	public static void testGenerator(SetGenerator isoFree, SetGenerator baseLine,
								Scope scope, Coloring coloring, boolean checkAll) {
		SetValue[] isoFreeValues = isoFreeSet(isoFree, scope, true, coloring);
		outFile.println("Found "+String.valueOf(isoFreeValues.length)+" isomorph-free values");
		totalIsos += isoFreeValues.length;
		if (!checkAll) return;
		
		baseLine.reset();
		SetValue sv;
		int i;
		int numUnmatched = 0;
		while (baseLine.hasMoreElements()) {
			sv = baseLine.nextSet();
			for (i=0 ; i<isoFreeValues.length ; i++) {
				if (areIsomorphs(sv, isoFreeValues[i], scope, coloring)) {
					break;
				}
			}
			// If no match found, report unmatched function
			if (i == isoFreeValues.length) {
				outFile.println("unmatched function "+sv.toString());
				numUnmatched++;
			}
		}
		if (numUnmatched > 0) {
			outFile.println("Found "+String.valueOf(numUnmatched)+
								" unmatched values");
			totalMissing += numUnmatched;
		}
	}
	
	/**
	 * Each generated set is compared by a linear scan over all earlier keepers, and a copy of each
	 * new keeper is appended to the array sized by totalGenValues().
	 */
	private static SetValue[] isoFreeSet(SetGenerator gen, Scope scope,
								boolean reportDups, Coloring coloring) {
		gen.reset();
		int max = (int)gen.totalGenValues();
		SetValue[] isoFree = new SetValue[max];
		int numIsoFree = 0;
		SetValue sv;
		int i;
		int numDups=0;
		while (true) {
			if (!gen.hasMoreElements()) break;
			sv = gen.nextSet(); totalValues++;
			for (i=0 ; i<numIsoFree ; i++) {
				if (areIsomorphs(sv, isoFree[i], scope, coloring)) {
					if (reportDups) {
						outFile.println("Isomorphic function discovered");
						outFile.println(merge(sv.toString(), isoFree[i].toString()));
					}
					if (countDups) {
						numDups++;
					}
					break;
				}
			}
			// i still below numIsoFree means the scan stopped at a break, that is, at a duplicate.
			if (!(i < numIsoFree)) {
				// No dup found
				if (showIsoFree) {
					outFile.println(sv.toString());
				}
				isoFree[numIsoFree++] = (SetValue)sv.copy();
			}
		}
		if (countDups && numDups > 0) {
			outFile.println(String.valueOf(numDups)+" duplicates discovered");
		}
		if (numIsoFree == max) {
			return isoFree;
		} else {
			SetValue[] justFree = new SetValue[numIsoFree];
			for (i=0 ; i<numIsoFree ; i++) {
				justFree[i] = isoFree[i];
			}
			return justFree;
		}
	}
	
	/**
	 * Builds a generator of bijections on elemType's values under the current coloring. Colors are
	 * counted as changes between neighbouring values, which equals the number of distinct colors
	 * only when equal colors lie in contiguous runs. Example: colors 0,0,1,1,2 count 3. One color
	 * gives the plain exhaustive bijection generator, and more colors go to ColorMapper with the
	 * color array.
	 */
	private static FunctionGenerator findBijGen(Scope scope,
											ScalarType elemType, Coloring coloring) {
		RelationType rt = new RelationType(elemType, elemType, true, true, true, true, false);
		FunctionValue map = new FunctionValue(rt, scope);
		Variable v = null;
		try {
			v = new Variable("x", rt, null, SourceLoc.noLoc);
		} catch (ParseError e) {
		}
		int[] colors = new int[(int)elemType.numValues(scope)];
		coloring.coloring(elemType.universe(scope), colors);
		int numColors = 1;
		for (int i=1 ; i<map.domainMax() ; i++) {
			if (colors[i] != colors[i-1]) numColors++;
		}
		if (numColors == 1) {
			return new FuncBijExhGenerator(map, v, v.getType(), scope);
		} else {
			return new ColorMapper(map, v, scope,
									  colors, numColors);
		}
	}
	
	/**
	 * Refines each element's color with its degree class on each side before choosing a generator.
	 * The result is null when the two sides end up with different numbers of colors.
	 */
	private static FunctionGenerator findBijGen(Scope scope,
									ScalarType elemType, Coloring coloring,
									SetValue[] sets1, SetValue[] sets2, int max) {
		RelationType rt = new RelationType(elemType, elemType, true, true, true, true, false);
		FunctionValue map = new FunctionValue(rt, scope);
		Variable v = null;
		try {
			v = new Variable("x", rt, null, SourceLoc.noLoc);
		} catch (ParseError e) {
		}
		int[] colors1 = new int[(int)elemType.numValues(scope)];
		int[] colors2 = new int[(int)elemType.numValues(scope)];
		coloring.coloring(elemType.universe(scope), colors1);
		coloring.coloring(elemType.universe(scope), colors2);
		// Each color becomes base*(max+1) plus j+1 for the degree set j that holds the element.
		// areIsomorphs puts an element in at most one set, and j+1 never exceeds max, so the
		// encoding separates both parts. Example: max 3, base color 1 and membership in sets[1]
		// give 1*4+2 = 6; with no set the value stays 4.
		for (int i=0 ; i<colors1.length ; i++) {
			colors1[i] *= max + 1;
			colors2[i] *= max + 1;
			for (int j=0 ; j<max ; j++) {
				if (sets1[j].hasElement(i)) colors1[i] += j+1;
				if (sets2[j].hasElement(i)) colors2[i] += j+1;
			}
		}
		int numColors1 = 1;
		int numColors2 = 1;
		// Distinct colors are counted against all earlier values, because degree refinement can
		// break contiguous runs.
		for (int i=1 ; i<map.domainMax() ; i++) {
			int j;
			for (j=0 ; j<i ; j++) {
				if (colors1[j] == colors1[i]) break;
			}
			if (j==i) numColors1++;
			for (j=0 ; j<i ; j++) {
				if (colors2[j] == colors2[i]) break;
			}
			if (j==i) numColors2++;
		}
		if (numColors1 != numColors2) return null;
		// With one color, every bijection is a candidate; otherwise DegreeMapper receives both
		// refined arrays and the color count.
		if (numColors1 == 1) {
			return new FuncBijExhGenerator(map, v, v.getType(), scope);
		} else {
			return new DegreeMapper(map, v, scope,
									  colors1, colors2, numColors1);
		}
	}
	
	/**
	 * Cache of coloring strings: slot n-1 holds all strings for n elements, filled in increasing
	 * order by allColorings(int).
	 */
	static Vector allColors = new Vector();
	private static String[] allColorings(ScalarType t, Scope scope) {
		return allColorings((int)t.numValues(scope));
	}
	/**
	 * Returns 2^(max-1) strings, each starting with 0, in which every next character either
	 * repeats the previous one or is one higher. Example: max 3 gives 000, 001, 011 and 012. The
	 * recursion fills slots 0 through max-2 first, so insertElementAt always appends. For max
	 * below 1 the result is null.
	 */
	private static String[] allColorings(int max) {
		if (max < 1) return null;
		if (max <= allColors.size()) {
			return (String[])allColors.elementAt(max-1);
		}
		if (max == 1) {
			String[] newColorings = new String[1];
			newColorings[0] = "0";
			allColors.insertElementAt(newColorings, max - 1);
			return newColorings;
		}
		String[] prevColorings = allColorings(max - 1);
		String[] newColorings = new String[prevColorings.length*2];
		for (int i=0 ; i<prevColorings.length ; i++) {
			String str = prevColorings[i];
			// Colors are single characters, so from color 10 on the string still has one place per
			// element.
			char color = str.charAt(max - 2);
			newColorings[i*2] = str + color;
			newColorings[i*2 + 1] = str + (char)(color + 1);
		}
		allColors.insertElementAt(newColorings, max - 1);
		return newColorings;
	}
		
	/**
	 * Walks back through the chain of colorings to the one whose base type is t, or to the first
	 * in the chain, and resets it. It then distinguishes each run of equal neighbouring characters
	 * as one class of element indices. Example: 0011 gives {0,1} and {2,3}, while 010 gives three
	 * classes, since only neighbours are compared.
	 */
	private static void setColoring(Coloring baseColoring, 
									ScalarType t, Scope scope,
									String coloringString) {
		SetValue sv = new SetValue(new SetType(t), scope);
		Coloring c=baseColoring;
		while (!(c.baseType().equiv(t)) && c.getPrevColoring() != null) {
			c = c.getPrevColoring();
		}
		c.reset();
		sv.init(); sv.addElement(0);
		for (int j=1 ; j<coloringString.length() ; j++) {
			if (coloringString.charAt(j-1) != coloringString.charAt(j)) {
				c.distinguish(sv);
				sv.init();
			}
			sv.addElement(j);
		}
		c.distinguish(sv);
	}
	
	/**
	 * Lays out s1 and s2 side by side for duplicate reports, padding each s1 line to the longest
	 * s1 line plus tabsize before the matching s2 line. Example: s1 with lines ab and cde and s2 x
	 * give ab, seven blanks and x, then cde. Padding is cut from the blanks literal, so the
	 * longest s1 line plus tabsize must fit within it or substring throws.
	 */
	private static String merge(String s1, String s2) {
		int maxlen = 0;
		int tabsize = 6;
		String s="";
		String blanks = "                               ";
		int pos1 = 0;
		int next;
		// The first pass only measures the longest s1 line, including a last line with no
		// separator after it.
		while ((next = s1.indexOf(Tree.linesep(), pos1)) >= 0) {
			if (next - pos1 > maxlen) maxlen = next - pos1;
			pos1 = next + Tree.linesep().length();
		}
		if (s1.length() - pos1 > maxlen) maxlen = s1.length() - pos1;
		int pos2 = 0;
		pos1 = 0;
		while (pos1 < s1.length() && pos2 < s2.length()) {
			if ((next = s1.indexOf(Tree.linesep(), pos1)) >= 0) {
				s += s1.substring(pos1,next);
				s += blanks.substring(0,maxlen-(next-pos1)+tabsize);
				pos1 = next + Tree.linesep().length();
			} else {
				s += s1.substring(pos1);
				s += blanks.substring(0,maxlen-(s1.length()-pos1)+tabsize);
				pos1 = s1.length();
			}
			if ((next = s2.indexOf(Tree.linesep(), pos2)) >= 0) {
				s += s2.substring(pos2,next);
				s += Tree.linesep();
				pos2 = next + Tree.linesep().length();
			} else {
				s += s2.substring(pos2);
				s += Tree.linesep();
				pos2 = s2.length();
			}
		}
		// Leftover s1 text is appended as is, while each leftover s2 line is indented to the s2
		// column.
		if (pos1 < s1.length()) {
			s += s1.substring(pos1);
		} else if (pos2 < s2.length()) {
			while ((next = s2.indexOf(Tree.linesep(), pos2)) >= 0) {
				s += blanks.substring(0,maxlen+tabsize);
				s += s2.substring(pos2,next)+Tree.linesep();
				pos2 = next + Tree.linesep().length();
			}
			s += blanks.substring(0,maxlen+tabsize);
			s += s2.substring(pos2) + Tree.linesep();
		}
		return s;
	}

	/* Data structures for collecting isomorphism tests and stats */
	static boolean showMappings = false;
	/**
	 * Set by showIso, which makes isoFreeSet print each new keeper.
	 */
	static boolean showIsoFree = false;
	/**
	 * Cleared by noCountDups, which skips only the duplicate tally; duplicates are still found and
	 * reported.
	 */
	static boolean countDups = true;
	/**
	 * Replaced by the out option; reports go here, progress lines go to System.err and totals to
	 * System.out.
	 */
	static PrintStream outFile = System.out;
	// Scratch sets for isomorphism tests
	static SetValue dom1;
	/**
	 * dom1 through ran2 are reused by every function and relation areIsomorphs call, and each call
	 * overwrites them.
	 */
	static SetValue dom2;
	static SetValue ran1;
	static SetValue ran2;
	/**
	 * Degree classes for relation tests, where slot k holds elements of degree k+1; main creates
	 * them with maxBound slots each.
	 */
	static SetValue[] dsets1;
	static SetValue[] rsets1;
	static SetValue[] dsets2;
	static SetValue[] rsets2;
	/**
	 * Largest bound given, at least 3; it sizes the degree arrays and limits the element indices
	 * scanned for degrees.
	 */
	static int maxBound;
	/**
	 * Running totals over all colorings: values from isomorph-free generators, baseline values
	 * with no match, colorings tried, and isomorph-free values kept.
	 */
	static int totalValues;
	static int totalMissing;
	static int totalColors;
	static int totalIsos;
}
