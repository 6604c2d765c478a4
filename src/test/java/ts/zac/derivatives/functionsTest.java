/*
 * Plain JUnit tests that run simplify on parsed expressions and check the display helpers' output
 * strings directly, without an activity.
 */
package ts.zac.derivatives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class functionsTest
{
    private final functions functions = new functions();

    private String simplify(String equation)
    {
        // Unlike the activity, this skips refine_functions and only balances parentheses before
        // parsing.
        tree_structure tree = functions.postfix2tree(functions.infix2postfix(functions.equation_string2array(functions.balanced_parentheses(equation))));

        return functions.simplify(tree.root, functions.dynamicMatrix2Matrix(tree.tree), 0);
    }

    @Test
    public void simplifyIdentities()
    {
        assertEquals("x", simplify("x*1"));
        assertEquals("x", simplify("0+x"));
        assertEquals("0", simplify("x-x"));
        assertEquals("1", simplify("x/x"));
        assertEquals("1", simplify("(x+1)^0"));
        assertEquals("6", simplify("2*3"));
        assertEquals("NaN", simplify("x/0"));
    }

    @Test
    public void displaySteps()
    {
        // One pair is folded per term: 2*3*4*x becomes 6*4*x, not 24*x.
        assertEquals("6*4*x+6*4*x", functions.de_mult_mult("2*3*4*x+2*3*4*x"));
        // Stacked exponents multiply: x^2^3 becomes x^6.
        assertEquals("x^6", functions.de_pow_pow("x^2^3"));
        assertEquals("[(x)]", functions.brackets("((x))"));
        assertEquals("{[(x)]}", functions.brackets("(((x)))"));
    }
}
