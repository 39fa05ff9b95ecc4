/*
 * Wraps an AppletStub so parameters can be set and cleared at run time. Reads pass to the
 * delegate, and getParameter falls back to a local map only when the delegate returns null.
 * setParameter first tries the delegate's own public setParameter method, found by reflection. For
 * null values it also tries removing the key from a Map field of the delegate, and the local map
 * records the change whenever those routes are missing or fail. The applet context is wrapped
 * once, at construction.
 */
package org.pellero.launcher.applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LauncherAppletStub implements AppletStub
{
    private AppletStub delegate;
    private AppletContext ctx;    
    private Method spMethod;
    private Method clearMethod;
    /**
     * Fallback parameters consulted only after the delegate returns null, so a delegate value
     * always wins over an entry here.
     */
    private Map<String, String> map;
    
    public LauncherAppletStub(AppletStub stub)
    {
        super();
        this.delegate=stub;
        
        // setParameter and clear are not part of AppletStub; look them up by reflection
        try
        {
            // getMethod finds only public methods, inherited ones included; any failure leaves
            // spMethod null, and every setParameter call then goes only to the local map.
            spMethod=stub.getClass().getMethod("setParameter", String.class, String.class);
            spMethod.setAccessible(true);
        }
        catch(Exception e)
        {
            spMethod=null;
        }
        
        try
        {
            clearMethod=stub.getClass().getMethod("clear");
            clearMethod.setAccessible(true);
        }
        catch(Exception e)
        {
            clearMethod=null;
        }
        
        map=new HashMap<String, String>();        
        
        // Built once from the context the delegate reports now; getAppletContext returns this same
        // wrapper for the stub's lifetime.
        ctx=new LauncherAppletContext(delegate.getAppletContext());
    }

    @Override
    public boolean isActive()
    {
        return delegate.isActive();
    }

    @Override
    public URL getDocumentBase()
    {        
        return delegate.getDocumentBase();
    }

    @Override
    public URL getCodeBase()
    {        
        return delegate.getCodeBase();
    }

    @Override
    public String getParameter(String name)
    {
        // Example: with width=300 in the delegate and width=500 in the map, this returns 300; the
        // map only answers names the delegate lacks.
        String s=delegate.getParameter(name);
        if(s==null) s=map.get(name);
        return s;
        
    }

    @Override
    public AppletContext getAppletContext()
    {
        return ctx;
    }

    @Override
    public void appletResize(int width, int height)
    {        
        delegate.appletResize(width, height);
    }

    private boolean clearDelegatedParameter(String name, String fieldName)
    {
        // Removes the parameter directly from the delegate's internal parameter map field
        try
        {
            // getDeclaredField searches only the delegate's own class, so a field declared in a
            // superclass is not found and false is returned.
            Field f=delegate.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object object=f.get(delegate);
            
            // A field that holds something other than a Map, or holds null, leaves the delegate
            // untouched and reports false.
            if(object instanceof Map)
            {
                ((Map<?, ?>)object).remove(name);
                return true;
            }
        }
        catch(Exception e)
        {    
            return false;
        }
        
        return false;
    }
    public void setParameter(String name, String value)
    {    
        // First try whether delegated stub can support this property change
        if(spMethod!=null)
        {
            boolean dc=false;
            
            // A null value means removal: the fields htParameter and then hm are tried, and only
            // if neither holds a Map is setParameter invoked with null.
            if(value==null)
            {
                dc=clearDelegatedParameter(name, "htParameter");
                if(!dc)
                    dc=clearDelegatedParameter(name, "hm");
            }
            
            if(!dc)
            {
                try
                {
                    spMethod.invoke(delegate, name, value);
                    return;
                }
                catch(NullPointerException e)
                {
                    //Do nothing...
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Also reached after a successful field removal, so a null value always removes the name
        // from the local map as well.
        if(value==null) map.remove(name);
        else map.put(name, value);        
    }    

    public void clear()
    {
        // Local entries are always dropped; the delegate's public clear, when one was found, runs
        // afterward and its failures are only printed.
        map.clear();
        
        if(clearMethod!=null)
        {
            try
            {
                clearMethod.invoke(delegate);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }        
    }
}
