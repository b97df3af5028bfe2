package com.lantelix.its.gis;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Opens the road database bundled as the asset "simpleGis.<version>.db", copied once into the
 * app's database folder.
 */
public class RoadDatabaseLoader {

	public static Network load(Context context, String version) throws IOException, SQLException {
		String name = "simpleGis." + version + ".db";
		File db = context.getDatabasePath(name);
		if (!db.exists()) {
			db.getParentFile().mkdirs();
			// Copied under another name first, so a copy cut short is never opened.
			File part = new File(db.getPath() + ".part");
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			part.renameTo(db);
		}
		return new Network(SQLiteGisDataSource.open(db.getAbsolutePath()));
	}
}
