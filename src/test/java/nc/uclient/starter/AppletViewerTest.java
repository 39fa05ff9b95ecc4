/*
 * Tests which start-up page AppletViewer.loginToSystem puts into a JApplet for each mix of applet
 * parameters. Each case fills a MyAppletStub with name and value pairs, runs the login with the
 * test class loader, then gathers every JLabel text in the content pane and joins them with "|".
 * The joined string is compared with the page the chosen branch shows.
 */
package nc.uclient.starter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import nc.vo.starter.MyAppletStub;

/** The login choice of AppletViewer.loginToSystem, one case a branch. */
class AppletViewerTest {

    /**
     * Parameters come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * at params[i + 1]. The stub is given the same localhost URL twice.
     */
    private static String login(String... params) throws Exception {
        MyAppletStub stub = new MyAppletStub(new URL("http://localhost/"), new URL("http://localhost/"));
        for (int i = 0; i < params.length; i += 2) stub.setParameter(params[i], params[i + 1]);
        JApplet applet = new JApplet();
        applet.setStub(stub);
        AppletViewer.loginToSystem(AppletViewerTest.class.getClassLoader(), applet);
        List<String> texts = new ArrayList<>();
        // The search is depth-first, so a label inside a nested panel counts, and labels appear in
        // component order.
        labels(applet.getContentPane(), texts);
        return String.join("|", texts);
    }

    private static void labels(Container c, List<String> texts) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel) texts.add(((JLabel) k).getText());
            // JLabel is itself a Container, so a label is also searched after its text is
            // recorded.
            if (k instanceof Container) labels((Container) k, texts);
        }
    }

    @Test
    void uiClassNameWinsOverEverythingElse() throws Exception {
        // The class name is passed with spaces around it, and the expected text shows it trimmed.
        // The uiloader and LOGINKEY values given alongside it have no effect.
        assertEquals("UI my.Ui", login("uiclsname", " my.Ui ", "uiloader", "nc.ui.sm.login.Loader2", "LOGINKEY", "K"));
    }

    @Test
    void uiLoaderIsStartedWithTheApplet() throws Exception {
        assertEquals("Login page without code cache", login("uiloader", "nc.ui.sm.login.Loader2", "LOGINKEY", "K"));
        // An unknown loader class gives an error label that quotes the name, not a thrown
        // exception.
        assertEquals("UILoader: 'no.Such'  Exception: no.Such", login("uiloader", "no.Such"));
    }

    @Test
    void codeCacheOffStartsLoader2() throws Exception {
        // A value of "N" turns the code cache off and leads to the Loader2 page, even though a
        // LOGINKEY is set.
        assertEquals("Login page without code cache", login("isClientCacheCode", "N", "LOGINKEY", "K"));
    }

    @Test
    void uclientKeyBeatsTheLoginKey() throws Exception {
        // Lower-case "y" still counts as the cache being on. The label shows usercode and
        // uclientKey, and K is not used.
        assertEquals("Signed in: user u1, uclientKey U1", login("isClientCacheCode", "y", "uclientKey", "U1", "usercode", "u1", "LOGINKEY", "K"));
    }

    @Test
    void loginKeySignsIn() throws Exception {
        assertEquals("Signed in: key K", login("LOGINKEY", "K"));
    }

    @Test
    void otherwiseTheLoginPageOfTheLoginUiType() throws Exception {
        // The LoginUIType value appears in parentheses on the login page.
        assertEquals("Login page (simple)", login("LoginUIType", "simple"));
    }
}
