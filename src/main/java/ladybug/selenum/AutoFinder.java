/*
 * Enumerates the values of a small function, relation, set or chain type within a bounded scope,
 * keeps one representative per isomorphism class under a coloring, and finds each representative's
 * automorphisms by brute force over degree-preserving bijections. main reads the command line,
 * fixes bounds and a color policy, allocates the shared static scratch sets, then hands a
 * generator to findAutos. findAutos filters duplicates through isoFreeSet, which calls
 * areIsomorphs, and passes each survivor to checkAuto, which lists automorphisms and feeds them to
 * computeAutos for statistics. The static scratch sets, counters and mode flags are shared by
 * every method, so main's allocation must come before any other call.
 */
package ladybug.selenum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.FunctionValue;
import ladybug.engine.LadyBug;
import ladybug.engine.RelOrFuncValue;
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
 * This class has methods that can find and display the automorphisms of a
 * value. These are program entry points used for testing.
 * 
 * The values found by the generator are compared with others using isomorphism.
 */

public class AutoFinder {
    /**
     * Returns true when both fv1 and fv2 are isomorphic function values
     * under the given coloring, to false otherwise.
     * @param fv1 the first value to compare.
     * @param fv2 the second value to compare.
     * @param scope the scope for this value.
     * @param coloring an coloring of the two types that the function goes
     * between.
     */
    public static boolean areIsomorphs(FunctionValue fv1, FunctionValue fv2,
                                       Scope scope, Coloring coloring) {
        // Both values are taken to share fv1's relation type; its domain and range element types
        // drive the bijection generators below.
        RelationType rt = (RelationType)fv1.getType();
        
        // Ranges go into the shared static scratch sets, which main must already have allocated
        // with matching element types; a renaming of elements cannot change how many elements a
        // function reaches, so unequal sizes reject at once.
        fv2.range(ran2);
        fv1.range(ran1);
        if (ran1.card() != ran2.card())
            return false;
        
        // Same cheap test on the domain: a function defined on 2 elements can never be isomorphic
        // to one defined on 3.
        fv2.domain(dom2);
        fv1.domain(dom1);
        if (dom1.card() != dom2.card())
            return false;

        // generate bijections on the domain type
        FunctionGenerator genLeft = findBijGen(scope, rt.domain(), coloring);
        // genRight stays null when one type serves both sides, because then the right-hand
        // renaming is derived from the left one.
        FunctionGenerator genRight = null;
        FunctionValue rightMap = null;
        // Scratch functions reused for every candidate: scr1 holds leftMap;fv1 and scr2 holds that
        // composed with the right map, so nothing is allocated per candidate.
        FunctionValue scr1 = new FunctionValue(rt, scope);
        FunctionValue scr2 = new FunctionValue(rt, scope);
        boolean sameTypes = false;
        // Types are compared by reference; when domain and range are the same type object one
        // bijection must rename both sides, so rightMap is only a buffer that receives the inverse
        // of leftMap.
        if (rt.domain() == rt.range()) {
            sameTypes = true;
            rightMap = new FunctionValue(rt, scope);
        }
        else {
            // Each generator gets the two actual sets it relates: the left one fv2's domain and
            // then fv1's, the right one fv1's range and then fv2's, matching the composite
            // leftMap;fv1;rightMap that leads from fv2's domain elements through fv1 to fv2's
            // range elements.
            genLeft.setDomain(dom2);
            genLeft.setRange(dom1);
            
            genRight = findBijGen(scope, rt.range(), coloring);
            genRight.setDomain(ran1);
            genRight.setRange(ran2);
        }
        
        // reset must come before iteration; the left generator is walked once, while genRight is
        // restarted for every left map.
        genLeft.reset();
        if (sameTypes) {
            while (genLeft.hasMoreElements()) {
                FunctionValue leftMap = genLeft.nextFunction();
                // a.compose(b, out) stores a;b in out, the order the checkAuto comment dmap;f
                // uses, so scr1 is fv1 with its domain renamed by leftMap.
                leftMap.compose(fv1, scr1);
                // dom1 is reused for scr1's domain; if it differs from fv2's domain no choice of
                // right map can repair that, so the inverse and the second compose are skipped.
                scr1.domain(dom1);
                if (dom1.equals(dom2)) {
                    try {
                        // The transpose of a bijection is its inverse, so scr2 below becomes
                        // leftMap;fv1;inverse of leftMap, the same renaming applied to both sides.
                        leftMap.transpose(rightMap);
                    }
                    catch (ValueError e) {
                        // can't be inverted - not bijective - keep looking
                        continue;
                    }
                    // Equality with fv2 means leftMap witnesses the isomorphism; the first witness
                    // ends the search.
                    scr1.compose(rightMap, scr2);
                    if (scr2.equals(fv2))
                        return true;
                }
            }
        }
        else {
            while (genLeft.hasMoreElements()) {
                FunctionValue leftMap = genLeft.nextFunction();
                leftMap.compose(fv1, scr1);
                scr1.domain(dom1);
                if (dom1.equals(dom2)) {
                    // genRight was exhausted by the previous inner loop, so it restarts for each
                    // left map; the search may try up to the product of both generators' counts.
                    genRight.reset();
                    while (genRight.hasMoreElements()) {
                        // automatically handles bijectivity of rightMap
                        rightMap = genRight.nextFunction();
                        // scr2 = leftMap;fv1;rightMap, with domain and range renamed
                        // independently.
                        scr1.compose(rightMap, scr2);
                        if (scr2.equals(fv2))
                            return true;
                    }
                }
            }
        }
        // Every candidate pair was tried without reproducing fv2.
        return false;
    }
    
    /**
     * Returns true when both fv1 and fv2 are isomorphic relation values
     * under the given coloring, to false otherwise.
     * @param fv1 the first value to compare.
     * @param fv2 the second value to compare.
     * @param scope the scope for this value.
     * @param coloring an coloring of the two types that the function goes
     * between.
     */
    public static boolean areIsomorphs(RelationValue fv1, RelationValue fv2,
                                       Scope scope, Coloring coloring) {
        // Mirrors the function overload, but first compares degree profiles and builds the
        // bijection generators from them, so fewer candidate maps are tried.
        RelationType rt = (RelationType)fv1.getType();
        
        // Same cardinality filters as for functions, again written into the shared scratch sets.
        fv2.range(ran2);
        fv1.range(ran1);
        if (ran1.card() != ran2.card())
            return false;
        
        fv2.domain(dom2);
        fv1.domain(dom1);
        if (dom1.card() != dom2.card())
            return false;
        
        // now compute degrees of both
        for (int i = 1; i <= dom1.card(); i++) {
            // Clears the degree buckets: rsets slot k-1 collects elements of range degree k, which
            // is at most the domain size, so dom1.card() slots suffice; dsets likewise need
            // ran1.card() slots. Both arrays have maxBound slots, so these sizes must not exceed
            // it.
            rsets1[i-1].init();
            rsets2[i-1].init();
        }
        for (int i = 1; i <= ran1.card(); i++) {
            dsets1[i-1].init();
            dsets2[i-1].init();
        }
        // Scans every element index below maxBound and drops each into the bucket of its degree;
        // degree 0 goes nowhere. E.g. for pairs (0,0),(0,1),(1,0), element 0 has domain degree 2
        // and lands in dsets1[1], element 1 has degree 1 and lands in dsets1[0].
        for (int i = 0; i < maxBound; i++) {
            int degree = fv1.ddegree(i);
            if (degree > 0)
              dsets1[degree-1].addElement(i);
            degree = fv2.ddegree(i);
            if (degree > 0)
              dsets2[degree-1].addElement(i);
            degree = fv1.rdegree(i);
            if (degree > 0)
              rsets1[degree-1].addElement(i);
            degree = fv2.rdegree(i);
            if (degree > 0)
              rsets2[degree-1].addElement(i);
        }
        // A renaming keeps degrees, so both relations must have equally many elements at each
        // domain degree.
        for (int i = 0; i < ran1.card(); i++) {
            if (dsets1[i].card() != dsets2[i].card())
              return false;
        }
        // And equally many at each range degree.
        for (int i = 0; i < dom1.card(); i++) {
            if (rsets1[i].card() != rsets2[i].card())
              return false;
        }
        // generate degree-preserving bijections on the domain type
        FunctionGenerator genLeft = findBijGen(scope, rt.domain(), coloring,
                                               dsets2, dsets1, ran1.card());
        // findBijGen returns null when the two degree colorings have different numbers of distinct
        // colors. dsets2 is passed before dsets1 because the left map runs from the second
        // relation's domain to the first's, the same order as setDomain(dom2) and setRange(dom1).
        if (genLeft == null)
          // some domain member has a different degree in each relation
          return false;
        FunctionGenerator genRight = null;
        FunctionValue rightMap = null;
        // Relation scratch values for leftMap;fv1 and for the fully renamed relation.
        RelationValue scr1 = new RelationValue(rt, scope);
        RelationValue scr2 = new RelationValue(rt, scope);
        boolean sameTypes = false;
        // Same-type case: one bijection renames both sides, so rightMap only receives the inverse
        // of leftMap.
        if (rt.domain() == rt.range()) {
            sameTypes = true;
            rightMap = new FunctionValue(rt, scope);
        }
        else {
            genLeft.setDomain(dom2);
            genLeft.setRange(dom1);
            
            genRight = findBijGen(scope, rt.range(), coloring,
                                  rsets1, rsets2, dom1.card());
            // The range generator's colors go the other way, rsets1 before rsets2, because the
            // right map leads from fv1's range to fv2's.
            if (genRight == null)
              // some range member has a different degree in each relation
              return false;
            genRight.setDomain(ran1);
            genRight.setRange(ran2);
        }
        
        // The left generator is walked once; genRight is restarted per left map below.
        genLeft.reset();
        if (sameTypes) {
            while (genLeft.hasMoreElements()) {
                FunctionValue leftMap = genLeft.nextFunction();
                // scr1 = leftMap;fv1; its domain must equal fv2's before the inverse and second
                // compose are attempted.
                leftMap.compose(fv1, scr1);
                scr1.domain(dom1);
                if (dom1.equals(dom2)) {
                    // check for bijection and transpose at same time
                    try {
                        leftMap.transpose(rightMap);
                    }
                    catch (ValueError e) {
                        // can't be inverted - not bijective - keep looking
                        continue;
                    }
                    // scr2 = leftMap;fv1;inverse of leftMap; equality with fv2 proves the
                    // isomorphism.
                    scr1.compose(rightMap, scr2);
                    if (scr2.equals(fv2))
                        return true;
                }
            }
        }
        else {
            while (genLeft.hasMoreElements()) {
                FunctionValue leftMap = genLeft.nextFunction();
                leftMap.compose(fv1, scr1);
                scr1.domain(dom1);
                if (dom1.equals(dom2)) {
                    // Restart the range generator for each left map whose renamed domain already
                    // matches.
                    genRight.reset();
                    while (genRight.hasMoreElements()) {
                        // automatically handles bijectivity of rightMap
                        rightMap = genRight.nextFunction();
                        // scr2 = leftMap;fv1;rightMap; any match ends the search.
                        scr1.compose(rightMap, scr2);
                        if (scr2.equals(fv2))
                            return true;
                    }
                }
            }
        }
        // No degree-respecting pair of bijections turns fv1 into fv2.
        return false;
    }
    
