package ladybug.selenum;

import java.util.Hashtable;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.GivenType;
import ladybug.parse.IntType;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.Type;
import ladybug.parse.TypeList;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;
import ladybug.selenum.isomorph.AtomicPolicy;
import ladybug.selenum.isomorph.Coloring;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The generators' counts: an exhaustive generator gives each value of its type once; an iso
 * generator gives one value per class of interchangeable values, where only the unnamed
 * elements of a given type are interchangeable.
 */
public class GeneratorCountTest
{
    GivenType a = new GivenType("A");        // bound 3
    GivenType b = new GivenType("B");        // bound 2
    GivenType c = new GivenType("C", new String[] {"c1", "c2", "c3"}, false);
    GivenType d = new GivenType("D", new String[] {"d1"}, true);   // bound 3
    IntType ints = new IntType(0, 3);
    Scope scope;

    public GeneratorCountTest()
    {
        TypeList tl = new TypeList();
        tl.addType(a);
        tl.addType(b);
        tl.addType(c);
        tl.addType(d);
        scope = new Scope(tl);
        scope.setBound(a, 3);
        scope.setBound(b, 2);
        scope.setBound(d, 3);
    }

    static Variable var(Type t) throws Exception
    {
        Variable v = new Variable("x", t, null, SourceLoc.noLoc);
        new VariableList(v);
        return v;
    }

    /** The number of values gen enumerates; fails if one comes twice. */
    static int count(Generator gen)
    {
        Hashtable seen = new Hashtable();
        gen.reset();
        while (gen.hasMoreElements()) {
            String s = gen.nextValue().toString();
            assertNull("twice: " + s, seen.put(s, s));
        }
        return seen.size();
    }

    /** A coloring in which nothing is colored yet, as the solver gives its first variable. */
    Coloring fresh(ScalarType t)
    {
        return new AtomicPolicy(scope).createColoring(t.universe(scope));
    }

    @Test
    public void exhaustiveGeneratorsGiveEachValueOnce() throws Exception
    {
        RelationType ab = new RelationType(a, b, true, false, false, false, false);
        RelationType aa = new RelationType(a, a, true, false, false, false, false);
        RelationType rab = new RelationType(a, b, false, false, false, false, false);
        SetType sa = new SetType(a);

        assertEquals(3, count(new ScalarExhGenerator(new ScalarValue(a, scope), var(a), a, scope)));
        assertEquals(4, count(new ScalarExhGenerator(new ScalarValue(ints, scope), var(ints), ints, scope)));
        assertEquals(8, count(new SetExhGenerator(new SetValue(sa, scope), var(sa), sa, scope)));
        // each of 3 elements unmapped or mapped to one of 2
        assertEquals(27, count(new FuncExhGenerator(new FunctionValue(ab, scope), var(ab), ab, scope)));
        assertEquals(8, count(new FuncTotExhGenerator(new FunctionValue(ab, scope), var(ab), ab, scope)));
        assertEquals(6, count(new FuncBijExhGenerator(new FunctionValue(aa, scope), var(aa), aa, scope)));
        assertEquals(64, count(new RelExhGenerator(new RelationValue(rab, scope), var(rab), rab, scope)));
        // chains of distinct elements of every length: 1 + 3 + 6 + 6
        assertEquals(16, count(new ChainExhGenerator(new FunctionValue(aa, scope), var(aa), aa, scope)));
        assertEquals(6, count(new ChainTotExhGenerator(new FunctionValue(aa, scope), var(aa), aa, scope)));
    }

