/*
 * Copies the bundled php asset tree into the app's private data directory on first use, runs its
 * stop and start shell scripts, and reads back the port and ua values that those scripts leave in
 * files. The single shared instance comes from instance(context), which stores the Context that
 * every asset and package lookup needs, so instance must be called before initPHPEnv. initPHPEnv
 * walks the assets recursively through copyFileOrDir and copyFile, which report trouble only
 * through the shared copyFailed flag, and a failed copy removes the whole php tree with
 * deleteTree.
 */
package com.calrito.laddervpn.application;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.calrito.laddervpn.core.log.PZLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up and starts the bundled PHP environment.
 */
public class LadderServiceMgr {

    private static final Logger log = Logger.getLogger((LadderServiceMgr.class.getName()));
    /**
     * Created lazily by instance and never replaced afterwards.
     */
    private static LadderServiceMgr singleton = null;

    private Context context;
    private String app_dir;
    private String port;
    private String ua;
    /**
     * Set by copyFile or copyFileOrDir on any exception; initPHPEnv clears it before a copy and
     * checks it afterwards, because the recursive copy methods return nothing.
     */
    private boolean copyFailed;

    private LadderServiceMgr() {

    }

    private String convertStreamToString(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips line terminators and nothing is added between lines, so a file holding
        // one value plus a trailing newline yields just the value, and several lines are joined
        // into one string.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();

    }

    /**
     * Writes the asset to path + "/" + filename, so its parent directory must already exist. Any
     * failure is logged and marked in copyFailed.
     */
    private void copyFile(String filename, String path) {
        AssetManager assetManager = this.context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            newFileName = path + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            PZLogger.info("LadderServiceMgr Copied File filename=" + filename );
        } catch (Exception e) {
            copyFailed = true;
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            PZLogger.info("LadderServiceMgr Copied File error %s" , e);
        }

    }

    /**
     * A path whose asset listing is empty is copied as a file; otherwise target/path is created
     * and each child is handled with path extended by its name, so for php containing bin/start.sh
     * this creates target/php, then target/php/bin, then copies start.sh.
     */
    private void copyFileOrDir(String path, String target) {
        AssetManager assetManager = this.context.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path, target);
            } else {
                String fullPath = target + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    // mkdir creates one level only, which is enough because each parent was made
                    // earlier in the recursion.
                    dir.mkdir();
                }
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(path + "/" + assets[i], target);
                }
            }
        } catch (Exception ex) {
            copyFailed = true;
            PZLogger.info("LadderServiceMgr copyFileOrDir error %s" , ex);
        }
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs; listFiles
     * gives null for a plain file, which ends the recursion there.
     */
    private void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is kept; later calls return the existing instance
     * and ignore their argument.
     */
    public static LadderServiceMgr instance(Context context) {
        synchronized (LadderDataMgr.class) {
            if (singleton == null) {
                try {
                    singleton = new LadderServiceMgr();
                    singleton.init(context);
                } catch (Exception e) {
                    log.log(Level.WARNING, "exception in test case", e);
                    throw new RuntimeException(e);
                }

            }
            return singleton;
        }
    }

    public String getApp_dir() {
        return app_dir;
    }

    public String getPort() {
        return port;
    }

    public String getUa() {
        return ua;
    }

    /**
     * Copying happens only when app_dir/php is missing, so an existing tree is reused as it is.
     * The external storage path is handed to start.sh as its second argument, and waitFor blocks
     * the calling thread until the whole shell command ends.
     */
    public void initPHPEnv() {
        String manager_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.app_dir = "/data/data/" + this.context.getPackageName();
        if (!new File(app_dir + "/php/").exists()) {
            copyFailed = false;
            copyFileOrDir("php", app_dir);
            // A partial copy is removed, so the next start copies again.
            if (copyFailed) deleteTree(new File(app_dir + "/php"));
        }

        Process rtProcess = null;
        try {
            // The && chain stops at the first failing step, so start.sh runs only if the cd, both
            // chmods and stop.sh succeeded; the exit status itself is not read.
            rtProcess = Runtime.getRuntime().exec(new String[]{
                    "/system/bin/sh", "-c", "cd " + app_dir + "/php/bin && chmod 700 ./stop.sh " +
                    "&& chmod 700 ./start.sh && ./stop.sh " + app_dir + " && ./start.sh " + app_dir + " " + manager_dir
            });
            rtProcess.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset first so that a failed read leaves null rather than a value from an earlier call;
        // both files are read only after the scripts have finished.
        this.port = null;
        try {
            this.port = getStringFromFile(app_dir + "/php/bin/port");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.ua = null;
        try {
            this.ua = getStringFromFile(app_dir + "/php/bin/ua");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PZLogger.info("LadderServiceMgr PHP ENV init success");
    }

    public void setApp_dir(String app_dir) {
        this.app_dir = app_dir;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }
}
