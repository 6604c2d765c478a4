package ts.zac.derivatives;

class Strings
{
    public String substr(String s, int start, int length)
    {
        // The second argument is a length, not an end index: substr("abcd", 1, 2) is "bc".
        return s.substring(start, start + length);
    }

    public String substr(String s, int start)
    {
        return s.substring(start);
    }

    public String repeat(String s, int count)
    {
        // A negative count throws IllegalArgumentException.
        return s.repeat(count);
    }
}
