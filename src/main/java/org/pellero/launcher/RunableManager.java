/*
 * Contract for grouping Runnable handlers under string domain keys: callers add and remove
 * handlers per key, and run(key) executes every handler registered under that key.
 */
package org.pellero.launcher;

public interface RunableManager
{
    /**
     * Adds a Runnable for the specified domain key.
     * @param key the Runnable instances are indexed by the given key
     * @param handler the Runnable to add
     */
    public void add(String key, Runnable handler);
    
    /**
     * Removes the Runnable.
     * @param key the domain key for the Runnable
     * @param handler the Runnable to remove
     */
    public void remove(String key, Runnable handler);
    
    /**
     * Executes all Runnable instances with the same domain key. 
     */
    public void run(String key);
}
