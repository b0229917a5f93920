/*
 * Defines the local SQLite database with an account table and an actions table. Both tables are
 * created when the database is first opened, and rebuilt empty when an older stored version than
 * DATABASE_VERSION is found. ScratchMatchDBSource reads and writes through it.
 */
package il.co.pelmedex.scratchmatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScratchMatchDBHelper extends SQLiteOpenHelper {
	public static final String TABLE_ACCOUNT = "account";
	public static final String TABLE_ACTIONS = "actions";
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "scratchmatch.db";
	
	/**
	 * ScratchMatchDBSource reads rows by column position, so this order matters: gamecenter sits
	 * at index 8 and ratecount at 9.
	 */
	private static final String TABLE_CREATE_ACCOUNT =
			"create table if not exists " + TABLE_ACCOUNT + "(ID INTEGER NOT NULL, name TEXT, uid TEXT, email TEXT, picture TEXT, publish INTEGER, sounds INTEGER, savephotos INTEGER, gamecenter INTEGER DEFAULT 0, ratecount INTEGER DEFAULT 0);";
	private static final String TABLE_CREATE_ACTIONS =
			"create table if not exists " + TABLE_ACTIONS + "(game_id INTEGER, action INTEGER, xx INTEGER, yy INTEGER);";
	
	public ScratchMatchDBHelper (Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE_ACCOUNT);
		database.execSQL(TABLE_CREATE_ACTIONS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ScratchMatchDBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Both tables are dropped, so the stored account is lost. On the next sign-in getAccount
		// returns null and the user is registered with the server again.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_ACCOUNT);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_ACTIONS);
		onCreate(db);
	}	
}
