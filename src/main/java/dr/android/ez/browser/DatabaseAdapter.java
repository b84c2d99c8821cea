/*
 * Stores browser bookmarks in a local SQLite database and hands them out as a cursor, a single URL
 * or a JSON array. A caller builds the adapter with a Context, calls open before any query or
 * write, and calls close when done; every data method works on the db field that open sets.
 * DatabaseHelper creates the bookmark and category tables on first use and, on a version change,
 * drops and recreates both, so stored rows do not survive an upgrade.
 */
package dr.android.ez.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseAdapter {
    
    static final String DB_NAME = "bookmark.db";
    static final String TABLE_NAME = "bookmark";
    
    static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    /**
     * Rows get an autoincrementing _id, so a larger id means a later insert; the DESC orderings
     * below rely on this to list the newest bookmarks first.
     */
    static final String CREATE_TABLE = "CREATE table "+TABLE_NAME+" (_id integer primary key autoincrement, category text not null, name text not null, url text not null)";
    
    
    /* URL Bookmark 설정 부분 */
    static final String BOOK_ID = "_id";
    static final String BOOK_CATEGORY = "category";
    static final String BOOK_NAME = "name";
    static final String BOOK_URL = "url";
	 
    /**
     * The column order here fixes the cursor positions, so ID_INDEX through URL_INDEX must change
     * together with it.
     */
    static final String[] PROJECTION = new String[] { BOOK_ID, BOOK_CATEGORY, BOOK_NAME, BOOK_URL };
    
    static final int ID_INDEX = 0;
    static final int CATEGORY_INDEX = 1;
    static final int NAME_INDEX = 2;
    static final int URL_INDEX = 3;
    
    
    /* URL 카테고리 설정 부분 */
    static final String TABLE_CATAGORY_NAME = "bookmark_catagory";
    static final String CATAGORY_ID = "_id";
    static final String CATAGORY_NAME = "name";
    
    static final String DROP_CATAGORY_TABLE = "DROP TABLE IF EXISTS " + TABLE_CATAGORY_NAME;
    static final String CREATE_CATAGORY_TABLE = "CREATE table "+TABLE_CATAGORY_NAME+" (_id integer primary key autoincrement, name text not null)";
    
    
    static final String[] CATAGORY_PROJECTION = new String[] { CATAGORY_ID, CATAGORY_NAME };
    
    static final int CATAGORY_ID_INDEX = 0;
    static final int CATAGORY_NAME_INDEX = 1;
	static final String TAG = "DatabaseAdapter";
	 

        
    private SQLiteDatabase db;
    private Context context;
            
    public DatabaseAdapter(Context context) {
        this.context = context;
    }
         
    public void open() throws SQLException {
        try {
            // If a writable handle cannot be opened, a read-only one is used instead, and writes
            // are then not possible on it.
            this.db = new DatabaseHelper(context).getWritableDatabase();
        } catch (SQLiteException e) {
            this.db = new DatabaseHelper(context).getReadableDatabase();
        }
    }
         
    public void close() {
        if (db != null){
            this.db.close();
        }
    }

    public Cursor fetchAllBookmarks(){
        // Returns every row newest first; the caller owns the cursor and must close it.
        return db.query(TABLE_NAME, PROJECTION, null, null, null, null, BOOK_ID+" DESC");
    }
    
    
    /*
     * URL bookmark 관련 함수 
     */
    
    // 즐겨찾기 추가(카테고리 단위로 추가)
    public void addBookmark(String category, String name, String url){
    	ContentValues newValues = new ContentValues();
    	newValues.put(BOOK_CATEGORY, category);
    	newValues.put(BOOK_NAME, name);
    	newValues.put(BOOK_URL, url);
        
    	// insert returns the new row id, or -1 on failure; that result is dropped here.
    	db.insert(TABLE_NAME, null, newValues);
    }
     
    public void deleteBookmark(String Id){
        db.delete(TABLE_NAME, BOOK_ID+" = ?", new String[] { Id });
    }
    
    public void updateBookmark(String Id, String category, String name, String url){
    	ContentValues newValues = new ContentValues();
    	newValues.put(BOOK_CATEGORY, category);
    	newValues.put(BOOK_NAME, name);
    	newValues.put(BOOK_URL, url);
        // Overwrites all three columns of the row with this id; an id matching no row changes
        // nothing.
        db.update(TABLE_NAME, newValues, BOOK_ID+" = ?", new String[] { Id });
    }
    
    public String searchBookmark(String url) {
        String favorite_url = "";
        Cursor c = db.query(TABLE_NAME, PROJECTION, BOOK_URL+" = ?", new String[] { url }, null,null,null);
        if (c.moveToFirst()) {
        	// Only the first match is read, and because it equals the search key exactly, the
        	// result is either the given url or the empty string, which makes this a presence
        	// test.
        	favorite_url = c.getString(URL_INDEX);
        }
        c.close();
        
        return favorite_url;
    }
    
    public String getFrontBookmark(){
    	
        Cursor c = db.query(TABLE_NAME, PROJECTION,null,null,null,null,BOOK_ID+" DESC");
        StringBuffer buff = new StringBuffer();
        
        buff.append("[");
        if (c.moveToFirst()) {
            do {
                buff.append("{");
                
                String name = c.getString(NAME_INDEX);
                if(name.length() > 13){
                	// Names are cut to 13 characters before escaping, so "My Favourite Site"
                	// becomes "My Favourite "; escaping can still make the written text longer.
                	name = name.substring(0, 13);
                }
                buff.append("\"name\":\""+ escapeJson(name) +"\",");
                
                String url = c.getString(URL_INDEX);
                buff.append("\"url\":\""+ escapeJson(url) +"\"");
                
                buff.append("}"); 

                // A comma follows each object except the last, which keeps the array valid.
                if(!c.isLast()) buff.append(",");
            } while (c.moveToNext());
        }
        
        buff.append("]");
        c.close();
        return buff.toString();
    }

    // Escapes characters that would break out of a JSON string literal
    private static String escapeJson(String value) {
        // Backslashes are doubled first; doing that after the quote step would also double the
        // backslash just added, turning a"b into a\\"b instead of a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
     
     
    public class DatabaseHelper extends SQLiteOpenHelper {
    	public DatabaseHelper(Context context){ 
        	super(context, DB_NAME, null, 1); 
        }
        
        @Override
        public void onCreate(SQLiteDatabase db){
                db.execSQL(CREATE_TABLE);
                db.execSQL(CREATE_CATAGORY_TABLE);
        }
             
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Log.w(TAG, "Version mismatch :"+oldVersion+" to "+newVersion);
            
            // Both tables are dropped before onCreate runs because its CREATE statements lack IF
            // NOT EXISTS and would fail on existing tables; all bookmarks are lost.
            db.execSQL(DROP_TABLE);
            db.execSQL(DROP_CATAGORY_TABLE);
            
            onCreate(db);
        }
    }
}
