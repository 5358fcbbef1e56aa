/*
 * Downloads a series of files named by the hosting web page into a save directory, one file per
 * loop pass. Each pass asks the page through JavaScript for a name and a URL, lets the page accept
 * or reject the file by name and size, streams the body to disk and reports progress back. The
 * loop ends when the page answers "none" for both values or when stopthread sets the stop flag
 * from another thread.
 */
import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import netscape.javascript.JSObject;

class DownloadFile implements Runnable {
    String m_remoteURL;
    String m_fileName;
    String m_filePath;
    long   m_downloaded;
    long   m_fileSize;
    boolean m_suspended;
    InputStream    m_input;
    FileOutputStream   m_output;
    Applet m_applet;
    /**
     * Volatile because stopthread writes it from the caller's thread while run polls it on the
     * worker thread.
     */
    private volatile boolean m_stoped; 

    public DownloadFile(String filePath, Applet applet) {
        m_remoteURL = "";
        m_fileName = "";
        m_filePath = filePath;
        m_applet = applet;
        m_downloaded = 0;
        m_fileSize = 0;
        m_input = null;
        m_output = null;
        m_stoped = false;
    }

    /**
     * Closes and nulls both streams before stopping the thread; the lock matches the finally block
     * in run, so the two never close the same stream at once.
     */
    public synchronized void stopthread(Thread thread) {
        m_stoped = true;
        try {
            if (m_input != null ) {
                m_input.close();
                m_input = null;
            }
            if (m_output != null) {
                m_output.close();
                m_output = null;
            }
        }
        catch (IOException ignored) {}
        
        thread.stop();
    }

    public void run() {
        URLConnection conn = null;        // connection to the remote file
        final int BUFSIZE = 2048;         // read buffer size
        byte buffer[] = new byte[BUFSIZE];
        
        while (m_stoped == false) {
            JSObject window = JSObject.getWindow(m_applet);
            m_fileName = (String)window.call("pushDownloadFile");
            m_remoteURL = (String)window.call("pushDownloadURL");
            // Both values must be "none", in any case; this return is outside the try, so
            // popDownloadFile is not evaluated for it.
            if (m_fileName.equalsIgnoreCase("none") && 
                m_remoteURL.equalsIgnoreCase("none")) {
                return;
            }
        
            try {
                URL url = new URL(m_remoteURL);
                conn = url.openConnection();
                
                // get download file size
                m_fileSize = conn.getContentLength();
                
                //Java check if the download file is acceptable or not
                String retCode = (String)window.call("checkDownloadError", m_fileName, m_fileSize);
                // Only a "0" answer skips the file; any other answer, including null, downloads
                // it, and either way the finally block still runs.
                if (!"0".equals(retCode)) {
                    File baseDir = new File(m_filePath + "/");
                    File target = new File(m_filePath + "/" + m_fileName);
                    // For example base "/tmp/dl" and name "../x" resolve to "/tmp/x", which fails
                    // the check; the IOException is caught below like any other failure.
                    if (!isInside(baseDir, target)) {
                        throw new IOException("Download file name leaves the save directory: " + m_fileName);
                    }
                    m_input = conn.getInputStream();
                    m_output = new FileOutputStream(target);
                    
                    int byteread = 0;
                    int tempcount = 0;
                    long tempdownload = 0;
                    while ((byteread = m_input.read(buffer)) != -1 && m_stoped == false) {
                        m_downloaded += byteread;
                        tempdownload += byteread;
                        tempcount += byteread;
                        m_output.write(buffer, 0, byteread);
                        // Reports after more than 61440 bytes since the last report; with full
                        // 2048-byte reads that is every 31 reads, since 30 reads give exactly
                        // 61440.
                        if (tempcount > 60*1024) {
                            window.call("showDownloadProgress",tempdownload,m_fileSize); 
                            tempcount = 0;
                        }
                    }
                }
            }
            catch (FileNotFoundException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }
            catch (Exception e) { e.printStackTrace(); }
            finally {
                synchronized (this) {
                    try {
                        if (m_input != null ) {
                            m_input.close();
                            m_input = null;
                        }
                        if (m_output != null) {
                            m_output.close();
                            m_output = null;
                        }
                    }
                    catch (IOException ignored) {}
                }

                // Evaluated after every attempt, whether it succeeded, was skipped or failed.
                window.eval("popDownloadFile()");
            }
        }
    }   // end of run() of the DownloadFile class.

    /**
     * Compares canonical paths, which resolve ".." and links; the appended separator keeps a
     * sibling such as "/tmp/dl2/x" from matching base "/tmp/dl".
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return targetPath.startsWith(basePath);
    }
}