    /**
     * Returns true when both sv1 and sv2 are isomorphic set values
     * under the given coloring, to false otherwise.
     * @param sv1 the first value to compare.
     * @param sv2 the second value to compare.
     * @param scope the scope for this value.
     * @param coloring a coloring of the element type of the sets.
     */
    public static boolean areIsomorphs(SetValue sv1, SetValue sv2,
                                       Scope scope, Coloring coloring) {
        // The set type supplies the element type whose bijections are tried.
        SetType st = (SetType)sv1.getType();
        
        // Isomorphic sets have equal size; a 2-element set is rejected against a 3-element one
        // without building any generator.
        if (sv1.card() != sv2.card())
            return false;

        // now try to map sv1 to sv2
        FunctionGenerator genMap = findBijGen(scope, st.elemType(), coloring);
        // Every bijection the coloring allows is tried; sets carry no degree information, so size
        // is the only other filter.
        genMap.reset();
        // scr1 receives the image of sv1 under each candidate map.
        SetValue scr1 = new SetValue(st, scope);
        while (genMap.hasMoreElements()) {
            FunctionValue map = genMap.nextFunction();
            // The first map whose image equals sv2 proves the sets isomorphic.
            map.image(sv1, scr1);
            if (scr1.equals(sv2))
                return true;
        }
        return false;
    }

