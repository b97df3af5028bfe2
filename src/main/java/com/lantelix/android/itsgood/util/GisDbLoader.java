/*
 * Opens the GIS SQLite database as a Network object by first copying it to a "roadQuk" folder in
 * external storage, either from an app asset or from a caller's stream. The file name carries the
 * version, e.g. version "3" gives "simpleGis.3.db", and the copied version is recorded in shared
 * preferences under "simpleGisDbVersion". Each loadDatabase copies, opens the copy, then deletes
 * the file.
 */
package com.lantelix.android.itsgood.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lantelix.its.gis.Network;
import com.lantelix.its.gis.SQLiteGisDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class GisDbLoader{
	
	/**
	 * The asset must be packaged under the same versioned name, since that name is used both for
	 * the asset and for the copy.
	 */
	public static Network loadDatabase(Context context, String version) throws IOException, SQLException {
		File db = copyAssetIfNeeded(context, "simpleGis." + version + ".db", version);
		Network network = new Network(SQLiteGisDataSource.open(db.getAbsolutePath()));
		// The file is deleted right after the data source is opened from it.
		db.delete();
		return network;
	}

	/**
	 * Same as the asset variant, but the bytes come from the caller's stream, which
	 * copyStreamIfNeeded closes after copying.
	 */
	public static Network loadDatabase(InputStream in, Context context, String version) throws IOException, SQLException {
		File db = copyStreamIfNeeded(in, context, "simpleGis." + version + ".db", version);
		Network network = new Network(SQLiteGisDataSource.open(db.getAbsolutePath()));
		db.delete();
		return network;
	}
	
	private static File copyAssetIfNeeded(Context context, String assetName, String dbVersion) throws IOException {
        // Built from Environment.getExternalStorageDirectory(), so the app needs storage available
        // there for the copy.
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "roadQuk" + File.separator;
        
        File copyAsset = new File(externalStoragePath + assetName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The copy is reused only when the stored version matches and the file still exists;
        // otherwise the asset is copied again.
        boolean dbChanged = !dbVersion.equals(prefs.getString("simpleGisDbVersion", null));
        if (!dbChanged && copyAsset.exists()) {
            return copyAsset;
        }
        // mkdir creates only the last folder, which is enough because its parent is the storage
        // root.
        new File(copyAsset.getParent()).mkdir();
        
        InputStream in = context.getAssets().open(assetName);
        OutputStream out = null;
        // Both streams are closed even when reading or writing fails.
        try {
            out = new FileOutputStream(copyAsset);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            if (out != null) out.close();
        }
        
        // The version is saved only after the copy has finished, so a failed copy leaves the old
        // version recorded and the copy is tried again next time.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("simpleGisDbVersion", dbVersion);
        edit.commit();

        return copyAsset;
    }

	private static File copyStreamIfNeeded(InputStream in, Context context, String assetName, String dbVersion) throws IOException {
		String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "roadQuk" + File.separator;
		File copyAsset = new File(externalStoragePath + assetName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);        
        // Unlike the asset variant, only the file's existence is checked here, not the stored
        // version.
        if (copyAsset.exists()) {
            return copyAsset;
        }
        new File(copyAsset.getParent()).mkdir();
        
        OutputStream out = null;
        // Both streams are closed even when reading or writing fails.
        try {
            out = new FileOutputStream(copyAsset);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            if (out != null) out.close();
        }
        
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("simpleGisDbVersion", dbVersion);
        edit.commit();
        
        return copyAsset;
    }
	
}
