/*
 * Wraps an AppletContext so applet code can still run when the host supplies none. The lookup
 * methods print a notice and return null when the delegate is null. showDocument first asks the
 * desktop browser to open the URL, and uses the delegate only when browsing is unsupported or
 * fails. Status and stream calls go to the delegate and, like the lookups, print the notice
 * instead when it is null. LauncherAppletStub builds one of these around the context of the stub
 * it wraps.
 */
package org.pellero.launcher.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Applet context wrapper that tolerates a missing (null) delegate context. 
 */
public class LauncherAppletContext implements AppletContext
{
    /**
     * Context supplied by the wrapped stub; it may be null, and every method checks for that
     * before using it.
     */
    private AppletContext delegate;
    
    public LauncherAppletContext(AppletContext ctx)
    {
        super();
        
        this.delegate=ctx;
    }

    @Override
    public AudioClip getAudioClip(URL url)
    {
        // With no delegate there is nothing to load from, so the clip is reported as absent (null)
        // rather than throwing.
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getAudioClip(url);
    }

    @Override
    public Image getImage(URL url)
    {
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getImage(url);
    }

    @Override
    public Applet getApplet(String name)
    {
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getApplet(name);
    }

    @Override
    public Enumeration<Applet> getApplets()
    {
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getApplets();
    }

    @Override
    public void showDocument(URL url)
    {        
        // Prefer the desktop browser; fall back to the delegate context
        Desktop dp=Desktop.isDesktopSupported()?Desktop.getDesktop():null;
        if(dp!=null && dp.isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                // toURI throws for URLs that are not valid URIs, and browse can throw IOException;
                // either is swallowed so the delegate still gets a chance below.
                dp.browse(url.toURI());
                return;
            }catch(Exception e)
            {                
            }
        }
        
        // Reached only when browsing is unsupported or the browse attempt failed.
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return;
        }
        
        delegate.showDocument(url);
    }

    /**
     * Takes the same browser-first path as showDocument(URL); when it falls back, it calls the
     * delegate's one-argument form, so target has no effect here.
     */
    @Override
    public void showDocument(URL url, String target)
    {
        // Prefer the desktop browser; fall back to the delegate context
        Desktop dp=Desktop.isDesktopSupported()?Desktop.getDesktop():null;
        if(dp!=null && dp.isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                dp.browse(url.toURI());
                return;
            }catch(Exception e)
            {                
            }
        }
        
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return;
        }
        
        delegate.showDocument(url);
    }

    @Override
    public void showStatus(String status)
    {
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return;
        }
        delegate.showStatus(status);
    }

    @Override
    public void setStream(String key, InputStream stream)
            throws IOException
    {
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return;
        }
        delegate.setStream(key, stream);
        
    }

    @Override
    public InputStream getStream(String key)
    {        
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getStream(key);
    }

    @Override
    public Iterator<String> getStreamKeys()
    {        
        if(delegate==null)
        {
            System.out.println("AppletStub is null");
            return null;
        }
        return delegate.getStreamKeys();
    }

}
