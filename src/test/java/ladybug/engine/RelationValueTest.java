/*
 * Tests the relation, function and set operations over a four-element given type A, building
 * relations from two-letter pair strings and sets from letter strings and comparing printed forms.
 * Each operation writes its result into an answer object passed as its last argument, and the
 * tests reuse one answer across calls, so every assertion reads that object after the latest call
 * only. Operations that need a single image or a single inverse are expected to throw ValueError
 * when they find none or several.
 */
package ladybug.engine;

import ladybug.parse.GivenType;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.Tree;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The relation operations that the compiled commands of a check rest on. */
public class RelationValueTest
{
    /**
     * The elements a, b, c and d have indices 0 to 3, which rel and set reach by subtracting 'a'
     * from a letter.
     */
    static final GivenType A = new GivenType("A", new String[] {"a", "b", "c", "d"}, false);
    static final RelationType AA = new RelationType(A, A);

    /** A relation over A from pairs such as "ab ac bd". */
    static RelationValue rel(String pairs)
    {
        RelationValue r = new RelationValue(AA, 4, 4);
        // Trimming and splitting on runs of blanks make rel("") yield one empty token, which the
        // length check skips, so the result is an empty relation; "ab" adds the mapping 0 -> 1.
        String[] ps = pairs.trim().split(" +");
        for (int i = 0; i < ps.length; i++)
            if (ps[i].length() == 2)
                r.addMapping(ps[i].charAt(0) - 'a', ps[i].charAt(1) - 'a');
        return r;
    }

    static SetValue set(String elems)
    {
        SetValue s = new SetValue(new SetType(A), 4);
        for (int i = 0; i < elems.length(); i++)
            s.addElement(elems.charAt(i) - 'a');
        return s;
    }

    /** The printed value on one line. */
    static String str(Value v)
    {
        // Each line separator followed by a blank becomes one blank, so a printout that spans
        // lines compares as one line.
        return v.toString().replace(Tree.linesep() + " ", " ");
    }

    @Test
    public void compositionTransposeAndImage() throws ValueError
    {
        RelationValue r = rel("ab ac bd");
        RelationValue ans = rel("");
        // With r = {a->b, a->c, b->d}: a->b->a and a->c->a both give a->a, and b->d->d gives b->d,
        // so r is applied first.
        r.compose(rel("ba ca dd"), ans);
        assertEquals("{ a -> a, b -> d }", str(ans));
        FunctionValue f = new FunctionValue(AA, 4, 4);
        f.addMapping(1, 2);
        f.addMapping(3, 0);
        // With f = {b->c, d->a}: a->b->c gives a->c, c has no image under f, and b->d->a gives
        // b->a.
        r.compose(f, ans);
        assertEquals("{ a -> c, b -> a }", str(ans));
        // The answer may be an operand: r ; r.
        RelationValue rr = rel("ab ac bd");
        // a->b->d gives a->d, while a->c and b->d lead to elements with no image; the result is
        // right only if the operand's pairs are read before they are overwritten.
        rr.compose(rr, rr);
        assertEquals("{ a -> d }", str(rr));

        r.transpose(ans);
        assertEquals("{ b -> a, c -> a, d -> b }", str(ans));
        // Each of b, c and d occurs once as a first element of the transpose, so it fits a
        // function.
        r.transpose(f);
        assertEquals("{ b -> a, c -> a, d -> b }", str(f));
        assertTrue(f.equals((Value) ans));
        try {
            // The transpose holds b->a and b->c, two images for b.
            rel("ab cb").transpose(f);
            fail("b has two inverse images");
        } catch (ValueError expected) {
        }

        SetValue img = set("");
        // a contributes b and c, b contributes d.
        r.image(set("ab"), img);
        assertEquals("{ b, c, d }", img.toString());
        // c is the first element of no pair in r, so the image is empty.
        r.image(set("c"), img);
        assertTrue(img.isEmpty());
    }

    @Test
    public void closuresAndRestrictions()
    {
        RelationValue ans = rel("");
        // A chain listed against the element order needs more than one pass.
        rel("dc cb ba").closure(ans);
        // Only pairs reached through chains are added; no element is paired with itself.
        assertEquals("{ b -> a, c -> a, c -> b, d -> a, d -> b, d -> c }", str(ans));
        // The reflexive closure pairs every element of A with itself, d included though it occurs
        // in no pair.
        rel("ab bc").reflClosure(ans);
        assertEquals("{ a -> a, a -> b, a -> c, b -> b, b -> c, c -> c, d -> d }", str(ans));

        RelationValue r = rel("ab ac bd ca");
        SetValue s = set("ab");
        // With r = {a->b, a->c, b->d, c->a} and s = {a, b}: the domain restriction keeps pairs
        // whose first element is in s, the negated one the rest; the range restrictions do the
        // same on the second element.
        r.domRestr(s, ans);
        assertEquals("{ a -> b, a -> c, b -> d }", str(ans));
        r.negDomRestr(s, ans);
        assertEquals("{ c -> a }", str(ans));
        r.ranRestr(s, ans);
        assertEquals("{ a -> b, c -> a }", str(ans));
        r.negRanRestr(s, ans);
        assertEquals("{ a -> c, b -> d }", str(ans));
        // contains is a subset test: the last answer is part of r, but not the reverse.
        assertTrue(r.contains(ans));
        assertFalse(ans.contains(r));
    }

    @Test
    public void applicationNeedsExactlyOneImage() throws ValueError
    {
        RelationValue r = rel("ab ac bd");
        ScalarValue v = new ScalarValue(A, 0);
        // b has exactly the one image d; v starts as a and is overwritten.
        r.apply(new ScalarValue(A, 1), v);
        assertEquals("d", v.toString());
        // a has two images, b and c, and d has none.
        String[] bad = {"a", "d"};
        for (int i = 0; i < bad.length; i++) {
            try {
                r.apply(new ScalarValue(A, bad[i].charAt(0) - 'a'), v);
                fail(bad[i] + " has no single image");
            } catch (ValueError expected) {
            }
        }
    }

    /**
     * The timeout fails the test instead of letting it hang.
     */
    @Test(timeout = 5000)
    public void thirtyTwoElementsFillEveryBit()
    {
        GivenType x = new GivenType("X");
        SetValue s = new SetValue(new SetType(x), 32);
        s.fullSet();
        assertEquals(32, s.card());
        s.init();
        // fullSet(31) yields the same 32 elements as fullSet().
        s.fullSet(31);
        assertEquals(32, s.card());
        s.init();
        s.addElement(31);
        assertEquals("{ " + x.getElementName(31) + " }", s.toString());
        FunctionValue f = new FunctionValue(new RelationType(x, x), 32, 32);
        for (int i = 0; i < 32; i++)
            f.addMapping(i, 31 - i);
        assertTrue(f.isOnto());
    }

    @Test
    public void functionsUniteAndCopyTheirChainSupport() throws ValueError
    {
        FunctionValue f = new FunctionValue(AA, 4, 4);
        f.addMapping(0, 1);
        FunctionValue ans = new FunctionValue(AA, 4, 4);
        f.union(f, ans);
        assertEquals("{ a -> b }", str(ans));
        // a function tested for being a chain: its copy can be asked its head
        f.addMapping(1, 1);
        f.supportChain();
        assertEquals(0, ((FunctionValue) f.copy()).head());
    }
} // class RelationValueTest
