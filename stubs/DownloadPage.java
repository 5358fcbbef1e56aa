/*
 * Stand-in for the web page that embeds WingDownloader and for the browser, with its
 * Java Plug-in, that shows it. It answers the page calls the applet makes over a save
 * path and a queue of (file name, URL) pairs, prints every call it receives as one line
 * and keeps it in calls. main opens the applet in a window as a browser would.
 */
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class DownloadPage extends JSObject {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, String> labels = new ConcurrentHashMap<>();
    private final Deque<String[]> queue = new ArrayDeque<>();
    private volatile String savePath;
    private JFrame frame;

    /** namesAndUrls: file name, URL, file name, URL, ... */
    public DownloadPage(String savePath, String... namesAndUrls) {
        this.savePath = savePath;
        for (int i = 0; i + 1 < namesAndUrls.length; i += 2)
            queue.add(new String[] { namesAndUrls[i], namesAndUrls[i + 1] });
    }

    private void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args)
            line.append(' ').append(arg);
        System.out.println(line);
        calls.add(line.toString());
    }

    @Override
    public Object call(String methodName, Object... args) {
        record(methodName, args);
        switch (methodName) {
            case "getSavePath": return savePath;
            case "setSavePath": savePath = (String) args[0]; return null;
            case "pushDownloadFile": return queue.isEmpty() ? "none" : queue.peek()[0];
            case "pushDownloadURL": return queue.isEmpty() ? "none" : queue.peek()[1];
            case "checkDownloadError": return "1";
            case "closeDownloadWindow":
                if (frame != null) {
                    frame.dispose();
                    System.exit(0);
                }
                return null;
            default: return null;
        }
    }

    @Override
    public Object eval(String script) {
        record(script);
        if (script.equals("popDownloadFile()"))
            queue.poll();
        else if (script.equals("new getAppletLabel();"))
            return new JSObject() {
                public Object call(String methodName, Object... args) { return null; }
                public Object eval(String s) { return null; }
                public Object getMember(String name) { return labels.get(name); }
            };
        return null;
    }

    @Override
    public Object getMember(String name) {
        record("getMember", name);
        return null;
    }

    /** args: the save folder (or none), then pairs of file name and URL. */
    public static void main(String[] args) {
        DownloadPage page = new DownloadPage(args[0], Arrays.copyOfRange(args, 1, args.length));
        WingDownloader applet = new WingDownloader();
        JSObject.setWindow(applet, page);
        SwingUtilities.invokeLater(() -> {
            applet.init();
            applet.start();
            page.frame = new JFrame("WingDownloader");
            page.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            page.frame.add(applet);
            page.frame.pack();
            page.frame.setVisible(true);
        });
    }
}
