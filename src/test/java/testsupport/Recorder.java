package testsupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A class loader that records what it is asked for and finds nothing. */
public class Recorder extends ClassLoader {
    public final List<String> asked = new ArrayList<>();

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        asked.add("class " + name);
        throw new ClassNotFoundException(name);
    }

    @Override
    public URL getResource(String name) {
        asked.add("resource " + name);
        return null;
    }
}
