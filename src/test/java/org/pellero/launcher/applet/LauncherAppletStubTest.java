/*
 * Tests LauncherAppletStub, a wrapper around another AppletStub. With a MyAppletStub delegate,
 * parameters set on the wrapper are stored in the delegate. With a stub that has no setParameter,
 * the wrapper keeps its own values, and these are used only where the delegate returns null.
 */
package org.pellero.launcher.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import org.junit.jupiter.api.Test;

import nc.vo.starter.MyAppletStub;

class LauncherAppletStubTest {

    @Test
    void parametersAreSetAndClearedOnTheDelegate() throws Exception {
        MyAppletStub delegate = new MyAppletStub(new URL("http://h/"), new URL("http://h/doc"));
        LauncherAppletStub stub = new LauncherAppletStub(delegate);
        stub.setParameter("LOGINKEY", "K1");
        assertEquals("K1", delegate.getParameter("LOGINKEY"));
        assertEquals("K1", stub.getParameter("LOGINKEY"));
        // Setting null removes the parameter, so it reads back as null.
        stub.setParameter("LOGINKEY", null);
        assertNull(stub.getParameter("LOGINKEY"));
        // The document base comes from the delegate: the second URL given to MyAppletStub.
        assertEquals(new URL("http://h/doc"), stub.getDocumentBase());
    }

    /** A stub without setParameter: the wrapper keeps the values, but the delegate's win. */
    @Test
    void localValuesFillInWhereTheDelegateHasNone() {
        AppletStub plain = new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // This stub answers only "width", so its "300" hides the "500" set on the wrapper,
            // while "height" falls back to the wrapper's value.
            public String getParameter(String name) { return "width".equals(name) ? "300" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        };
        LauncherAppletStub stub = new LauncherAppletStub(plain);
        stub.setParameter("width", "500");
        stub.setParameter("height", "200");
        assertEquals("300", stub.getParameter("width"));
        assertEquals("200", stub.getParameter("height"));
        // clear drops the wrapper's own values, so "height" is null again.
        stub.clear();
        assertNull(stub.getParameter("height"));
        // The plain stub returns no context, yet the wrapper returns one whose lookups give null
        // and whose showStatus does not throw.
        AppletContext ctx = stub.getAppletContext();
        assertNull(ctx.getApplet("any"));
        assertNull(ctx.getImage(null));
        ctx.showStatus("ready");
        assertNull(ctx.getStream("key"));
    }
}
