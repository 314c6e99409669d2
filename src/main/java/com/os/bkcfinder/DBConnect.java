/*
 * Wraps a prebuilt SQLite file shipped in assets and serves the queries behind the state and city
 * spinners and the address list. The constructor records the path and starts RunProgressDialog. In
 * the background it copies the asset if the file is missing. When online, it compares a remote
 * version string with the db_version table and may download a replacement into a ".part" file
 * renamed over the database. It then opens the file and fills the state spinner on the UI thread.
 * Progress and errors travel as prefixed strings to onProgressUpdate; an "ERROR" message ends
 * MainActivity through showDialog. The spinners' current selections are the shared state that
 * getAddress and the getSelected methods read.
 */
package com.os.bkcfinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DBConnect extends SQLiteOpenHelper{
	
	/**
	 * Static, so every new instance overwrites the name seen by all code.
	 */
	public static String DB_NAME = "N/A";
	private static Context myContext;
	public String DB_PATH;
	
	private SQLiteDatabase db;

	private String versionName = "";
	private DBConnect self;
	private ProgressDialog pd; 
	
	public static String totalCenters = "Center list not available...";
		
	private Spinner spinState,spinCity;
	public int GetCursor;
	
	public DBConnect(Context context, String db_name, Spinner spinState,	Spinner spinCity) {						
		// The schema version is 2. onCreate and onUpgrade are empty, so the tables come only from
		// the copied or downloaded file.
		super(context, db_name, null, 2);	
		if ((db!= null) && db.isOpen()) {
			this.close();
		}
		myContext = context;
		this.spinState = spinState;
		this.spinCity = spinCity;
		self = this;
		DB_NAME = db_name;
		// Parent directory of the database with a trailing slash; DB_NAME is appended to it
		// everywhere.
		DB_PATH = context.getDatabasePath(db_name).getParent() + "/";
		RunProgressDialog rpd = new RunProgressDialog();
		// All file and network work starts from here, off the UI thread.
		rpd.execute();
	}
	
	/**
	 * Any message containing "ERROR" finishes MainActivity once Ok is pressed; other messages just
	 * close the dialog.
	 */
	private void showDialog(String msg) {		
		AlertDialog.Builder alertBox = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.ma, android.R.style.Theme_Dialog));
		final boolean isError = msg.contains("ERROR");
		alertBox.setMessage(msg);
		alertBox.setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (isError) {
							MainActivity.ma.finish();
						}
					}
				}).show();
	}
		
	/**
	 * Returns true as soon as any network reports CONNECTED.
	 */
	private boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) MainActivity.ma
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}
	
	/**
	 * Synchronous form of the check-and-copy that RunProgressDialog performs.
	 */
	public void createDataBase(){
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			// Opening through the helper first makes sure the databases directory exists before
			// FileOutputStream writes into it.
			this.getReadableDatabase();			
			copyDatabase();
		}
	}
	
	private boolean checkDataBase() {
		// DB_PATH is already absolute, so the extra "/" only yields a doubled slash, which File
		// accepts.
		File f = new File("/" + DB_PATH + DB_NAME);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
}

	private void copyDatabase() {			
		try {
			InputStream input = myContext.getAssets().open(DB_NAME);

			String outputFileName = DB_PATH + DB_NAME;

			OutputStream output = new FileOutputStream(outputFileName);

			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns 0 or -1.
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			// The progress dialog is closed first so the error dialog is not hidden behind it.
			if (pd!=null && pd.isShowing()) pd.cancel();
			showDialog("ERROR copyDatabase: " + e.toString());
		} 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * On failure db is left null, so isOpen returns false, and the error dialog ends MainActivity.
	 */
	public void openDataBase() {
		String myPath = DB_PATH + DB_NAME;
		try {
			db = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			db = null;
			if (pd!=null && pd.isShowing()) pd.cancel();
			showDialog("ERROR openDataBase: " + e.toString());
		} 
	}
	
	public boolean isOpen() {
		return db != null ? db.isOpen() : false;
	}
	
	@Override
	public synchronized void close() {
		if (db!= null) db.close();
		super.close();
	}
	
	/**
	 * Returns null on any exception or an empty table; null makes the update check skip the
	 * download.
	 */
	private String getVersionNameFromDB() {
		String s = null;
		try {
			String qry = "select version from db_version";
			Cursor c = this.getReadableDatabase().rawQuery(qry,null);
			if (c.moveToFirst())
				s = c.getString(0);
			c.close();
		} catch (Exception e) {
		}		
		return s;
	}	
	
	public List<String> getAllStates() {
		List<String> labels = new ArrayList<String>();
		// Position 0 is always this placeholder, not a state.
		labels.add("Select State");
		// Only states with at least one center are listed, using their statename_l display names.
		String selectQuery = "select distinct statename_l from wp_states where statename in (select distinct state from jos_bkcentresadd) order by statename_l";
		SQLiteDatabase tempdb = this.getReadableDatabase();
		Cursor cursor = tempdb.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Closes the helper's shared database; the next getReadableDatabase call reopens it.
		tempdb.close();
		return labels;
	}
	
	public List<String> getAllCities(String selectedStateName_L) {
		List<String> labels = new ArrayList<String>();
		labels.add("Select City");
		// Cities are trimmed so entries that differ only by padding merge into one; getAddress
		// compares with trim for the same reason.
		String selectQuery = "select distinct trim(city) from jos_bkcentresadd where state = (select statename from wp_states where statename_l=?) order by trim(city)";
		SQLiteDatabase tempdb = this.getReadableDatabase();
		Cursor cursor = tempdb.rawQuery(selectQuery, new String[] { String.valueOf(selectedStateName_L) });
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		tempdb.close();
		return labels;
	}	
	
	public void fillStateSpinner() {				
		List<String> lables = getAllStates();			
		// The list includes the placeholder, so the first spinner item is "Select State".
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.ma,android.R.layout.simple_spinner_item, lables);	    
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    
	    spinState.setAdapter(dataAdapter);
	}
	
	public void fillCitySpinner(String selectedStateName_L) {			
		List<String> lables = getAllCities(selectedStateName_L);			
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.ma,android.R.layout.simple_spinner_item, lables);	    
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    
	    spinCity.setAdapter(dataAdapter);
	}
	
	public String getSelectedCity() {
		// Returns the label as shown, which may be the "Select City" placeholder.
		return spinCity.getSelectedItem().toString();
	}
	
	public String getSelectedState() {
		return spinState.getSelectedItem().toString();
	}
	
	/**
	 * Any query failure returns 0.
	 */
	public int getCenterCountInState(String st) {
		int i = 0;
		try {
			String qry = "select count(*) from jos_bkcentresadd where state = (select statename from wp_states where statename_l=?)";
			Cursor c = this.getReadableDatabase().rawQuery(qry, new String[] { String.valueOf(st) });
			if (c.moveToFirst()) {
				i = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
		}
		return i;
	}	
	
	/**
	 * The caller owns the returned cursor and must close it. AddressActivity reads it by column
	 * index, so the select list order must not change.
	 */
	public Cursor getAddress() {				
		String state = spinState.getSelectedItem().toString();
		String city = spinCity.getSelectedItem().toString();
		String query = "select b.STATENAME_L,a.CITY,a.CENTRE,a.ADD1,a.ADD2,a.ADD3,a.ADD4,a.PINCODE,a.PHONE1,a.MOBILE,a.FAX,a.STDCODE,a.EMAIL,a.EMAIL2,a.EMAIL3 from jos_bkcentresadd a, wp_states b where a.STATE = b.StateName and b.STATENAME_L=?";
		query += " and trim(a.CITY) = ? order by a.CENTRE";					
		return this.getReadableDatabase().rawQuery(query, new String[] { state, city });
	}
	
	class RunProgressDialog extends AsyncTask<Void,String,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each message prefix selects a branch in onProgressUpdate; the text after the
				// first colon becomes the dialog text.
				publishProgress("THREAD_STARTED:"+"Checking database...");
				boolean dbExist = checkDataBase();
				if (!dbExist) {
					self.getReadableDatabase();					
			    	try {
			    		publishProgress("SET_MESSAGE: Copying database...");
			    			
			    		InputStream input = myContext.getAssets().open(DB_NAME);
						String outputFileName = DB_PATH + DB_NAME;

						OutputStream output = new FileOutputStream(outputFileName);

						byte[] buffer = new byte[1024];
						int length;
						while ((length = input.read(buffer)) > 0) {
							output.write(buffer, 0, length);
						}

						output.flush();
						output.close();
						input.close();			    		
					} catch (Exception e) {
						// A failed copy is reported, but the version check and open still run.
						publishProgress("ERROR copyDatabase: " + e.toString());
					}
				}
					
				if (isConnectingToInternet()) {
					try {						
						publishProgress("SET_MESSAGE:Checking latest version...");
						URLConnection urlConnection = new URL("http://centers-data.example/db_version.html").openConnection();							
						// 20-second connect and read timeouts on the version request.
						urlConnection.setConnectTimeout(20000);
				        urlConnection.setReadTimeout(20000);
						InputStream is = urlConnection.getInputStream();							
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));							
						String line = reader.readLine();
						// Only the first line is used, with <h> tags stripped: "<h>5</h>" gives
						// "5".
						if (line != null) versionName = line.replace("<h>", "").replace("</h>", "");							
						is.close();
						reader.close();
					} catch (Exception e) {
						publishProgress("ERROR Fetching DB version " + e.toString());						
					}							
					String versionNameFromDB = getVersionNameFromDB();
					// A download runs only when the local version is known, the remote one was
					// fetched, and they differ. A failed fetch leaves versionName "", which skips
					// it.
					if (versionNameFromDB != null && !versionName.equals("") && !versionNameFromDB.equals(versionName)) {
						String updateMsg = "Latest version found\nCopying... V" + versionName;														
						try {
							URL url = new URL("http://centers-data.example/brahmakubkcom1");
		            	    URLConnection conection = url.openConnection();
		            	    conection.setConnectTimeout(8000);
		            	    conection.setReadTimeout(8000);
		            	    conection.connect();
		            	    int lenghtOfFile = conection.getContentLength();
		            	    InputStream input = conection.getInputStream();
		            	    // Downloading into ".part" leaves the current database untouched until
		            	    // the transfer completes.
		            	    File partFile = new File("/" + DB_PATH + DB_NAME + ".part");
		            	    OutputStream output = new FileOutputStream(partFile);
		            	    int percentageDone;
		            	    byte data[] = new byte[1024];		            	    
		            	    long total = 0;
		            	    int count;
		            	    while ((count = input.read(data)) != -1) {
		            	        total += count;
		            	        output.write(data, 0, count);
		            	        // With an unknown length (-1) no percentage is shown; 2048 of 4096
		            	        // bytes gives 50%.
		            	        percentageDone = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : -1;
		            	        publishProgress("SET_MESSAGE:"+updateMsg+(percentageDone < 0 ? "" : " ("+percentageDone+"%)"));
		            	    }
		            	    output.flush();
		            	    output.close();
		            	    input.close();
		            	    // The helper is closed before the rename so no handle holds the old
		            	    // file.
		            	    self.close();
		            	    partFile.renameTo(new File("/" + DB_PATH + DB_NAME));
				        } catch (FileNotFoundException e) {
				        	publishProgress("ERROR Sorry, the latest address book not available right now");
				        } catch (SocketTimeoutException e) {
				        	publishProgress("ERROR Either you are not connected to net or\nConnected to a very slow network !");
				        } catch (IOException e) {
				            publishProgress("ERROR Not able to read/write into storage\nKindly check the permission");
				        } catch (Exception e) {
				        	publishProgress("ERROR " + e.toString());
				        }							
					}						
				}
				// Closes the dialog on success; any error message has already closed it.
				publishProgress("THREAD_FINISHED:");
			} catch (Exception e) {
				publishProgress("ERROR getDBVersionFromMyServer: " + e.toString());
			} 
			self.getReadableDatabase();								
			String myPath = DB_PATH + DB_NAME;
			try {
				db = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				publishProgress("ERROR openDataBase: " + e.toString());
			}				
			
			// Spinner adapters must be set on the UI thread.
			MainActivity.ma.runOnUiThread(new Runnable() {
				public void run() {
					fillStateSpinner();
				}
			});
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			// Uses contains, not startsWith, so a prefix anywhere in the string matches.
			if (msg[0].contains("THREAD_STARTED:")) {
				pd = new ProgressDialog(MainActivity.ma); 
				// "SET_MESSAGE: Copying database..." keeps its leading space after the colon.
				pd.setMessage(msg[0].substring(msg[0].indexOf(":")+1));
				pd.setCancelable(false);
				pd.show();
			} else if (msg[0].contains("THREAD_FINISHED:")) {
				if (pd!=null  && (pd.isShowing())) {
					pd.cancel();  
					pd=null;
				}
			} else if (msg[0].contains("SET_MESSAGE:")) {
				if (pd!=null  && (pd.isShowing())) {
					pd.setMessage(msg[0].substring(msg[0].indexOf(":")+1));
				}
			} else {
				if (pd!=null  && (pd.isShowing())) {
					pd.cancel();
					pd=null;
				}
				// Any message without a known prefix is shown as a dialog.
				showDialog(msg[0]);
			}			
		}				
	}
	
}