    @Test
    public void isoGeneratorsKeepIntegersAndNamedElementsApart() throws Exception
    {
        // Unnamed elements are alike: one scalar, a set per cardinality, a chain per length.
        assertEquals(1, count(new ScalarIsoGenerator(new ScalarValue(a, scope), var(a), a, scope, fresh(a))));
        SetType sa = new SetType(a);
        assertEquals(4, count(new SetIsoGenerator(new SetValue(sa, scope), var(sa), sa, scope, fresh(a))));
        RelationType aa = new RelationType(a, a, true, false, false, false, false);
        assertEquals(4, count(new ChainIsoGenerator(new FunctionValue(aa, scope), var(aa), aa, scope, fresh(a))));

        // Integers and named elements can be named by formulas, so none is skipped.
        assertEquals(4, count(new ScalarIsoGenerator(new ScalarValue(ints, scope), var(ints), ints, scope, fresh(ints))));
        assertEquals(3, count(new ScalarIsoGenerator(new ScalarValue(c, scope), var(c), c, scope, fresh(c))));
        SetType si = new SetType(ints);
        assertEquals(16, count(new SetIsoGenerator(new SetValue(si, scope), var(si), si, scope, fresh(ints))));

        // D has the named d1 and two unnamed elements.
        assertEquals(2, count(new ScalarIsoGenerator(new ScalarValue(d, scope), var(d), d, scope, fresh(d))));
        SetType sd = new SetType(d);
        assertEquals(6, count(new SetIsoGenerator(new SetValue(sd, scope), var(sd), sd, scope, fresh(d))));
        // With only a relation between other types colored before, the integers still differ.
        Coloring chain = new AtomicPolicy(scope).createColoring(a.universe(scope), b.universe(scope));
        assertEquals(4, count(new ScalarIsoGenerator(new ScalarValue(ints, scope), var(ints), ints, scope, chain)));
    }

    @Test
    public void generatorsKeepToTheirDomainRangeAndCardinality() throws Exception
    {
        GivenType big = new GivenType("E");
        scope.setBound(big, 21);
        // 21 * 20 injections from B into 21 elements; 21! fits neither an int nor a long
        RelationType be = new RelationType(b, big, true, true, true, false, false);
        assertEquals(420, count(new FuncBijExhGenerator(new FunctionValue(be, scope), var(be), be, scope)));
        // bounds past a long, 9^21 partial and 8^21 total functions, still give values
        GivenType eight = new GivenType("G");
        scope.setBound(eight, 8);
        RelationType eg = new RelationType(big, eight, true, false, false, false, false);
        FuncIsoGenerator wide = new FuncIsoGenerator(new FunctionValue(eg, scope), var(eg), eg, scope, fresh(big));
        wide.reset();
        assertTrue(wide.hasMoreElements());
        FuncIsoTotGenerator wideTot = new FuncIsoTotGenerator(new FunctionValue(eg, scope), var(eg), eg, scope, fresh(big));
        wideTot.reset();
        assertTrue(wideTot.hasMoreElements());

        // with no bounds, a new domain or range still reaches the wrapped generator
        RelationType ab = new RelationType(a, b, true, false, false, false, false);
        FunctionValue f = new FunctionValue(ab, scope);
        FuncBndGenerator bnd = new FuncBndGenerator(f, var(ab), ab, scope,
                new FuncExhGenerator(f, var(ab), ab, scope), null, null, null);
        SetValue a0 = new SetValue(new SetType(a), scope);
        a0.addBits(1);
        bnd.setDomain(a0);
        assertEquals(3, count(bnd));
        SetValue b0 = new SetValue(new SetType(b), scope);
        b0.addBits(1);
        bnd.setRange(b0);
        assertEquals(2, count(bnd));

        // total functions on {a0, a1} only map a0 and a1, and on {} map nothing
        RelationType tab = new RelationType(a, b, true, false, true, false, false);
        FuncIsoTotGenerator tot = new FuncIsoTotGenerator(new FunctionValue(tab, scope), var(tab), tab, scope, fresh(a));
        SetValue a01 = new SetValue(new SetType(a), scope);
        a01.addBits(3);
        tot.setDomain(a01);
        while (tot.hasMoreElements()) {
            assertEquals(-1, tot.nextFunction().mapsTo(2));
        }
        tot.setDomain(new SetValue(new SetType(a), scope));
        assertEquals(-1, tot.nextFunction().mapsTo(0));

        // a set cached by hasMoreElements is not given again after a reset
        SetType sa = new SetType(a);
        SetIsoGenerator iso = new SetIsoGenerator(new SetValue(sa, scope), var(sa), sa, scope, null);
        iso.reset();
        iso.hasMoreElements();
        assertEquals(4, count(iso));

        // sets of at most one of 20 elements: no deep recursion, and no true hasMoreElements
        // before a nextSet that has no set
        IntType twenty = new IntType(0, 19);
        SetType st = new SetType(twenty);
        SetExhGenerator exh = new SetExhGenerator(new SetValue(st, scope), var(st), st, scope);
        exh.setMaxCard(1);
        assertEquals(21, count(exh));
        SetIsoGenerator isoCard = new SetIsoGenerator(new SetValue(st, scope), var(st), st, scope, fresh(twenty));
        isoCard.setMaxCard(1);
        assertEquals(21, count(isoCard));
    }
} // class GeneratorCountTest
