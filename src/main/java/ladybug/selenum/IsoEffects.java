/*
 * Command-line experiment that measures how far enumerating the values of one variable refines an
 * initial coloring of the given types A and B. main sets type sizes from the arguments, picks a
 * coloring policy, builds a base coloring and an extended final coloring, and creates a matching
 * generator. For each initial coloring string from allColorings, setColoring writes that coloring
 * into the base coloring in place, and evalIso then runs the generator to exhaustion. evalIso adds
 * the number of values and the summed final color counts to a bucket chosen by the number of
 * initial colors, and main prints per-bucket averages. Output goes to the static outFile, and
 * allColors caches coloring strings across calls.
 */
package ladybug.selenum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import ladybug.engine.FunctionValue;
import ladybug.engine.LadyBug;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.GivenType;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.TypeList;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.AtomicPolicy;
import ladybug.selenum.isomorph.ColorPolicy;
import ladybug.selenum.isomorph.Coloring;
import ladybug.selenum.isomorph.GlobalAtomicPolicy;
import ladybug.selenum.isomorph.StructuralPolicy;

/** This main program collects stats on the effects of applying an IsoGenerator
  * once to each coloring for a certain type. <P>
  *
  * This test works only on one-variable formulas. <P>
  *
  * It expects as its first argument a string representing the kind of
  * values to generate. It understands the strings: <P>
  *    <B>A->B (or A-B), A->A (or A-A), A<->B (or A=B), A<->A (or A=A),
  *    setA, scalarA, chainA</B>. <P>
  *
  * <B>-></B> generates functions; <B><-></B> generates relations. <P>
  *
  * The size of a type may be given as a further argument <#Tsize>.
  * For example, <B>#A2</B> gives type A the size 2. <P>
  *
  * It expects additional optional arguments as follows: <P>
  *
  *    string                        Default
  *    ------                        -------
  *    out F           - filename  - stdout - where F is a filename to which to
  *                    -           -        - print the output
  *    values                      - false  - whether to show all generated objects
  *    details                     - false  - whether to show stats for each coloring
  *    color Type Str  - string    - (all)  - whether to test with any specific 
  *                                         - colorings
  *    atom, str, global           - str    - the coloring policy to use
  *
  *
*/
public class IsoEffects {