    /**
     * Run a test of the function generator from command-line arguments. The first
     * argument is treated as the basic type of function to be compared.
     */
    public static void main(String[] args) {
        // An exception raised while parsing arguments or opening the output file is printed by the
        // catch at the end, and the summary is then skipped.
        try {
            // set up types
            TypeList tl = new TypeList();
            // Two given types, A and B, with element name prefixes a and b; bounds from #
            // arguments are applied to them further down.
            GivenType typeA = new GivenType("A");
            typeA.setPrefix("a");
            tl.addType(typeA);
            GivenType typeB = new GivenType("B");
            typeB.setPrefix("b");
            tl.addType(typeB);
            // LadyBug.init runs before the scope is built from the type list.
            LadyBug.init();
            Scope scope = new Scope(tl);
            
            // maxBound starts at 3 and only grows with larger # bounds; it sizes the degree bucket
            // arrays allocated later.
            maxBound = 3;
            // The variable's type is left null here and set once the first argument picks the kind
            // of value.
            Variable var = new Variable("x", null, null, SourceLoc.noLoc);
            boolean doFuncs = false;
            boolean doSets = false;
            boolean doRels = false;
            boolean doChains = false;
            boolean sameTypes = false;
            boolean showAuto = false;
            boolean useIso = true;
            boolean useGen = false;
            boolean useAll = false;
            // Static mode flags are reset so structural coloring is the default unless a later
            // argument selects another.
            useStruct = true;
            useAtom = false;
            useDomain = false;
            dumpMaps = false;
            
            // check for scope changes
            for (int i = 1; i < args.length; i++) {
                // Later arguments that begin with # set a bound: the second character picks A, any
                // other letter means B, and the rest is parsed as an integer. E.g. #B5 sets B's
                // bound to 5 and raises maxBound to 5. A non-numeric rest, or an empty argument,
                // throws and ends the run in the catch.
                if (args[i].substring(0,1).equals("#")) {
                    String tname = args[i].substring(1,2);
                    GivenType t;
                    if (tname.equals("A")) {
                        t = typeA;
                    } else {
                        t = typeB;
                    }
                    int value = Integer.valueOf(args[i].substring(2)).intValue();
                    if (value > maxBound)
                      maxBound = value;
                    scope.setBound(t, value);
                }
            }
            
            // The first of atom, str or global among the later arguments picks the color policy;
            // with none of them the structural policy is used.
            ColorPolicy policy = null;
            for (int i = 1; i < args.length; i++) {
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
            // now determine variable and type
            RelationType rt;
            Value isoValue,baseValue;
            Coloring baseColoring;
            // With no arguments the run behaves exactly like A->B.
            if (args.length == 0) {
                // Function type from A to B; the relation cases differ only in the first
                // constructor flag. The coloring covers A's universe extended by B's.
                rt = new RelationType(typeA, typeB,
                                      true, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope)).
                               extend(typeB.universe(scope));
                var.setType(rt);
                isoValue = new FunctionValue(rt, scope);
                baseValue = new FunctionValue(rt, scope);
                doFuncs = true;
            }
            else if (args[0].equals("A->B") || args[0].equals("A-B")) {
                rt = new RelationType(typeA, typeB,
                                      true, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope)).
                                 extend(typeB.universe(scope));
                var.setType(rt);
                isoValue = new FunctionValue(rt, scope);
                baseValue = new FunctionValue(rt, scope);
                doFuncs = true;
            }
            else if (args[0].equals("A->A") || args[0].equals("A-A")) {
                // Single-type function: the coloring covers only A, and sameTypes makes the range
                // scratch sets use A as well.
                rt = new RelationType(typeA, typeA,
                                      true, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope));
                var.setType(rt);
                baseValue = new FunctionValue(rt, scope);
                isoValue = new FunctionValue(rt, scope);
                sameTypes = true;
                doFuncs = true;
            }
            else if (args[0].equals("A<->B") || args[0].equals("A=B")) {
                // Relation from A to B, routed to the relation generator and the relation
                // overloads.
                rt = new RelationType(typeA, typeB,
                                      false, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope)).
                               extend(typeB.universe(scope));
                var.setType(rt);
                isoValue = new RelationValue(rt, scope);
                baseValue = new RelationValue(rt, scope);
                doRels = true;
            }
            else if (args[0].equals("A<->A") || args[0].equals("A=A")) {
                // Relation on A alone, with a coloring of A only.
                rt = new RelationType(typeA, typeA,
                                      false, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope));
                var.setType(rt);
                baseValue = new RelationValue(rt, scope);
                isoValue = new RelationValue(rt, scope);
                sameTypes = true;
                doRels = true;
            }
            else if (args[0].equals("setA")) {
                // Sets of A: the coloring is on the element type, and sameTypes stays false, so
                // the range scratch sets get type B.
                SetType st = new SetType(typeA);
                baseColoring = policy.createColoring(st.elemType().universe(scope));
                var.setType(st);
                baseValue = new SetValue(st, scope);
                isoValue = new SetValue(st, scope);
                doSets = true;
            }
            else if (args[0].equals("chainA")) {
                // Chains: functions on A whose values are marked by markChain before generation;
                // they reuse the function overloads of findAutos and checkAuto.
                rt = new RelationType(typeA, typeA,
                                      true, false, false, false, false);
                baseColoring = policy.createColoring(typeA.universe(scope));
                var.setType(rt);
                baseValue = new FunctionValue(rt, scope);
                ((FunctionValue)baseValue).markChain();
                isoValue = new FunctionValue(rt, scope);
                ((FunctionValue)isoValue).markChain();
                sameTypes = true;
                doChains = true;
            }
            else {
                // Unknown first argument: nothing reaches outFile and no statistics are computed.
                System.out.println("Unsupported type: "+args[0]);
                return;
            }
            
            // now finish processing command line
            for (int i = 1; i < args.length; i++) {
                // out takes the next argument as the output file; outFile then receives every
                // later report, while progress goes to standard error and the final message to
                // standard output.
                if (args[i].equals("out")) {
                    i++;
                    outFile = new PrintStream(new FileOutputStream(new File(args[i])));
                }
                else if (args[i].equals("atomic")) {
                  // atomic, struct and domain exclude each other: each sets exactly one of the
                  // three mode flags that computeAutos reads when deciding which automorphisms may
                  // merge colors.
                  useAtom = true;
                  useDomain = false;
                  useStruct = false;
                }
                else if (args[i].equals("struct")) {
                  useAtom = false;
                  useDomain = false;
                  useStruct = true;
                }
                else if (args[i].equals("domain")) {
                  useAtom = false;
                  useDomain = true;
                  useStruct = false;
                }
                else if (args[i].equals("useIso")) {
                    // useIso reduces to isomorphism representatives, useGen takes every generated
                    // value, and useAll reduces and then weights each representative by tperms
                    // over its automorphism count.
                    useIso = true;
                    useGen = false;
                    useAll = false;
                }
                else if (args[i].equals("useGen")) {
                    useIso = false;
                    useGen = true;
                    useAll = false;
                }
                else if (args[i].equals("useAll")) {
                    useIso = true;
                    useGen = false;
                    useAll = true;
                }
                else if (args[i].equals("showAuto")) {
                    // Prints each representative's whole automorphism group.
                    showAuto = true;
                }
                else if (args[i].substring(0,1).equals("#")) {
                    // no op - already processed
                }
                else if (args[i].equals("showMaps")) {
                    // Traces every candidate map checkAuto tries for functions.
                    dumpMaps = true;
                }
                else {
                    // Unknown options are reported but do not stop the run.
                    System.out.println("Unsupported option: "+args[i]);
                }
            }
            // Domain scratch sets always hold elements of A; range scratch sets hold A in
            // single-type runs and B otherwise.
            SetType dtype=new SetType(typeA);
            SetType rtype;
            if (sameTypes)
              rtype = new SetType(typeA);
            else
              rtype = new SetType(typeB);

            // The shared scratch values must exist before findAutos runs, because areIsomorphs and
            // checkAuto write into them without allocating.
            dom1 = new SetValue(dtype, scope);
            dom2 = new SetValue(dtype, scope);
            ran1 = new SetValue(rtype, scope);
            ran2 = new SetValue(rtype, scope);
            // Degree buckets: slot k-1 holds elements of degree k, and no degree exceeds the
            // largest bound, so maxBound slots are enough.
            dsets1 = new SetValue[maxBound];
            rsets1 = new SetValue[maxBound];
            dsets2 = new SetValue[maxBound];
            rsets2 = new SetValue[maxBound];
            for (int i = 0; i < maxBound; i++) {
                dsets1[i] = new SetValue(dtype, scope);
                dsets2[i] = new SetValue(dtype, scope);
                rsets1[i] = new SetValue(rtype, scope);
                rsets2[i] = new SetValue(rtype, scope);
            }
            
            // Header naming the coloring mode and the kind of value tested.
            outFile.println("Testing " +
                            (useAtom?"atomic ":useStruct?"structural ":"domain") +
                            " coloring of " +

                            (doFuncs?"functions":(doSets?"sets":(doRels?"rels":(doChains?"chains":"??")))));
            // dump scope
            outFile.println("For "+scope.toString());
            
            // The four main counters are zeroed here; the remaining statistics start from the zero
            // value every static int field begins with.
            numValues = 0;
            numPerms = 0;
            affectedValues = 0;
            affectedPerms = 0;
            FunctionGenerator isoGen;
            // Each kind of value has its own generator, and the findAutos overload picked by that
            // generator's static type runs the matching isoFreeSet and checkAuto.
            if (doFuncs) {
                isoGen = new FuncIsoGenerator((FunctionValue)isoValue, var,
                                              var.getType(), scope,
                                              baseColoring);
                findAutos(isoGen, scope, baseColoring, useIso, useAll, showAuto);
            }
            else if (doRels) {
                RelationGenerator rgen = new RelIsoGenerator((RelationValue)isoValue, var,
                                              var.getType(), scope,
                                              baseColoring);
                findAutos(rgen, scope, baseColoring, useIso, useAll, showAuto);
            }
            else if (doChains) {
                isoGen = new ChainIsoGenerator((FunctionValue)isoValue, var,
                                              var.getType(), scope,
                                              baseColoring);
                findAutos(isoGen, scope, baseColoring, useIso, useAll, showAuto);
            }
            else if (doSets) {
                SetGenerator sgen = new SetIsoGenerator((SetValue)isoValue, var,
                                              var.getType(), scope,
                                              baseColoring);
                findAutos(sgen, scope, baseColoring, useIso, useAll, showAuto);
            }

            // Averages print as doubles, while percentages use integer rounding: e.g. 3 affected
            // out of 8 values gives (300+4)/8 = 38.
            outFile.println(numValues+" total values with "+numPerms+
                               " total permutations ("+(((double)numPerms/(double)numValues))+")");
            outFile.print(affectedValues+" affected values ("+((affectedValues*100+(numValues/2))/numValues)+"%) with "+affectedValuePerms+" total permutations (");
            // With no affected values the average is printed as *.
            if (affectedValues > 0)
              outFile.println(((double)affectedValuePerms/(double)affectedValues)+")");
            else
              outFile.println("*)");
            // Share of all automorphisms that break the color partition, rounded the same way.
            outFile.println(affectedPerms+" affected permutations ("+((affectedPerms*100+(numPerms/2))/numPerms)+"%)");
            // Per affected value, and as a share of the automorphisms those values have in total.
            if (affectedValues > 0)
              outFile.println(((double)affectedPerms/(double)affectedValues)+
                              " affected permutations per affected value ("+((affectedPerms*100+(affectedValuePerms/2))/affectedValuePerms)+"%)");
            // Average number of permutations that keep every element inside its color run, over
            // all counted values.
            outFile.println(((double)domPerms/(double)numValues)+
                               " avg # dom perm and "+
                            ((double)ranPerms/(double)numValues)+
                               " avg # ran perms");
            if (affectedValues > 0)
              outFile.println(((double)affDomPerms/(double)affectedValues)+
                                 " avg # dom perms/affected value and "+
                              ((double)affRanPerms/(double)affectedValues)+
                                 " avg # ran perms/affected value");
            // Average number of color runs on each side.
            outFile.println(((double)domColors/(double)numValues)+
                               " avg # dom colors and "+
                            ((double)ranColors/(double)numValues)+
                               " avg # ran colors");
            if (affectedValues > 0)
              outFile.println(((double)affDomColors/(double)affectedValues)+
                                 " avg # dom colors/affected value and "+
                              ((double)affRanColors/(double)affectedValues)+
                                 " avg # ran colors/affected value");
            // Printed on standard output even when outFile is a file.
            System.out.println("Finished test");
        }
        catch (Exception e) {
            // Any failure ends the run here with a stack trace.
            e.printStackTrace();
        }
    }
    
    /**
     * Reduces the generator's functions to isomorphism representatives, or takes all of them when
     * useIso is false, and runs checkAuto on each.
     */
    public static void findAutos(FunctionGenerator isoFree, Scope scope,
                                 Coloring coloring, boolean useIso,
                                 boolean useAll, boolean showAuto) {
        // The generated type supplies domain and range sizes for the bucket table.
        RelationType rt = (RelationType)isoFree.typeGenerated();
        FunctionValue[] isoFreeValues;
        if (useIso) {
            // find isomorphism-free functions
            // set up array of domains and ranges
            Vector[][] isoFunctions =
              new Vector[(int)rt.domain().numValues(scope)+1]
                        [(int)rt.range().numValues(scope)+1];
            // Buckets are indexed by domain size d and range size r; only r <= d is allocated,
            // because a function cannot reach more range elements than it has domain elements.
            for (int d = 0; d <= rt.domain().numValues(scope); d++) {
              for (int r = 0; r <= rt.range().numValues(scope); r++) {
                  if (r <= d)
                    isoFunctions[d][r] = new Vector();
              }
            }
            // With reportDups true every duplicate is printed side by side with the representative
            // it matched.
            isoFreeValues = isoFreeSet(isoFree, scope,
                                       true, coloring, isoFunctions);
        }
        else {
          // for testing, just get all the functions generated
          int count = 0;
          // Two passes, one counting and one copying, give an exact-size array; each value is
          // copied because the array keeps it after the generator moves on.
          isoFree.reset();
          while (isoFree.hasMoreElements()) {
              isoFree.nextFunction();
              count++;
          }
          isoFreeValues = new FunctionValue[count];
          isoFree.reset();
          for (int i = 0; i < count; i++) {
              isoFreeValues[i] = (FunctionValue)isoFree.nextFunction().copy();
          }
        }
        // now find the automorphisms of each function
        for (int i = 0; i < isoFreeValues.length; i++) {
            // Progress goes to standard error after every 100 values.
            checkAuto(isoFreeValues[i], coloring, scope, useAll, showAuto);
            if (i%100 == 99)
              System.err.println("Processed "+
                                 String.valueOf(i+1) +
                                 " functions");
        }
    }
    
    /**
     * Returns one copied function per isomorphism class among the generator's values, keeping the
     * first seen of each class, in generation order.
     */
    private static FunctionValue[]
      isoFreeSet(FunctionGenerator gen, Scope scope,
                 boolean reportDups, Coloring coloring, Vector[][] isoFunctions) {
        gen.reset();
        // totalGenValues bounds the number of representatives, so the array is never overrun.
        int max = (int)gen.totalGenValues();
        FunctionValue[] isoFree = new FunctionValue[max];
        int numIsoFree = 0;
        
        RelationType rt = (RelationType)gen.typeGenerated();
        // Local sets are used because areIsomorphs overwrites the shared dom1, dom2, ran1 and ran2
        // scratch values.
        SetValue dom = new SetValue(new SetType(rt.domain()), scope);
        SetValue ran = new SetValue(new SetType(rt.range()), scope);
        while (gen.hasMoreElements()) {
            FunctionValue fv = gen.nextFunction();
            fv.domain(dom);
            int d = dom.card();
            fv.range(ran);
            int r = ran.card();
            // Only representatives with the same domain and range sizes are compared, since
            // areIsomorphs would reject the others at once.
            Enumeration fe = isoFunctions[d][r].elements();
            boolean nameAssigned = false;
            while (fe.hasMoreElements()) {
                FunctionValue fv2 = (FunctionValue)fe.nextElement();
                if (areIsomorphs(fv, fv2, scope, coloring)) {
                    if (reportDups) {
                        outFile.println("Isomorphic function discovered");
                        outFile.println(merge(fv.toString(), fv2.toString()));
                    }
                    // we have a dup
                    nameAssigned = true;
                    break;
                }
            }
            if (!nameAssigned) {
                // no existing function is isomorphic to this one
                fv = (FunctionValue)fv.copy();
                // The copy is both returned and kept as a representative of its bucket.
                isoFree[numIsoFree++] = fv;
                // Inserting at the front makes later values meet the newest representatives first.
                isoFunctions[d][r].insertElementAt(fv, 0);
            }
        }
        // With no duplicates the full array is returned; otherwise it is trimmed to numIsoFree
        // entries.
        if (numIsoFree == max)
            return isoFree;
        FunctionValue[] justFree = new FunctionValue[numIsoFree];
        for (int i = 0; i < numIsoFree; i++) {
            justFree[i] = isoFree[i];
        }
        return justFree;
    }
    
    /**
     * Computes automorphisms for f, which is of a function type, and updates
     * counters for statistics.
     */
    public static void checkAuto(FunctionValue f, Coloring coloring, Scope scope,
                                 boolean useAll, boolean showAuto) {
        // Element types and sizes come from the value's own bounds; dmax and rmax size the scratch
        // functions and the Perm copies.
        ScalarType dom = f.domainType();
        ScalarType ran = f.rangeType();
        int dmax = f.domainMax();
        int rmax = f.rangeMax();
        RelationType rt = (RelationType)f.getType();
        // Scratch function built from explicit sizes rather than from a scope.
        FunctionValue scr1 = new FunctionValue(rt, dmax, rmax, false);
        // dauto collects one Perm per automorphism; in the two-type case rauto grows in lockstep,
        // so entry k of both lists forms one automorphism.
        Vector dauto = new Vector();
        
        if (dumpMaps)
          outFile.println("Checking for automorphism group of "+f.toString());

        // start with mappings between domain and range
        f.domain(dom1);
        // The shared dom1 and ran1 scratch sets receive f's domain and range.
        f.range(ran1);
        // When domain and range are one type, candidates must keep both domain and range degrees.
        // Only domain maps are recorded, and computeAutos gets null for the range list. A map
        // renames both sides, so it is an automorphism when dmap;f = f;dmap.
        if (dom.equals(ran)) {
            dom1.union(ran1, dom2);
            FunctionValue scr2 = new FunctionValue(rt, dmax, rmax, false);

            // Candidates keep both the domain and the range degree of every element, since one
            // renaming acts on both sides of f; any automorphism keeps both, so none is missed.
            FunctionGenerator domMaps = findBijGen(dom, scope, dmax, f, true, true);
            domMaps.reset();
            while (domMaps.hasMoreElements()) {
                FunctionValue dmap = domMaps.nextFunction();
                if (dumpMaps)
                  outFile.println("Checking domain map = "+dmap.toString());
                // scr1 = dmap;f and scr2 = f;dmap; equality means renaming by dmap leaves f
                // unchanged.
                dmap.compose(f, scr1);
                f.compose(dmap, scr2);
                if (scr1.equals(scr2)) {
                    // A Perm of dmax entries records dmap, so the list keeps this map after the
                    // generator advances.
                    dauto.addElement(new Perm(dmap, dmax));
                    if (dumpMaps)
                      outFile.println("Is automorphism");
                }
            }
            // dmax is passed for both sizes, and the null range list tells computeAutos each
            // automorphism is a single permutation.
            computeAutos(f, dom, ran, dmax, dmax, dauto, null, useAll);
            if (showAuto)
              dumpAutos(f, dom, ran, dauto, null);
            // The two-type search below does not apply to single-type values.
            return;
        }
        Vector rauto = new Vector();
        
        // now automorphisms mapping between domain and range permuted
        // and among domain and range permuted
        FunctionGenerator domMaps = findBijGen(dom, scope, dmax, f, true, false);
        // Domain maps keep domain degrees only and range maps keep range degrees only, because the
        // two sides are renamed separately.
        FunctionGenerator ranMaps = findBijGen(ran, scope, rmax, f, false, true);
        FunctionValue scr2 = new FunctionValue(rt, dmax, rmax, false);
        // Buffer for each range map's inverse, typed from ran to ran.
        FunctionValue rmaptrans = new FunctionValue(new RelationType(ran, ran,
                                                                     true, true, true, false, false),
                                                    rmax, rmax, false);
        domMaps.reset();
        while (domMaps.hasMoreElements()) {
            FunctionValue dmap = domMaps.nextFunction();
            // One Perm per domain map, shared by every range map that pairs with it, so dauto may
            // list the same Perm several times.
            Perm dmapCopy = new Perm(dmap, dmax);
            if (dumpMaps)
              outFile.println("Checking domain map = "+dmap.toString());
            // dmap;f depends only on the domain map, so it is computed once before the inner loop.
            dmap.compose(f, scr1);
            // The range generator restarts for every domain map.
            ranMaps.reset();
            while (ranMaps.hasMoreElements()) {
                FunctionValue rmap = ranMaps.nextFunction();
                if (dumpMaps)
                  outFile.println("Checking range map = "+rmap.toString());
                try {
                    // rmaptrans receives rmap's inverse.
                    rmap.transpose(rmaptrans);
                }
                catch (Exception e) {
                    // this should never be reached - rmap is always a bijection
                }
                // scr2 = dmap;f;inverse of rmap, equal to f when the pair leaves f unchanged. E.g.
                // if f sends elements 0 and 1 of the domain both to element 0 of the range,
                // swapping 0 and 1 with the identity on the range is an automorphism.
                scr1.compose(rmaptrans, scr2);
                if (scr2.equals(f)) {
                    dauto.addElement(dmapCopy);
                    rauto.addElement(new Perm(rmap, rmax));
                    if (dumpMaps)
                      outFile.println("Is automorphism");
                }
            }
        }
        // Both lists and both sizes go to computeAutos.
        computeAutos(f, dom, ran, dmax, rmax, dauto, rauto, useAll);
        if (showAuto)
          dumpAutos(f, dom, ran, dauto, rauto);
    }
    
    /**
     * Relation counterpart of the function findAutos; representatives are bucketed by pair count
     * instead of domain and range sizes.
     */
    public static void findAutos(RelationGenerator isoFree, Scope scope,
                                 Coloring coloring, boolean useIso,boolean useAll, 
                                 boolean showAuto) {
        // The generated type supplies both type sizes for the bucket table.
        RelationType rt = (RelationType)isoFree.typeGenerated();
        RelationValue[] isoFreeValues;
        if (useIso) {
            // find isomorphism-free relations
            // set up array indexed by number of pairs
            Vector[] isoRels = new Vector[(1 + ((int)rt.domain().numValues(scope)*
                                                (int)rt.range().numValues(scope)) + 1)];
            // One bucket per possible number of pairs, from 0 up to the product of the two type
            // sizes; with 2 and 3 elements that is buckets 0 through 6.
            for (int e = (int)rt.domain().numValues(scope)*(int)rt.range().numValues(scope); e >= 0; e--) {
              isoRels[e] = new Vector();
            }
            
            // Duplicates are reported as they are found.
            isoFreeValues = isoFreeSet(isoFree, scope,
                                       true, coloring, isoRels);
        }
        else {
          // for testing, just get all the relations generated
          int count = 0;
          // Two passes, counting then copying, as for functions.
          isoFree.reset();
          while (isoFree.hasMoreElements()) {
              isoFree.nextRelation();
              count++;
          }
          isoFreeValues = new RelationValue[count];
          isoFree.reset();
          for (int i = 0; i < count; i++) {
              isoFreeValues[i] = (RelationValue)isoFree.nextRelation().copy();
          }
        }
        // now find the automorphisms of each relation
        for (int i = 0; i < isoFreeValues.length; i++) {
            // Progress goes to standard error after every 100 relations.
            checkAuto(isoFreeValues[i], coloring, scope, useAll, showAuto);
            if (i%100 == 99)
              System.err.println("Processed "+
                                 String.valueOf(i+1) +
                                 " relations");
        }
    }
    
    /**
     * Returns one copied relation per isomorphism class, in generation order; a Vector collects
     * them because no upper bound is taken from the generator.
     */
    private static RelationValue[]
      isoFreeSet(RelationGenerator gen, Scope scope,
                 boolean reportDups, Coloring coloring, Vector[] isoRels) {
        gen.reset();
        Vector isoFree = new Vector();
        int numIsoFree = 0;
        
        while (gen.hasMoreElements()) {
            RelationValue rv = gen.nextRelation();
            // card is the number of pairs, which a renaming preserves, so only same-size
            // representatives are compared.
            int e = rv.card();
            Enumeration re = isoRels[e].elements();
            boolean nameAssigned = false;
            while (re.hasMoreElements()) {
                RelationValue rv2 = (RelationValue)re.nextElement();
                if (areIsomorphs(rv, rv2, scope, coloring)) {
                    if (reportDups) {
                        outFile.println("Isomorphic relation discovered");
                        outFile.println(merge(rv.toString(), rv2.toString()));
                    }
                    // we have a dup
                    nameAssigned = true;
                    break;
                }
            }
            if (!nameAssigned) {
                // no existing relation is isomorphic to this one
                rv = (RelationValue)rv.copy();
                // The copy goes both into the result and to the front of its bucket.
                isoFree.addElement(rv);
                isoRels[e].insertElementAt(rv, 0);
                numIsoFree += 1;
            }
        }
        // Converts the Vector into an array of exact size.
        RelationValue[] justFree = new RelationValue[numIsoFree];
        for (int i = 0; i < numIsoFree; i++) {
            justFree[i] = (RelationValue)isoFree.elementAt(i);
        }
        return justFree;
    }
    
    /**
     * Computes automorphisms for f, which is a relation type, and updates
     * counters for statistics.
     */
    public static void checkAuto(RelationValue f, Coloring coloring, Scope scope,
                                 boolean useAll, boolean showAuto) {
        // Relation counterpart of the function checkAuto: the same search, without map tracing.
        ScalarType dom = f.domainType();
        ScalarType ran = f.rangeType();
        int dmax = f.domainMax();
        int rmax = f.rangeMax();
        RelationType rt = (RelationType)f.getType();
        // Scratch relation built from explicit sizes.
        RelationValue scr1 = new RelationValue(rt, dmax, rmax);
        Vector dauto = new Vector();

        // start with mappings between domain and range
        f.domain(dom1);
        // The shared dom1 and ran1 scratch sets receive the relation's domain and range.
        f.range(ran1);
        // As for functions: one type on both sides means one map per automorphism, dmap;r =
        // r;dmap, and no range list.
        if (dom.equals(ran)) {
            dom1.union(ran1, dom2);
            RelationValue scr2 = new RelationValue(rt, dmax, rmax);

            // Candidates preserve both domain and range degrees because the one map renames both
            // sides.
            FunctionGenerator domMaps = findBijGen(dom, scope, dmax, f, true, true);
            domMaps.reset();
            while (domMaps.hasMoreElements()) {
                FunctionValue dmap = domMaps.nextFunction();
                dmap.compose(f, scr1);
                f.compose(dmap, scr2);
                if (scr1.equals(scr2))
                    dauto.addElement(new Perm(dmap, dmax));
            }
            // Single permutation per automorphism, so both sizes are dmax and the range list is
            // null.
            computeAutos(f, dom, ran, dmax, dmax, dauto, null, useAll);
            if (showAuto)
              dumpAutos(f, dom, ran, dauto, null);
            return;
        }
        Vector rauto = new Vector();
        
        // now automorphisms mapping between domain and range permuted
        // and among domain and range permuted
        FunctionGenerator domMaps = findBijGen(dom, scope, dmax, f, true, false);
        // Separate generators: domain maps keep domain degrees, range maps keep range degrees.
        FunctionGenerator ranMaps = findBijGen(ran, scope, rmax, f, false, true);
        RelationValue scr2 = new RelationValue(rt, dmax, rmax);
        // Buffer for each range map's inverse.
        FunctionValue rmaptrans = new FunctionValue(new RelationType(ran, ran,
                                                                     true, true, true, false, false),
                                                    rmax, rmax, false);
        domMaps.reset();
        while (domMaps.hasMoreElements()) {
            FunctionValue dmap = domMaps.nextFunction();
            // The Perm copy is shared by every range map paired with this domain map.
            Perm dmapCopy = new Perm(dmap, dmax);
            // dmap;f is computed once per domain map.
            dmap.compose(f, scr1);
            ranMaps.reset();
            while (ranMaps.hasMoreElements()) {
                FunctionValue rmap = ranMaps.nextFunction();
                try {
                    // rmaptrans receives rmap's inverse.
                    rmap.transpose(rmaptrans);
                }
                catch (Exception e) {
                    // this should never be reached - rmap is always a bijection
                }
                // scr2 = dmap;f;inverse of rmap; equality with f appends the pair to both lists at
                // the same index.
                scr1.compose(rmaptrans, scr2);
                if (scr2.equals(f)) {
                    dauto.addElement(dmapCopy);
                    rauto.addElement(new Perm(rmap, rmax));
                }
            }
        }
        // Both lists go to computeAutos with their own sizes.
        computeAutos(f, dom, ran, dmax, rmax, dauto, rauto, useAll);
        if (showAuto)
          dumpAutos(f, dom, ran, dauto, rauto);
    }
    
    /**
     * Set counterpart: representatives come from a linear search over all earlier ones, and
     * checkAuto then only updates two counters.
     */
    public static void findAutos(SetGenerator isoFree, Scope scope,
                                 Coloring coloring, boolean useIso,
                                 boolean useAll, boolean showAuto) {
        SetValue[] isoFreeValues;
        // useIso false: every generated set is counted and copied in two passes.
        if (!useIso) {
          // for testing, just get all the sets generated
          int count = 0;
          isoFree.reset();
          while (isoFree.hasMoreElements()) {
              isoFree.nextSet();
              count++;
          }
          isoFreeValues = new SetValue[count];
          isoFree.reset();
          for (int i = 0; i < count; i++) {
              isoFreeValues[i] = (SetValue)isoFree.nextSet().copy();
          }
        }
        else {
          // Duplicates are reported as they are found.
          isoFreeValues = isoFreeSet(isoFree, scope, true, coloring);
        }

        // compute and count autos
        for (int i = 0; i < isoFreeValues.length; i++) {
            // Progress goes to standard error after every 100 sets.
            checkAuto(isoFreeValues[i], coloring, scope, useAll, showAuto);
            if (i%100 == 99)
              System.err.println("Processed "+
                                 String.valueOf(i+1) +
                                 " sets");
        }
    }
        
    /**
     * Keeps the first set of each isomorphism class, comparing against every earlier
     * representative because there are no buckets.
     */
    private static SetValue[]
      isoFreeSet(SetGenerator gen, Scope scope,
                 boolean reportDups, Coloring coloring) {
        gen.reset();
        // totalGenValues bounds the number of representatives.
        int max = (int)gen.totalGenValues();
        SetValue[] isoFree = new SetValue[max];
        int numIsoFree = 0;
        
        while (gen.hasMoreElements()) {
            SetValue sv = gen.nextSet();
            boolean nameAssigned = false;
            for (int i = 0; i < numIsoFree; i++) {
                SetValue sv2 = isoFree[i];
                if (areIsomorphs(sv, sv2, scope, coloring)) {
                    if (reportDups) {
                        outFile.println("Isomorphic function discovered");
                        outFile.println(merge(sv.toString(), sv2.toString()));
                    }
                    // we have a dup
                    nameAssigned = true;
                    break;
                }
            }
            // A set matching no earlier representative is copied and becomes one.
            if (!nameAssigned) {
                // no existing set is isomorphic to this one
                isoFree[numIsoFree++] = (SetValue)sv.copy();
            }
        }
        // With no duplicates the full array is returned; otherwise it is trimmed.
        if (numIsoFree == max)
            return isoFree;
        SetValue[] justFree = new SetValue[numIsoFree];
        for (int i = 0; i < numIsoFree; i++) {
            justFree[i] = isoFree[i];
        }
        return justFree;
    }
    
    /**
     * Updates the statistics counters for s, which is of a set type.
     */
    public static void checkAuto(SetValue s, Coloring coloring, Scope scope,
                                 boolean useAll, boolean showAuto) {
        // elemMax is the number of elements of the set's element type.
        int max = s.elemMax();
        
        numValues += 1;
        // The automorphisms of a k-element subset of n elements are the permutations keeping it as
        // a set: k! inside times (n-k)! outside. E.g. n = 3, k = 1 gives 1*2 = 2. Only numValues
        // and numPerms change; the color counters are untouched.
        numPerms += (fact(s.card()) * fact(max-s.card()));
    }
    
    /**
     * Prepares statistics for all the automorphisms of v. v is assumed
     * to have type dtype->rtype, and have dmax elements in dtype and rmax
     * elements in rtype. The automorphisms of v are given by the domain
     * permutations in dautos and the matching range permutations in rautos.
     */
    static void computeAutos(Value v, ScalarType dtype, ScalarType rtype,
                             int dmax, int rmax, Vector dautos, Vector rautos,
                             boolean useAll) {
        // check for monocolored automorphisms
        // colors are assigned sequentially, numbered from 0.
        // since colors[i] is never greater than colors[i-1]+1,
        // coloring number of values not changed is simple
        int[] dcolors = new int[dmax], rcolors = null;
        // Range color and permutation counts stay 0 when there is no range list.
        int numRColors = 0, numRPerms = 0;
        Enumeration r = null;
        // tperms is the number of all renamings: dmax!, times rmax! when domain and range are
        // permuted separately.
        int tperms = fact(dmax);
        if (rautos != null)
          tperms *= fact(rmax);
        int countsAs = 1;
        if (useAll) {
            // With useAll each representative stands for tperms divided by its automorphism count,
            // which is the number of distinct values reachable from v by renaming when dautos is
            // its whole automorphism group. E.g. dmax 3, no range list, 2 automorphisms: 6/2 = 3.
            countsAs = tperms/dautos.size();
        }
        
        // count cumulative totals for f
        numValues += countsAs;
        // Each counted value contributes all its automorphisms to numPerms.
        numPerms += (countsAs * dautos.size());
        int i,j;
        for (i = 0; i < dmax; i++) {
            // Colors start as identity: every element its own color, numbered 0 to dmax-1.
            dcolors[i] = i;
        }
        boolean foundAny = false;
        int unique;
        Perm dmap,rmap;
        Enumeration d = dautos.elements();
        if (rautos != null)
          r = rautos.elements();
        // First pass merges domain colors. Only automorphisms whose domain map is a single swap of
        // neighbours u and u+1 merge anything, and with a range list the range map must first pass
        // the active mode's test.
        dauto:
        while (d.hasMoreElements()) {
            dmap = (Perm)d.nextElement();
            
            // now check for projections to a single element
            if (!useDomain && rautos != null) {
                // Atomic mode: the automorphism is skipped unless its range map fixes every
                // element.
                if (useAtom) {
                    rmap = (Perm)r.nextElement();
                    for (i = 0; i < rmax; i++) {
                        if (rmap.mapsTo(i) != i)
                          continue dauto;
                    }
                }
                else if (useStruct) {
                    // Structural mode: after the first moved element u, any other moved element
                    // must map to u, which only a single swap involving u satisfies. E.g. swapping
                    // 0 and 2 passes; the cycle 0 to 1 to 2 to 0 fails at element 1.
                    rmap = (Perm)r.nextElement();
                    unique = -1;
                    for (i = 0; i < rmax; i++) {
                        if (rmap.mapsTo(i) != i) {
                            if (unique == -1)
                              unique = i;
                            else if (unique == rmap.mapsTo(i))
                              ;
                            else
                              // found another non-stable value
                              continue dauto;
                        }
                    }
                }
            }
            
            // Detects a single swap: unique is the first moved element and falls back to -1 at the
            // first moved element whose image is not unique, as happens for two swaps or a longer
            // cycle.
            unique = -1;
            for (i = 0; i < dmax; i++) {
                if (dmap.mapsTo(i) != i) {
                    if (unique == -1) {
                      unique = i;
                    }
                    else if (unique != dmap.mapsTo(i)) {
                      unique = -1; // only consider projection before first non-unique one
                      // found another non-stable value
                      break;
                    }
                }
            }
            if (unique != -1) {
                // Only a swap of neighbours merges: when u and u+1 still differ in color, every
                // color from u+1 on drops by one, joining u+1 to u's color. E.g. dmax 3 with a
                // swap of 0 and 1 turns colors 0,1,2 into 0,0,1.
                if (dmap.mapsTo(unique) == unique + 1) {
                    // reduce color numbers for all later elements
                    if (dcolors[unique] != dcolors[unique+1]) {
                        for (i = unique+1; i < dmax; i++) {
                            dcolors[i]--;
                        }
                    }
                }
            }
        }
        // now count number of colors for domains
        int numDColors = 1;
        // Colors form contiguous runs, so a change between neighbours starts a new run; numDPerms
        // multiplies the factorials of run lengths, the count of permutations keeping each element
        // in its run. E.g. colors 0,0,1 give 2 colors and 2!*1! = 2.
        int numDPerms = 1;
        j = 0;
        for (i = 1; i < dmax; i++) {
            if (dcolors[i-1] != dcolors[i]) {
                numDPerms *= fact(i-j);
                j = i;
                numDColors++;
            }
        }
        // Run counts are weighted by countsAs like the other totals.
        domColors += (numDColors*countsAs);
        numDPerms *= fact(dmax-j);
        domPerms += (numDPerms*countsAs);
        
        if (rautos != null) {
            // Range colors are merged the same way with the two maps' roles swapped: the domain
            // map must pass the mode test before a range swap may merge range colors.
            rcolors = new int[rmax];
            for (i = 0; i < rmax; i++) {
                rcolors[i] = i;
            }
            d = dautos.elements();
            r = rautos.elements();
            ranmap:
            while (r.hasMoreElements()) {
                rmap = (Perm)r.nextElement();

                // check for collapse to a single element
                if (!useDomain) {
                  // Atomic mode: skip unless the domain map fixes every element.
                  if (useAtom) {
                    dmap = (Perm)d.nextElement();
                    for (i = 0; i < dmax; i++) {
                        if (dmap.mapsTo(i) != i)
                          continue ranmap;
                    }
                  }
                  else if (useStruct) {
                    // Structural mode: the domain map may be at most one swap.
                    dmap = (Perm)d.nextElement();
                    unique = -1;
                    for (i = 0; i < dmax; i++) {
                        if (dmap.mapsTo(i) != i) {
                            if (unique == -1)
                              unique = i;
                            else if (unique == dmap.mapsTo(i))
                              ;
                            else
                              // found another non-stable value
                              continue ranmap;
                        }
                    }
                  }
                }
                // Same single-swap detection, on the range map.
                unique = -1;
                for (i = 0; i < rmax; i++) {
                    if (rmap.mapsTo(i) != i) {
                        if (unique == -1) {
                          unique = i;
                        }
                        else if (unique != rmap.mapsTo(i)) {
                          unique = -1; // only consider projection before first non-unique one
                          // found another non-stable value
                          break;
                        }
                    }
                }
                if (unique != -1) {
                    // A swap of range neighbours merges their colors, shifting all later range
                    // colors down by one.
                    if (rmap.mapsTo(unique) == unique + 1) {
                        // reduce color numbers for all later elements
                        if (rcolors[unique] != rcolors[unique+1]) {
                            for (i = unique+1; i < rmax; i++) {
                                rcolors[i]--;
                            }
                        }
                    }
                }
            }
            // now count number of colors for ranges
            numRColors = 1;
            // Run count and in-run permutation count for the range, as for the domain.
            numRPerms = 1;
            j = 0;
            for (i = 1; i < rmax; i++) {
                if (rcolors[i-1] != rcolors[i]) {
                    numRPerms *= fact(i-j);
                    j = i;
                    numRColors++;
                }
            }
            // Weighted by countsAs.
            ranColors += (numRColors*countsAs);
            numRPerms *= fact(rmax-j);
            ranPerms += (numRPerms*countsAs);
        }
        
        // now see if all automorphisms map colors to colors
        // and compute number of allowed permutations
        foundAny = false;
        // Second pass: an automorphism is allowed only if it keeps every element inside its own
        // color, checked first on the domain side and then on the range side.
        d = dautos.elements();
        if (rautos != null)
          r = rautos.elements();
        // allowedPerms counts automorphisms keeping every element in its color; they all lie among
        // the numDPerms (times numRPerms) in-run permutations, which the final test checks.
        int allowedPerms = 0;
        automorphisms:
        while (d.hasMoreElements()) {
            dmap = (Perm)d.nextElement();
            
            // now check for automorphisms that violate domain colors
            rmap = null;
            if (rautos != null)
              rmap = (Perm)r.nextElement();
            for (i = 0; i < dmax; i++) {
                // A violation counts once per automorphism in affectedPerms; the first one for
                // this value also bumps the value-level counters and prints the value, and every
                // violating automorphism is printed.
                if (dcolors[i] != dcolors[dmap.mapsTo(i)]) {
                    // found color violation
                    affectedPerms += countsAs;
                    if (!foundAny) {
                        foundAny = true;
                        affectedValues += countsAs;
                        affDomColors += (numDColors*countsAs);
                        affRanColors += (numRColors*countsAs);
                        affDomPerms += (numDPerms*countsAs);
                        affRanPerms += (numRPerms*countsAs);
                        affectedValuePerms += (dautos.size()*countsAs);
                        
                        // print the value and details
                        outFile.println("Value "+
                                                  v.toString()+":");
                    }
                    dumpAuto(dtype, rtype, dmap, rmap);
                    // Moves to the next automorphism, so range colors are not checked after a
                    // domain violation.
                    continue automorphisms;
                }
            }
            
            if (rautos != null) {
              // now check for automorphisms that violate range colors
              for (i = 0; i < rmax; i++) {
                  // Same violation handling for range colors.
                  if (rcolors[i] != rcolors[rmap.mapsTo(i)]) {
                      // found color violation
                      affectedPerms += countsAs;
                      if (!foundAny) {
                          foundAny = true;
                          affectedValues += countsAs;
                          affDomColors += (numDColors*countsAs);
                          affRanColors += (numRColors*countsAs);
                          affDomPerms += (numDPerms*countsAs);
                          affRanPerms += (numRPerms*countsAs);
                          affectedValuePerms += (dautos.size()*countsAs);
                          
                          // print the value and details
                          outFile.println("Value "+
                                             v.toString()+":");
                      }
                      dumpAuto(dtype, rtype, dmap, rmap);
                      continue automorphisms;
                  }
              }
            }
            // if still here, we have an allowed automorphism
            allowedPerms += 1;
        }
        // For one type there is no range list, and numRPerms stays 0 rather than 1.
        if (allowedPerms > numDPerms * (rautos != null ? numRPerms : 1))
          outFile.println("problems with permutations in value "+v.toString());
    }
    
    /**
     * Prints out the automorphisms, dautos for domain (dtype) and
     * rautos for range (rtype).
     */
    static void dumpAutos(Value v, ScalarType dtype, ScalarType rtype,
                          Vector dautos, Vector rautos) {
        // Walks both lists in lockstep, so rautos, when present, must have as many entries as
        // dautos.
        Enumeration r = null;
        // Header line naming the value, followed by one line per automorphism.
        outFile.println("Automorphism group for "+v.toString()+":");
        Enumeration d = dautos.elements();
        if (rautos != null)
          r = rautos.elements();
        while (d.hasMoreElements())  {
            Perm df = (Perm)d.nextElement();
            if (rautos != null) {
                Perm rf = (Perm)r.nextElement();
                dumpAuto(dtype, rtype, df, rf);
            }
            else {
                dumpAuto(dtype, rtype, df, null);
            }
        }
    }
    
    /**
     * Prints out the automorphism represented by the pair of permutations
     * dmap and rmap.
     */
    static void dumpAuto(ScalarType dtype, ScalarType rtype,
                         Perm dmap, Perm rmap) {
        // Prints one parenthesised group per element i whose image is larger, as i's name followed
        // by its image's name, first for the domain map and then for the range map. A swap of 0
        // and 2 prints one group; the cycle 0 to 1 to 2 to 0 prints groups for 0,1 and 1,2 only;
        // the identity prints empty parentheses.
        outFile.print("    (");
        boolean foundAny = false;
        int i;
        for (i = 0; i < dmap.domainMax(); i++) {
            if (i < dmap.mapsTo(i)) {
                if (foundAny)
                    outFile.print(")(");
                else
                    foundAny = true;
                outFile.print(dtype.getElementName(i)+
                              dtype.getElementName(dmap.mapsTo(i)));
            }
        }
        if (rmap != null) {
            for (i = 0; i < rmap.domainMax(); i++) {
                if (i < rmap.mapsTo(i)) {
                    if (foundAny)
                        outFile.print(")(");
                    else
                        foundAny = true;
                    outFile.print(rtype.getElementName(i)+
                                  rtype.getElementName(rmap.mapsTo(i)));
                }
            }
        }
        outFile.println(")");
    }
    
    /**
     * Return the factorial of the number passed in.
     * @param base the number of which factorial is computed.
     */
    protected static int fact(int base) {
        // fact(0) and fact(1) are 1; results fit in an int only up to 12! = 479001600.
        int answer = 1;
        for (int i = 2; i <= base; i++)
          answer *= i;
        return answer;
    }
    
    /**
     * create a generator for functions constrained only to be bijections between
     * type like the one maintained in scope.
     */
    private static FunctionGenerator findBijGen(Scope scope, ScalarType elemType,
                                              Coloring coloring) {
        // Relation type from elemType to itself with the flags used for every bijection generator
        // here; map serves as the generator's template.
        RelationType rt = new RelationType(elemType, elemType,
                                           true, true, true, true, false);
        FunctionValue map = new FunctionValue(rt, scope);
        Variable v = null;
        try {
            // A ParseError from building the variable is ignored.
            v = new Variable("x", rt, null, SourceLoc.noLoc);
        }
        catch (ParseError e) {}
        
        // assign colors to domain and range elements
        int[] colors = new int[(int)elemType.numValues(scope)];
        // The coloring writes one color per element of elemType's universe.
        coloring.coloring(elemType.universe(scope), colors);
        // Counts positions where the color changes from the previous element; e.g. colors 0,0,1
        // give 2.
        int numColors = 1;
        for (int i = 1; i < map.domainMax(); i++) {
            if (colors[i] != colors[i-1])
              numColors++;
        }
        
        // One color means the coloring separates nothing, so every bijection is enumerated.
        if (numColors == 1)
          return new FuncBijExhGenerator(map, v, v.getType(), scope);
        // Otherwise ColorMapper receives the colors and their count.
        return new ColorMapper(map, v, scope, colors, numColors);
    }
    
    /**
     * create a generator for functions constrained to be bijections with
     * a domain degree distribution of colors1 and range degrees of colors2.
     * Also, the degree of the elements in their respective sets is also
     * considered to be part of the colors.
     */
    private static FunctionGenerator findBijGen(Scope scope, ScalarType elemType,
                                                Coloring coloring,
                                                SetValue[] sets1,
                                                SetValue[] sets2, int max) {
        // Same bijection type and template as the coloring-only overload.
        RelationType rt = new RelationType(elemType, elemType,
                                           true, true, true, true, false);
        FunctionValue map = new FunctionValue(rt, scope);
        Variable v = null;
        try {
            v = new Variable("x", rt, null, SourceLoc.noLoc);
        }
        catch (ParseError e) {}
        
        // assign colors to domain and range elements
        int[] colors1 = new int[(int)elemType.numValues(scope)];
        // Both arrays start from the same base coloring and differ only through the two bucket
        // arrays.
        int[] colors2 = new int[(int)elemType.numValues(scope)];
        coloring.coloring(elemType.universe(scope), colors1);
        coloring.coloring(elemType.universe(scope), colors2);
        
        // colors are first numbers to put elements in different sets.
        // each also can be added to by being part of a common set as well.
        // thus, where each integer can deal with up to max sets:
        for (int i=0; i<colors1.length;i++) {
          // Each compound color is base*(max+1) plus the element's degree, since bucket j holds
          // degree j+1 and an element sits in at most one bucket. Degrees lie in 0..max, so the
          // parts never collide. E.g. base 1, max 3, degree 2: 1*4+2 = 6.
          colors1[i] *= (max + 1);
          colors2[i] *= (max + 1);
          for (int j = 0; j < max; j++) {
            if (sets1[j].hasElement(i))
              colors1[i] += (j+1);
            if (sets2[j].hasElement(i))
              colors2[i] += (j+1);
          }
        }
        // Compound colors are not consecutive, so each element is searched among earlier ones and
        // counts as a new color only when none matches.
        int numColors1 = 1;
        int numColors2 = 1;
        for (int i = 1; i < map.domainMax(); i++) {
            // since colors aren't assigned sequentially,
            // we have to search for prior elements with the same color.
            int j;
            for (j = 0; j < i; j++) {
              if (colors1[j] == colors1[i])
                break;
            }
            if (j==i)
              numColors1++;
            for (j = 0; j < i; j++) {
              if (colors2[j] == colors2[i])
                break;
            }
            if (j==i)
              numColors2++;
        }
        // Different numbers of distinct colors mean no bijection can match colors on both sides,
        // so null tells the caller the values differ.
        if (numColors1 != numColors2)
          return null;
        if (numColors1 == 1)
          return new FuncBijExhGenerator(map, v, v.getType(), scope);
        // DegreeMapper receives the domain-side and range-side colors separately.
        return new DegreeMapper(map, v, scope, colors1, colors2, numColors1);
    }
    
    /**
     * create a generator for bijections on elemType that preserve the
     * domain degrees (consDom) and/or range degrees (consRan) of the
     * elements in f.
     */
    private static FunctionGenerator findBijGen(ScalarType elemType,
                                                Scope scope, int max,
                                                RelOrFuncValue f,
                                                boolean consDom,
                                                boolean consRan) {
        // Bijection type on elemType, as in the other overloads.
        RelationType rt = new RelationType(elemType, elemType,
                                           true, true, true, true, false);
        // Map sized max by max instead of from a scope, matching f's own bounds.
        FunctionValue map = new FunctionValue(rt, max, max, false);
        Variable v = null;
        try {
            v = new Variable("x", rt, null, SourceLoc.noLoc);
        }
        catch (ParseError e) {}
        
        // assign colors to domain and range elements
        int[] colors = new int[max];
        int i;
        // Color is ddegree*max when domain degrees count, plus rdegree when range degrees count;
        // e.g. max 3, domain degree 1, range degree 2 gives 5. With only consRan the color is the
        // range degree alone.
        for (i=0; i<max;i++) {
          colors[i] = 0;
          if (consDom)
            colors[i] = f.ddegree(i) * max;
          if (consRan)
            colors[i] += f.rdegree(i);
        }
        // Distinct colors are counted by searching earlier elements, since they are not
        // consecutive.
        int numColors = 1;
        for (i = 1; i < max; i++) {
            // since colors aren't assigned sequentially,
            // we have to search for prior elements with the same color.
            int j;
            for (j = 0; j < i; j++) {
              if (colors[j] == colors[i])
                break;
            }
            if (j==i)
              numColors++;
        }
        // A single color means every bijection is a candidate.
        if (numColors == 1)
          return new FuncBijExhGenerator(map, v, v.getType(), scope);
        // The same array serves both sides because the maps go from f's elements to f's own
        // elements.
        return new DegreeMapper(map, v, scope, colors, colors, numColors);
    }
    
    /**
     * assign colors to all elements of type t in the coloring, by partitioning type
     * t using coloringString. Adjacent elements i-1 and i are in the same partition
     * if and only if coloringString.charAt(i-1) == coloringString.charAt(i).
     */
    private static void
      setColoring(Coloring baseColoring, ScalarType t, Scope scope, String coloringString) {
        // Elements are indexed by their position in coloringString.
        SetValue sv = new SetValue(new SetType(t), scope);
        Coloring c = baseColoring;
        // Walks back through previous colorings to one whose base type is equivalent to t,
        // stopping at the first coloring if none is.
        while (!c.baseType().equiv(t) && c.getPrevColoring()!=null)
          c = c.getPrevColoring();
        // Resets that coloring before the groups are distinguished.
        c.reset();
        sv.init();
        sv.addElement(0);
        // Consecutive equal characters form one group, distinguished when the character changes,
        // and the last group after the loop. E.g. a string of pattern xxy gives groups {0,1} and
        // {2}.
        for (int j = 1; j < coloringString.length(); j++) {
            if (coloringString.charAt(j-1) != coloringString.charAt(j)) {
                c.distinguish(sv);
                sv.init();
            }
            sv.addElement(j);
        }
        c.distinguish(sv);
    }
    
    /**
     * Lays s1 and s2 side by side, line by line, using Tree.linesep as the separator.
     */
    private static String merge(String s1, String s2) {
        int maxlen = 0;
        // tabsize is the gap between the columns.
        int tabsize = 6;
        int next;
        String s = "";
        String blanks = "                               ";
        
        // compute length of longest line in s1
        int i1 = 0;
        // First pass finds the longest s1 line, including a last line with no separator.
        while((next = s1.indexOf(Tree.linesep(), i1)) >= 0) {
            if (next-i1 > maxlen)
              maxlen = next-i1;
            i1 = next + Tree.linesep().length();
        }
        if (s1.length()-i1 > maxlen)
          maxlen = s1.length()-i1;
        
        // merge lines from s1 and s2 side by side
        i1 = 0;
        int i2 = 0;
        // Each round pads one s1 line to maxlen+tabsize and appends one s2 line plus a separator;
        // the loop stops when either string runs out.
        while (i1 < s1.length() && i2 < s2.length()) {
          // get a line from s1
          if ((next = s1.indexOf(Tree.linesep(), i1)) >= 0) {
            s += s1.substring(i1, next);
            // E.g. maxlen 10 and a 4-character line give 12 blanks.
            s += blanks.substring(0, (maxlen-(next-i1)+tabsize));
            i1 = next + Tree.linesep().length();
          }
          else {
            s += s1.substring(i1);
            s += blanks.substring(0, (maxlen-(s1.length()-i1)+tabsize));
            i1 = s1.length();
          }

          // get a line from s2
          if ((next = s2.indexOf(Tree.linesep(), i2)) >= 0) {
            s += s2.substring(i2, next);
            s += Tree.linesep();
            i2 = next + Tree.linesep().length();
          }
          else {
            s += s2.substring(i2);

            s += Tree.linesep();
            i2 = s2.length();
          }
        }
        
        // now finish the string
        if (i1 < s1.length())
          s += s1.substring(i1);
        else if (i2 < s2.length()) {
          // Leftover s1 text is appended as is; leftover s2 lines are indented by maxlen+tabsize
          // so they stay in the right column. E.g. s1 of lines ab and cd with s2 of x gives ab,
          // six blanks, x, a separator, then cd.
          while ((next = s2.indexOf(Tree.linesep(), i2)) >= 0) {
            // get a line from s2
            s += blanks.substring(0, (maxlen+tabsize));
            s += s2.substring(i2, next);
            s += Tree.linesep();
            i2 = next + Tree.linesep().length();
          }
          s += blanks.substring(0, (maxlen+tabsize));
          s += s2.substring(i2);
          s += Tree.linesep();
        }
        
        return s;
    }
    
    /**
     * output stream, scratch values and profiling data
     */
    static PrintStream outFile = System.out;
    /**
     * Scratch sets shared by areIsomorphs and checkAuto; main allocates them, domain ones over A
     * and range ones over A or B.
     */
    static SetValue dom1;
    static SetValue dom2;
    static SetValue ran1;
    static SetValue ran2;
    /**
     * Degree buckets of length maxBound: slot k-1 holds elements of degree k, for the first and
     * second value compared.
     */
    static SetValue[] dsets1;
    static SetValue[] rsets1;
    static SetValue[] dsets2;
    static SetValue[] rsets2;
    /**
     * Counts of values and of their automorphisms, weighted by countsAs in computeAutos.
     */
    static int numValues;
    static int numPerms;
    /**
     * Values with at least one color-breaking automorphism, and the number of such automorphisms.
     */
    static int affectedValues;
    static int affectedPerms;
    /**
     * Sums of color run counts, over all values and over affected values.
     */
    static int domColors;
    static int ranColors;
    static int affDomColors;
    static int affRanColors;
    /**
     * Sums of in-run permutation counts, over all values and over affected values.
     */
    static int domPerms;
    static int ranPerms;
    static int affDomPerms;
    static int affRanPerms;
    /**
     * Total automorphisms of the affected values.
     */
    static int affectedValuePerms;
    /**
     * Largest scope bound, at least 3; sizes the degree bucket arrays.
     */
    static int maxBound;
    /**
     * Coloring mode flags set by main; computeAutos reads them to decide which automorphisms may
     * merge colors.
     */
    static boolean useAtom;
    static boolean useStruct;
    static boolean useDomain;
    /**
     * Turns on tracing of candidate maps in the function checkAuto.
     */
    static boolean dumpMaps;
}
