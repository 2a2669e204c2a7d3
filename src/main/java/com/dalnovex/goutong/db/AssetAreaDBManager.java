/*
 * Copies the prebuilt goutong_area.db from the app's assets into the app's database directory,
 * replacing any file already there. After a copy that ends without error, it records a boolean in
 * shared preferences.
 */
package com.dalnovex.goutong.db;

import android.content.Context;

import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetAreaDBManager {
    private static String tag = "AssetsDatabase";
    private Context context = null;
    public static String DATABASEFILENAME = "goutong_area.db";
    public static String SP_ISAREADBCOPYED = "sp_isareaDbcopyed";
    /**
     * Holds the same key text as SP_ISAREADBCOPYED, so both names read and write one flag.
     */
    public static String SP_ISAREADBCOPYED110 = "sp_isareaDbcopyed";
    private static AssetAreaDBManager mInstance = null;

    private AssetAreaDBManager(Context context) {
        this.context = context;
    }


    public static AssetAreaDBManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AssetAreaDBManager(context);
        return mInstance;
    }

    private String getDatabaseFile(String databasefilename) {
        return this.getDatabaseFilepath() + "/" + databasefilename;
    }

    private String getDatabaseFilepath() {
        // Parent directory of the path the platform gives for this database name.
        return context.getDatabasePath(DATABASEFILENAME).getParent();
    }


    /**
     * Creates the database directory if needed and deletes any old file, so the copy always starts
     * from an empty file.
     */
    public void copyDatabase() {
        String outFileName = getDatabaseFile(DATABASEFILENAME);
        File f = new File(getDatabaseFilepath());
        if (!f.exists()) {
            f.mkdirs();
        }
        File f1 = new File(outFileName);
        if (f1.exists()) {
            f1.delete();
        }
        // The flag is stored only when copyAssetsToFilesystem returns true.
        if (this.copyAssetsToFilesystem(DATABASEFILENAME, outFileName)) {
            LogUtil.logD(tag, "");
            SpUtils.putValueToSp(context, SP_ISAREADBCOPYED110, true);
        }
    }

    /**
     * Streams the asset in 1 KB chunks; read returns -1 at the end, which stops the loop. On any
     * exception both streams are closed and false is returned; a partly written file stays at des
     * and the flag is not set.
     */
    private boolean copyAssetsToFilesystem(String assetsSrc, String des) {
        LogUtil.logD(tag, "copyAssets db To File system ......");
        InputStream istream = null;
        OutputStream ostream = null;
        try {
            istream = context.getAssets().open(assetsSrc);
            ostream = new FileOutputStream(des);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = istream.read(buffer)) > 0) {
                ostream.write(buffer, 0, length);
            }
            istream.close();
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (istream != null)
                    istream.close();
                if (ostream != null)
                    ostream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
        return true;
    }

}
