/*
 * Defines the local SQLite schema for users, statuses, messages, server message ids, groups and
 * group members, and exposes their table and column names as constants for other code. The
 * framework calls onCreate when the database file is first made. onCreate runs the six CREATE
 * statements, then starts a background task that downloads a JSON list of statuses and inserts
 * each one through the same database handle. The schema version is 1 and onUpgrade does nothing,
 * so schema edits here only take effect on a fresh database file. A private helper tests for a
 * column by reading the column layout of a zero-row query.
 */
package com.mivolia.buzzapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper{

	public final static String TABLE_USER = "tbl_user";
	/**
	 * The path ends in the value of TABLE_MESSAGE. That constant is a compile-time String, so
	 * using it above its declaration still yields "tbl_messages".
	 */
	public final static Uri URI_TABLE_USERS = Uri.parse("sqlite://com.mivolia.buzzapp.database/table/" + DBHelper.TABLE_MESSAGE);
	public final static String TABLE_MESSAGE = "tbl_messages";
	public final static String TABLE_SERVER_MESSAGE_ID = "tbl_server_msg_id";
	public final static String TABLE_STATUS = "tbl_status";
	public final static String TABLE_GROUP_DETAILS = "tbl_group";
	public final static String TABLE_GROUP_MEMBER = "tbl_group_member";
	
	/*Columns For User Table*/
	public final static String USER_ID = "_id";
	public final static String FB_ID = "fb_id";
	public final static String USERNAME = "username";
	public final static String NAME = "name";
	public final static String USER_EMAIL = "email";
	public final static String MOBILE = "mobile";
	public final static String COUNTRY_ID = "country_id";
	public final static String COUNTRY_NAME = "country_name";
	public final static String COUNTRY_PHONE_CODE = "country_phone_code";
	public final static String STATE_ID = "state_id";
	public final static String STATE_NAME = "state_name";
	public final static String PROFILE_PIC = "profile_pic";
	public final static String THUMB_PROFILE_PIC= "thumb_profile_pic";
	public final static String FRIEND_INVITE_STATUS = "friend_invite_status"; 
	public final static String FRIEND_INVITE_BY_ME = "isInvitedByMe"; 
	public final static String DID_I_BLOCKED = "did_i_blocked"; 
	public final static String DID_HE_BLOCKED = "did_he_blocked"; 
	public final static String USER_LASTSEEN = "lastseen";
	public final static String USER_IS_LASTSEEN_ONLINE = "is_lastseen_online";
	public final static String USER_STATUS = "status";
	
	/*Columns For Status Table - TO Get The Status List*/ 
	public final static String STATUS_ID = "_id"; 
	/**
	 * Shares the name "messages_text" with MSG_TEXT. The two are told apart only by the table they
	 * are used with.
	 */
	public final static String STATUS_TEXT = "messages_text";
	
	/*Columns For Message Table*/
	public final static String MSG_ID = "_id";
	/**
	 * Names a column in both the message table and the server message id table.
	 */
	public final static String MSG_SERVER_ID = "server_msg_id";
	public final static String MSG_GROUP_ID = "group_id";
	public final static String MSG_GROUP_COUNTER = "group_counter";
	public final static String MSG_SENDER_ID = "sender_id";
	public final static String MSG_RECEIVER_ID = "receiver_id";
	public final static String MSG_USER_ID = "user_id";
	public final static String MSG_IS_MY_MSG = "is_my_message";
	public final static String MSG_TYPE = "message_type";
	public final static String MSG_TEXT = "messages_text";
	public final static String MSG_MEDIA_NAME = "media_name";
	public final static String MSG_MEDIA_PATH = "media_path";
	public final static String MSG_MEDIA_SERVER_PATH = "media_server_path";
	public final static String MSG_THUMB_IMAGE_PATH = "thumb_image_path";
	public final static String MSG_THUMB_IMAGE = "thumb_image";
	public final static String MSG_MEDIA_SIZE = "media_size";
	public final static String MSG_MEDIA_LENGTH = "media_length";
	public final static String MSG_MEDIA_MIME_TYPE = "media_mime_type";
	public final static String MSG_MEDIA_STATUS = "media_status";
	public final static String MSG_LOCATION = "location";
	public final static String MSG_PLACE_NAME = "place_name";
	public final static String MSG_PLACE_ADDRESS = "place_address";
	public final static String MSG_STORAGE_TYPE = "storage_type";
	public final static String MSG_TIME = "msg_time";
	public final static String MSG_READ_TIME = "msg_read_time";
	public final static String MSG_STATUS = "messages_status";
	public final static String MSG_IS_EXTRA_INFO = "isExtraInfo";
	
	
	/*Columns For Server Message Id Table*/
	public final static String SERVER_MESSAGE_ID = "_id";
	
	/*Columns For Group Details Table*/
	public final static String GROUP_ID = "group_id";
	/**
	 * GROUP_ID holds the same string as MSG_GROUP_ID, and both group tables use it.
	 */
	public final static String GROUP_NAME = "group_name";
	public final static String GROUP_ADMIN_ID = "admin_user_id";
	public final static String GROUP_CREATED_DATE = "created_date_time";
	
	/*Columns For Group Member Table*/
	public final static String GROUP_USER_ID = "group_user_id";
	public final static String GROUP_MEMBER_JOIN_DATE = "join_date_Time";
	public final static String GROUP_MEMBER_JOINING_STATUS = "joining_status";
	public final static String GROUP_MEMBER_LEFT_DATE = "left_date_time";
	public final static String GROUP_MEMBER_REMOVED_BY = "removed_by";
	  
	/**
	 * The file name and version are passed to super. Raising the version makes the framework call
	 * onUpgrade on existing databases instead of onCreate.
	 */
	private final static String DATABASE_NAME = "buzzapp.sqlite";
	private final static int DATABASE_VERSION = 1;
	
	/**
	 * _id is INTEGER PRIMARY KEY, so it aliases the SQLite rowid. username and name must be
	 * supplied. Flag-like columns are TEXT, and is_lastseen_online falls back to '0' when omitted.
	 */
	private final static String CREATE_USER_TABLE = "create table "
			+ TABLE_USER + " (" + USER_ID + " INTEGER PRIMARY KEY,"
			+ FB_ID + " INTEGER," + USERNAME + " TEXT NOT NULL, " 
			+ NAME + " TEXT NOT NULL, " + USER_EMAIL + " TEXT, "
			+ MOBILE + " TEXT, " + COUNTRY_ID + " TEXT, "
			+ COUNTRY_NAME + " TEXT, " +COUNTRY_PHONE_CODE+" TEXT, "+ STATE_ID + " TEXT, " 
			+ STATE_NAME + " TEXT, " + PROFILE_PIC + " TEXT, " 
			+ THUMB_PROFILE_PIC + " TEXT, " + FRIEND_INVITE_STATUS + " TEXT, " 
			+ FRIEND_INVITE_BY_ME + " TEXT defualt '0', " + DID_I_BLOCKED + " TEXT, " 
			+ DID_HE_BLOCKED + " TEXT, " + USER_LASTSEEN + " TEXT, " 
			+ USER_IS_LASTSEEN_ONLINE + " TEXT DEFAULT '0', " + USER_STATUS +" TEXT" + ");"; 
	
	/**
	 * Keys come from the server's Status_ID rather than from rowid assignment.
	 */
	private final static String CREATE_STATUS_TABLE = "create table " 
			+ TABLE_STATUS + " (" + STATUS_ID + " integer primary key," 
			+ STATUS_TEXT + " TEXT NOT NULL" + ");";
	
	private final static String CREATE_SERVER_MSG_ID_TABLE = "create table "
			+ TABLE_SERVER_MESSAGE_ID + " (" + SERVER_MESSAGE_ID + " INTEGER PRIMARY KEY,"
			+ MSG_SERVER_ID + " TEXT"
			+ ");";
	
	/**
	 * group_id falls back to 0 and is_my_message to 1 when an insert omits them. msg_time, sender,
	 * receiver and text are required, and the thumbnail is stored as a BLOB.
	 */
	private final static String CREATE_MESSAGE_TABLE = "create table "
			+ TABLE_MESSAGE + " (" + MSG_ID + " INTEGER PRIMARY KEY,"
			+ MSG_SERVER_ID + " TEXT,"
			+ MSG_GROUP_ID + " INTEGER default 0,"
			+ MSG_GROUP_COUNTER + " INTEGER,"
			+ MSG_SENDER_ID + " TEXT NOT NULL, " 
			+ MSG_RECEIVER_ID + " TEXT NOT NULL, " + MSG_USER_ID + " INTEGER, "
			+ MSG_IS_MY_MSG + " TEXT NOT NULL DEFAULT 1, " + MSG_TYPE + " TEXT, " 
			+ MSG_TEXT + " TEXT NOT NULL, " + MSG_MEDIA_NAME + " TEXT, " 
			+ MSG_MEDIA_PATH + " TEXT, " + MSG_MEDIA_SERVER_PATH + " TEXT, " 
			+ MSG_THUMB_IMAGE_PATH +" TEXT, "+ MSG_THUMB_IMAGE + " BLOB, " 
			+ MSG_MEDIA_SIZE + " INTEGER, " + MSG_MEDIA_LENGTH + " INTEGER, "  
			+ MSG_MEDIA_MIME_TYPE + " TEXT, " + MSG_MEDIA_STATUS + " TEXT, " 
			+ MSG_LOCATION + " TEXT, " + MSG_PLACE_NAME + " TEXT, " 
			+ MSG_PLACE_ADDRESS + " TEXT, " + MSG_STORAGE_TYPE + " TEXT, " 
			+ MSG_TIME + " INTEGER NOT NULL, "  
			+ MSG_IS_EXTRA_INFO + " TEXT,"+MSG_STATUS + " TEXT" + ");"; 
	
	/**
	 * group_id here has no key or unique constraint, so a lookup by it can return more than one
	 * row.
	 */
	private final static String CREATE_GROUP_DETAILS_TABLE = "create table "
			+ TABLE_GROUP_DETAILS + " (" + GROUP_ID + " INTEGER,"
			+ GROUP_NAME + " TEXT NOT NULL, "+GROUP_ADMIN_ID + " TEXT NOT NULL, "
			+ GROUP_CREATED_DATE + " TEXT NOT NULL" + ");"; 
	
	/**
	 * Every TEXT column is NOT NULL, so inserting a member still needs values for left date and
	 * removed-by.
	 */
	private final static String CREATE_GROUP_MEMBER_TABLE = "create table "
			+ TABLE_GROUP_MEMBER + " (" + GROUP_ID + " INTEGER,"
			+ GROUP_USER_ID + " INTEGER, "+GROUP_MEMBER_JOINING_STATUS + " TEXT NOT NULL, "
			+ GROUP_MEMBER_JOIN_DATE + " TEXT NOT NULL, " + GROUP_MEMBER_LEFT_DATE + " TEXT NOT NULL, " 
			+ GROUP_MEMBER_REMOVED_BY + " TEXT NOT NULL" + ");";  
	
	/**
	 * Opening is lazy: onCreate runs on the first getReadableDatabase or getWritableDatabase call,
	 * not here.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet, creating all six tables once. The
	 * status table is then filled from the server in the background.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables have no foreign keys, so their order is free. The status table only has to
		// exist before insertStatus runs below.
		db.execSQL(CREATE_STATUS_TABLE);
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_MESSAGE_TABLE);
		db.execSQL(CREATE_SERVER_MSG_ID_TABLE);
		db.execSQL(CREATE_GROUP_DETAILS_TABLE);
		db.execSQL(CREATE_GROUP_MEMBER_TABLE);
		// Starts the download and returns at once without waiting. The status table stays empty
		// until the task finishes, and stays empty if the request or the parse fails.
		insertStatus(db);
	}
	
	/**
	 * db is captured as final so the anonymous task can insert through it on a background thread
	 * after onCreate has returned.
	 */
	private void insertStatus(final SQLiteDatabase db){ 
		new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected String doInBackground(Void... params) {
						String result = null;
						HttpCalls request = new HttpCalls();
						try {
							// The response body is read from request.contents after this call
							// completes.
							request.onGetExecute("http://chatservice.example/apis/API2/api_status.php");
							result = extractJson(request.contents);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							result = "Error";
						} catch (IOException e) {
							e.printStackTrace();
							result = "Error";
						} catch (JSONException e) {
							e.printStackTrace();
							result = "Error";
						}

						return result;
					}
					
					// Expects a top-level JSON array of objects carrying Status_ID and Title. For
					// example, [{"Status_ID":3,"Title":"Busy"}] inserts one row with _id 3 and
					// messages_text "Busy". A missing key throws JSONException and stops the loop.
					private String extractJson(String contents) throws JSONException{
						
						JSONArray jarr = new JSONArray(contents); 
						
						for(int i=0;i<jarr.length();i++){
							JSONObject json = jarr.getJSONObject(i);
							
							ContentValues values = new ContentValues();
							values.put(DBHelper.STATUS_ID,json.getLong("Status_ID"));
							values.put(DBHelper.STATUS_TEXT,json.getString("Title"));
							// insert returns -1 instead of throwing on a constraint failure, so a
							// repeated Status_ID is skipped silently.
							db.insert(TABLE_STATUS, null, values);
						}
						
						// An empty string marks success, as distinct from "Error".
						return "";
					}
					
		}.execute();
	}

	/**
	 * Leaves existing tables untouched whatever oldVersion and newVersion are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns true only when columnToCheck appears in the table's column layout. Any exception,
	 * such as a missing table, is logged and gives false. inTable is concatenated into the SQL, so
	 * pass a table-name constant. For example, checking "tbl_status" for "messages_text" returns
	 * true.
	 */
	private boolean checkColumnExist(final SQLiteDatabase inDatabase, final String inTable, final String columnToCheck)
	{
	    boolean sReturnBoolean = false;
	    try
	    {
	            //  Query no rows, only the column layout
	            Cursor mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

	            //  Get column index
	            int columnIndex = mCursor.getColumnIndex(columnToCheck);
	            // getColumnIndex gives -1 when the name is absent from the cursor's columns.
	            if(columnIndex != -1){
	            	sReturnBoolean = true; 
	            }
	    } catch (Exception Exp){
	    //  Something went wrong. Missing the database? The table?
	        Log.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
	    }
	    return sReturnBoolean; 
	}
}
