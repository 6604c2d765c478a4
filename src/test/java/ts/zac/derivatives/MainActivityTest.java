/*
 * Robolectric tests that drive the launcher activity through its input field and button. They
 * compare the shown result text with expected derivatives, error messages and NaN. Each call to
 * show builds a fresh activity, so no state carries between assertions.
 */
package ts.zac.derivatives;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // starts the manifest's launcher activity, types the function and presses the button
    private String show(String typed) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is found at runtime from the launch intent rather than named
        // directly.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the lifecycle through to a visible activity, so onCreate has wired the
        // button before typing.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        ((EditText)activity.findViewById(R.id.function)).setText(typed);
        activity.findViewById(R.id.derive).performClick();

        return ((TextView)activity.findViewById(R.id.result)).getText().toString();
    }

    @Test
    public void showsTheDerivative() throws Exception
    {
        assertEquals("9*x^2+2", show("3x^3+2x"));
    }

    @Test
    public void showsTheUnbalancedParenthesesMessage() throws Exception
    {
        // The expected text comes from the same resource the activity uses, so the check holds for
        // any locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_unbalanced_parentheses), show("x+1)"));
    }

    @Test
    public void showsTheUnknownFunctionMessage() throws Exception
    {
        assertEquals("unknown function foo", show("foo(x)"));
    }

    @Test
    public void derivativeRules() throws Exception
    {
        assertEquals("2*x", show("x^2"));
        // A missing closing parenthesis is accepted and balanced, unlike the extra one in the
        // previous test.
        assertEquals("1", show("(x+1"));
        assertEquals("sin(x)+x*cos(x)", show("x*sin(x)"));
        assertEquals("-1/x^2", show("1/x"));
        assertEquals("x^x*[ln(x)+1]", show("x^x"));
        assertEquals("2^x*ln(2)", show("2^x"));
        assertEquals("A*x^(A-1)", show("x^A"));
        // Nested groups get different bracket shapes, so two levels print as [(2*x)].
        assertEquals("cos[(2*x)]*2", show("sin(2x)"));
        // chain rule on a power of f(x)
        assertEquals("4*x*2", show("(2x)^2"));
        assertEquals("2*sin(x)*cos(x)", show("sin(x)^2"));
        // pi is a constant; a number in exponent notation is followed by a subtraction
        assertEquals("2*\u03c0", show("2\u03c0x"));
        assertEquals("1.0E-4-6*x", show("0.0001x-3x^2"));
    }

    @Test
    public void undefinedDerivativesShowNaN() throws Exception
    {
        // Division by zero, zero to the zero and the log of zero each surface as the bare text
        // NaN.
        assertEquals("NaN", show("x/0"));
        assertEquals("NaN", show("0^0"));
        assertEquals("NaN", show("ln(0)"));
    }
}
