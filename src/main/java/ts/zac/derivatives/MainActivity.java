/*
 * Android screen that derives a typed function when the button is pressed and shows the answer or
 * an error text. derive refines and balances the input, then differentiates the parsed tree. It
 * reparses and simplifies the text until it stops changing, then formats it.
 */
package ts.zac.derivatives;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity
{
    private final functions functions = new functions();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.derive).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String equation = ((EditText)findViewById(R.id.function)).getText().toString();

                // Only EnrichableException is caught; its message, with any added lines, replaces
                // the result text.
                try {
                    ((TextView)findViewById(R.id.result)).setText(derive(equation));
                } catch (EnrichableException e) {
                    ((TextView)findViewById(R.id.result)).setText(e.getMessage());
                }
            }
        });
    }

    private tree_structure parse(String equation)
    {
        return functions.postfix2tree(functions.infix2postfix(functions.equation_string2array(equation)));
    }

    private String derive(String equation)
    {
        equation = functions.balanced_parentheses(functions.refine_functions(equation));

        // balanced_parentheses reports imbalance through this sentinel string, which is replaced
        // here by the string resource.
        if(equation.equals("err_unbalanced_parentheses"))
        {
            return getString(R.string.err_unbalanced_parentheses);
        }

        tree_structure tree = parse(equation);
        String result = functions.derivative(tree.root, functions.dynamicMatrix2Matrix(tree.tree), 0);
        // An empty previous text forces a first simplify pass unless the derivative text is empty
        // or already contains NaN.
        String previous = "";

        // simplify until the text stops changing
        while (!result.equals(previous) && !result.contains("NaN"))
        {
            previous = result;
            tree = parse(result);
            result = functions.simplify(tree.root, functions.dynamicMatrix2Matrix(tree.tree), 0);
        }

        if(result.contains("NaN"))
        {
            return "NaN";
        }

        tree = parse(result);

        // Formatting steps run innermost first: de_par, then de_mult_mult and de_pow_pow, and
        // brackets last.
        return functions.brackets(functions.de_pow_pow(functions.de_mult_mult(functions.de_par(tree.root, functions.dynamicMatrix2Matrix(tree.tree), 0, ' '))));
    }
}
