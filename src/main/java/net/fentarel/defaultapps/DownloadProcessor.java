/*
 * A Thread that fetches a URL with one HTTP GET and streams the body into a fixed file name inside
 * the Download's destination directory. It reports the content length, the running byte count, and
 * then either completion or an error through DownloadHandler. mStopped is checked only before
 * connecting and after the copy loop. Setting it during a transfer does not end the loop; it only
 * stops sendFinished.
 */
package net.fentarel.defaultapps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on its own thread and reports progress to a handler.
 */
public class DownloadProcessor extends Thread {

    public static final String TAG = "DownloadProcessor";

    private DownloadHandler mHandler;

    private Download mDownload;

    /**
     * This is volatile so that a value set from another thread is seen by run.
     */
    protected volatile boolean mStopped = false;

    public DownloadProcessor() {
    }

    /**
     * @param dl Download to perform
     * @param handler Handler that receives progress and result
     */
    public DownloadProcessor(Download dl, DownloadHandler handler) {
        mDownload = dl;
        mHandler = handler;
    }

    public Download getDownload() {
        return mDownload;
    }

    @Override
    public void run() {        
        // A processor stopped before it starts reports an error and never connects.
        if (mStopped) {
            mHandler.sendError("stopped");
        } else {            
            try {
                URL u = new URL(mDownload.getDownloadUrl());
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // getContentLength returns -1 when the server sends no length, and that value is
                // passed on as it is.
                long len = c.getContentLength();
                mHandler.sendSetLength(len);

                // The file name is fixed, so every download into the same directory writes the
                // same file.
                File oFile = mDownload.getDestination("users.cpk");
                try {
                    oFile.createNewFile();            
                    oFile.setReadable(true,false);
                    oFile.setWritable(true,true);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                FileOutputStream f = new FileOutputStream(oFile);

                InputStream in = c.getInputStream();
                int len1;
                long bytes = 0;
                byte[] buffer = new byte[2048];

                // Each chunk reports the cumulative byte total, not the size of that chunk.
                while((len1 = in.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                    bytes += len1;

                    mHandler.sendOnRecv(bytes);
                }

                if (!mStopped) {
                    mHandler.sendFinished();
                }

                f.close();
                c.disconnect();
            } catch (Exception e) {
                e.printStackTrace();

                // Any failure, from the URL to the copy, is reported as the exception's toString
                // text.
                mHandler.sendError(e.toString());
            }
        }
    }

    /**
     * Holds the source URL and the destination directory that run writes into.
     */
    public static class Download {

        public URL url;
        public File dst;
        public long length;
        public boolean directory;

        public Download(URL url, File dst) {

            this.url = url;
            this.dst = dst;
        }

        public File getDestination(String name) {
            // The name is joined to the absolute path of dst, so a relative dst is resolved
            // against the current directory.
            File f = new File(dst.getAbsolutePath() + File.separator + name);

            return f;
        }

        public String getDownloadUrl(String name) {

            return url + File.separator + name;
        }
        
        public String getDownloadUrl() {

            return url.toString();
        }

    }


}
