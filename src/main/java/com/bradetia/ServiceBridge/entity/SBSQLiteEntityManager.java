/*
 * Opens or creates the entity database "SBEntity.db", in the app's private database location by
 * default or under a folder on external storage when the build setting names one.
 */
package com.bradetia.ServiceBridge.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.bradetia.ServiceBridge.BuildConfig;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.entity.manager.SQLite.SQLiteEntityManager;

public class SBSQLiteEntityManager extends SQLiteEntityManager
{
	@Override
	public SQLiteDatabase getSQLiteDatabase()
	{
		String dbFileName = "SBEntity.db";
		String folder = BuildConfig.setting_database_external_folder;

		// A relative name is resolved by openOrCreateDatabase to the app's database directory; an
		// absolute external path is used as given.
		if (folder != null)
		{
			String filePath = Environment.getExternalStorageDirectory() + "/" + folder + "/";
			dbFileName = filePath + dbFileName;
		}

		SQLiteDatabase db = CoreApplication.get()
			.openOrCreateDatabase(dbFileName,
				Context.MODE_PRIVATE, null);

		return db;
	}
}
