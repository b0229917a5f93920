/*
 * Reads and writes the account and actions tables through ScratchMatchDBHelper. A caller builds
 * it, calls open, makes its calls and then calls close. Every other method uses the handle that
 * open sets, so calling one before open fails with a NullPointerException. The account table is
 * treated as holding a single account: getAccount returns the first row, setAccount updates all
 * rows and deleteAccount empties it. Actions are grouped by game_id, and each is written and read
 * as four integers.
 */
package il.co.pelmedex.scratchmatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ScratchMatchDBSource {
	private SQLiteDatabase database;
	private ScratchMatchDBHelper dbHelper;

	public ScratchMatchDBSource (Context context) {
		dbHelper = new ScratchMatchDBHelper (context);
	}
	public void open () throws SQLException {
	    database = dbHelper.getReadableDatabase();
	}
	public void close() {
		dbHelper.close();
	}
	
	public boolean createAccount (ScratchMatchAccount acc) {
		ContentValues values = new ContentValues();
		values.put("ID",acc.getID());
		values.put("name",acc.getName());
		values.put("uid",acc.getUid());
		values.put("email",acc.getEmail());
		values.put("picture",acc.getPicture());
		values.put("publish", acc.getPublish());
		values.put("sounds",acc.getSounds());
		values.put("savephotos", acc.getSavephotos());
		values.put("ratecount", acc.getRatecount());
	    long insertId = database.insert(ScratchMatchDBHelper.TABLE_ACCOUNT, null,values);
	    // insert returns the new row id, or -1 when the insert fails; SQLite row ids start at 1,
	    // so any positive value means success.
	    return insertId>0?true:false;
	}
	public ScratchMatchAccount getAccount () {
		Cursor cursor = database.query(ScratchMatchDBHelper.TABLE_ACCOUNT, null, null, null, null, null, null);
		ScratchMatchAccount result = null;
		// An empty table leaves the cursor after its last row, so the result stays null; the
		// cursor is closed in both branches.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			result = cursorToAccount(cursor);
			cursor.close();
		}
		else {
			cursor.close();
		}
	    return result;
	}
	public boolean setAccount (ScratchMatchAccount acc) {
		ContentValues values = new ContentValues();
		values.put("ID",acc.getID());
		values.put("name",acc.getName());
		values.put("uid",acc.getUid());
		values.put("email",acc.getEmail());
		values.put("picture",acc.getPicture());
		values.put("publish", acc.getPublish());
		values.put("sounds",acc.getSounds());
		values.put("savephotos", acc.getSavephotos());
		values.put("ratecount", acc.getRatecount());
		// A null where clause updates every row; this returns false when the table has no account
		// row to update.
		int rowAffected = database.update(ScratchMatchDBHelper.TABLE_ACCOUNT, values, null, null);
	    return rowAffected>0?true:false;
	}
	public boolean deleteAccount () {
		int rowAffected = database.delete(ScratchMatchDBHelper.TABLE_ACCOUNT,null,null);
		return rowAffected>0?true:false;
	}
	private ScratchMatchAccount cursorToAccount (Cursor cursor) {
		ScratchMatchAccount acc = new ScratchMatchAccount();
		// The query asked for all columns, which come back in table order, so these indices follow
		// TABLE_CREATE_ACCOUNT. Index 8 holds gamecenter, which this class has no field for, and
		// ratecount is read from 9.
		acc.setID(cursor.getInt(0));
		acc.setName(cursor.getString(1));
		acc.setUid(cursor.getString(2));
		acc.setEmail(cursor.getString(3));
		acc.setPicture(cursor.getString(4));
		acc.setPublish(cursor.getInt(5));
		acc.setSounds(cursor.getInt(6));
		acc.setSavephotos(cursor.getInt(7));
		acc.setRatecount(cursor.getInt(9));
		return acc;
	}

	public boolean createAction (ScratchMatchAction action) {
		ContentValues values = new ContentValues();
		values.put("game_id",action.getGame_id());
		values.put("action",action.getAction());
		values.put("xx",action.getXx());
		values.put("yy",action.getYy());
	    long insertId = database.insert(ScratchMatchDBHelper.TABLE_ACTIONS, null,values);
	    return insertId>0?true:false;
	}
	public List<ScratchMatchAction> getActions (int game_id) {
		List<ScratchMatchAction> result = new ArrayList<ScratchMatchAction>();
		
		// The int game_id is joined into the where clause as text, for example game_id = 42. No
		// order is given, so rows come back in SQLite's order.
		Cursor cursor = database.query(ScratchMatchDBHelper.TABLE_ACTIONS, null, "game_id = "+game_id, null, null, null, null);
		
		// With no matching rows the loop never runs and an empty list is returned, never null.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScratchMatchAction action = cursorToAction(cursor);
			result.add(action);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return result;
	}
	public boolean deleteActions (int game_id) {
		// Returns true when at least one action for that game was deleted.
		int rowAffected = database.delete(ScratchMatchDBHelper.TABLE_ACTIONS,"game_id = " + game_id,null);
		return rowAffected>0?true:false;
	}
	private ScratchMatchAction cursorToAction (Cursor cursor) {
		ScratchMatchAction action = new ScratchMatchAction();
		action.setGame_id(cursor.getInt(0));
		action.setAction(cursor.getInt(1));
		action.setXx(cursor.getInt(2));
		action.setYy(cursor.getInt(3));
		return action;
	}	
}
