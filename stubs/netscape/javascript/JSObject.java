/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSObject, which only a browser
 * hosting the applet could hand in. It holds the members the applet calls; the host
 * (here DownloadPage) registers the page window for an applet with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {
    private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<>();

    public abstract Object call(String methodName, Object... args);

    public abstract Object eval(String script);

    public abstract Object getMember(String name);

    /** The page window registered for the applet, or null when none is. */
    public static JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }

    /**
     * The plug-in's JSObject has no setWindow; browsers supply windows.
     */
    public static void setWindow(Applet applet, JSObject window) {
        windows.put(applet, window);
    }
}
