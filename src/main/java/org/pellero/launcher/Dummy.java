/*
 * Entry point that runs Launcher's protocol handler setup and then startApp with the command-line
 * arguments, exiting with status 2 if either throws.
 */
package org.pellero.launcher;

public class Dummy
{
    public static void main(String args[])
    {
        try
        {
            Launcher.setupProtocoHandler();            
            Launcher.startApp(args);            
        }
        catch (Throwable th)
        {            
            System.exit(2);
        }
        try
        {
            // Keeps the main thread alive for five seconds after startApp returns; an interrupt
            // just ends the wait early.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
        }
    }
}
