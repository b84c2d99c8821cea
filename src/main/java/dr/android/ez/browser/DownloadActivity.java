/*
 * Lists the files in the ezBrowser/download/ folder of external storage, newest first, and lets
 * the user open one with a tap or delete it from a long-press menu. Each onResume calls
 * readFileFromSdcard, which rebuilds mDate, the timestamps in display order, and mCustomMap, which
 * maps each timestamp object to its file's name and size. The adapter, the click handler and the
 * context menu all turn a list position into a file by reading mDate at that position and looking
 * the result up in mCustomMap.
 */
package dr.android.ez.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

public class DownloadActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

	/**
	 * Keyed by the boxed last-modified time that mDate holds, each value is "name^size". Keys are
	 * compared by identity, so files with the same timestamp keep an entry each.
	 */
	private Map<Long, String> mCustomMap; 
	  /**
	   * Sorted newest first; list positions index straight into it, and its elements are the very
	   * key objects stored in mCustomMap.
	   */
	  private ArrayList<Long> mDate;
	  private DownloadCustomAdapter mDownloadCustomAdapter;
	  
	File SDCARD_PATH =Environment.getExternalStorageDirectory();
	 String BASIC_PATH = "ezBrowser/";
	 String DOWNLOAD_PATH = BASIC_PATH + "download/";
	 SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	ListView list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_download);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Both collections must exist before the adapter is attached, since getCount reads mDate.
		mCustomMap = new IdentityHashMap<Long, String>();
	    mDate = new ArrayList<Long>();
	    
	    list = (ListView) findViewById(R.id.download_list);
	    list.setOnItemClickListener(this);
	    
	    mDownloadCustomAdapter = new DownloadCustomAdapter(this, R.layout.download_list_row);
	    list.setAdapter(mDownloadCustomAdapter);
	    
	    registerForContextMenu(list);
	}
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		
		if(item.getItemId() == android.R.id.home){
      	 	finish();
      	 	rtn = true;
     	}else {
     		rtn = super.onOptionsItemSelected(item);
     	}
		
		return rtn;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rescanning on every resume picks up downloads that finished, or files removed, while
		// this screen was in the background.
		readFileFromSdcard();
	}

	private void readFileFromSdcard(){
	    // Both collections are cleared first so entries for files deleted since the last scan do
	    // not linger.
	    mCustomMap.clear();
	    mDate.clear();
	    
	    
	    File down_path = new File(SDCARD_PATH.getAbsolutePath()+"/"+DOWNLOAD_PATH);
	    
	    Log.i("DownloadActivity","~~~~~~~~~~~down_path.exists() : " + down_path.exists());
        Log.i("DownloadActivity","~~~~~~~~~~~down_path.canRead() : " + down_path.canRead());
        
        
        if(down_path.exists()){
        	if(down_path.canRead()){
        		Log.i("DownloadActivity","~~~~~~~~~~~sdcard 인식");
        		File[] download_list = down_path.listFiles();
        		
                for(File f:download_list){

                	// Empty files are deleted from storage rather than listed.
                	if(f.length() == 0){
    					f.delete();
    				}else {
    					// The time is boxed once, and that one object goes into both mDate and the
    					// map; a Long boxed separately with the same value would not find the
    					// entry in the identity map.
    					Long modified = f.lastModified();
    					mDate.add(modified);
    					mCustomMap.put(modified, f.getName()+"^"+f.length());
    				}
    	       }
                
                Collections.sort(mDate);
                // Sorting ascending and then reversing gives newest first: 100, 300, 200 becomes
                // 100, 200, 300 and then 300, 200, 100.
                Collections.reverse(mDate);
                mDownloadCustomAdapter.notifyDataSetChanged();
        	}	
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the only entry and is matched by case 1 in onContextItemSelected.
		menu.add(Menu.NONE, 1, 0, getString(R.string.button_delete));
	}
	
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = false;
		switch (item.getItemId()) {

		case 1:{ //삭제
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The adapter's getItemId returns the position, so info.id is the long-pressed row's
			// index into mDate.
			Long tDate = mDate.get((int)info.id);  
			// split takes a regex, so the caret is escaped; part 0 is the file name.
			String mCustomRow[] = mCustomMap.get(tDate).split("\\^");
			
			File f = new File(SDCARD_PATH.getAbsoluteFile()+"/"+DOWNLOAD_PATH+mCustomRow[0]);
			// The list is rescanned only when the file was really removed; the menu event is
			// reported as handled either way.
			if(f.delete()){
				Toast.makeText(this, getString(R.string.notice_delete_file), Toast.LENGTH_SHORT).show();
				readFileFromSdcard();
			}
			
			result = true;
			break;
			}	
		
		}
		
		return result;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		try {
			Long tDate = mDate.get(position);
			String mCustomRow[] = mCustomMap.get(tDate).split("\\^");
			
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
	
			// Takes the text after the last dot, so "Report.PDF" gives "PDF", lowered to "pdf" for
			// the lookup; a name without a dot yields the whole name.
			String fileExtension  = (mCustomRow[0].substring(mCustomRow[0].lastIndexOf(".")+1, mCustomRow[0].length()));
		
			String mimeType = mtm.getMimeTypeFromExtension(fileExtension.toLowerCase());	
			 
			Log.i("DownloadActivity","~~~~~~~~~~~" + mimeType);
			 
			Uri uri = Uri.fromFile(new File(SDCARD_PATH.getAbsolutePath()+"/"+DOWNLOAD_PATH+mCustomRow[0]));
			
			Intent intent;
			
			// An extension the map does not know gives a null type, so this call throws and the
			// catch shows the open-file notice.
			if(mimeType.equals("text/html") || mimeType.equals("text/plain")){
				// HTML and plain text go to this custom action with no type set; every other type
				// goes to ACTION_VIEW with its type so another app can handle it.
				intent = new Intent("android.intent.action.EZDOWNFILE");
				intent.setData(uri);
			}else{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimeType);
			}
			
			startActivity(intent);
			
		} catch(Exception e){
			// Any failure, including having no activity to take the intent, ends here with a
			// notice.
			Log.e("MainActivity", "~~~~~ move error");
			Toast.makeText(this, getString(R.string.notice_open_file), Toast.LENGTH_SHORT).show();
		}
		
	}
	

	class DownloadCustomRow{
	    String name;
	    long size;
	    long date;
	    
	    public DownloadCustomRow(String name, long size, long date){
	    	this.name = name;
	    	this.size = size;
	    	this.date = date;
	    }
	}

	private class DownloadCustomAdapter  extends BaseAdapter{
		   private Context mContext;
		   private int mLayout;
		   
		   public DownloadCustomAdapter(Context context, int layout){
			    mContext = context;
			    mLayout = layout;
			   }
	  @Override
	  public int getCount() {
	   // The row count follows mDate, so notifyDataSetChanged after a rescan is enough to refresh
	   // the list.
	   return mDate.size();
	  }
	  @Override
	  public Object getItem(int position) {
	   return position;
	  }
	  @Override
	  public long getItemId(int position) {
	   return position;
	  }
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	   Long tDate = mDate.get(position);
	   String row = mCustomMap.get(tDate);
	   
	   if (convertView == null) {
		    LayoutInflater inflate = LayoutInflater.from(mContext);
		    convertView = inflate.inflate(mLayout, parent, false);
		   }
	   
	   String mCustomRow[] = row.split("\\^");
	   
	   TextView list_file_name = (TextView)convertView.findViewById(R.id.list_file_name);
	   list_file_name.setText(mCustomRow[0]);
	   
	   TextView list_file_date = (TextView) convertView.findViewById(R.id.list_file_date);
	   list_file_date.setText(sf.format(new Date(tDate)));
	   
	   TextView list_file_size = (TextView) convertView.findViewById(R.id.list_file_size);
	   String size_label = "";
	   double size = 0;
	   // Sizes of at least 1 MiB show in MB and smaller ones in KB, with two decimals: 1572864
	   // bytes shows as 1.50MB and 512 bytes as 0.50KB.
	   if(Long.parseLong(mCustomRow[1]) >= 1024 * 1024 ){ //MB
		   size = Double.parseDouble(mCustomRow[1]) / (1024 * 1024);
		   size_label = "MB";
	   }else{
		   size = Double.parseDouble(mCustomRow[1]) / 1024;
		   size_label = "KB";
	   }
	   list_file_size.setText(String.format("%.2f",size)+size_label);
	   
	   	   
	   return convertView;
	  }
	 }
}
