/*
 * Runs a file-save picker: the user browses folders in a list or grid, types a file name, picks a
 * charset and line break, and OK hands a three-string array to the ItemSelectionListener, while
 * the cancel button, a cancel of the dialog or a media event hands it null. openDialog stores the
 * inputs and calls show(), whose onCreate runs initViews, after a StorageScanTask has filled the
 * shared storage roots if they were empty. showDirectory swaps in a fresh adapter whose
 * FileListTask lists the folder in the background. SearchTask collects matching positions into
 * matches, and searchQuery drives name highlighting in both adapters.
 */
package joa.zipper.editor.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import zipper.editor.R;
import joa.zipper.editor.model.StorageEntry;

import common.io.PathUtils;
import lib.browser.core.model.FileEntry;
import lib.browser.core.model.listener.ItemSelectionListener;
import zipper.editor.BuildInfo;
import lib.browser.core.util.FileInfoLoader;
import lib.browser.core.util.KeyboardUtils;
import lib.base.app.util.NumberUtils;
import org.test.flashtest.systeminfo.StorageVolumes;
import joa.zipper.editor.util.Logger;
import joa.zipper.editor.util.SpinnerHelper;

/**
 * A class for selecting/saving existing files and giving options.
 */
public class FileSaveDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Used for resources, toasts, the inflater and receiver registration; when it is an Activity,
     * MediaEventReceiver checks whether that Activity is finishing.
     */
    private Context context;
    
    private Button okButton;
    private Button cancelButton;
    private ImageButton mountButton;
    private ImageButton switchModeButton;
    
    private TextView charsetText;    
    private TextView lineBreakText;
    /**
     * Prefilled by initViews when initialPath names an existing file or a missing path whose
     * parent exists; its trimmed text becomes the last path segment on OK.
     */
    private EditText fileNameEdit;
    /**
     * Its positions index both charsetValues and charsetCaptions, so the caption shown and the
     * charset returned stay paired.
     */
    private Spinner charsetSpinner;
    /**
     * Its selected position is returned unchanged, as a string, in the third slot of the OK
     * result.
     */
    private Spinner lineBreakSpinner;
    
    private ListView listView;
    private GridView gridView;
    /**
     * Its tag holds the position last chosen by selectShortcut, which the item-selected listener
     * compares against to ignore selections made by code rather than by the user.
     */
    private Spinner shortCutSpinner;
    
    private EditText searchEdit;
    private ImageView searchIcon;
    
    private ShortCutAdapter shortCutAdapter;
    
    private LayoutInflater inflater;
    
    /**
     * Holds the latest search; the text watcher cancels it before starting a new one, and
     * dismissing or closing the search box cancels it too.
     */
    private SearchTask searchTask;

    /**
     * Sets rootDir to "/" so isRootDir and back navigation stop at the filesystem root; openDialog
     * later overwrites showOkButton and okLabel, so these defaults only hold for a dialog built
     * directly.
     */
    public FileSaveDialog(Context context) {
        super(context);
        this.context = context;        
        rootDir = new File("/");
        showOkButton = true;
        okLabel = context.getString(R.string.ok);
    }

    /**
     * Closing with back takes two presses: the first only sets backPressed and shows a hint toast,
     * the second falls through to the default close; reloadCurrent and releasing any other key set
     * backPressed to false again.
     */
    @Override
    public void onBackPressed() {
        if (!backPressed) {
            backPressed = true;
            Toast.makeText(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Registered in initViews; it reports no selection to the caller, then unregisters the media
     * receiver and nulls the field so onStop does not unregister it a second time.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onSelected(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the five buttons initViews registers with this listener, told apart by view id.
        int vid = v.getId();
        if (vid == R.id.ok) {
            // An empty or whitespace-only name keeps the dialog open, shows a prompt and moves
            // focus back to the name field.
            String fileName = fileNameEdit.getEditableText().toString().trim();
            if (fileName.length() == 0) {
                ToastHelper toastHelper = new ToastHelper(context);
                toastHelper.showText(context.getString(R.string.msg_input_file_name));
                fileNameEdit.requestFocus();
                return;
            }
            // UTF-8 is used only when the charset spinner reports no selection (-1).
            String charset = "UTF-8";
            if (charsetSpinner.getSelectedItemPosition() != -1) {
                charset = charsetValues[charsetSpinner.getSelectedItemPosition()];
            }
            int lineBreak = lineBreakSpinner.getSelectedItemPosition();
            // Example: in /sdcard/docs with name "a.txt", charset position 0 and line break
            // position 1, the result is {"/sdcard/docs/a.txt", charsetValues[0], "1"}.
            String[] result = {currentDir.getAbsolutePath() + "/" + fileName, charset, String.valueOf(lineBreak)};
            callback.onSelected(result);
            dismiss();
        } else if (vid == R.id.cancel) {
            callback.onSelected(null);
            dismiss();
        } else if (vid == R.id.mountListBtn) {
            // The mount button just opens the shortcut spinner's dropdown; navigation happens in
            // its item-selected listener.
            shortCutSpinner.performClick();
        } else if (vid == R.id.switchListModeBtn) {
            toggleListMode();
        } else if (vid == R.id.searchBtn) {
            // With the box open and matches found, each press moves to the next match and wraps,
            // e.g. with 3 matches searchIndex goes 0, 1, 2, then back to 0; with no matches the
            // press closes the box and resets all search state; with the box hidden it opens it
            // empty.
            if (searchEdit.getVisibility() == View.VISIBLE) {
                if (matches.size() > 0) {
                    searchIndex++;
                    if (searchIndex >= matches.size()) {
                        searchIndex = 0;
                    }
                    try {
                        // Matches are adapter positions of the mode that was active when the
                        // search ran, so the view of the current mode is scrolled.
                        if (listMode) {
                            listView.setSelection(matches.get(searchIndex));
                        } else {
                            gridView.setSelection(matches.get(searchIndex));
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Logger.logException(e);
                    }
                } else {
                    searchEdit.setVisibility(View.GONE);                    
                    KeyboardUtils.hideKeyboard(context, searchEdit);
                    if (searchTask != null) {
                        searchTask.cancelSearch();
                    }
                    searchEdit.setText("");
                    searchQuery = "";
                    searchIndex = -1;
                    matches.clear();
                    // Goes back to the plain icon; SearchTask.onPostExecute switches to the
                    // up-down icon only when something matched.
                    searchIcon.setImageResource(R.drawable.search_gray_48_2);
                }
            } else {
                // Opening the box clears any earlier query, index and matches so a new search
                // starts from nothing.
                searchEdit.setVisibility(View.VISIBLE);                
                KeyboardUtils.showKeyboard(context, searchEdit);
                searchEdit.setText("");
                searchQuery = "";
                searchIndex = -1;
                matches.clear();
                searchIcon.setImageResource(R.drawable.search_gray_48_2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BuildInfo.storageRoots is a static list shared across dialogs, so it is scanned only
        // while empty; initViews then waits for the scan because setupShortcuts reads those roots
        // to build the shortcut list.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.texteditor_filesave);
        // Depends on openDialog having requested FEATURE_LEFT_ICON, which Android only allows
        // before setContentView.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_info_gray);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        if (BuildInfo.storageRoots.size() == 0) {
            storageScanTask = new StorageScanTask(new Runnable() {                
                @Override
                public void run() {
                    initViews();
                }
            });
            storageScanTask.start();
        } else {
            initViews();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("BrowserDialog", "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        try {
            if (searchEdit != null && searchEdit.getVisibility() == View.VISIBLE) {
                matches.clear();                
                searchIcon.performClick();
                return true;
            }
            
            if (currentDir != null && keyCode == KeyEvent.KEYCODE_BACK) {
                if (!isRootDir(currentDir)) {
                    showDirectory(currentDir.getParentFile());
                    return true;
                }
            }
        } catch (NullPointerException e) {
            Logger.logException(e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than back disarms the two-press close, so only back presses in a row close
        // the dialog.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }    

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }

            if (listAdapter != null) {
                if (listAdapter.entries != null) {
                    listAdapter.entries.clear();
                }
            }

            if (gridAdapter != null) {
                if (gridAdapter.entries != null) {
                    gridAdapter.entries.clear();
                }
            }
        } catch(Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Resets the two-press close and rebuilds the adapter of the current mode for currentDir.
     */
    private void reloadCurrent() {
        backPressed = false;
        showDirectory(currentDir);
    }

    /**
     * Decoded once in initViews and shared by every row of both adapters; getView picks one by
     * entry kind and type code.
     */
    private BitmapDrawable swfIcon;
    private BitmapDrawable imageIcon;
    private BitmapDrawable audioIcon;
    private BitmapDrawable movieIcon;
    private BitmapDrawable pdfIcon;
    private BitmapDrawable apkIcon;
    private BitmapDrawable archiveIcon;
    private BitmapDrawable htmlIcon;
    private BitmapDrawable docIcon;
    private BitmapDrawable defaultIcon;
    private BitmapDrawable icon001;
    private BitmapDrawable folderIcon;
    private BitmapDrawable unknownIcon;
    
    
    /**
     * Builds the shortcut list in a fixed order: internal storage, then at most one external root
     * (the first directory in storageRoots that is not the internal one), then "/". Example: roots
     * [internal, /storage/sd1, /storage/sd2] give internal, sd1, Root. selectShortcut may later
     * append one NORMAL_FOLDER entry after these.
     */
    private void setupShortcuts() {        
        shortCutAdapter = new ShortCutAdapter(context, 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<StorageEntry> entries = new ArrayList<StorageEntry>();
        File innerSD = Environment.getExternalStorageDirectory();
        StorageEntry entry = new StorageEntry(StorageEntry.StorageType.INNER_STORAGE, innerSD.getName(), innerSD.getAbsolutePath(), R.drawable.system_black_48);
        entries.add(entry);

        if (BuildInfo.storageRoots.size() > 0) {

            // StorageScanTask may add the internal storage both itself and through StorageVolumes,
            // so isSameFile skips every copy of it here.
            for (File storagePath: BuildInfo.storageRoots) {
                if (PathUtils.isSameFile(storagePath, innerSD)) {
                    continue;
                }
                if (storagePath.isDirectory()) {
                    StorageEntry externalEntry = new StorageEntry(StorageEntry.StorageType.EXTERNAL_STORAGE, storagePath.getName(), storagePath.getAbsolutePath(), R.drawable.sdcard_black_48);
                    entries.add(externalEntry);                    
                    break;
                }
            }
        } 

        File rootDirectory = new File("/");
        StorageEntry rootEntry = new StorageEntry(StorageEntry.StorageType.SYSTEM_ROOT, "Root", rootDirectory.getAbsolutePath(), R.drawable.com2_black_48);
        entries.add(rootEntry);

        shortCutAdapter.setEntries(entries);
        if (entries.size() > 0) {
            // Runs before the listener is attached, so this first selection navigates nowhere.
            shortCutSpinner.setSelection(0);
        }
        entries.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No navigation happens until selectShortcut has stored an Integer tag, and
                // choosing the entry already tagged is ignored; this swallows the selection event
                // fired by selectShortcut's own setSelection.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    Integer lastPosition = (Integer)tag;
                    if (lastPosition.intValue() == position) {
                        return;
                    }

                    StorageEntry entry = (StorageEntry) shortCutAdapter.getItem(position);
                    if (entry != null) {
                        if (entry.type == StorageEntry.StorageType.SYSTEM_ROOT || entry.type == StorageEntry.StorageType.INNER_STORAGE 
                                || entry.type == StorageEntry.StorageType.EXTERNAL_STORAGE || entry.type == StorageEntry.StorageType.OTG_STORAGE) {
                            if (entry.type == StorageEntry.StorageType.INNER_STORAGE) {
                                // Inner SD
                                Toast.makeText(context, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT).show();
                            } else if (entry.type == StorageEntry.StorageType.EXTERNAL_STORAGE) {
                                // SD card
                                Toast.makeText(context, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Each shortcut choice resets rootDir to "/", so back navigation from a
                        // shortcut can climb past the storage root.
                        rootDir = new File("/");
                        showDirectory(new File(entry.path));                                                                              
                    }  
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Parallel arrays from resources; charsetValues holds the names returned on OK and matched by
     * selectCharset, charsetCaptions the text shown in the spinner.
     */
    private String[] charsetValues;
    private String[] charsetCaptions;
    private void initViews() {
        // A viewMode of 0 starts in list mode; any other value starts in grid mode.
        listMode = BuildInfo.getSettings().viewMode == 0;

        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        mountButton = (ImageButton) findViewById(R.id.mountListBtn);
        switchModeButton = (ImageButton) findViewById(R.id.switchListModeBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        lineBreakText = (TextView) findViewById(R.id.lineBreakTv);
        fileNameEdit = (EditText) findViewById(R.id.inputFileNameEdit);
        charsetSpinner = (Spinner) findViewById(R.id.charsetSaveSpinner);
        lineBreakSpinner = (Spinner) findViewById(R.id.lineBreakSpinner);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);

        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchIcon = (ImageView) findViewById(R.id.searchBtn);
        
        charsetValues = context.getResources().getStringArray(R.array.CharcterSet);
        charsetCaptions = context.getResources().getStringArray(R.array.CharcterSet_caption);
        
        SpinnerHelper.populateSpinner(context, charsetSpinner, charsetCaptions, false); 
        // selectCharset leaves the spinner's default selection when the given charset matches no
        // value.
        if (NumberUtils.isNotEmpty(initialCharset)) {
            selectCharset(charsetSpinner, initialCharset);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {                        
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only directories open on click; tapping a file does nothing, so the file name
                // must be typed or come from initialPath.
                if (position > -1) {
                    FileEntry item = (FileEntry)listAdapter.getItem(position);
                    if (item != null) {
                        File childDir = item.file;
                        // kind 2: directory
                        if (childDir.exists() && item.kind == 2) {
                            showDirectory(childDir);  
                        }
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {                        
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileEntry item = (FileEntry)gridAdapter.getItem(position);
                    if (item != null) {
                        File childDir = item.file;
                        if (childDir.exists() && item.kind == 2) {
                            showDirectory(childDir);  
                        }
                    }
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Text whose trimmed form is empty or that is shorter than 2 characters starts no
                // search and leaves the previous matches in place; e.g. "a" is ignored, "ab"
                // searches.
                if (text.trim().length() == 0 || text.length() < 2) {
                    return;
                }
                if (searchTask != null) {
                    searchTask.cancelSearch();
                }
                // Lowercasing the query here, and the entry names in SearchTask and getView, makes
                // matching case-insensitive.
                text = text.toLowerCase();
                searchQuery = text;
                matches.clear();
                searchIndex = -1;
                searchTask = new SearchTask(text);
                searchTask.start();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops a running search so its onPostExecute does not touch views after the
                // dialog is gone.
                if (searchTask != null) {
                    searchTask.cancelSearch();
                }
            }
        });

        // Hides the inactive view and shows the icon of the mode the switch button would change
        // to.
        if (listMode) {
            gridView.setVisibility(View.GONE);
            switchModeButton.setImageResource(R.drawable.ic_grid_black_36);
        } else {
            listView.setVisibility(View.GONE);
            switchModeButton.setImageResource(R.drawable.ic_list_black_48);
        }

        setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        mountButton.setOnClickListener(this);
        switchModeButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        // Existing directory: used as is. Existing file, or missing path whose parent exists: its
        // name fills the field and the parent becomes the folder, e.g. missing
        // "/sdcard/notes/new.txt" with /sdcard/notes present gives name "new.txt" in
        // /sdcard/notes. Otherwise external storage is shown with the name left blank.
        currentDir = new File(this.initialPath);
        if (currentDir.exists()) {
            if (!currentDir.isDirectory()) {
                fileNameEdit.setText(currentDir.getName());
                currentDir = new File(currentDir.getParent());
            }
        } else {
            File parent = currentDir.getParentFile();
            if (parent != null && parent.exists()) {
                fileNameEdit.setText(currentDir.getName());
                currentDir = parent;
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }
        }

        // Registered here and unregistered by onCancel or onStop, whichever runs first.
        mediaReceiver = new MediaEventReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        swfIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_swf_icon);
        imageIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_img_icon);
        audioIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_audio_icon);
        movieIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_movie_icon);
        pdfIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_pdf_icon);
        apkIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_apk_icon);
        archiveIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_archive_icon);
        htmlIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_html_icon);
        docIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_doc_icon);
        icon001 = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_001_icon);
        folderIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.folder_basic);
        defaultIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_default_icon);
        unknownIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_unknow_icon);

        setupShortcuts();

        // INVISIBLE rather than GONE keeps the OK button's space in the layout.
        okButton.setText(okLabel);
        if (!showOkButton) {
            okButton.setVisibility(View.INVISIBLE);    
        }
        int txtColor = Color.parseColor("#000000");
        charsetText.setTextColor(txtColor);
        lineBreakText.setTextColor(txtColor);
        // initialLineBreak is a spinner position, the same kind of value OK returns.
        lineBreakSpinner.setSelection(initialLineBreak);
        // This must run after setupShortcuts, because showDirectory calls selectShortcut, which
        // reads shortCutAdapter.
        reloadCurrent();
    }

    /**
     * Set by openDialog before show(), since show() leads to onCreate and initViews, which read
     * them.
     */
    private String initialPath;
    private String initialCharset;
    private int initialLineBreak;
    
    /**
     * Receives the {path, charset, line break} array on OK, or null on the cancel button, on
     * cancelling the dialog and on media removal.
     */
    private ItemSelectionListener<String[]> callback;
    
    /**
     * Only the adapter of the current mode is rebuilt on navigation, so the other may still hold
     * an older folder; toggleListMode compares its directory with currentDir.
     */
    private ListBrowserAdapter listAdapter;
    private GridBrowserAdapter gridAdapter;
    
    /**
     * The folder being shown; the OK path is built from it.
     */
    private File currentDir;
    private MediaEventReceiver mediaReceiver;
    private boolean listMode;
    private boolean backPressed;    

    private StorageScanTask storageScanTask;
    private static final String TAG = "BrowserDialog";
    
    private boolean showOkButton;
    private String okLabel;

    
    /**
     * Closes the dialog with a null result on media eject, removal, unmount or sharing while it is
     * showing, unless the owning Activity is already finishing.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the mount point as a file: URI, and an intent with data
            // matches only a filter that lists its scheme.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(TAG, "Received MEDIA event: " + intent);
            if (FileSaveDialog.this.isShowing()) {
                if (FileSaveDialog.this.context != null && FileSaveDialog.this.context instanceof Activity) {
                    Activity act = (Activity)FileSaveDialog.this.context;
                    if (act.isFinishing()) {
                        return;
                    }
                }
                FileSaveDialog.this.callback.onSelected(null);
                try {
                    // dismiss is wrapped so a failure at this late stage is only logged.
                    FileSaveDialog.this.dismiss();
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Creates, configures and shows the dialog. The left-icon feature must be requested before
     * show(), and every field must be set before it, because show() runs onCreate and initViews,
     * which read them. fileFilter is the bit mask collectEntries uses.
     */
    public static FileSaveDialog openDialog(Context context, String title, String initialPath, int fileFilter, String initialCharset, int initialLineBreak, String okLabel, boolean showOkButton, ItemSelectionListener<String[]> callback) {
        FileSaveDialog dialog = new FileSaveDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.initialCharset = initialCharset;
        dialog.initialLineBreak = initialLineBreak;
        dialog.callback = callback;
        dialog.setTitle(title);
        dialog.setFileFilter(fileFilter);
        dialog.showOkButton = showOkButton;
        dialog.okLabel = okLabel;

        dialog.show();
        return dialog;
    }

    /**
     * Flips the mode and reloads only when the newly shown mode's adapter is missing or lists
     * another folder. Example: browse /a in list, switch to grid (no grid adapter yet, reload),
     * open /b, switch back: the list adapter still holds /a, so it reloads.
     */
    private void toggleListMode() {
        listMode = !listMode;
        boolean needRefresh = true;
        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            switchModeButton.setImageResource(R.drawable.ic_grid_black_36);
            if (listAdapter != null && currentDir != null && listAdapter.directory != null 
                    && currentDir.equals(listAdapter.directory)) {
                needRefresh = false;
            }
            if (needRefresh) {
                reloadCurrent();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            switchModeButton.setImageResource(R.drawable.ic_list_black_48);
            if (gridAdapter != null && currentDir != null && gridAdapter.directory != null 
                    && currentDir.equals(gridAdapter.directory)) {
                needRefresh = false;
            }
            if (needRefresh) {
                reloadCurrent();
            }
        }
    }

    /**
     * Stopping the old adapter sets its cancelled flag so its FileListTask does not attach stale
     * results; the new adapter's constructor starts its own listing. The trailing separator is
     * dropped again by File's normalization inside selectShortcut.
     */
    private void showDirectory(File dir) {
        currentDir = dir;
        if (listMode) {
            if (listAdapter != null) {
                listAdapter.stopLoading();
            }
            listAdapter = new ListBrowserAdapter(currentDir);
            listView.setAdapter(listAdapter);
        } else {
            if (gridAdapter != null) {
                gridAdapter.stopLoading();
            }
            gridAdapter = new GridBrowserAdapter(currentDir);
            gridView.setAdapter(gridAdapter);
        }
        selectShortcut(currentDir.getPath() + File.separator);
    }

    /**
     * Adapter positions of matching entries, in list order. Filled when a SearchTask ends, and
     * stepped through by the search button.
     */
    private ArrayList<Integer> matches = new ArrayList<Integer>();
    /**
     * Index into matches of the shown match; -1 means none.
     */
    private int searchIndex = -1;
    /**
     * Lowercase query shared with both adapters' getView; empty means no highlighting.
     */
    private String searchQuery = "";
    /**
     * ARGB color for the BackgroundColorSpan that marks the matched part of a name.
     */
    private int highlightColor = -1382842;
    // flag 2 lists files, flag 4 lists directories
    private int fileFilter = 14;

    /**
     * Takes effect for the next FileListTask, so setting it before show() shapes the first
     * listing.
     */
    public void setFileFilter(int fileFilter) {
        this.fileFilter = fileFilter;
    }
    
    /**
     * isRootDir compares against it; it is passed into NORMAL_FOLDER shortcut entries.
     */
    private File rootDir;
    /**
     * Selects the shortcut whose path equals the folder, otherwise replaces a trailing
     * NORMAL_FOLDER entry (so at most one is kept) with one for this folder. The tag is set before
     * setSelection so the listener sees the same position and does not navigate again. Example:
     * [internal, Root] plus /sdcard/docs becomes [internal, Root, docs]; opening /sdcard/docs/x
     * then replaces docs with x.
     */
    private void selectShortcut(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            int position = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                StorageEntry entry = (StorageEntry) shortCutAdapter.getItem(i);
                if (PathUtils.isSameFile(f.getAbsolutePath(), entry.path)) {
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                shortCutSpinner.setTag(position);
                shortCutSpinner.setSelection(position);
            } else {
                StorageEntry lastEntry = (StorageEntry) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (lastEntry.type == StorageEntry.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getEntries().remove(lastEntry);
                }
                StorageEntry fsEntry = new StorageEntry(StorageEntry.StorageType.NORMAL_FOLDER, f.getName(), 
                        f.getAbsolutePath(), R.drawable.new_file_copy_folder_white_64, rootDir);
                shortCutAdapter.addEntry(fsEntry);
                
                shortCutSpinner.setTag(shortCutAdapter.getCount()-1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount()-1);
            }
        }
    }

    /**
     * True when path equals rootDir; back navigation stops there and the adapters then omit the
     * ".." entry.
     */
    private boolean isRootDir(File path) {        
        if (path == null) {
            return false;
        }
        String curPath = path.getAbsolutePath();
        if (TextUtils.isEmpty(curPath)) {
            return false;
        }
        if (rootDir != null) {
            if (path.equals(rootDir)) {
                return true;
            }
        } else {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String mntRootPath = rootPath;
            if (rootPath.startsWith("/mnt/")) {
                // /mnt/sdcard --> /sdcard 변환
                mntRootPath = rootPath.substring(4);
            } else {
                mntRootPath = "/mnt/" + rootPath;
            }

            if (curPath.equals(rootPath) || curPath.equals(mntRootPath)) {
                return true;
            }
            if (curPath.equals("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the live adapter of the current mode on a worker thread and gathers the positions
     * whose lowercased names contain the query. Example: query "ab" over [.., "Abc", "x", "tab"]
     * finds [1, 3] with firstMatch 1. Results reach matches only in onPostExecute on the main
     * thread, and a stopped task publishes nothing.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by cancelSearch alongside AsyncTask's own cancellation; the scan loop checks both
         * through isStopped.
         */
        private boolean cancelled = false;
        private String query;
        private int firstMatch = -1;
        private ArrayList<Integer> found = new ArrayList<Integer>();
        public SearchTask(String query) {
            this.query = query;
        }

        private  boolean isStopped() {
            if (cancelled || isCancelled()) {
                return true;
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }
            // This query's matches are gathered apart; onPostExecute puts them in matches.
            if (listMode) {
                if (listAdapter != null) {                    
                    try {
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                            if (isStopped()) {
                                return null;
                            }
                            FileEntry entry = (FileEntry) listAdapter.getItem(i);
                            if (entry.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                found.add(i);
                            }
                        }
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                }
            } else {
                if (gridAdapter != null) {
                    try {
                        for (int i = 0; i < gridAdapter.getCount(); i++) {
                            if (isStopped()) {
                                return null;
                            }
                            FileEntry entry = (FileEntry) gridAdapter.getItem(i);
                            if (entry.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                found.add(i);
                            }
                        }
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                }
            }
            return null;
        }

        /**
         * Sets the flag only once; cancel(false) does not interrupt the worker, so the loop's
         * isStopped check is what ends it, and a cancelled AsyncTask skips onPostExecute.
         */
        public void cancelSearch() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Replaces matches, refreshes the adapter so getView highlights with searchQuery, and
         * scrolls to the first match with searchIndex 0. With no match, searchIndex stays at the
         * -1 the text watcher set and the plain icon remains.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isStopped()) {
                return;
            }
            matches.clear();
            matches.addAll(found);
            searchIcon.setImageResource(R.drawable.search_gray_48_2);
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    searchIndex = 0;
                    listView.setSelection(firstMatch);
                    searchIcon.setImageResource(R.drawable.search_top_bottom_48_2);
                }
            } else {
                gridAdapter.notifyDataSetChanged();                                
                if (firstMatch >= 0) {
                    searchIndex = 0;
                    gridView.setSelection(firstMatch);
                    searchIcon.setImageResource(R.drawable.search_top_bottom_48_2);
                }
            }
        }

        /**
         * From Honeycomb on, the thread pool executor lets this task run alongside the listing
         * tasks instead of queuing on the serial default executor.
         */
        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);  
            } else {
                execute(new Void[0]);
            }            
        }
    }

    /**
     * Fills the static BuildInfo.storageRoots once, inside a lock that rechecks the size so
     * overlapping scans add nothing twice: internal storage first if it is a directory, then every
     * path StorageVolumes reports. A non-cancelable spinner is shown meanwhile, and onFinish runs
     * on the main thread afterward.
     */
    private class StorageScanTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean finished = false;
        private Runnable onFinish;

        public StorageScanTask(Runnable onFinish) {
            this.onFinish = onFinish;
        }

        private  boolean isStopped() {
            if (finished || isCancelled()) {
                return true;
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // finished is only set after a completed run, so this guard stops work only for a task
            // that is cancelled or already done.
            if (isStopped()) {
                return null;
            }
            synchronized(BuildInfo.storageRoots) { 
                if (BuildInfo.storageRoots.size() == 0) {
                    File innerSD = Environment.getExternalStorageDirectory();
                    if (innerSD.isDirectory() && innerSD.exists()) {
                        BuildInfo.storageRoots.add(innerSD);
                    }                    
                    Vector<String> storageList = StorageVolumes.listStorageVolumes();
                    for (int i = 0; i < storageList.size(); i++) {
                        BuildInfo.storageRoots.add(new File(storageList.get(i)));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Progress dialog failures are logged and the scan continues without it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.spinner_message));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is dismissed before the stop check, so it never stays up after a
            // stopped run.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Logger.logException(e);
            }
            if (isStopped()) {
                return;
            }
            // Marked finished before onFinish runs, so this task cannot run the callback again.
            finished = true;
            if (onFinish != null) {
                onFinish.run();
            }
            super.onPostExecute(result);
        }

        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                execute(new Void[0]);
            }
        }
    }

    /**
     * Lists adapter.directory on a worker thread into adapter.allEntries, then on the main thread
     * appends those to adapter.entries and reattaches the adapter. Until then getCount sees only
     * entries, so the view shows just "..". The adapter's cancelled flag, set by stopLoading,
     * keeps results from an abandoned folder off the screen.
     */
    private class FileListTask extends AsyncTask<Void, Void, Void> {
        private ListView listTarget;
        private GridView gridTarget;
        /**
         * The constructor used decides which one of listTarget or gridTarget is set; onPostExecute
         * attaches to the non-null list view or else the grid.
         */
        BrowserAdapter adapter;

        public FileListTask(ListView target, BrowserAdapter adapter) {
            this.listTarget = target;
            this.adapter = adapter;
        }

        public FileListTask(GridView target, BrowserAdapter adapter) {
            this.gridTarget = target;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // listFiles returns null when the folder cannot be read; null or empty output adds
            // nothing, and onPostExecute then appends an empty list.
            File[] children = null;
            try {
                children = adapter.directory.listFiles();
            } catch(Exception e) {
                Logger.logException(e);
            }

            if (children == null || children.length == 0) {
                return null;
            }

            // Checked before and after the possibly slow collection; cancel(true) makes AsyncTask
            // skip onPostExecute.
            if (adapter.cancelled) {
                this.cancel(true);
                return null;
            }

            collectEntries(children);

            if (adapter.cancelled) {
                this.cancel(true);
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!adapter.cancelled && !isCancelled()) {
                // entries may already hold the ".." entry, so appending keeps it at position 0
                // ahead of the listing.
                adapter.entries.addAll(adapter.allEntries);
                if (listTarget != null) {
                    listTarget.setAdapter(adapter);    
                } else {
                    gridTarget.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }            
        }
        
        /**
         * Keeps files only if fileFilter has bit 2 and directories only if it has bit 4, marking
         * them kind 1 and 2; entries that are neither are dropped. Each group is sorted by name
         * ignoring case. Example: "b.txt", dir "Docs", "a.txt", dir "apps" give apps, Docs, a.txt,
         * b.txt.
         */
        public void collectEntries(File[] children) {
            List<FileEntry> files = new ArrayList<FileEntry>();
            List<FileEntry> dirs = new ArrayList<FileEntry>();

            FileEntry entry = null;
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                if (child.isFile()) {
                    if ((fileFilter & 2) == 2) {
                        entry = new FileEntry(child);
                        entry.kind = 1;
                        files.add(entry);
                    }
                } else if (child.isDirectory()) {
                    if ((fileFilter & 4) == 4) {
                        entry = new FileEntry(child);
                        entry.kind = 2;
                        dirs.add(entry);
                    }
                }
            }

            Comparator<FileEntry> cp = new Comparator<FileEntry>() {
                @Override
                public int compare(FileEntry o1, FileEntry o2) {
                    return o1.file.getName().compareToIgnoreCase(o2.file.getName());
                }
            };

            Collections.sort(files, cp);
            Collections.sort(dirs, cp);

            // directories first, then files
            Iterator<FileEntry> it = dirs.iterator();
            while(it.hasNext()) {
                entry = it.next();
                adapter.allEntries.add(entry);
            }
            it = files.iterator();
            while(it.hasNext()) {
                entry = it.next();
                adapter.allEntries.add(entry);
            }
        }
        
        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                execute(new Void[0]);
            }
        }
    }

    /**
     * entries is what the view shows and counts; allEntries is filled off the main thread and
     * merged in by FileListTask; directory is the listed folder; cancelled tells a pending
     * FileListTask to discard its results.
     */
    private abstract class BrowserAdapter extends BaseAdapter {
        protected ArrayList<FileEntry> entries;
        protected ArrayList<FileEntry> allEntries;
        protected File directory;
        protected boolean cancelled;
    }
    
    /**
     * Grid view adapter; icon and name views are looked up per getView call, and the fields only
     * hold them during that call.
     */
    private class GridBrowserAdapter extends BrowserAdapter {
        private ImageView iconView;
        private TextView nameView;        
        private ImageView checkView;

        public GridBrowserAdapter(File dir) {
            super();
            cancelled = false;
            entries = new ArrayList<FileEntry>(150);
            allEntries = new ArrayList<FileEntry>(150);

            Log.v(TAG, "showDirectory( " + dir + " )");
            FileEntry entry;            
            directory = dir;

            // A missing path or a non-directory leaves the adapter empty and starts no listing
            // task.
            if (!dir.exists()) {
                Log.w(TAG, "Attepted traversing to non-existing path: " + dir);
                return;
            }

            if (!directory.isDirectory()) {
                Log.w(TAG, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            // Outside rootDir a ".." entry for the parent is put first, so clicking it opens the
            // parent folder.
            if (!isRootDir(directory)) {
                // for parent
                entry = new FileEntry(directory.getParentFile(), 2, 0, true, "..");
                entries.add(entry);
            }
            
            FileListTask task = new FileListTask(gridView, this);
            task.start();
        }        

        /**
         * Only sets the flag; a FileListTask already running finishes its listing but discards the
         * result.
         */
        public void stopLoading() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        /**
         * Returns null for positions out of range; the click listeners check for null.
         */
        @Override
        public Object getItem(int position) {
            if (entries != null && position >= 0 && position < entries.size()) {
                return entries.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled, so every visible property is set on each call. File details load
         * lazily the first time an entry is shown. Highlighting covers the first occurrence of
         * searchQuery: "MyNotes.txt" with "note" gives foundPos 2 and endPos 6. The isNotEmpty
         * check is needed because indexOf("") returns 0 for every name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            if (convertView == null) {
                view = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }

            FileEntry item = (FileEntry) getItem(position);
            if (item != null) {
                if (!item.loaded) {
                    FileInfoLoader.load(context, item);                     
                }
                iconView = (ImageView)view.findViewById(R.id.folderIcon);
                nameView = (TextView)view.findViewById(R.id.folderName);
                checkView = (ImageView) view.findViewById(R.id.file_selchk);

                String name = item.name;
                int foundPos = name.toLowerCase().indexOf(searchQuery);

                nameView.setTextColor(Color.parseColor("#323232"));
                if (NumberUtils.isNotEmpty(searchQuery) && foundPos >= 0) {
                    int endPos = FileSaveDialog.this.searchQuery.length() + foundPos;
                    SpannableStringBuilder ssb = new SpannableStringBuilder(name);
                    CharacterStyle bgSpan = new BackgroundColorSpan(highlightColor);
                    ssb.setSpan(bgSpan, foundPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(ssb);
                } else {
                    nameView.setText(name);
                }

                if (item.kind == 1) {
                    // The high nibble groups type codes; e.g. 33 & 0xf0 is 32, which matches no
                    // group, so 33 falls through to the pdf check. Code 32 is tested before the
                    // group tests.
                    int typeGroup = (item.typeCode & 0xf0);
                    if (item.typeCode == 32) { // swf
                        iconView.setImageDrawable(swfIcon);
                    } else if (typeGroup == 16) { // image
                        iconView.setImageDrawable(imageIcon);
                    } else if (typeGroup == 48) { // audio
                        iconView.setImageDrawable(audioIcon);
                    } else if (typeGroup == 64) { // movie
                        iconView.setImageDrawable(movieIcon);
                    } else if (typeGroup == 80 || typeGroup == 128) { // archive
                        iconView.setImageDrawable(archiveIcon);
                    } else if (typeGroup == 96) { // doc
                        iconView.setImageDrawable(docIcon);
                    } else if (item.typeCode == 33) { // pdf
                        iconView.setImageDrawable(pdfIcon);
                    } else if (item.typeCode == 35) { // apk
                        iconView.setImageDrawable(apkIcon);
                    } else if (item.typeCode == 36) { // html
                        iconView.setImageDrawable(htmlIcon);
                    } else if (item.typeCode == 113) { // 001
                        iconView.setImageDrawable(icon001);
                    } else {                
                        iconView.setImageDrawable(defaultIcon);
                    }
                } else if (item.kind == 2) {
                    iconView.setImageDrawable(folderIcon);
                } else {
                    iconView.setImageDrawable(unknownIcon);
                }        
                // Selection marks never show in this dialog.
                checkView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Same loading and cancellation rules as the grid adapter, with rows that also show size and
     * info text.
     */
    private class ListBrowserAdapter extends BrowserAdapter {
        private ImageView iconView;
        private TextView nameView;
        private TextView infoView;
        private TextView sizeView;

        public ListBrowserAdapter(File dir) {
            super();
            cancelled = false;
            entries = new ArrayList<FileEntry>(150);
            allEntries = new ArrayList<FileEntry>(150);

            Log.v(TAG, "showDirectory( " + dir + " )");
            FileEntry entry;            
            directory = dir;

            if (!dir.exists()) {
                Log.w(TAG, "Attepted traversing to non-existing path: " + dir);
                return;
            }

            if (!directory.isDirectory()) {
                Log.w(TAG, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            if (!isRootDir(directory)) {
                // for parent
                entry = new FileEntry(directory.getParentFile(), 2, 0, true, "..");
                entries.add(entry);
            }
            
            FileListTask task = new FileListTask(listView, this);
            task.start();
        }        

        public void stopLoading() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            if (entries != null && position >= 0 && position < entries.size()) {
                return entries.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Since rows are recycled, each kind sets the size and info visibility explicitly: files
         * show both, directories show info with size INVISIBLE to keep alignment, anything else
         * hides both.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            if (convertView == null) {
                view = (RelativeLayout) inflater.inflate(R.layout.file_browser_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }

            FileEntry item = (FileEntry) getItem(position);
            if (item != null) {
                if (!item.loaded) {
                    FileInfoLoader.load(context, item);                     
                }
                iconView = (ImageView)view.findViewById(R.id.file_icon);
                sizeView = (TextView)view.findViewById(R.id.file_size);
                nameView = (TextView)view.findViewById(R.id.file_name);
                infoView = (TextView)view.findViewById(R.id.file_info);

                String name = item.name;
                int foundPos = name.toLowerCase().indexOf(searchQuery);

                nameView.setTextColor(Color.parseColor("#323232"));
                if (NumberUtils.isNotEmpty(searchQuery) && foundPos >= 0) {
                    int endPos = FileSaveDialog.this.searchQuery.length() + foundPos;
                    SpannableStringBuilder ssb = new SpannableStringBuilder(name);
                    CharacterStyle bgSpan = new BackgroundColorSpan(highlightColor);
                    ssb.setSpan(bgSpan, foundPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(ssb);
                } else {
                    nameView.setText(name);
                }
                infoView.setTextColor(Color.parseColor("#a8a8a8"));                
                sizeView.setTextColor(Color.parseColor("#a8a8a8"));

                if (item.kind == 1) {
                    // Same type-code grouping as the grid adapter, so the two views show the same
                    // icon for a file.
                    int typeGroup = (item.typeCode & 0xf0);
                    if (item.typeCode == 32) { // swf
                        iconView.setImageDrawable(swfIcon);
                    } else if (typeGroup == 16) { // image
                        iconView.setImageDrawable(imageIcon);
                    } else if (typeGroup == 48) { // audio
                        iconView.setImageDrawable(audioIcon);
                    } else if (typeGroup == 64) { // movie
                        iconView.setImageDrawable(movieIcon);
                    } else if (typeGroup == 80 || typeGroup == 128) { // archive
                        iconView.setImageDrawable(archiveIcon);
                    } else if (typeGroup == 96) { // doc
                        iconView.setImageDrawable(docIcon);
                    } else if (item.typeCode == 33) { // pdf
                        iconView.setImageDrawable(pdfIcon);
                    } else if (item.typeCode == 35) { // apk
                        iconView.setImageDrawable(apkIcon);
                    } else if (item.typeCode == 36) { // html
                        iconView.setImageDrawable(htmlIcon);
                    } else if (item.typeCode == 113) { // 001
                        iconView.setImageDrawable(icon001);
                    } else {                
                        iconView.setImageDrawable(defaultIcon);
                    }
                    sizeView.setText(item.sizeText);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(item.info);
                    infoView.setVisibility(View.VISIBLE);
                } else if (item.kind == 2) {
                    iconView.setImageDrawable(folderIcon);
                    infoView.setText(item.info);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);
                } else {
                    iconView.setImageDrawable(unknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }        
            }
            return view;
        }
    }
    
    /**
     * Matches ignoring case, e.g. "utf-8" selects the "UTF-8" value; when nothing matches the
     * spinner keeps its current selection.
     */
    private void selectCharset(Spinner spinner, String charset) {
        int pos = -1;
        for (int i = 0; i < charsetValues.length; i++) {            
            if (charsetValues[i].equalsIgnoreCase(charset)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            spinner.setSelection(pos);
        }
    }
}