  /**
   * Arguments after the first are read in three passes: sizes first, then the policy, then the
   * other options. The scope bounds are therefore set before any universe or coloring is built
   * from them. With no arguments at all it behaves as for A->B, and any exception is caught at the
   * end and its stack trace printed.
   */
  public static void main(String[] args) { 
    try {

      // Both A and B are always registered, even for tests that use only A; B's size still sets
      // the second dimension of the double-bucket arrays.
      TypeList tl = new TypeList();
      GivenType typeA = new GivenType("A"); typeA.setPrefix("a"); tl.addType(typeA);
      GivenType typeB = new GivenType("B"); typeB.setPrefix("b"); tl.addType(typeB);
      LadyBug.init();

      Scope scope = new Scope(tl);

      // The variable's type starts as null and is set by whichever branch below matches args[0].
      Variable variable = new Variable("x", null, null, SourceLoc.noLoc);
      Value isoValue = null;
      Coloring baseColoring = null;
      Coloring finalColoring = null;

      /* collect specified types */

      boolean doFuncs = false;
      boolean doSets = false;
      boolean doRels = false;
      boolean doChains = false;
      boolean doScalars = false;
      boolean sameTypes = false;
      
      for (int i = 1; i < args.length; i++) {
        // A size argument has the form #<letter><number>: for #A3 the letter is A and bound 3 goes
        // to typeA. Any letter other than A sets typeB's bound, so #C4 bounds B to 4.
        if (args[i].substring(0,1).equals("#")) {
          GivenType t;
          String tname = args[i].substring(1, 2);
          if (tname.equals("A")) t = typeA;
          else t = typeB;
          scope.setBound(t, Integer.valueOf(args[i].substring(2)));
        }
      }

      ColorPolicy policy = null;
      // The first of atom, str or global found among the arguments wins; the option loop below
      // skips these words again.
      for (int i = 1; i < args.length; i++) {
        if (args[i].equals("atom")) {
          policy = new AtomicPolicy(scope);
          break;
        }
        else if (args[i].equals("str")) {
          policy = new StructuralPolicy(scope);
          break;
        }
        else if (args[i].equals("global")) {
          policy = new GlobalAtomicPolicy(scope);
          break;
        }
      }
      if (policy == null) policy = new StructuralPolicy(scope);

      // Each branch builds a base coloring over the scalar universes and a final coloring extended
      // over the value's type, and sets the flags that choose which report block runs. sameTypes
      // marks the forms whose domain and range are both A, so that only A colorings are
      // enumerated.
      if (args.length == 0) {
         RelationType typeF = new RelationType(typeA, typeB, true, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         // baseColoring now refers to the coloring returned by extend; setColoring walks
         // getPrevColoring from it to reach the coloring for a given type.
         baseColoring = baseColoring.extend(typeB.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeB.universe(scope));
         variable.setType(typeF);
         isoValue = new FunctionValue(typeF, scope);
         doFuncs = true;
      }      
      else if (args[0].equals("A->B") || args[0].equals("A-B")) {
         RelationType typeF = new RelationType(typeA, typeB, true, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         baseColoring = baseColoring.extend(typeB.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeB.universe(scope));
         variable.setType(typeF);
         isoValue = new FunctionValue(typeF, scope);
         doFuncs = true;
      } 
      else if (args[0].equals("A->A") || args[0].equals("A-A")) {
         RelationType typeF = new RelationType(typeA, typeA, true, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeA.universe(scope));
         variable.setType(typeF);
         isoValue = new FunctionValue(typeF, scope);
         sameTypes = true;
         doFuncs = true;
      } 
      else if (args[0].equals("A<->B") || args[0].equals("A=B")) {
         RelationType typeF = new RelationType(typeA, typeB, false, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         baseColoring = baseColoring.extend(typeB.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeB.universe(scope));
         variable.setType(typeF);
         isoValue = new RelationValue(typeF, scope);
         doRels = true;
      } 
      else if (args[0].equals("A<->A") || args[0].equals("A=A")) {
         RelationType typeF = new RelationType(typeA, typeA, false, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeA.universe(scope));
         variable.setType(typeF);
         isoValue = new RelationValue(typeF, scope);
         sameTypes = true;
         doRels = true;
      } 
      else if (args[0].equals("setA")) {
         SetType typeF = new SetType(typeA);
         // The base coloring covers the set's element type, which is A, so only A colorings are
         // enumerated for sets.
         baseColoring = policy.createColoring((typeF.elemType()).universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope));
         variable.setType(typeF);
         isoValue = new SetValue(typeF, scope);
         doSets = true;
      } 
      else if (args[0].equals("scalarA")) {
         baseColoring = policy.createColoring(typeA.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope));
         variable.setType(typeA);
         isoValue = new ScalarValue(typeA, scope);
         doScalars = true;
      } 
      else if (args[0].equals("chainA")) {
         RelationType typeF = new RelationType(typeA, typeA, true, false, false, false, false);
         baseColoring = policy.createColoring(typeA.universe(scope));
         finalColoring = baseColoring.extend(typeA.universe(scope), typeA.universe(scope));
         variable.setType(typeF);
         isoValue = new FunctionValue(typeF, scope);
	 ((FunctionValue)isoValue).markChain();
         sameTypes = true;
         doChains = true;
      } 
      else {
         System.out.println("Unsupported type: " + args[0]);
         return;
      }

      String colorA = null; String colorB = null;

      for (int i = 1; i < args.length; i++) {
        if (args[i].equals("out")) {
           // out takes the next argument as the file name; if out is the last argument, args[++i]
           // runs past the end of the array and the exception ends the run.
           outFile = new PrintStream(new FileOutputStream(new File(args[++i])));
        }
        else if (args[i].substring(0,1).equals("#"));
         /* do nothing */
        else if (args[i].equals("values")) showValues=true;
        else if (args[i].equals("details")) showDetails=true;
        else if (args[i].equals("atom") ||
                 args[i].equals("str") ||
                 args[i].equals("global")) ;
         /* do nothing -- already processed */
        else if (args[i].equals("color")) {
          // color takes two more arguments, a type and a coloring string such as 0011; a type
          // other than A applies the string to B. That single string then replaces the full
          // enumeration of colorings for that type.
          if (args[++i].equals("A")) colorA = args[++i]; else colorB = args[++i];
        }
        else System.out.println("Unsupported option: " + args[i]);
      }

      // This status line goes to standard output even when out redirects the report.
      System.out.println("Testing " + (doFuncs? "functions" : doSets? "sets" :
              doRels? "rels" : doScalars? "scalars" : doChains? "chains" : "??"));
      outFile.println("For " + scope.toString());

      // Buckets are indexed by the number of initial colors minus one, and a type with n values
      // has between 1 and n colors, so arrays of size n cover every index. The Next arrays hold
      // summed final color counts, Values the summed number of generated values, and Cases the
      // number of colorings that fell into each bucket.
      int sizeA = (int)typeA.numValues(scope);
      int sizeB = (int)typeB.numValues(scope);
      long[] singleNext = new long[sizeA];
      long[][] doubleNextA = new long[sizeA][sizeB];
      long[][] doubleNextB = new long[sizeB][sizeA];
      int[] singleValues = new int[sizeA];
      int[][] doubleValuesA = new int[sizeA][sizeB];
      int[][] doubleValuesB = new int[sizeB][sizeA];
      int[] singleCases = new int[sizeA];
      int[][] doubleCasesA = new int[sizeA][sizeB];
      int[][] doubleCasesB = new int[sizeB][sizeA];

      if (doFuncs) {
         Generator isoGen;
         // One generator and one pair of coloring objects serve every initial coloring:
         // setColoring mutates baseColoring in place, and evalIso calls reset on the generator
         // before it enumerates.
         isoGen = new FuncIsoGenerator((FunctionValue) isoValue, variable,
                                       variable.getType(), scope, baseColoring);
         isoGen.setColoring(finalColoring);
         if (sameTypes) {
           String[] colors;
           // Without a color option every coloring string of A's size is tried; for size 3 these
           // are 000, 001, 011 and 012.
           if (colorA==null) colors = allColorings(typeA, scope);
           else { colors = new String[1]; colors[0]=colorA; }
           for (int i=0; i<colors.length; i++) {
             setColoring(baseColoring, typeA, scope, colors[i]);
             if (showDetails) outFile.println("with " + baseColoring.dumpColors());
             evalIso(typeA, isoGen, scope, 
                     baseColoring, finalColoring,
                     singleNext, singleValues, singleCases);
             if (showDetails) outFile.println();
           }
           outFile.println("Initial colors\tFinal colors\tNum values");
           for (int j=0; j<sizeA; j++)
             outFile.println("" + (j+1) + "\t" + ((double)singleNext[j])/singleValues[j] + "\t" + ((double)singleValues[j])/singleCases[j]);
           outFile.println();
         }
         else {
           String[] colorsA;
           if (colorA==null) colorsA = allColorings(typeA, scope);
           else { colorsA = new String[1]; colorsA[0]=colorA; }
           String[] colorsB;
           if (colorB==null) colorsB = allColorings(typeB, scope);
           else { colorsB = new String[1]; colorsB[0]=colorB; }
           for (int i=0; i<colorsA.length; i++) {
              for (int j=0; j<colorsB.length; j++) {
                  // A's coloring is reset and applied again on every inner step, so each A and B
                  // pair starts from exactly the two requested colorings.
                  setColoring(baseColoring, typeA, scope, colorsA[i]);
                  setColoring(baseColoring, typeB, scope, colorsB[j]);
                  if (showDetails) outFile.println("with " + baseColoring.dumpColors());
                  // The domain call buckets by A's and then B's initial colors and counts A's
                  // final colors; the range call swaps the roles, so it counts B's final colors
                  // and is indexed by B first.
                  evalIso(typeA, typeB, isoGen, scope, 
                          baseColoring, finalColoring,
                          doubleNextA, doubleValuesA, doubleCasesA);
                  evalIso(typeB, typeA, isoGen, scope, 
                          baseColoring, finalColoring,
                          doubleNextB, doubleValuesB, doubleCasesB);
                  if (showDetails) outFile.println();
              }
           }
           outFile.println("Domain:");
           outFile.println("Initial colors\t\tFinal colors\tNum values");
           for (int j=0; j<sizeA; j++) {
              for (int k=0; k<sizeB; k++)
                outFile.println("" + (j+1) + "x" + (k+1) + "\t" + ((double)doubleNextA[j][k])/doubleValuesA[j][k] + "\t" + ((double)doubleValuesA[j][k])/doubleCasesA[j][k]);
           }
           outFile.println("Range:");
           outFile.println("Initial colors\t\tFinal colors\tNum values");
           // Range rows are labelled with A's count first, so doubleNextB, indexed by B first, is
           // read as [j][k].
           for (int k=0; k<sizeA; k++) {
              for (int j=0; j<sizeB; j++)
                outFile.println("" + (k+1) + "x" + (j+1) + "\t" + ((double)doubleNextB[j][k])/doubleValuesB[j][k] + "\t" + ((double)doubleValuesB[j][k])/doubleCasesB[j][k]);
           }
           outFile.println();
         }
      }
      else if (doRels) {
         Generator isoGen;
         isoGen = new RelIsoGenerator((RelationValue) isoValue, variable,
                                      variable.getType(), scope, baseColoring);
         isoGen.setColoring(finalColoring);
         if (sameTypes) {
           String[] colors;
           if (colorA==null) colors = allColorings(typeA, scope);
           else { colors = new String[1]; colors[0]=colorA; }
           for (int i=0; i<colors.length; i++) {
             setColoring(baseColoring, typeA, scope, colors[i]);
             if (showDetails) outFile.println("with " + baseColoring.dumpColors());
             evalIso(typeA, isoGen, scope, 
                     baseColoring, finalColoring,
                     singleNext, singleValues, singleCases);
             if (showDetails) outFile.println();
           }
           outFile.println("Initial colors\tFinal colors\tNum values");
           for (int j=0; j<sizeA; j++)
             outFile.println("" + (j+1) + "\t" + ((double)singleNext[j])/singleValues[j] + "\t" + ((double)singleValues[j])/singleCases[j]);
           outFile.println();
         }
         else {
           String[] colorsA;
           if (colorA==null) colorsA = allColorings(typeA, scope);
           else { colorsA = new String[1]; colorsA[0]=colorA; }
           String[] colorsB;
           if (colorB==null) colorsB = allColorings(typeB, scope);
           else { colorsB = new String[1]; colorsB[0]=colorB; }
           for (int i=0; i<colorsA.length; i++) {
              for (int j=0; j<colorsB.length; j++) {
                  setColoring(baseColoring, typeA, scope, colorsA[i]);
                  setColoring(baseColoring, typeB, scope, colorsB[j]);
                  if (showDetails) outFile.println("with " + baseColoring.dumpColors());
                  evalIso(typeA, typeB, isoGen, scope, 
                          baseColoring, finalColoring,
                          doubleNextA, doubleValuesA, doubleCasesA);
                  evalIso(typeB, typeA, isoGen, scope, 
                          baseColoring, finalColoring,
                          doubleNextB, doubleValuesB, doubleCasesB);
                  if (showDetails) outFile.println();
              }
           }
           outFile.println("Domain:");
           outFile.println("Initial colors\t\tFinal colors\tNum values");
           for (int k=0; k<sizeA; k++) {
              for (int j=0; j<sizeB; j++)
                outFile.println("" + (k+1) + "x" + (j+1) + "\t" + ((double)doubleNextA[k][j])/doubleValuesA[k][j] + "\t" + ((double)doubleValuesA[k][j])/doubleCasesA[k][j]);
           }
           outFile.println("Range:");
           outFile.println("Initial colors\t\tFinal colors\tNum values");
           // Rows run over B's count in the outer loop here, but labels and indexing match the
           // function report, with A's count first.
           for (int j=0; j<sizeB; j++) {
              for (int k=0; k<sizeA; k++)
                outFile.println("" + (k+1) + "x" + (j+1) + "\t" + ((double)doubleNextB[j][k])/doubleValuesB[j][k] + "\t" + ((double)doubleValuesB[j][k])/doubleCasesB[j][k]);
           }
           outFile.println();
         }
      }
      else if (doChains) {
         Generator isoGen;
         // Chains are colored over A only, so the single-type buckets hold their results.
         isoGen = new ChainIsoGenerator((FunctionValue) isoValue, variable,
                                        variable.getType(), scope, baseColoring);
         isoGen.setColoring(finalColoring);
         String[] colors;
         if (colorA==null) colors = allColorings(typeA, scope);
         else { colors = new String[1]; colors[0]=colorA; }
         for (int i=0; i<colors.length; i++) {
           setColoring(baseColoring, typeA, scope, colors[i]);
           if (showDetails) outFile.println("with " + baseColoring.dumpColors());
           evalIso(typeA, isoGen, scope, 
                   baseColoring, finalColoring,
                   singleNext, singleValues, singleCases);
           if (showDetails) outFile.println();
         }
         outFile.println("Initial colors\tFinal colors\tNum values");
         for (int j=0; j<sizeA; j++)
           outFile.println("" + (j+1) + "\t" + ((double)singleNext[j])/singleValues[j] + "\t" + ((double)singleValues[j])/singleCases[j]);
         outFile.println();
      }
      else if (doSets) {
         Generator isoGen;
         isoGen = new SetIsoGenerator((SetValue) isoValue, variable, 
                                      variable.getType(), scope, baseColoring);
         isoGen.setColoring(finalColoring);
         String[] colors;
         if (colorA==null) colors = allColorings(typeA, scope);
         else { colors = new String[1]; colors[0]=colorA; }
         for (int i=0; i<colors.length; i++) {
           setColoring(baseColoring, typeA, scope, colors[i]);
           if (showDetails) outFile.println("with " + baseColoring.dumpColors());
           evalIso(typeA, isoGen, scope, 
                   baseColoring, finalColoring,
                   singleNext, singleValues, singleCases);
           if (showDetails) outFile.println();
         }
         outFile.println("Initial colors\tFinal colors\tNum values");
         for (int j=0; j<sizeA; j++)
           outFile.println("" + (j+1) + "\t" + ((double)singleNext[j])/singleValues[j] + "\t" + ((double)singleValues[j])/singleCases[j]);
         outFile.println();
      }
      else if (doScalars) {
         Generator isoGen;
         // A scalar of type A is colored over A only, like sets and chains.
         isoGen = new ScalarIsoGenerator((ScalarValue) isoValue, variable, 
                                      variable.getType(), scope, baseColoring);
         isoGen.setColoring(finalColoring);
         String[] colors;
         if (colorA==null) colors = allColorings(typeA, scope);
         else { colors = new String[1]; colors[0]=colorA; }
         for (int i=0; i<colors.length; i++) {
           setColoring(baseColoring, typeA, scope, colors[i]);
           if (showDetails) outFile.println("with " + baseColoring.dumpColors());
           evalIso(typeA, isoGen, scope, 
                   baseColoring, finalColoring,
                   singleNext, singleValues, singleCases);
           if (showDetails) outFile.println();
         }
         outFile.println("Initial colors\tFinal colors\tNum values");
         for (int j=0; j<sizeA; j++)
           outFile.println("" + (j+1) + "\t" + ((double)singleNext[j])/singleValues[j] + "\t" + ((double)singleValues[j])/singleCases[j]);
         outFile.println();
      }

      // Printed to standard output after the whole report has been written.
      System.out.println("Finished test");
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Runs the generator through every value for the current base coloring and adds the result to
   * the bucket chosen by how many initial colors checkType has. Colors are counted as one plus the
   * number of changes between neighbours in the coloring array. This equals the number of distinct
   * colors only when equal colors lie in contiguous runs, as setColoring produces from
   * allColorings strings. Example: an initial coloring 0,0,1 counts 2 colors, so the totals go to
   * index 1.
   */
  public static void evalIso(ScalarType checkType, Generator isoFree,
                      Scope scope, Coloring preColoring,
                      Coloring postColoring, long[] postColors,
                      int[] numValues, int[] cases) {

     int size = (int)(checkType.numValues(scope));
     int[] colors = new int[size];
     int i;

     /* check number of initial colors */

     int preColors = 1;
     preColoring.coloring(checkType, colors);
     for (i=1; i<size; i++) if (colors[i] != colors[i-1]) preColors++;

     /* check isoFree values */

     int n = 0;
     int ncolors = 0;
     Value val;
     // The generator is reset, then each value it yields counts once; the values option prints
     // every value as well.
     for (isoFree.reset(); isoFree.hasMoreElements();) {
       val = isoFree.nextValue();
       if (showValues) outFile.println(val.toString());
       n++;
       // The final coloring is read again after every value, so each value contributes its own
       // color count; the colors array is reused from the initial count.
       postColoring.coloring(checkType, colors);
       int nc = 1;
       for (i=1; i<size; i++) if (colors[i] != colors[i-1]) nc++;
       ncolors += nc;
     }

     // Three values giving 2, 3 and 3 final colors add 8 to postColors, 3 to numValues and 1 to
     // cases, so main later prints 8/3 and 3/1 for this bucket.
     postColors[preColors-1] += ncolors;
     numValues[preColors-1] += n;
     cases[preColors-1]++;

     if (!showDetails) return;

     outFile.println("For type " + checkType.toString());
     outFile.println("  Number of initial colors = " + preColors);
     outFile.println("  Number of values = " + n);
     // If the generator yields no value, this float division prints NaN.
     outFile.println("  Average number of final colors = " + ((float)ncolors)/n);
  }

  /**
   * Works like the single-type version, but the bucket is two-dimensional: the row is checkType's
   * initial color count and the column is otherType's. Only checkType's final colors are counted;
   * otherType serves only to choose the column.
   */
  public static void evalIso(ScalarType checkType, ScalarType otherType,
                      Generator isoFree,
                      Scope scope, Coloring preColoring,
                      Coloring postColoring, long[][] postColors,
                      int[][] numValues, int[][] cases) {

     int size = (int)(checkType.numValues(scope));
     int otherSize = (int)(otherType.numValues(scope));
     int[] colors = new int[size];
     int[] otherColors = new int[otherSize];
     int i;

     /* check number of initial colors */

     int preColors = 1;
     int preColors2 = 1;
     preColoring.coloring(checkType, colors);
     for (i=1; i<size; i++) if (colors[i] != colors[i-1]) preColors++;
     // otherColors is read only from the base coloring and is never read again after generation.
     preColoring.coloring(otherType, otherColors);
     for (i=1; i<otherSize; i++) if (otherColors[i] != otherColors[i-1]) preColors2++;

     /* check isoFree values */

     int n = 0;
     int ncolors = 0;
     Value val;
     for (isoFree.reset(); isoFree.hasMoreElements();) {
       val = isoFree.nextValue();
       if (showValues) outFile.println(val.toString());
       n++;
       postColoring.coloring(checkType, colors);
       int nc = 1;
       for (i=1; i<size; i++) if (colors[i] != colors[i-1]) nc++;
       ncolors += nc;
     }

     postColors[preColors-1][preColors2-1] += ncolors;
     numValues[preColors-1][preColors2-1] += n;
     cases[preColors-1][preColors2-1]++;

     if (!showDetails) return;

     outFile.println("For type " + checkType.toString());
     outFile.println("  Number of initial colors = " + preColors);
     outFile.println("  Number of values = " + n);
     outFile.println("  Average number of final colors = " + ((float)ncolors)/n);
  }

  /** Creates all different colorings of a type. */

  private static String[] allColorings(ScalarType t, Scope scope) {
    // Delegates on the type's value count, so types of equal size share the same cached strings.
    return allColorings((int)(t.numValues(scope)));
    }

  /** Creates all different colorings of a type.
    * This algorithm is based on binary counting. At the lowest level
    * (of length 1), the only coloring is "0". At each subsequent level,
    * a coloring of length i+1 is formed by taking a coloring of
    * length i with last digit d, and appending to it both d and d+1
    * as last digits. Each coloring is represented as a string.
    */

  private static String[] allColorings(int max) {
    // A size below 1 gets null rather than an empty array.
    if (max<1) return null;
    // allColors holds level k at index k-1; a cached level comes back as the same array object on
    // every call.
    if (max<=allColors.size()) return (String[])allColors.elementAt(max-1);
    if (max==1) {
      String[] newColorings = new String[1];
      newColorings[0]="0";
      // The recursion fills levels in increasing order, so when a level is inserted at max-1 that
      // index is the current end of the vector.
      allColors.insertElementAt(newColorings, max-1);
      return newColorings;
    }
    String[] prevColorings = allColorings(max-1);
    String[] newColorings = new String[prevColorings.length*2];
    for (int i=0; i<prevColorings.length; i++) {
      String str = prevColorings[i];
      // Each string in the previous level has length max-1, so this is its last color, one
      // character even from 10 on. For max=3 the level {"00","01"} becomes
      // {"000","001","011","012"}, so level max holds 2^(max-1) strings.
      char color = str.charAt(max-2);
      // The even slot repeats the last color, extending its block, and the odd slot starts a new
      // color. Each string therefore never decreases and steps by at most 1, which setColoring
      // reads as contiguous blocks.
      newColorings[i*2] = str + color;
      newColorings[i*2+1] = str + (char)(color + 1);
    }
    allColors.insertElementAt(newColorings, max-1);
    return newColorings;
  }

  /**
   * Writes a coloring string into the part of baseColoring that belongs to type t. It walks
   * getPrevColoring until it finds a coloring whose base type is equivalent to t, or stops at the
   * last one in the chain. It then resets that coloring and distinguishes each run of equal
   * characters as one set of element indices: for 0012, the sets {0,1}, {2} and {3} are
   * distinguished in that order.
   */
  private static void setColoring(Coloring baseColoring, ScalarType t, 
                                  Scope scope, String coloringString) {
    SetValue sv = new SetValue(new SetType(t),scope);
    Coloring c = baseColoring;
    for (; !c.baseType().equiv(t)&&(c.getPrevColoring()!=null); c = c.getPrevColoring()) ;
    // reset is called before any distinguish call, so each string is applied to a freshly reset
    // coloring.
    c.reset();
    sv.init();
    sv.addElement(0);
    for (int j=1; j<coloringString.length(); j++) {
      // Only a change between neighbours starts a new set, so the characters themselves do not
      // matter: 0012 and 5567 give the same sets.
      if (coloringString.charAt(j-1) != coloringString.charAt(j)) {
        c.distinguish(sv);
        sv.init();
      }
      sv.addElement(j);
    }
    // The last run is still pending after the loop and is distinguished here; a one-character
    // string distinguishes just {0}.
    c.distinguish(sv);
  }

  /*----- member variables ----- */

  static boolean showValues = false;
  /**
   * Set by the details option; makes main print each coloring before it is evaluated and evalIso
   * print that coloring's figures.
   */
  static boolean showDetails = false;
  /**
   * Destination of the report; the out option replaces it with a file stream.
   */
  static PrintStream outFile = System.out;
  /**
   * Cache for allColorings(int): element k-1 is the String[] of all coloring strings of length k.
   */
  static Vector allColors = new Vector();
}
