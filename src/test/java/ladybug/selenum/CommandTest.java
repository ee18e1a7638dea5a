/*
 * Runs single compiled commands straight on hand-built values over A, whose bound is 3, and checks
 * that each writes its result into the target passed first. The set target u and the scalar sum
 * are reused across commands, so the checks also show that a command replaces the target's old
 * contents.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.ValueError;
import ladybug.parse.GivenType;
import ladybug.parse.IntType;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.TypeList;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The commands of compiled terms, evaluated on small values of A = { a0, a1, a2 }. */
public class CommandTest
{
    GivenType a = new GivenType("A");
    IntType ints = new IntType(0, 9);
    Scope scope;
    RelationType aa = new RelationType(a, a, false, false, false, false, false);
    /**
     * fa differs from aa only in its first flag, and it is the type given to the function value f
     * below.
     */
    RelationType fa = new RelationType(a, a, true, false, false, false, false);

    public CommandTest()
    {
        TypeList tl = new TypeList();
        tl.addType(a);
        scope = new Scope(tl);
        // Bound 3 gives A the elements a0, a1 and a2, which set() and the mappings index as 0 to
        // 2.
        scope.setBound(a, 3);
    }

    SetValue set(int[] elems)
    {
        SetValue s = new SetValue(new SetType(a), scope);
        for (int i = 0; i < elems.length; i++)
            s.addElement(elems[i]);
        return s;
    }

    @Test
    public void setIntegerAndRelationCommandsWriteTheirTarget() throws Exception
    {
        SetValue s = set(new int[] {0, 1}), t = set(new int[] {1, 2}), u = set(new int[0]);
        new SetUnion(u, s, t, "s U t").evaluate();
        // {a0, a1} U {a1, a2} holds all three elements, so the bits are 1 + 2 + 4 = 7.
        assertEquals(7, u.bits());
        new SetDiff(u, s, t, "s \\ t").evaluate();
        // Only a0 is left, bit 1, so the 7 from the union does not carry over in u.
        assertEquals(1, u.bits());

        ScalarValue two = new ScalarValue(ints, scope, 2), three = new ScalarValue(ints, scope, 3);
        ScalarValue sum = new ScalarValue(ints, scope);
        new IntPlus(sum, two, three, "2 + 3").evaluate();
        assertEquals(5, sum.getAdjValue());
        new IntMinus(sum, three, two, "3 - 2").evaluate();
        assertEquals(1, sum.getAdjValue());

        // r = { a0 -> a1, a1 -> a2 }
        RelationValue r = new RelationValue(aa, scope), rr = new RelationValue(aa, scope);
        r.addMapping(0, 1);
        r.addMapping(1, 2);
        new RelRelCompose(rr, r, r, "r ; r").evaluate();
        // r ; r chains a0 -> a1 -> a2 into the single pair a0 -> a2.
        assertEquals(1, rr.card());
        assertTrue(rr.hasMapping(0, 2));
        new RelClosure(rr, r, "r+").evaluate();
        // r+ adds a0 -> a2 to r's two pairs, giving 3. No pair leads back, so a2 -> a0 is absent.
        assertEquals(3, rr.card());
        assertTrue(rr.hasMapping(0, 2));
        assertFalse(rr.hasMapping(2, 0));
        new RelDom(u, r, "dom r").evaluate();
        // dom r is {a0, a1}, bits 1 + 2 = 3.
        assertEquals(3, u.bits());
    }

    @Test
    public void applyingAFunctionOutsideItsDomainFails() throws Exception
    {
        FunctionValue f = new FunctionValue(fa, scope);
        f.addMapping(0, 2);
        ScalarValue x = new ScalarValue(a, scope, 0), y = new ScalarValue(a, scope);
        new FuncAppl(y, f, x, "f.x").evaluate();
        assertEquals(2, y.getValue());
        ScalarValue n = new ScalarValue(ints, scope);
        new FuncCard(n, f, "#f").evaluate();
        assertEquals(1, n.getAdjValue());
        // a1 has no mapping in f, so the next application must throw ValueError. The empty catch
        // lets the test pass.
        x.setValue(1);
        try {
            new FuncAppl(y, f, x, "f.x").evaluate();
            fail("a1 is not in the domain of f");
        } catch (ValueError e) {
        }
    }
} // class CommandTest
