package ts.zac.derivatives;

class StringMatcher
{
    public boolean isDouble(String s)
    {
        // Accepts forms such as -2, 3.5 and 1.0E-4; a leading '+' or a bare ".5" does not match.
        return s.matches("\\-?\\d+(\\.\\d+)?(E\\-?\\d+)?");
    }

    public boolean is_operator(String s)
    {
        return s.matches("[\\+\\-\\*/\\^]");
    }

    public boolean is_const(String s)
    {
        // E and X-Z are outside the range, so they never count as constants.
        return s.matches("[A-DF-W\u03c0]");
    }

    public boolean is_num_const(String s)
    {
        return isDouble(s) || is_const(s);
    }

    public boolean is_num_const_x(String s)
    {
        return is_num_const(s) || s.equals("x");
    }
}
