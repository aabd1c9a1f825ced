/*
 * Lets the user browse folders under one or more root folders and pick one, returning the chosen
 * path as SELECTED_PATH with RESULT_OK. Setup comes from intent extras: roots, a start path and an
 * optional regular expression that each path segment must match. Every navigation goes through
 * showFolderContents. It cancels any running ShowFolderContentsTask, trims the path against the
 * pattern, pushes it onto the iVisitedFolders history and starts a new task. The task lists the
 * subfolders in the background and then refills iCurrentFolderEntries, the list that backs the
 * ListView adapter. Back, Up rows and the menu all act on that history and on iCurrentFolder.
 */
package com.briravex.appsbackup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra keys. ROOT_FOLDERS holds a string array list and falls back to the external
	 * storage directory when absent. FOLDER_NAME_ERROR_MESSAGE is the toast text shown when a
	 * segment fails the pattern.
	 */
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String START_PATH = "start-folder";
	public static final String FOLDER_NAME_REGEXP = "folder-name-regexp";
	public static final String FOLDER_NAME_ERROR_MESSAGE = "folder-name-error-message";
	
	/**
	 * Keys of each row map: display name, target path, and drawable id. The drawable id also marks
	 * the "up" row in onItemClick.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_PATHNAME = "pathname";
	private static final String ITEM_IMAGE = "image";
	
	/**
	 * Result extra key. saveFolder always stores a value starting with "/".
	 */
	public static final String SELECTED_PATH = "selected-folder";
	
	private static class InternalCommands {
		/**
		 * Returns the text before the last "/", or "" when there is none or it is the leading one.
		 * Example: "/sdcard/Music" gives "/sdcard", and "/sdcard" gives "" because index is 0.
		 */
		public static String getParentFolder(String pPath) {
			int index = pPath.lastIndexOf("/");
			if (index <= 0) return "";
	    	return pPath.substring(0,index);
		}
	
		/**
		 * Returns null when the path is not a directory or listFiles fails; otherwise returns bare
		 * names of non-hidden children. Only pWantFolders decides: true keeps directories, false
		 * keeps non-directories.
		 */
		private static List<String> getChilds(String pFolder, boolean pWantFolders, boolean pWantFiles) {
			LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", pFolder + "/"));
	    	List<String> contents = null;
	        File folder = new File(pFolder);
	        if (folder.isDirectory()) {
	        	File[] childs = folder.listFiles();
	        	if (childs != null) {
		        	contents = new ArrayList<String>();
			        for (File child : childs) {
			        	boolean add = false;
			        	if (pWantFolders) add = child.isDirectory() && !child.isHidden();
			        	else add = !child.isDirectory() && !child.isHidden();
		        		if (add) contents.add(child.getName());
			        }
					LogUtilities.show(InternalCommands.class, "Folder contents loaded");
	        	}
	        }
	        return contents;
		}
		
		public static List<String> getChildFolders(String pFolder) {
			return getChilds(pFolder, true, false);
		}
		
		@SuppressWarnings("unused")
		public static List<String> getChildFiles(String pFolder) {
			return getChilds(pFolder, false, true);
		}
		
		/**
		 * mkdirs also creates missing parents and returns false when the folder already exists or
		 * creation fails.
		 */
		public static boolean createFolder(String pPathname) {
			File folder = new File(pPathname);
			return folder.mkdirs();
		}
	}
	
	/**
	 * The adapter holds this exact list instance, so loads clear and refill it in place instead of
	 * replacing it.
	 */
	private List<HashMap<String,Object>> iCurrentFolderEntries;
	private TextView iFolderNameText;
	private View iFolderInfoLayout;
	private List<String> iRootFolders;
	/**
	 * iCurrentFolder "" stands for the list of roots. iInitialFolder keeps the validated start
	 * folder for onBackPressed.
	 */
	private String iCurrentFolder, iInitialFolder;
	/**
	 * Navigation history; the last entry is the folder currently requested.
	 */
	private List<String> iVisitedFolders;
	private ShowFolderContentsTask iShowFolderContentsTask;
	/**
	 * Only the first load shows the progress dialog.
	 */
	private boolean iIsFirstLoad;
	private Pattern iPattern;
	
	public FolderSelectionActivity() {
		super();
		iCurrentFolderEntries = new ArrayList<HashMap<String,Object>>();
		iVisitedFolders = new ArrayList<String>();
		iShowFolderContentsTask = null;
		iIsFirstLoad = true;
		iPattern = null;
	}
	
	@Override
    protected void onCreate(Bundle pSavedInstanceState) {
    	super.onCreate(pSavedInstanceState);
    	setContentView(R.layout.files_list);

		iFolderInfoLayout = findViewById(R.id.folder_info_layout);
    	iFolderNameText = findViewById(R.id.folder_name);

		((ListView) findViewById(R.id.list)).setAdapter(new SimpleAdapter(this, iCurrentFolderEntries, R.layout.file_row,
				new String[]{ ITEM_KEY, ITEM_IMAGE }, new int[]{ R.id.name, R.id.icon }));
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);

		if ((iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS)) == null) {
			iRootFolders = new ArrayList<String>();
			iRootFolders.add(Environment.getExternalStorageDirectory().getPath());
		}
		
		// The start path is kept only if it begins with some root, by plain prefix test. Otherwise
		// loading starts at "". Example: with root "/storage/emulated/0",
		// "/storage/emulated/0/Backup" is kept and "/data" becomes "".
		iCurrentFolder = (getIntent().hasExtra(START_PATH) ? getIntent().getStringExtra(START_PATH) : ""); 
    	if (iCurrentFolder == null) iCurrentFolder = "";
    	boolean match = false;
    	for (String folder : iRootFolders)
    		if (iCurrentFolder.startsWith(folder)) {
    			match = true;
    			break;
    		}
    	if (!match) iCurrentFolder = "";
    	
    	iInitialFolder = iCurrentFolder; 
    	
    	if (getIntent().hasExtra(FOLDER_NAME_REGEXP))
    		iPattern = Pattern.compile(getIntent().getStringExtra(FOLDER_NAME_REGEXP));
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    	
    	// Any exit other than saveFolder therefore reports no selection.
    	setResult(RESULT_CANCELED);

    	LogUtilities.show(this, "Class created");
		showFolderContents(iCurrentFolder);
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
    
	@Override
    protected void onDestroy() {
		// Cancelling keeps onPostExecute from touching views after destruction. onCancelled hides
		// the dialog.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
    	ProgressDialogViewer.hide(this);
		AdsUtilities.destroyAds(this);
		super.onDestroy();
    	LogUtilities.show(this, "Class destroyed");
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Pops the current folder. If history is then empty, the screen closes when there is a
		// single root or the user is still at the start folder, and otherwise shows the roots
		// list. If history is not empty, the new last entry is shown again; showFolderContents
		// does not push it twice because it is already last.
		if (!iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove(iVisitedFolders.size() - 1);
    		if (iVisitedFolders.isEmpty())
    			if ((iRootFolders.size() == 1) || iCurrentFolder.equals(iInitialFolder)) finish();
    			else showFolderContents("");
    		else showFolderContents(iVisitedFolders.get(iVisitedFolders.size() - 1));
		} else finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		getMenuInflater().inflate(R.menu.folder_selection_menu,pMenu);
		// Creating and saving need a real folder, so both items hide while the roots list is
		// shown. onPostExecute calls invalidateOptionsMenu after each load to refresh this.
		boolean enabled = !iCurrentFolder.equals("");
		pMenu.findItem(R.id.mkdir).setVisible(enabled);
		pMenu.findItem(R.id.save).setVisible(enabled);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pOption) {
		switch (pOption.getItemId()) {
		case android.R.id.home: finish(); break;
		case R.id.save: saveFolder(); break;
		case R.id.mkdir: createFolder(); break;
		}
		return true;
	}

	private void saveFolder() {
		// Adds a leading "/" when missing, e.g. "sdcard/x" becomes "/sdcard/x".
		setResult(RESULT_OK,new Intent().putExtra(SELECTED_PATH,String.format("%s%s",iCurrentFolder.startsWith("/") ? "" : "/",iCurrentFolder)));
		finish();
	}
	private void createFolder() {
		MultiEditTextDialog dialog = new MultiEditTextDialog(this,"",false);
		dialog.setTitle(R.string.create_folder);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.accept_button),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog,int pWhich) { 
	    		String name = ((MultiEditTextDialog) pDialog).getText();
	    		// The name is accepted only when the pattern check returns it unchanged, meaning
	    		// every "/"-separated segment matches. A name with slashes creates nested folders
	    		// through mkdirs. An empty name yields "current/", which File treats as the
	    		// existing current folder, so mkdirs returns false and the error toast shows.
	    		if (testPathnameRegExp(name).equals(name)) {
		    		String correctPathname = String.format("%s/%s",iCurrentFolder,name);
		    		boolean success = InternalCommands.createFolder(correctPathname);
		    		Toast.makeText(getBaseContext(),success ? R.string.folder_creation_ok : R.string.folder_creation_error,Toast.LENGTH_LONG).show();
		    		// On success the new folder is opened directly.
		    		if (success) showFolderContents(correctPathname);
	    		}	
			}});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Builds the rows off the UI thread into its own iEntries. Only onPostExecute copies them into
	 * the shared adapter list.
	 */
	private class ShowFolderContentsTask extends AsyncTask<Void,Void,Void> {
		private List<HashMap<String,Object>> iEntries;
		private boolean iHideFolderUpEntry;
		/**
		 * String resource id of a load error; 0 means none.
		 */
		private int iError;

		private class FileNamesComparator implements Comparator<String>{
		    public int compare(String pPathname1, String pPathname2){
		        return pPathname1.compareToIgnoreCase(pPathname2);
		    }
		}		
		
		ShowFolderContentsTask(String pFolder) {
			super();
			iEntries = null;
			iHideFolderUpEntry = false;
			iError = 0;
			// With a single root, "" resolves to that root and the up row is hidden.
			// iCurrentFolder is set here on the calling thread, before loading begins.
			if (pFolder.equals("") && (iRootFolders.size() == 1)) {
				pFolder = iRootFolders.get(0); 
				iHideFolderUpEntry = true;
			}
			iCurrentFolder = pFolder;
		}
		
		private HashMap<String,Object> createListViewItem(String pKey, String pPathname,int pImage) {
			HashMap<String,Object> item = new HashMap<String, Object>();
			item.put(ITEM_KEY,pKey);
			item.put(ITEM_PATHNAME,pPathname);
			item.put(ITEM_IMAGE,pImage);
			return item;
		}
		
		@Override
		protected Void doInBackground(Void... pParams) {
			// With several roots, "" lists one row per root, labelled with its last path
			// component.
			if (iCurrentFolder.equals("") && (iRootFolders.size() > 1)) {
				iEntries = new ArrayList<HashMap<String, Object>>();
				for (String folderName : iRootFolders)
					iEntries.add(createListViewItem(new File(folderName).getName(),folderName,R.drawable.file_type_is_sdcard));
			} else {
	    		if (iCurrentFolder.equals("")) iCurrentFolder = iRootFolders.get(0);
				File file = new File(iCurrentFolder);
				List<String> folders = null;
				if (!file.exists()) iError = R.string.folder_dont_exists;
				else {
					folders = InternalCommands.getChildFolders(iCurrentFolder);
					// Unreadable is reported only when the listing yielded nothing, so a readable
					// empty folder gives no toast.
					if ((folders == null || folders.isEmpty()) && !file.canRead()) iError = R.string.folder_cant_be_readed;
				}
				iEntries = new ArrayList<HashMap<String, Object>>();
				// Hides the up row at the single root, comparing after adding a leading "/".
				// Example: root "/storage/emulated/0" and current "storage/emulated/0" compare
				// equal.
				if ((iRootFolders.size() == 1) && (iCurrentFolder.startsWith("/") ? iCurrentFolder : String.format("/%s",iCurrentFolder)).equals(iRootFolders.get(0)))
					iHideFolderUpEntry = true;
				// The up row targets getParentFolder, which can be "". onItemClick turns "" into
				// "/".
				if (!iHideFolderUpEntry) iEntries.add(createListViewItem(getString(R.string.folder_up),InternalCommands.getParentFolder(iCurrentFolder),R.drawable.file_type_is_folder_up));
				if (folders != null) {
					// Case-insensitive order, so "beta" sorts before "Gamma".
					Collections.sort(folders,new FileNamesComparator());
					for (String folder : folders) {
						iEntries.add(createListViewItem(folder,String.format("%s/%s",iCurrentFolder,folder),R.drawable.file_type_is_folder));
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void pResult) {
			// A cancelled task leaves the list untouched; onCancelled hides the dialog instead.
			if (!isCancelled()) {
				ProgressDialogViewer.hide(getActivity());
				if (iError != 0) Toast.makeText(getBaseContext(),iError,Toast.LENGTH_LONG).show();
				iCurrentFolderEntries.clear();
				for (HashMap<String, Object> item : iEntries) iCurrentFolderEntries.add(item);
				// The folder name bar is hidden in the roots view.
				iFolderInfoLayout.setVisibility(iCurrentFolder.equals("") ? View.GONE : View.VISIBLE);
				iFolderNameText.setText(iCurrentFolder);
				((SimpleAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
				invalidateOptionsMenu();
			}
		}
		
		@Override
		protected void onCancelled() {
			ProgressDialogViewer.hide(getActivity());
			super.onCancelled();
		}
	}
	
	/**
	 * Splits on "/" and rejoins the segments. Empty segments skip the pattern check. The return
	 * value is the prefix up to the first failing segment, and a toast shows the caller's error
	 * message. Example: "/a/b" returns "/a/b", and "/a/B!/c" returns "/a" when "B!" fails.
	 */
	private String testPathnameRegExp(String pPathname) {
		if (iPattern == null) return pPathname;
		if (pPathname.length() == 0) return pPathname;
		String[] list = pPathname.split("/");
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<list.length; i++) {
			Matcher matcher = iPattern.matcher(list[i]);
			if ((list[i].length() != 0) && !matcher.matches()) {
				Toast.makeText(this, getIntent().getStringExtra(FOLDER_NAME_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
				break;
			}
			if (i != 0) builder.append("/");
			builder.append(list[i]);
		}
		return builder.toString();
	}
	
	/**
	 * Cancels the previous task first so an older load cannot overwrite a newer one in
	 * onPostExecute.
	 */
	private void showFolderContents(String pPathname) {
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
		// The path is trimmed to its longest valid prefix before being recorded and loaded. A
		// start path with a bad segment therefore opens at its last valid ancestor.
		pPathname = testPathnameRegExp(pPathname);
		// A path equal to the last history entry is not pushed again.
		if (iVisitedFolders.isEmpty() || !iVisitedFolders.get(iVisitedFolders.size() - 1).equals(pPathname))
			iVisitedFolders.add(pPathname);
		if (iIsFirstLoad) {
			iIsFirstLoad = false;
			ProgressDialogViewer.show(this);
		}
		AsyncTaskUtilities.execute(iShowFolderContentsTask = new ShowFolderContentsTask(pPathname));
	}

	@Override
	public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
		LogUtilities.show(this, String.format("List item clicked at position %d", pPosition));
		// Row paths are normalised to start with "/" before use.
		String pathname = (String) iCurrentFolderEntries.get(pPosition).get(ITEM_PATHNAME);
		if (!pathname.startsWith("/")) pathname = "/" + pathname;
		if ((Integer) iCurrentFolderEntries.get(pPosition).get(ITEM_IMAGE) == R.drawable.file_type_is_folder_up) {
			// Drops the last history entry when it already equals the up target.
			if (iVisitedFolders.size() >= 2) {
				if (iVisitedFolders.get(iVisitedFolders.size() - 1).equals(pathname)) {
					iVisitedFolders.remove(iVisitedFolders.size() - 1);
				}
			}
			// An up target outside every root leaves the tree. With one root the screen closes;
			// with several, the roots list appears. Example: up from root "/mnt/sdcard" gives
			// "/mnt", which matches no root, so the target becomes "".
			boolean match = false;
			for (String folderName : iRootFolders)
				if (pathname.startsWith(folderName)) {
					match = true;
					break;
				}
			if (!match) {
				if (iRootFolders.size() == 1) {
					finish();
					return;
				}
				else pathname = "";
			}
		}
		showFolderContents(pathname);
	}

	/**
	 * Lets the inner task pass this activity to ProgressDialogViewer.
	 */
	public Activity getActivity() {
		return this;
	}
	
}
