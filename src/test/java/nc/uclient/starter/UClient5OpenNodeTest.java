/*
 * Tests node opening and logout handlers in the UClient5 starter. openNode is checked through the
 * labels on the applet that Desktop returns after Loader3 signs in. WindowEventProcessor is
 * checked as a set of handler lists, one per key.
 */
package nc.uclient.starter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import nc.ui.sm.cmenu.Desktop;
import nc.ui.sm.login.Loader3;
import nc.vo.starter.MyAppletStub;

class UClient5OpenNodeTest {

    @Test
    void opensTheNodeAfterTheColon() throws Exception {
        JApplet applet = new JApplet();
        applet.setStub(new MyAppletStub(new URL("http://localhost/"), null));
        // The sign-in with K comes first, so its label comes before the node's label on the
        // applet.
        new Loader3(applet, "K");
        // Only the part after the colon in "a:b" is the node id, so node b opens.
        UClient5OpenNode.openNode(getClass().getClassLoader(), "a:b");
        List<String> texts = new ArrayList<>();
        for (Component c : Desktop.getApplet().getComponents())
            if (c instanceof JLabel) texts.add(((JLabel) c).getText());
        assertEquals(List.of("Signed in: key K", "Node b"), texts);
    }

    @Test
    void logoutHandlersRunByKeyInOrder() {
        WindowEventProcessor p = new WindowEventProcessor();
        List<String> ran = new ArrayList<>();
        Runnable a = () -> ran.add("a");
        p.add("beforeLogout", a);
        p.add("beforeLogout", () -> ran.add("b"));
        p.add("afterLogout", () -> ran.add("after"));
        p.add("other", () -> ran.add("never"));
        // Handlers under one key run in the order they were added.
        p.run("beforeLogout");
        // Removing a drops only that handler, so the second run adds just "b".
        p.remove("beforeLogout", a);
        p.run("beforeLogout");
        p.run("afterLogout");
        // The expected list leaves out "never", so running "other" runs nothing, even though a
        // handler was added under that key.
        p.run("other");
        assertEquals(List.of("a", "b", "b", "after"), ran);
    }
}
