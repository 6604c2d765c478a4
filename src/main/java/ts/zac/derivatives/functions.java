/*
 * Turns a typed formula into a symbolic derivative string in stages, each method's output in the
 * shape the next one takes. refine_functions and balanced_parentheses normalise the text;
 * equation_string2array splits it into tokens; infix2postfix reorders them into postfix;
 * postfix2tree stores the expression as rows of [left operand, operator or function, right
 * operand], where a cell "->N" points at row N. derivative, simplify, leaf and de_par walk that
 * row table recursively from a root reference and print new expression text, which de_mult_mult,
 * de_pow_pow and brackets rewrite further as plain strings. The static strings helper used by
 * every walker is only created inside balanced_parentheses, so that method has to run before any
 * walker in a process.
 */
package ts.zac.derivatives;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class functions
{
    private static final String DEBUG_TAG = "debug";

    /**
     * Shared by all instances and assigned only in balanced_parentheses; derivative, simplify,
     * leaf and de_par read it to parse "->N" references.
     */
    private static Strings strings;
    /**
     * Stateless classifier used by every stage to tell numbers, constants, the variable x and
     * operators apart.
     */
    private static final StringMatcher stringMatcher = new StringMatcher();

    /**
     * handle never lets a plain exception through: a foreign throwable is wrapped and thrown, an
     * EnrichableException just gets the message added and handle returns, so the caller has to
     * rethrow it itself.
     */
    protected ExceptionHandler exceptionHandler = new ExceptionHandler() {

        @Override
        public void handle(String message, Throwable throwable) {
            // Wrapping here means the postfix text passed by postfix2tree travels with the failure
            // as its message.
            if (!(throwable instanceof EnrichableException)) {
                throw new EnrichableException(message, throwable);
            }

            EnrichableException e = (EnrichableException)throwable;

            e.addInfo(message);
        }

        @Override
        public void raise(String message) {
            // Used by derivative for function names it has no rule for, so an unknown function
            // ends the walk with an EnrichableException naming it.
            throw new EnrichableException(message);
        }
    };

    /**
     * Normalises raw input text so the tokenizer sees explicit "*" signs, full decimal numbers and
     * no leading double minus; the result is still infix text.
     */
    public String refine_functions(String equation)
    {
        // All whitespace is removed first, so "2 x" is handled like "2x" by the rules below.
        equation = equation.replaceAll("\\s+", "");

        //aF(x) -> a*F(x)
        while (equation.matches(".*([\\)A-Wx\u03c0])([\\da-zA-Wx\u03c0\\(]).*"))
        {
            // Repeated until no pair is left because replaceAll matches don't overlap: "xxx"
            // becomes "x*xx" on the first pass and "x*x*x" on the second. Lowercase letters after
            // x are also split, which is why "exp" is rejoined after the next loop.
            equation = equation.replaceAll("([\\)A-Wx\u03c0])([\\da-zA-Wx\u03c0\\(])", "$1*$2");
        }

        // 2x -> 2*x
        while (equation.matches(".*([\\d\\.])([a-zA-Wx\u03c0\\(]).*"))
        {
            // Same repeat as above for a digit or dot followed by a letter, constant or "(": "2x"
            // becomes "2*x", "3(x" becomes "3*(x".
            equation = equation.replaceAll("([\\d\\.])([a-zA-Wx\u03c0\\(])", "$1*$2");
        }

        //ex*p(x) -> exp(x)
        equation = equation.replaceAll("ex\\*p", "exp");

        // .5 -> 0.5 at the start
        equation = equation.replaceAll("^(\\.)", "0$1");

        // +.5 -> +0.5
        equation = equation.replaceAll("(\\D)(\\.)", "$10$2");

        // trailing 2. -> 2.0
        equation = equation.replaceAll("\\.$", "\\.0");

        // 2.+ -> 2.0+
        equation = equation.replaceAll("(\\.)(\\D)", "$10$2");

        // --x -> x at the start
        equation = equation.replaceAll("^\\-\\-", "");

        // (--x -> (x
        equation = equation.replaceAll("\\(\\-\\-", "(");

        // In the dot rules above, "$10" is read as group 1 followed by a literal 0, since those
        // patterns have only two groups; this is how "+.5" becomes "+0.5" and "2.+" becomes
        // "2.0+".
        return equation;
    }

    /**
     * Scans left to right keeping the count of open "(" minus ")". A ")" that pushes the count
     * below zero gives the error string at once; otherwise any unclosed "(" are closed at the end,
     * so "sin(x" comes back as "sin(x)" and "x)(" as the error.
     */
    public String balanced_parentheses(String eq)
    {
        int depth=0;
        // This is the only place the static helper is created; the recursive tree walkers depend
        // on it.
        strings = new Strings();

        for (int i=0; i<eq.length(); i++)
        {
            if(strings.substr(eq, i, 1).equals("("))
            {
                depth=depth+1;
            }
            else if(strings.substr(eq, i, 1).equals(")"))
            {
                depth=depth-1;
            }

            // Checked after every character, so "())(" fails at the second ")" even though the
            // totals would balance.
            if(depth < 0)
            {
                return "err_unbalanced_parentheses";
            }
        }

        // One ")" is appended per unclosed "(": "((x" gets "))".
        if(depth > 0)
        {
            eq = eq + strings.repeat(")", depth);
        }

        return eq;
    }

    /**
     * Splits the refined text into tokens one character at a time, each step either extending the
     * last token or starting a new one. Runs of lowercase letters become function names; a minus
     * at the start or after an operator or "(" either joins the following number ("2*-3" gives
     * "2","*","-3") or becomes "-1","*" before a variable, constant or "(". Digits, dots, E and a
     * minus right after E extend a number, so "1.5E-3" stays one token.
     */
    public String[] equation_string2array(String eq)
    {
        char[] chars = eq.toCharArray();
        List<String> symbols = new ArrayList<String>();

        for(char c : chars)
        {
            String symbol = String.valueOf(c);

            // The first character always starts a token; the checks below need a previous token to
            // look at.
            if(symbols.size() == 0)
            {
                symbols.add(symbol);

                continue;
            }

            // Checked before the x rule, so an x that follows letters stays in the function name
            // and "exp" is one token.
            if(symbol.matches("[a-z]") && symbols.get(symbols.size()-1).matches("[a-z]+")) {
                // functions
                symbols.set(symbols.size()-1, symbols.get(symbols.size() - 1) + symbol);
            }
            else if(symbol.matches("[A-DF-Wx\u03c0\\(]") && symbols.get(symbols.size()-1).equals("-") && (symbols.size()==1 || symbols.get(symbols.size()-2).matches("[\\^\\+\\-\\*\\/\\(]")))
            {
                // negative variable & constant
                symbols.remove(symbols.size()-1);
                // A unary minus before x, a named constant or "(" is replaced by multiplication
                // with -1: "-x^2" yields "-1","*","x","^","2". E is left out of this class because
                // it belongs to number notation.
                symbols.add("-1");
                symbols.add("*");
                symbols.add(symbol);
            }
            else if (symbol.equals("x")) // variable
            {
                symbols.add(symbol);
            } // floating point numbers & exponent notation
            else if (symbol.matches("[\\d\\.E]") && symbols.get(symbols.size() - 1).matches("\\-?[\\d\\.E]+\\-?"))
            {
                // The previous token may end in "-" so that "1.5E-" can take the following "3".
                symbols.set(symbols.size()-1, symbols.get(symbols.size()-1)+symbol);
            }
            else if(symbol.equals("-") && symbols.get(symbols.size()-1).endsWith("E"))
            {
                // A minus directly after E is the exponent sign, not subtraction.
                symbols.set(symbols.size()-1, symbols.get(symbols.size()-1)+symbol);
            }
            else if(symbol.matches("[\\d\\.]") && symbols.get(symbols.size()-1).equals("-") && (symbols.size()==1 || symbols.get(symbols.size()-2).matches("[\\^\\+\\-\\*\\/\\(]")))
            {
                // negative number
                symbols.set(symbols.size()-1, symbols.get(symbols.size()-1)+symbol);
            }
            else
            {
                // Operators, parentheses and a binary minus start their own token: in "3-2" the
                // "-" follows "3", not an operator, so the tokens are "3","-","2".
                symbols.add(symbol);
            }
        }

        return symbols.toArray(new String[0]);
    }

    /**
     * Shunting-yard conversion: operands go straight to the output, function names and operators
     * wait on a stack and leave by precedence, and parentheses only group. Trace for "sin(x)*2":
     * sin and "(" are stacked, x is output, ")" drops the "(", then "*" pops sin, giving x sin 2
     * *.
     */
    public String[] infix2postfix(String[] infix_parts)
    {
        List<String> local_postfix = new ArrayList<String>();
        Stack<String> stack = new Stack<String>();
        Map<String, Integer> precedence_list = new HashMap<String, Integer>();

        // Higher number binds tighter; names missing from this map, which are function names,
        // count as 999 below.
        precedence_list.put("(", 4);
        precedence_list.put("^", 3);
        precedence_list.put("*", 2);
        precedence_list.put("/", 2);
        precedence_list.put("+", 1);
        precedence_list.put("-", 1);

        for (String symbol : infix_parts)
        {
            // A named constant and x are operands exactly like numbers.
            if(stringMatcher.isDouble(symbol) || symbol.equals("x") || stringMatcher.is_const(symbol)) // operands
            {
                // The == comparison treats 0.0 and -0.0 as equal, so every zero literal, "-0" or
                // "0.0" alike, is emitted as "0".
                if(stringMatcher.isDouble(symbol) && Double.parseDouble(symbol)==-0.0)
                {
                    symbol = "0";
                }

                local_postfix.add(symbol);
            }
            else if(symbol.matches("[a-z][a-z]+")) // functions
            {
                // A function waits on the stack until an operator or the end of input pops it,
                // which puts it after its argument.
                stack.push(symbol);
            }
            else if(stringMatcher.is_operator(symbol))
            {
                boolean popping = true;

                while (popping)
                {
                    if(!stack.empty() && !stack.peek().equals("("))
                    {
                        // Function names get 999 so any incoming operator ranks below them and
                        // pops them first.
                        int symbol_precedence = (precedence_list.containsKey(symbol)?precedence_list.get(symbol):999);
                        int top_precedence = (precedence_list.containsKey(stack.peek())?precedence_list.get(stack.peek()):999);

                        if(symbol_precedence>top_precedence)
                        {
                            // A tighter operator just stacks on top of the looser one.
                            stack.push(symbol);
                            popping = false;
                        }
                        else if(symbol_precedence==top_precedence)
                        {
                            // Only one entry is popped for equal precedence, so operators of the
                            // same level, "^" included, group left to right: "2^3^2" becomes 2 3 ^
                            // 2 ^.
                            String t = stack.pop();
                            if(!t.equals("(")) local_postfix.add(t);

                            stack.push(symbol);
                            popping = false;
                        }
                        else if(symbol_precedence < top_precedence)
                        {
                            // A looser incoming operator keeps popping; the loop runs again
                            // against the new top.
                            String t = stack.pop();
                            if(!t.equals("(")) local_postfix.add(t);
                        }
                    }
                    else
                    {
                        // An empty stack or "(" on top stops the popping, so nothing leaves past
                        // an open parenthesis.
                        stack.push(symbol);
                        popping = false;
                    }
                }
            }
            else if(symbol.equals("("))
            {
                stack.push(symbol);
            }
            else if(symbol.equals(")"))
            {
                // Pops back to the matching "(" and then discards it; a function name below that
                // "(" stays until a later operator or the end.
                while(!stack.isEmpty() && !stack.peek().equals("("))
                    local_postfix.add(stack.pop());

                if(!stack.isEmpty())
                    stack.pop();
            }
        }

        // Whatever is still stacked, operators and functions, follows the last operand.
        while(!stack.isEmpty())
        {
            local_postfix.add(stack.pop());
        }

        return local_postfix.toArray(new String[0]);
    }

    /**
     * Reads postfix tokens and writes one table row per operator or function, pushing "->N" for
     * each new row so later rows can use it as an operand. "x 2 ^ 3 *" gives row 0 [x,^,2] and row
     * 1 [->0,*,3], with "->1" as the root.
     */
    public tree_structure postfix2tree(String[] postfix)
    {
        // Rows hold [left operand, operator, right operand]; function rows fill only the first two
        // cells, with the argument in cell 0.
        DynamicMatrix tree = new DynamicMatrix();

        Stack<String> stack = new Stack<String>();
        // Next free row; also the number used in the "->" reference.
        int row = 0;

        for (String string : postfix)
        {
            // Leaves are pushed as text; row references come only from the pushes below.
            if(string.equals("x") || stringMatcher.is_num_const(string))
            {
                stack.push(string);
            }
            else if (string.matches("^[a-z]+")) { // functions
                // A function takes one operand, the most recent one on the stack.
                tree.set(row, 0, stack.pop());
                tree.set(row, 1, string);

                try {
                    // The reference is built from the current row before row is increased. On
                    // failure the postfix list is passed to handle, which either throws a wrapping
                    // EnrichableException or adds it to the existing one, which is then rethrown.
                    stack.push("->" + row++);
                } catch (Exception e) {
                    String error = Arrays.toString(postfix);

                    exceptionHandler.handle(error, e);

                    throw e;
                }
            } else { // operators
                // The right operand is on top, so it is popped first and the left one second: for
                // "x 2 ^", c is "2" and cell 0 is "x".
                String c = stack.pop();

                tree.set(row, 0, stack.pop());
                tree.set(row, 1, string);
                tree.set(row, 2, c);

                try {
                    stack.push("->" + row++);
                } catch (Exception e) {
                    String error = Arrays.toString(postfix);

                    exceptionHandler.handle(error, e);

                    throw e;
                }
            }
        }

        // For well-formed postfix one entry remains, the reference to the last row written, which
        // is the root.
        return new tree_structure(stack.firstElement(), tree);
    }

    /**
     * Copies the row table into a fixed array of three columns per row so the recursive walkers
     * can index it directly.
     */
    public String[][] dynamicMatrix2Matrix(DynamicMatrix matrix)
    {
        int length = matrix.length();
        String[][] tree = new String[length][3];

        for (int i=0;i<length;i++)
        {
            tree[i][0] = matrix.get(i, 0);
            tree[i][1] = matrix.get(i, 1);
            tree[i][2] = matrix.get(i, 2);
        }

        return tree;
    }

    /**
     * Returns the derivative with respect to x of the subtree at node as expression text, applying
     * one rule per operator or function and recursing into children through derivative and into
     * unchanged subexpressions through leaf. Nested calls get in_parenthesis + 1, so every
     * non-leaf result below the top call is wrapped in parentheses. A literal division by zero,
     * 0^0 or ln/log of a non-positive literal makes that call return "NaN", which its caller
     * embeds.
     */
    public String derivative(String node, String[][] eq, int in_parenthesis)
    {
        String ret = "";

        if(node.equals("x"))
        {
            // d/dx x = 1; any numeric or named constant below gives 0.
            ret = ret + "1";
        }
        else if (stringMatcher.is_num_const(node))
        {
            ret = ret + "0";
        }
        else
        {
            // Drops the two-character "->" prefix to get the row number.
            int the_node = Integer.parseInt(strings.substr(node,2));
            // The matching ")" is appended after the rule chosen below.
            if(in_parenthesis > 0) ret = ret + "(";

            // When the right side is a constant only the left side's derivative is kept, since the
            // other term is 0: for [x,+,3] the result is "1".
            if(eq[the_node][1].equals("+") || eq[the_node][1].equals("-"))
            {
                if(stringMatcher.is_num_const(eq[the_node][2]))
                {
                    ret = ret+derivative(eq[the_node][0], eq, in_parenthesis+1);
                }
                else
                {
                    ret = ret+derivative(eq[the_node][0], eq, in_parenthesis+1)+eq[the_node][1]+derivative(eq[the_node][2], eq, in_parenthesis+1);
                }
            }
            else if (eq[the_node][1].equals("*")) // f(x)*g(x) -> g(x)f'(x)+f(x)g'(x)
            {
                // A constant left factor is copied and only the right side is differentiated:
                // [3,*,x] gives "3*1".
                if(stringMatcher.is_num_const(eq[the_node][0]))
                {
                    ret = ret+leaf(eq[the_node][0], eq)+"*"+derivative(eq[the_node][2], eq, in_parenthesis + 1);
                }
                else
                {
                    // General product rule; leaf prints the undifferentiated factors.
                    ret = ret + derivative(eq[the_node][0], eq, in_parenthesis + 1) + "*" + leaf(eq[the_node][2], eq) + "+" + leaf(eq[the_node][0], eq) + "*" + derivative(eq[the_node][2], eq, in_parenthesis + 1);
                }
            }
            else if (eq[the_node][1].equals("/")) // f(x)/g(x) -> ( f'(x)*g(x)-f(x)*g'(x) )/(g(x))^2
            {
                // Checked before anything is built, so this call's own "(" is dropped along with
                // the rest.
                if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0) return "NaN"; // x/0 -> NaN

                if(stringMatcher.is_num_const(eq[the_node][0]))
                {
                    // Quotient rule with f' = 0: -c*g'/(g)^2.
                    ret = ret + "(" + "-" + leaf(eq[the_node][0], eq) + "*" + derivative(eq[the_node][2], eq, in_parenthesis + 1) + ")" + "/(" + "(" + leaf(eq[the_node][2], eq) + ")^2)";
                }
                else
                {
                    ret = ret + "(" + derivative(eq[the_node][0], eq, in_parenthesis + 1) + "*" + leaf(eq[the_node][2], eq) + "-" + leaf(eq[the_node][0], eq) + "*" + derivative(eq[the_node][2], eq, in_parenthesis + 1) + ")" + "/(" + "(" + leaf(eq[the_node][2], eq) + ")^2)";
                }
            }
            else if (eq[the_node][1].equals("^")) // f(x)^g(x) -> f(x)^g(x)*[ (g'(x)*f(x))/f(x) + ln(f(x))*g'(x) ]
            {
                // Both base and exponent constant: the power is constant, except a literal 0^0,
                // which is reported as "NaN".
                if(stringMatcher.is_num_const(eq[the_node][0]) && stringMatcher.is_num_const(eq[the_node][2]))
                {
                    if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==0 && stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0)
                    {
                        return "NaN"; // 0^0 -> NaN
                    }

                    ret = ret + "0"; // c^d -> 0
                } // x^d -> d*x^(d-1)
                else if(stringMatcher.isDouble(eq[the_node][2]))
                {
                    // Exponent exactly "2": result is 2*f, the f^1 being left out.
                    if(eq[the_node][2].equals("2"))
                    {
                        ret = ret + "(" + eq[the_node][2] + "*" + leaf(eq[the_node][0], eq) + ")";
                    }
                    else if(eq[the_node][2].contains("."))
                    {
                        // Decimal exponent: d-1 is left as text for later simplification, "0.5"
                        // giving "(0.5*f^(0.5-1))".
                        ret = ret + "(" + eq[the_node][2] + "*" + leaf(eq[the_node][0], eq) + "^(" + eq[the_node][2] + "-1))";
                    }
                    else
                    {
                        // Integer exponent: d-1 is computed as a double, so "3" gives "(3*f^2.0)";
                        // the trailing ".0" is removed later by simplify.
                        double new_exponent = Double.parseDouble(eq[the_node][2])-1;

                        ret = ret + "(" + eq[the_node][2] + "*" + leaf(eq[the_node][0], eq) + "^" + new_exponent + ")";
                    }

                }// x^c -> c*x^(c-1)
                else if(stringMatcher.is_const(eq[the_node][2]))
                {
                    // Named-constant exponent: same power rule with c-1 left symbolic.
                    ret = ret + "(" + eq[the_node][2] + "*" + leaf(eq[the_node][0], eq) + "^(" + eq[the_node][2] + "-1) )";
                }
                else if(stringMatcher.is_num_const(eq[the_node][0]) && eq[the_node][0].equals("x"))
                {
                    ret = ret + "(" + leaf(eq[the_node][0], eq) + "^" + leaf(eq[the_node][2], eq) + "*ln(" + leaf(eq[the_node][0], eq) + "))";
                } // a^g(x) -> a^g(x)*g'(x)*ln(a)
                else if(stringMatcher.is_num_const(eq[the_node][0]))
                {
                    // Constant base, variable exponent: a^g*g'*ln(a).
                    ret = ret + "(" + leaf(eq[the_node][0], eq) + "^" + leaf(eq[the_node][2], eq) + "*(" + derivative(eq[the_node][2], eq, in_parenthesis + 1) + "*ln(" + leaf(eq[the_node][0], eq) + ")))";
                } // f(x)^x -> f(x)^x*(ln(f(x))+x/f(x)*f'(x))
                else if(eq[the_node][2].equals("x"))
                {
                    // Exponent x with a non-constant base: f^x*(ln(f)+x/f*f').
                    ret = ret + "(" + leaf(eq[the_node][0], eq) + "^" + leaf(eq[the_node][2], eq) + "*(ln(" + leaf(eq[the_node][0], eq) + ")+x/(" + leaf(eq[the_node][0], eq) + ")*(" + derivative(eq[the_node][0], eq, in_parenthesis + 1) + ")))";
                }
                else
                {
                    // Both sides variable: f^g*(g'*ln(f)+g/f*f'), the full logarithmic rule.
                    ret = ret + "(" + leaf(eq[the_node][0], eq) + "^" + leaf(eq[the_node][2], eq) + "*((" + derivative(eq[the_node][2], eq, in_parenthesis + 1) + ")*ln(" + leaf(eq[the_node][0], eq) + ")+(" + leaf(eq[the_node][2], eq) + ")/(" + leaf(eq[the_node][0], eq) + ")*(" + derivative(eq[the_node][0], eq, in_parenthesis + 1) + ")))";
                }

                // chain rule for f(x)^d and f(x)^c
                if(stringMatcher.is_num_const(eq[the_node][2]) && !stringMatcher.is_num_const_x(eq[the_node][0]))
                {
                    // Chain rule for a constant exponent over a non-trivial base: (x+1)^3 becomes
                    // "(3*(x+1)^2.0)*(1)", the "(1)" being the derivative of x+1.
                    ret = ret + "*" + derivative(eq[the_node][0], eq, in_parenthesis + 1);
                }
            }
            else if (eq[the_node][1].matches("^[a-z]+")) // functions
            {
                // Together with the "(" at the top, a function node opens two parentheses at
                // nested levels; both are closed further down.
                if(in_parenthesis > 0) ret = ret + "(";

                if(eq[the_node][1].matches("ln"))
                {
                    // Only literal arguments can be checked; a symbolic argument goes through
                    // unchanged.
                    if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])<=0) return "NaN"; // ln of a non-positive number
                    ret = ret + "1/" + leaf(eq[the_node][0], eq);
                }
                else if(eq[the_node][1].matches("log"))
                {
                    if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])<=0) return "NaN";
                    // The 1/ln(10) factor makes this the base-10 logarithm.
                    ret = ret + "1/(" + leaf(eq[the_node][0], eq) + ")*(1/ln(10))";
                }
                else if(eq[the_node][1].matches("sqrt"))
                {
                    ret = ret + "1/(2*sqrt(" + leaf(eq[the_node][0], eq) + "))";
                }
                else if(eq[the_node][1].matches("abs"))
                {
                    ret = ret + leaf(eq[the_node][0], eq) + "/abs(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("exp"))
                {
                    ret = ret + "exp(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("sin"))
                {
                    ret = ret + "cos(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("cos"))
                {
                    ret = ret + "-1*sin(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("tan"))
                {
                    ret = ret + "(sec(" + leaf(eq[the_node][0], eq) +  "))^2";
                }
                else if(eq[the_node][1].matches("cot"))
                {
                    ret = ret + "-1*csc(" + leaf(eq[the_node][0], eq) +  ")^2";
                }
                else if(eq[the_node][1].matches("sec"))
                {
                    ret = ret + "sec(" + leaf(eq[the_node][0], eq) + ")*tan(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("csc"))
                {
                    ret = ret + "-1*csc(" + leaf(eq[the_node][0], eq) + ")*cot(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("arcsin"))
                {
                    ret = ret + "1/sqrt(1-(" + leaf(eq[the_node][0], eq) +  ")^2)";
                }
                else if(eq[the_node][1].matches("arccos"))
                {
                    ret = ret + "-1/sqrt(1-(" + leaf(eq[the_node][0], eq) +  ")^2)";
                }
                else if(eq[the_node][1].matches("arctan"))
                {
                    ret = ret + "1/(1+(" + leaf(eq[the_node][0], eq) +  "^2))";
                }
                else if(eq[the_node][1].matches("arccot"))
                {
                    ret = ret + "-1/(1+(" + leaf(eq[the_node][0], eq) +  "^2))";
                }
                else if(eq[the_node][1].matches("arcsec"))
                {
                    ret = ret + "1/(abs(" + leaf(eq[the_node][0], eq) + ")*sqrt(" + leaf(eq[the_node][0], eq) + "^2-1))";
                }
                else if(eq[the_node][1].matches("arccsc"))
                {
                    ret = ret + "-1/(abs(" + leaf(eq[the_node][0], eq) + ")*sqrt(" + leaf(eq[the_node][0], eq) + "^2-1))";
                }
                else if(eq[the_node][1].matches("sinh"))
                {
                    ret = ret + "cosh(" + leaf(eq[the_node][0], eq) +  ")";
                }
                else if(eq[the_node][1].matches("cosh"))
                {
                    ret = ret + "sinh(" + leaf(eq[the_node][0], eq) +  ")";
                }
                else if(eq[the_node][1].matches("tanh"))
                {
                    ret = ret + "1-tanh(" + leaf(eq[the_node][0], eq) +  ")^2";
                }
                else if(eq[the_node][1].matches("coth"))
                {
                    ret = ret + "1-coth(" + leaf(eq[the_node][0], eq) +  ")^2";
                }
                else if(eq[the_node][1].matches("sech"))
                {
                    ret = ret + "-1*tanh(" + leaf(eq[the_node][0], eq) + ")*sech(" + leaf(eq[the_node][0], eq) + ")";
                }
                else if(eq[the_node][1].matches("csch"))
                {
                    ret = ret + "-1*coth(" + leaf(eq[the_node][0], eq) + ")*csch(" + leaf(eq[the_node][0], eq) + ")";
                }

                else
                {
                    Log.d(DEBUG_TAG, "unknown function "+eq[the_node][1]);
                    // raise throws, so unknown names never reach the chain rule.
                    exceptionHandler.raise("unknown function "+eq[the_node][1]);
                }

                // chain rule
                if(!eq[the_node][0].equals("x"))
                {
                    // Chain rule: the outer derivative is multiplied by the argument's derivative
                    // unless the argument is x itself, where it would be 1.
                    ret = ret + "*" + derivative(eq[the_node][0], eq, in_parenthesis + 1);
                }

                if(in_parenthesis>0) ret = ret + ")";
            }
            else
            {
                // Operators outside + - * / ^ and non-lowercase names end the whole process with
                // status 1.
                Log.d(DEBUG_TAG, "time to die 2");
                System.exit(1);
            }

            // Closes the "(" opened at the top for nested calls.
            if(in_parenthesis > 0) ret = ret + ")";
        }

        return ret;
    }

    /**
     * Prints the subtree at node as expression text while folding literal arithmetic and dropping
     * identity terms such as +0, *1, ^1 and /1. Every child is printed with in_parenthesis 1, so
     * each nested operator node gets parentheses; the top call decides only its own. Folding looks
     * at the row's own cells, so it works when an operand is a literal, not a subtree that would
     * evaluate to one.
     */
    public String simplify(String node, String[][] eq, int in_parenthesis)
    {
        String ret = "";

        // Numbers, constants and x are copied as they are.
        if(stringMatcher.is_num_const_x(node))
        {
            ret = ret+node;
        }
        else // tree node reference
        {
            int the_node = Integer.parseInt(strings.substr(node,2));

            // Function nodes print their own parentheses, so only operator nodes are wrapped here.
            if(!eq[the_node][1].matches("^[a-z]+") && in_parenthesis > 0) ret = ret + "(";

            if(eq[the_node][1].equals("+"))
            {
                if(stringMatcher.isDouble(eq[the_node][0]) && stringMatcher.isDouble(eq[the_node][2]))
                {
                    // Two literals are added as doubles: [2,+,3] gives "5.0", trimmed to "5" by
                    // intDouble2int below.
                    ret = ret + (Double.parseDouble(eq[the_node][0])+Double.parseDouble(eq[the_node][2]));
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0) // expr + 0 -> expr
                {
                    ret = ret + simplify(eq[the_node][0], eq, 1);
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==0) // 0 + expr -> expr
                {
                    ret = ret + simplify(eq[the_node][2], eq, 1);
                }
                else
                {
                    ret = ret+simplify(eq[the_node][0], eq, 1)+eq[the_node][1]+simplify(eq[the_node][2], eq, 1);
                }
            }
            else if(eq[the_node][1].equals("-"))
            {
                if(stringMatcher.isDouble(eq[the_node][0]) && stringMatcher.isDouble(eq[the_node][2]))
                {
                    ret = ret + (Double.parseDouble(eq[the_node][0])-Double.parseDouble(eq[the_node][2]));
                }
                else if (stringMatcher.is_num_const_x(eq[the_node][0]) && stringMatcher.is_num_const_x(eq[the_node][2]) && eq[the_node][0].equals(eq[the_node][2])) // x-x -> 0
                {
                    // Compares the cell text, so x-x and 2-2 fold, but two separate rows never do.
                    ret = ret + "0";
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0) // expr - 0 -> expr
                {
                    ret = ret + simplify(eq[the_node][0], eq, 1);
                }
                else
                {
                    ret = ret+simplify(eq[the_node][0], eq, 1)+eq[the_node][1]+simplify(eq[the_node][2], eq, 1);
                }
            }
            else if(eq[the_node][1].equals("*"))
            {
                if(stringMatcher.isDouble(eq[the_node][0]) && stringMatcher.isDouble(eq[the_node][2]))
                {
                    ret = ret + (Double.parseDouble(eq[the_node][0])*Double.parseDouble(eq[the_node][2]));
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0) // expr * 0 -> 0
                {
                    ret = ret + "0";
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==0) // 0 * expr -> 0
                {
                    ret = ret + "0";
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==1) // expr * 1 -> expr
                {
                    ret = ret + simplify(eq[the_node][0], eq, 1);
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==1) // 1 * expr -> expr
                {
                    ret = ret + simplify(eq[the_node][2], eq, 1);
                }
                else
                {
                    ret = ret+simplify(eq[the_node][0], eq, 1)+eq[the_node][1]+simplify(eq[the_node][2], eq, 1);
                }
            }
            else if(eq[the_node][1].equals("/"))
            {
                if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0)
                {
                    // Returns without parentheses, whatever the nesting level.
                    return "NaN"; // division by zero
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])!=0)
                {
                    ret = ret + (Double.parseDouble(eq[the_node][0])/Double.parseDouble(eq[the_node][2]));
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==0 && stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])!=0)
                {
                    ret = ret + "0";
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==1) // expr/1
                {
                    ret = ret + simplify(eq[the_node][0], eq, 1);
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==-1) // expr/-1 -> -expr
                {
                    ret = ret + "-" + simplify(eq[the_node][0], eq, 1);
                }
                else if(eq[the_node][0].equals(eq[the_node][2]))
                {
                    // Cell text is compared, so x/x gives 1 while two different rows with equal
                    // content are printed in full.
                    ret = ret + "1"; // expr/expr -> 1
                }
                else
                {
                    ret = ret+simplify(eq[the_node][0], eq, 1)+eq[the_node][1]+simplify(eq[the_node][2], eq, 1);
                }
            }
            else if(eq[the_node][1].equals("^"))
            {
                // Evaluates only integer-valued literals (no dot, or ending in ".0") with exponent
                // at most 2 and not 0^0: [3,^,2] gives "9", [2,^,3] stays "(2^3)". A literal 0^0
                // passes every later test and is printed as it stands.
                if(stringMatcher.isDouble(eq[the_node][0]) && stringMatcher.isDouble(eq[the_node][2]) && (!eq[the_node][0].contains(".") || eq[the_node][0].matches(".*\\.0")) && (!eq[the_node][2].contains(".") || eq[the_node][2].matches(".*\\.0")) && Double.parseDouble(eq[the_node][2])<=2 && !(Double.parseDouble(eq[the_node][0])==0 && Double.parseDouble(eq[the_node][2])==0))
                {
                    ret = ret + Double.toString(Math.pow(Double.parseDouble(eq[the_node][0]), Double.parseDouble(eq[the_node][2]))); // double
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==0 && !stringMatcher.isDouble(eq[the_node][0]))
                {
                    ret = ret + "1"; // expr^0 -> 1
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==0 && !stringMatcher.isDouble(eq[the_node][2]))
                {
                    ret = ret + "0"; // 0^expr -> 0
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==1) // expr^1 -> expr
                {
                    ret = ret + simplify(eq[the_node][0], eq, 1);
                }
                else if(stringMatcher.isDouble(eq[the_node][2]) && Double.parseDouble(eq[the_node][2])==-1) // expr^-1 -> 1/expr
                {
                    ret = ret + "1/" + simplify(eq[the_node][0], eq, 1);
                }
                else if(stringMatcher.isDouble(eq[the_node][0]) && Double.parseDouble(eq[the_node][0])==1) // 1^expr -> 1
                {
                    ret = ret + "1";
                }
                else
                {
                    ret = ret+simplify(eq[the_node][0], eq, 1)+eq[the_node][1]+simplify(eq[the_node][2], eq, 1);
                }
            }
            else if(eq[the_node][1].matches("^[a-z]+"))
            {
                // The function name is kept and its argument is simplified inside its own
                // parentheses.
                ret = ret + eq[the_node][1];

                ret = ret + "(";
                ret = ret + simplify(eq[the_node][0], eq, 1);
                ret = ret + ")";
            }

            else
            {
                Log.d(DEBUG_TAG, "time to die 2");
                System.exit(1);
            }

            // Applied before the closing ")" is added, so a result such as "(x^2.0" loses its
            // trailing ".0" too.
            ret = intDouble2int(ret);

            if(!eq[the_node][1].matches("^[a-z]+") && in_parenthesis>0) ret = ret + ")";
        }

        return ret;
    }

    /**
     * Prints a subtree unchanged, for embedding original subexpressions in derivative's output.
     * Every operator node is wrapped in parentheses and every function as name(argument), so row 0
     * [x,+,1] prints as "(x+1)" and the text keeps its grouping wherever it is placed.
     */
    private String leaf(String i, String[][] eq) // tree node -> expression string
    {
        String ret = "";

        if(i.equals("x") || stringMatcher.is_num_const(i))
        {
            ret = ret+i;
        }
        else
        {
            int n = Integer.parseInt(strings.substr(i,2));

            if (stringMatcher.is_operator(eq[n][1])) {
                ret = ret + "(" + leaf(eq[n][0], eq) + eq[n][1] + leaf(eq[n][2], eq) + ")";
            } else {
                ret = ret + eq[n][1] + "(" + leaf(eq[n][0], eq) + ")";
            }
        }

        return ret;
    }

    /**
     * Presentation only: swaps round brackets for braces and square brackets by nesting level.
     * Depth is taken over the whole string, so with three or more levels the outermost pairs
     * become {} and the next []; with exactly two, the outer pairs become []. "(((x)))" gives
     * "{[(x)]}" and "((x))" gives "[(x)]".
     */
    public String brackets(String eq)
    {
        int eq_length = eq.length();
        List<String> symbols = new ArrayList<String>(eq_length);
        List<Integer> depth_levels = new ArrayList<Integer>(eq_length);

        for(char c : eq.toCharArray())
        {
            symbols.add(String.valueOf(c));
            depth_levels.add(0);
        }

        int depth = 0;
        int max_depth = 0;

        for(int i=0; i<symbols.size(); i++)
        {
            if(symbols.get(i).equals("("))
            {
                // Depth is increased before being stored, so an outermost "(" is level 1.
                depth++;
                depth_levels.set(i, depth);

                if(depth>max_depth) max_depth = depth;
            }
            else if(symbols.get(i).equals(")"))
            {
                // Stored before decreasing, so a ")" gets the same level as its "(".
                depth_levels.set(i, depth);
                depth--;
            }
            else
            {
                depth_levels.set(i, 0);
            }
        }

        StringBuilder eq_colorized = new StringBuilder();

        for(int i=0; i<symbols.size(); i++)
        {
            // Only parentheses have a non-zero level, so the check against "(" is enough to pick
            // the opening or closing form.
            if(max_depth>=3 && depth_levels.get(i)==1)
            {
                eq_colorized.append((symbols.get(i).equals("("))?"{":"}");
            }
            else if(max_depth>=3 && depth_levels.get(i)==2)
            {
                eq_colorized.append((symbols.get(i).equals("("))?"[":"]");
            }
            else if(max_depth==2 && depth_levels.get(i)==1)
            {
                // With exactly two levels only the outer pair changes; deeper levels fall through
                // to the else below.
                eq_colorized.append((symbols.get(i).equals("("))?"[":"]");
            }
            else
            {
                eq_colorized.append(symbols.get(i));
            }
        }

        return eq_colorized.toString();
    }

    /**
     * Removes a trailing "." or ".0" at the very end only: "10.0" becomes "10", "2.05" is
     * untouched.
     */
    private String intDouble2int(String d)
    {
        return d.replaceFirst("\\.0?$","");
    }

    /**
     * Prints the subtree with only the parentheses its parent operator needs; parent_operator is
     * the parent's symbol, or 'f' for a function argument. An operator child of ^ is left bare,
     * matching infix2postfix's left-to-right grouping of ^, so ((2^3)^2) prints as "2^3^2".
     */
    public String de_par(String node, String[][] eq, int in_parenthesis, char parent_operator)
    {
        String ret = "";

        if(stringMatcher.is_num_const_x(node))
        {
            ret = ret + node;
        }
        else // tree node reference
        {
            int the_node = Integer.parseInt(strings.substr(node,2));

            // whether this node needs parentheses under its parent operator
            boolean needs_parentheses = false;

            // && binds tighter than ||: a function argument always qualifies; under /, * or - a +
            // or - child does, so x*(x+1) keeps its parentheses.
            if(parent_operator=='f' || (parent_operator=='/' || parent_operator=='*' || parent_operator=='-') && eq[the_node][1].matches("^[\\+\\-]"))
            {
                needs_parentheses = true;
            }
            else if(parent_operator=='^' || parent_operator=='/')
            {
                // Under ^ or / any arithmetic child is wrapped, covering a/(b*c) and (a*b)^2.
                if(eq[the_node][1].matches("^[\\+\\-\\/\\*]")) needs_parentheses = true;
            }

            // Function nodes are never wrapped here because they print name(...) themselves.
            if(!eq[the_node][1].matches("^[a-z]+") && in_parenthesis > 0 && needs_parentheses) ret = ret + "(";

            if(eq[the_node][1].matches("^[\\+\\-\\*\\/^]"))
            {
                // Both children are told this node's operator so they can decide on their own
                // parentheses.
                ret = ret+de_par(eq[the_node][0], eq, 1, eq[the_node][1].charAt(0))+eq[the_node][1]+de_par(eq[the_node][2], eq, 1, eq[the_node][1].charAt(0));
            }
            else if(eq[the_node][1].matches("^[a-z]+"))
            {
                ret = ret + eq[the_node][1];

                ret = ret + "(";
                // The argument is printed with 'f' as parent.
                ret = ret + de_par(eq[the_node][0], eq, 1, 'f');
                ret = ret + ")";
            }
            else
            {
                Log.d(DEBUG_TAG, "time to die 2");
                System.exit(1);
            }

            if(!eq[the_node][1].matches("^[a-z]+") && in_parenthesis > 0 && needs_parentheses) ret = ret + ")";
        }

        return ret;
    }

    /**
     * Multiplies the first two numeric factors of a "a*b*" chain into one factor, once at the
     * start of the string and then wherever the chain follows "(", an operator or "/". Each
     * pattern runs in a single pass over the text, so a product is folded at most once per call:
     * "2*3*x" becomes "6*x", "(2*-1.5*x" becomes "(-3*x".
     */
    public String de_mult_mult(String equation)
    {
        boolean flag = false;
        StringBuffer buffer = new StringBuffer();

        // a*b* at the start -> product
        Pattern pattern_1 = Pattern.compile("^(\\-?[\\d\\.]+)\\*(\\-?[\\d\\.]+)\\*");
        // Anchored at the start of the string, so this runs at most once.
        Matcher matcher_1 = pattern_1.matcher(equation);

        while (matcher_1.find())
        {
            Double a = Double.parseDouble(matcher_1.group(1));
            Double b = Double.parseDouble(matcher_1.group(2));

            a = a * b;

            // Integral products lose their decimal part via intValue: 6.0 prints as "6"; other
            // values keep Double formatting. The trailing "*" eaten by the pattern is put back.
            matcher_1.appendReplacement(buffer, ((a == Math.floor(a) && !Double.isInfinite(a))?String.valueOf(a.intValue()):String.valueOf(a))+"*");
            flag = true;
        }

        // appendTail only after a replacement; without one the buffer is empty and the text is
        // left unchanged.
        if(flag)
        {
            matcher_1.appendTail(buffer);

            equation = buffer.toString();
        }

        StringBuffer buffer2 = new StringBuffer();

        flag = false;

        // a*b* after an operator or parenthesis -> product
        Pattern pattern_2 = Pattern.compile("([\\(\\+\\-\\*/])(\\-?[\\d\\.]+)\\*(\\-?[\\d\\.]+)\\*");
        // The character before the first number is captured so it can be written back.
        Matcher matcher_2 = pattern_2.matcher(equation);

        while (matcher_2.find())
        {
            String preceding = matcher_2.group(1);
            Double a = Double.parseDouble(matcher_2.group(2));
            Double b = Double.parseDouble(matcher_2.group(3));

            a = a * b;

            // The captured operator or "(" is restored in front of the product.
            matcher_2.appendReplacement(buffer2, preceding+((a == Math.floor(a) && !Double.isInfinite(a))?String.valueOf(a.intValue()):String.valueOf(a))+"*");
            flag = true;
        }

        if(flag)
        {
            matcher_2.appendTail(buffer2);

            equation = buffer2.toString();
        }

        return equation;
    }

    /**
     * Folds a power raised to a numeric power into a single exponent, (x^a)^b = x^(a*b), since
     * "x^a^b" groups left to right in this program. "x^2^3" becomes "x^6"; the first pattern
     * handles the end of the string, the second a chain followed by an operator.
     */
    public String de_pow_pow(String equation)
    {
        boolean flag = false;
        StringBuffer buffer = new StringBuffer();

        // "$" ties this case to the end of the string.
        Pattern pattern_1 = Pattern.compile("\\^(\\-?[\\d\\.]+)\\^(\\-?[\\d\\.]+)$");
        Matcher matcher_1 = pattern_1.matcher(equation);

        while (matcher_1.find())
        {
            Double a = Double.parseDouble(matcher_1.group(1));
            Double b = Double.parseDouble(matcher_1.group(2));

            a = a * b;

            // Exponents are multiplied, not added, and integral results lose their ".0".
            matcher_1.appendReplacement(buffer, "^"+((a == Math.floor(a) && !Double.isInfinite(a))?String.valueOf(a.intValue()):String.valueOf(a)));
            flag = true;
        }

        if(flag)
        {
            matcher_1.appendTail(buffer);

            equation = buffer.toString();
        }

        StringBuffer buffer2 = new StringBuffer();

        flag = false;

        // The operator after the chain is captured so it survives the rewrite.
        Pattern pattern_2 = Pattern.compile("\\^(\\-?[\\d\\.]+)\\^(\\-?[\\d\\.]+)([\\+\\-\\*/\\^])");
        Matcher matcher_2 = pattern_2.matcher(equation);

        while (matcher_2.find())
        {
            Double a = Double.parseDouble(matcher_2.group(1));
            Double b = Double.parseDouble(matcher_2.group(2));
            String operator = matcher_2.group(3);

            a = a * b;

            // The captured operator is written back after the merged exponent.
            matcher_2.appendReplacement(buffer2, "^"+((a == Math.floor(a) && !Double.isInfinite(a))?String.valueOf(a.intValue()):String.valueOf(a))+operator);
            flag = true;
        }

        if(flag)
        {
            matcher_2.appendTail(buffer2);

            equation = buffer2.toString();
        }

        return equation;
    }
}
