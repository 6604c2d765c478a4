/*
 * Callback contract for reporting a failure, with or without an underlying throwable.
 */
package ts.zac.derivatives;

interface ExceptionHandler
{
    void handle(String message, Throwable throwable);

    void raise(String message);
}
