/*
 * Declares two log callbacks: apendLog takes text, apendLnLog takes none.
 */
package meldaTia;

public interface LogListenner
{
    public void apendLog(String data);
    public void apendLnLog();
}
