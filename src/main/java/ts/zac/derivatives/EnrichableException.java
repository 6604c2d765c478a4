/*
 * Runtime exception whose message gains extra lines appended through addInfo after construction.
 */
package ts.zac.derivatives;

class EnrichableException extends RuntimeException
{
    private String info = "";

    EnrichableException(String message)
    {
        super(message);
    }

    EnrichableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public void addInfo(String message)
    {
        // Each note starts a new line after the base message.
        info = info + "\n" + message;
    }

    @Override
    public String getMessage()
    {
        return super.getMessage() + info;
    }
}
