/*
 * Shows a modal folder browser in which the user walks the file system and picks a file, or the
 * current folder, along with an optional charset. The choice goes to an ItemSelectionListener as
 * the array {path, charset}. The listener gets null instead on cancel, on a back press at the
 * root, or when storage media goes away. openDialog sets the fields and calls show, and onCreate
 * then either builds the views at once or first fills the shared storage-root list on a background
 * task. Every navigation goes through showDirectory, which installs a fresh list or grid adapter
 * whose constructor starts a DirectoryLoadTask; that task reads and sorts the folder off the UI
 * thread and appends the result on it. A SearchTask scans the visible adapter's names, and the
 * shared searchQuery, searchMatches and searchIndex fields drive both the highlight in getView and
 * the cycling search button.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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
import java.util.List;
import java.util.Vector;

import common.io.PathUtils;
import zipper.editor.BuildInfo;
import lib.browser.core.model.FileEntry;
import lib.browser.core.model.listener.ItemSelectionListener;
import lib.browser.core.util.FileInfoLoader;
import lib.browser.core.util.KeyboardUtils;
import lib.base.app.util.NumberUtils;
import zipper.editor.R;
import joa.zipper.editor.model.StorageEntry;
import joa.zipper.editor.model.StorageEntry.StorageType;
import joa.zipper.editor.util.SpinnerHelper;
import org.test.flashtest.systeminfo.StorageVolumes;

/**
 * Acts as its own click and cancel listener. One instance serves one show and reports through
 * resultCallback, which is called without a null check, so a callback must be supplied.
 */
public class FileOpenDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Folder to open first. setupViews falls back to the external storage directory when it does
     * not exist or is not a folder.
     */
    private String initialPath;

    private ShortCutAdapter shortcutAdapter;
    /**
     * Only the adapter for the visible mode is replaced on navigation. The other adapter keeps its
     * last folder, which toggleListMode compares with currentDir to decide whether to reload.
     */
    private ListBrowserAdapter listAdapter;
    private GridBrowserAdapter gridAdapter;

    /**
     * Receives {path, charset} on a choice, or null on cancel, on a back press at the root, or on
     * media removal.
     */
    private ItemSelectionListener<String[]> resultCallback;

    /**
     * Loaded once in setupViews and shared by every row and cell that getView binds.
     */
    private BitmapDrawable swfIcon, imageIcon, audioIcon, movieIcon, pdfIcon, apkIcon, archiveIcon, htmlIcon;
    private BitmapDrawable docIcon, defaultIcon,  icon001, folderIcon, unknownIcon;
    private ImageView searchButton;
    private EditText searchEdit;
    /**
     * Latest search, kept so that a new query, a dismiss or closing the search box can cancel it.
     */
    private SearchTask searchTask;
    private StorageScanTask storageScanTask;
    private Spinner charsetSpinner;
    /**
     * Parallel arrays from resources: the spinner shows the labels, and the selected position
     * indexes the values. Position 0 is reported as an empty charset.
     */
    private String[] charsetValues, charsetLabels;
    private Button okButton, cancelButton;
    private ImageButton mountListButton, switchListModeButton;
    private TextView charsetView;
    /**
     * Charset value preselected in the spinner when it is not empty, matched against charsetValues
     * ignoring case.
     */
    private String initialCharset;
    /**
     * Folder now shown. It stays null until setupViews runs, which onKeyDown checks for.
     */
    private File currentDir;
    private Context context;
    private LayoutInflater inflater;

    /**
     * True after one back press has shown the confirmation toast. The next back press closes the
     * dialog, unless the release of another key or a reload clears the flag first.
     */
    private boolean backPressedOnce;
    /**
     * True shows the ListView and false the GridView. It starts from the viewMode setting.
     */
    private boolean listMode;
    private boolean okButtonVisible;
    private String okLabel;

    private ListView listView;                // Folder contents
    /**
     * Shortcut spinner. Its tag holds the last position the code selected itself, so the selection
     * listener can ignore that selection.
     */
    private Spinner shortcutSpinner;
    private GridView gridView;
    /**
     * Registered in setupViews and unregistered in onCancel or onStop. It is set back to null once
     * unregistered.
     */
    private MediaReceiver mediaReceiver;
    /**
     * Top of navigation: isRootDir compares folders against it, so the root gets no '..' entry and
     * back stops there. It is set to '/' in the constructor and on each shortcut choice.
     */
    private File rootDir;
    /**
     * Bit 1<<1 lets files be listed and chosen, and bit 1<<2 lets folders be listed.
     */
    private int fileTypeMask;
    /**
     * Position in searchMatches of the current match, or -1 when no match is selected.
     */
    private int searchIndex = -1;
    /**
     * Lower-cased text highlighted in names. When it is empty, nothing is highlighted.
     */
    private String searchQuery = "";
    /**
     * Opaque ARGB color used as the background behind the matched part of a name.
     */
    private int highlightColor = 0xFFEAE646;
    /**
     * Adapter positions of the names that contain searchQuery, in list order, filled by
     * SearchTask.onPostExecute.
     */
    private ArrayList<Integer> searchMatches = new ArrayList<Integer>();
    /**
     * Private, so instances come only from openDialog, which sets the remaining state before show.
     * The default mask sets bits 1, 2 and 3, that is 2 + 4 + 8 = 14, so both files and folders are
     * listed.
     */
    private FileOpenDialog(Context context) {
        super(context);
        this.fileTypeMask = 1 << 1 | 1 << 2 | 1 << 3;
        this.context = context;
        rootDir = new File("/");
        okButtonVisible = true;
        okLabel = context.getString(zipper.editor.R.string.ok);
    }

    /**
     * Only back presses that onKeyDown passes on reach here, meaning at the root with the search
     * box closed. The first press shows a toast and sets backPressedOnce; only a second press lets
     * the dialog cancel, which ends in onCancel.
     */
    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports null, then unregisters the media receiver. Clearing the field keeps onStop from
     * unregistering it a second time, which unregisterReceiver rejects with an exception.
     */
    @Override
    public void onCancel(DialogInterface dlg) {
        resultCallback.onSelected(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

	/**
	 * Handles every button: OK and cancel end the dialog, while the others act in place.
	 */
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		// OK returns the folder being shown, not a file, together with the chosen charset.
		if (resId == R.id.ok) {
            String charset = "";
            // Position 0 yields an empty charset, and any other position picks the matching value.
            if (charsetSpinner.getSelectedItemPosition() > 0)
                charset = charsetValues[charsetSpinner.getSelectedItemPosition()];
            String[] results = new String[] {
                    currentDir.getAbsolutePath(),
                    charset
            };
            resultCallback.onSelected(results);
            dismiss();
            return;
		} else if (resId == R.id.cancel) {
            	resultCallback.onSelected(null);
                dismiss();
                return;
		} else if (resId == R.id.mountListBtn) {
			// Opens the shortcut list as if the spinner itself had been tapped.
			shortcutSpinner.performClick();
		} else if (resId == R.id.switchListModeBtn) {
            toggleListMode();
        } else if (resId == R.id.searchBtn) {
            // With the search box open, the button steps through the matches, or closes the box
            // when there are none. With the box closed, the button opens it with a fresh, empty
            // search.
            if (searchEdit.getVisibility() == android.view.View.VISIBLE) {
                if (searchMatches.size() > 0) {
                    // Steps to the next match and wraps around. For example, with 3 matches the
                    // index goes from 2 to 3 and is reset to 0.
                    searchIndex++;
                    if (searchIndex >= searchMatches.size())
                        searchIndex = 0;
                    try {
                        if (listMode) {
                            listView.setSelection(searchMatches.get(searchIndex));
                        } else {
                            gridView.setSelection(searchMatches.get(searchIndex));
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Logged rather than thrown, so a stale match position cannot crash the
                        // click.
                        joa.zipper.editor.util.Logger.logException(e);
                    }
                } else {
                    // With no matches, this hides the box and the keyboard, stops any running
                    // search, and resets the query, the cursor, the match list and the icon.
                    searchEdit.setVisibility(android.view.View.GONE);
                    KeyboardUtils.hideKeyboard(context, searchEdit);
                    if (searchTask != null)
                        searchTask.cancelSearch();
                    searchEdit.setText("");
                    searchQuery = "";
                    searchIndex = -1;
                    searchMatches.clear();
                    searchButton.setImageResource(R.drawable.search_gray_48_2);
                }
            } else {
                // Opens the box with the keyboard and resets the search state, so matches from an
                // earlier query are not reused.
                searchEdit.setVisibility(android.view.View.VISIBLE);
                KeyboardUtils.showKeyboard(context, searchEdit);
                searchEdit.setText("");
                searchQuery = "";
                searchIndex = -1;
                searchMatches.clear();
                searchButton.setImageResource(R.drawable.search_gray_48_2);
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.texteditor_fileopen);
        // The left icon shows only because openDialog requested FEATURE_LEFT_ICON before calling
        // show.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_info_gray);
        // Makes the dialog window fill the screen in both directions.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Shortcuts are built from BuildInfo.storageRoots, so when that list is still empty the views
        // are set up only after the scan has filled it. Until then most fields are null, which
        // onKeyDown allows for.
        if (BuildInfo.storageRoots.size() == 0) {
            storageScanTask = new StorageScanTask(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                }
            });
            storageScanTask.startScan();
        } else{
            setupViews();
        }
	}

    /**
     * Handles keys before the default back handling. With the search box open, any key that
     * reaches here closes the search; with it closed, back below the root climbs to the parent
     * folder. Every other case goes on to the dialog, where a back press lands in onBackPressed.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("BrowserDialog", "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        try {
            if (searchEdit != null && searchEdit.getVisibility() == View.VISIBLE) {
                // Clearing the matches first makes the search button's click take its closing
                // branch instead of stepping to a match.
                searchMatches.clear();
                searchButton.performClick();
                return true;
            }
            if (currentDir != null) {
                // For example, in /storage/x with rootDir '/', back shows /storage; in '/' itself
                // the key falls through to onBackPressed.
                if (keyCode == KeyEvent.KEYCODE_BACK && !isRootDir(currentDir)) {
                    showDirectory(currentDir.getParentFile());
                    return true;
                }
            }
        } catch (NullPointerException e) {
            // The exception is logged, and the key then goes on to the dialog's default handling.
            joa.zipper.editor.util.Logger.logException(e);
        }
        return super.onKeyDown(keyCode, event);
	}

    /**
     * Releasing any key other than back clears the pending back-press confirmation.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            backPressedOnce = false;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Frees the receiver and empties both adapters' item lists when the dialog stops. A failure
     * here is only logged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            if (listAdapter != null && listAdapter.items != null) {
                listAdapter.items.clear();
            }
            if (gridAdapter != null && gridAdapter.items != null) {
                gridAdapter.items.clear();
            }
        } catch (Exception e) {
            joa.zipper.editor.util.Logger.logException(e);
        }
    }
    
    /**
     * Shows the current folder again and clears the back-press confirmation. It is used for the
     * first load and after a mode switch.
     */
    private void reloadDirectory() {
        backPressedOnce = false;
        showDirectory(currentDir);
    }

    /**
     * Sets up the shortcuts combo-box.
     */
    private void setupShortcuts() {
        // The entries are, in order: internal storage, the first other storage root that is a
        // folder, and the file system root.
        shortcutAdapter = new ShortCutAdapter(context, 3, true);
        shortcutSpinner.setAdapter(shortcutAdapter);
        ArrayList<StorageEntry> entryList = new ArrayList<StorageEntry>();

        // Internal storage is always the first entry.
        File innerStorage = Environment.getExternalStorageDirectory();
        StorageEntry item = new StorageEntry(StorageType.INNER_STORAGE, innerStorage.getName(), innerStorage.getAbsolutePath(), R.drawable.system_black_48);
        entryList.add(item);
        File sdcard = null;
        if (BuildInfo.storageRoots.size() > 0) {
            for (File f : BuildInfo.storageRoots) {
                // Skips the root that is the same file as internal storage, so it does not show up
                // as a second entry.
                if (PathUtils.isSameFile(f, innerStorage)) continue;
                if (f.isDirectory()) {
                    sdcard = f;
                    break;
                }
            }
            // At most one external entry is added, even when several roots qualify.
            if (sdcard != null) {
                item = new StorageEntry(StorageType.EXTERNAL_STORAGE, sdcard.getName(), sdcard.getAbsolutePath(), R.drawable.sdcard_black_48);
                entryList.add(item);
            }
        }
        String path = "/";
        File f = new File(path);
        // The file system root is the last fixed entry. selectShortcutForPath may append a single
        // folder entry after it.
        item = new StorageEntry(StorageType.SYSTEM_ROOT, "Root", f.getAbsolutePath(), R.drawable.com2_black_48);
        entryList.add(item);
        shortcutAdapter.setEntries(entryList);

        // This is always true here, since two entries were added. Internal storage is selected
        // before the listener is attached.
        if (entryList.size() > 0) {
            shortcutSpinner.setSelection(0);
        }
        entryList.clear();

        shortcutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object obj = shortcutSpinner.getTag();
                if (obj != null && obj instanceof Integer) {
                    int oldPos = (Integer) obj;
                    if (oldPos == position) {
                        // The tag holds the position last set by selectShortcutForPath, so a
                        // selection the code makes itself is ignored here and does not reload the
                        // folder again. Until the first showDirectory sets a tag, every selection
                        // is ignored.
                        return;// It's same position
                    }

                    // Reached only when the user picks a shortcut other than the one the code
                    // selected last.
                    StorageEntry item = (StorageEntry) shortcutAdapter.getItem(position);
                    if (item != null) {
                        // The outer test covers every storage type except a plain folder entry,
                        // and only internal and external storage show a toast.
                        if (item.type == StorageType.SYSTEM_ROOT || item.type == StorageType.INNER_STORAGE || item.type == StorageType.EXTERNAL_STORAGE || item.type == StorageType.OTG_STORAGE) {
                            if (item.type == StorageType.INNER_STORAGE) {
                                Toast.makeText(context, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT).show();
                            } else if (item.type == StorageType.EXTERNAL_STORAGE) {
                                Toast.makeText(context, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Resets the navigation root to '/', so back can climb above the chosen
                        // storage.
                        rootDir = new File("/");
                        showDirectory(new File(item.path));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

	/**
	 * Binds views and listeners, loads icons, shortcuts and charsets, registers the media receiver
	 * and shows the first folder. It runs once, either from onCreate or after the storage scan.
	 */
	private void setupViews() {
        // viewMode 0 starts in list mode, and any other value starts in grid mode.
        listMode = BuildInfo.getSettings().viewMode == 0 ? true : false;
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
		switchListModeButton = (ImageButton) findViewById(R.id.switchListModeBtn);
		charsetView = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.charsetOpenSpinner);
		listView = (ListView) findViewById(R.id.listview);
		gridView = (GridView) findViewById(R.id.gridview);
		shortcutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchButton = (ImageView) findViewById(R.id.searchBtn);

        // Both views route a tap through onEntryChosen. getItem returns null for an out-of-range
        // position, and that tap is skipped.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position > -1) {
                    FileEntry fe = (FileEntry) listAdapter.getItem(position);
                    if (fe != null) {
                        onEntryChosen(fe);
                    }
                }
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileEntry fe = (FileEntry) gridAdapter.getItem(position);
                    if (fe != null) {
                        onEntryChosen(fe);
                    }
                }
            }
        });

        // Starts a new search whenever the text changes, after cancelling the one still running.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();

                // Blank text and single characters start no search, so 'a' is ignored and 'ab'
                // runs. The previous query and its matches stay as they were.
                if (str.trim().length() == 0)
                    return;
                if(str.length()<2){
                    return;
                }
                if (searchTask != null)
                    searchTask.cancelSearch();
                // Lower-cased because SearchTask and getView both compare against lower-cased
                // names.
                str = str.toLowerCase();
                searchQuery = str;
                // Matches are reset before the task runs, so button clicks in the meantime see no
                // matches.
                searchMatches.clear();
                searchIndex = -1;
                searchTask = new SearchTask(str);
                searchTask.startSearch();
            }
        });

        // Stops a running search when the dialog goes away, so its results do not reach the views
        // afterwards.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (searchTask != null)
                    searchTask.cancelSearch();
            }
        });

        // Only the view for the starting mode stays visible; toggleListMode swaps them later.
        if (listMode) {
            gridView.setVisibility(android.view.View.GONE);
            switchListModeButton.setImageResource(R.drawable.ic_grid_black_36);
        } else {
            listView.setVisibility(android.view.View.GONE);
            switchListModeButton.setImageResource(R.drawable.ic_list_black_48);
        }

		setOnCancelListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		mountListButton.setOnClickListener(this);
		switchListModeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Folder that reloadDirectory shows first.
        currentDir = new File(initialPath);
        if (!currentDir.exists() || !currentDir.isDirectory()) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        // From this point, media removal closes the dialog with a null result.
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter());
        // Used by both adapters' getView to inflate rows and cells.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load the icons
        swfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_swf_icon);
        imageIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_img_icon);
        audioIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_audio_icon);
        movieIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_movie_icon);
        pdfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_pdf_icon);
        apkIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_apk_icon);
        archiveIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_archive_icon);
        htmlIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_html_icon);
        docIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_doc_icon);
        icon001 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_001_icon);
        folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
        unknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

        // Must run before reloadDirectory, since showDirectory selects a shortcut through
        // shortcutAdapter.
        setupShortcuts();
        okButton.setText(okLabel);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (!okButtonVisible) {
            okButton.setVisibility(android.view.View.INVISIBLE);
        }
        charsetView.setTextColor(Color.parseColor("#000000"));
        charsetValues = context.getResources().getStringArray(R.array.CharcterSet_open_values);
        charsetLabels = context.getResources().getStringArray(R.array.CharcterSet_open);
        // Spinner positions line up with charsetValues, which onClick and onEntryChosen index by
        // the selected position.
        SpinnerHelper.populateSpinner(context, charsetSpinner, charsetLabels, true);
        if (NumberUtils.isNotEmpty(initialCharset)) {
            selectCharset(charsetSpinner, initialCharset);
        }
        // First listing of the folder; this also clears the back-press confirmation.
        reloadDirectory();
	}

	/**
	 * Creates, configures and shows the dialog. The fields are set before show, because show runs
	 * onCreate and then setupViews, which read initialPath, okLabel, okButtonVisible and
	 * initialCharset. When any step throws, the error is logged, its message is toasted when it
	 * has one, and null is returned.
	 */
	public static FileOpenDialog openDialog(Context context, String title,
                                            String path, int fileTypeMask, String defaultCharset,
                                            String okLabel, boolean okButtonVisible, ItemSelectionListener<String[]> callback) {
        try {
            FileOpenDialog dlg = new FileOpenDialog(context);
            // A window feature has to be requested before content is set, and content is set in
            // onCreate during show.
            dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
            dlg.initialPath = path;
            dlg.resultCallback = callback;
            dlg.setTitle(title);
            dlg.setFileTypeMask(fileTypeMask);
            dlg.initialCharset = defaultCharset;
            dlg.okButtonVisible = okButtonVisible;
            dlg.okLabel = okLabel;
            dlg.show();
            return dlg;
        } catch (Exception e) {
            joa.zipper.editor.util.Logger.logException(e);
            try {
                if (NumberUtils.isNotEmpty(e.getMessage())) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e2) {
                joa.zipper.editor.util.Logger.logException(e2);
            }
            return null;
        }
	}

    /**
     * Toggles list-mode.
     */
    private void toggleListMode() {
        // Switches the visible view, and reloads only when the adapter for the new mode is missing
        // or shows another folder. For example: list of /a, switch to grid (no grid adapter yet,
        // so it reloads), open /b, switch back; the list adapter still holds /a, so it reloads
        // too.
        listMode = !listMode;
        boolean needReload = true;
        if (listMode) {
            gridView.setVisibility(android.view.View.GONE);
            listView.setVisibility(android.view.View.VISIBLE);
            switchListModeButton.setImageResource(R.drawable.ic_grid_black_36);
            if (listAdapter != null && currentDir != null) {
                boolean isSame = false;
                if (listAdapter.directory != null) {
                    isSame = currentDir.equals(listAdapter.directory);
                }
                needReload = !isSame;
            }
            if (needReload)
                reloadDirectory();
        } else {
            listView.setVisibility(android.view.View.GONE);
            gridView.setVisibility(android.view.View.VISIBLE);
            switchListModeButton.setImageResource(R.drawable.ic_list_black_48);
            if (gridAdapter != null && currentDir != null) {
                boolean isSame = false;
                if (gridAdapter.directory != null) {
                    isSame = currentDir.equals(gridAdapter.directory);
                }
                needReload = !isSame;
            }
            if (needReload)
                reloadDirectory();
        }
    }
	
	/**
	 * Makes dir the current folder and cancels the loading of the visible mode's previous adapter.
	 * It then installs a new adapter, whose constructor starts the background load, and selects
	 * the matching shortcut. The appended separator is dropped again when File normalizes the
	 * path, so '/sdcard' becomes '/sdcard/' and then the File '/sdcard'.
	 */
	private void showDirectory(File dir) {
        currentDir = dir;
        if (listMode) {
            //quit the old task if is still in operation
            if (listAdapter != null)
                listAdapter.cancelLoading();

            listAdapter = new ListBrowserAdapter(currentDir);
            listView.setAdapter(listAdapter);
        } else {
            //quit the old task if is still in operation
            if (gridAdapter != null)
                gridAdapter.cancelLoading();

            gridAdapter = new GridBrowserAdapter(currentDir);
            gridView.setAdapter(gridAdapter);
        }
        selectShortcutForPath(currentDir.getPath()+ File.separator);
	}

    /**
     * Applies to listings loaded afterwards; openDialog calls it before show.
     */
    public void setFileTypeMask(int mask) {
        this.fileTypeMask = mask;
    }

    /**
     * Highlights the shortcut that corresponds to the (full) path provided.
     *
     * @param currentPath The path.
     */
    private void selectShortcutForPath(String currentPath) {
        // Selects the shortcut whose path is the same file as the folder; otherwise the folder is
        // shown as a single extra entry at the end. The tag is set before setSelection so the
        // listener sees the same position and does not reload. For example, with [internal,
        // external, Root], opening Music appends 'Music' at index 3, and opening its child removes
        // 'Music' and appends the child at index 3.
        int selIndex = -1;
        File file = new File(currentPath);
        if (file.isDirectory()) {
            for (int i = 0; i < shortcutAdapter.getCount(); i++) {
                StorageEntry item = (StorageEntry) shortcutAdapter.getItem(i);
                if (PathUtils.isSameFile(file.getAbsolutePath(), item.path)) {
                    selIndex = i;
                    break;
                }
            }
            if (selIndex >= 0) {
                shortcutSpinner.setTag(selIndex);
                shortcutSpinner.setSelection(selIndex);
            } else {
                // The last entry is replaced only when it is a plain folder entry, so the fixed
                // storage entries stay.
                StorageEntry oldDir = (StorageEntry) shortcutAdapter.getItem(shortcutAdapter.getCount() - 1);
                if (oldDir.type == StorageType.NORMAL_FOLDER) {
                    shortcutAdapter.getEntries().remove(oldDir);
                }
                StorageEntry entry = new StorageEntry(StorageType.NORMAL_FOLDER, file.getName(), file.getAbsolutePath(), R.drawable.new_file_copy_folder_white_64, rootDir);
                shortcutAdapter.addEntry(entry);
                shortcutSpinner.setTag(shortcutAdapter.getCount() - 1);
                shortcutSpinner.setSelection(shortcutAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Returns true if the directory provided is a root-directory, as far as the
     * browser is concerned.
     */
    private boolean isRootDir(File dir) {
        // With rootDir set, only a File equal to it counts as the root, so '/' is a root and
        // '/storage' is not. Both adapters use this to decide on the '..' entry, and onKeyDown
        // uses it to decide whether back climbs.
        String path = dir.getAbsolutePath();
        if (TextUtils.isEmpty(path))
            return false;
        if (this.rootDir != null) {
            if (dir.equals(rootDir)) {
                return true;
            }
        } else {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String altRootPath = null;
            if (rootPath.startsWith("/mnt/")) {
                altRootPath = rootPath.substring(4);
            } else {
                altRootPath = "/mnt/" + rootPath;
            }
            if (path.equals(rootPath) || path.equals(altRootPath) || path.equals("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the given charset in the charset spinner.
     *
     * @param sp         The spinner to search in.
     * @param defCharset The charset to search for.
     */
    private void selectCharset(Spinner sp, String defCharset) {
        // Selects the first value equal to defCharset ignoring case. With no match, the spinner
        // keeps its current selection.
        for (int i = 0; i < charsetValues.length; i++) {
            if (charsetValues[i].equalsIgnoreCase(defCharset)) {
                sp.setSelection(i);
                break;
            }
        }
    }

	/******************************************************************************
	 * 
	 * Callers.
	 * 
	 ******************************************************************************/
    /**
     * Called when the user has selected a file/directory.
     */
    private void onEntryChosen(FileEntry fe) {
        // An entry whose file no longer exists is ignored. Folders, including the '..' entry, open
        // in place. Files return {absolute path, charset} and close the dialog, but only when bit
        // 1<<1 of the mask is set.
        File f = fe.file;
        if (!f.exists())
            return;
        // Kind 2 marks folders and kind 1 marks files, as assigned in collectFiles and in the '..'
        // entry.
        if (fe.kind == 2) {
            showDirectory(f);
        } else if (fe.kind == 1 && (fileTypeMask & 1 << 1) == 1 << 1) {
            String charset = "";
            if (charsetSpinner.getSelectedItemPosition() > 0)
                charset = charsetValues[charsetSpinner.getSelectedItemPosition()];
            String[] results = new String[] {
                    f.getAbsolutePath(),
                    charset
            };
            resultCallback.onSelected(results);
            try {
                // Dismiss is skipped when the dialog is no longer showing, and any failure is only
                // logged.
                if (isShowing())
                    dismiss();
            } catch (Exception e) {
                joa.zipper.editor.util.Logger.logException(e);
            }
        }
    }

	/******************************************************************************
	 * 
	 * Internal classes.
	 * 
	 ******************************************************************************/
    private abstract class BrowserAdapter extends BaseAdapter {
        /**
         * items is what the view shows. loadedItems is filled on the background thread and
         * appended to items on the UI thread, so the list the view reads changes only on the UI
         * thread.
         */
        protected ArrayList<FileEntry> items;
        protected ArrayList<FileEntry> loadedItems;
        /**
         * Folder being listed; toggleListMode compares it with currentDir.
         */
        protected File directory;
        /**
         * Set by cancelLoading. DirectoryLoadTask checks it before collecting, after collecting
         * and again before publishing.
         */
        protected boolean cancelled;
    }

    /**
     * This class takes care of the contents of the directory list.
     */
    private class ListBrowserAdapter extends BrowserAdapter {

        // View items
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private TextView infoView;

        /**
         * Starts empty, and a missing path or a non-folder leaves it empty with no load. Below the
         * root, a '..' folder entry for the parent comes first, and the loaded entries follow it
         * once the task finishes.
         */
        public ListBrowserAdapter(File directory) {
            cancelled = false;
            items = new ArrayList<FileEntry>(150);
            loadedItems = new ArrayList<FileEntry>(150);
            Log.v("BrowserDialog", "showDirectory( " + directory + " )");
            this.directory = directory;
            if (!this.directory.exists()) {
                Log.w("BrowserDialog", "Attepted traversing to non-existing path: " + directory);
                return;
            }
            if (!this.directory.isDirectory()) {
                Log.w("BrowserDialog", "Attempted traversing to non-directory path: " + directory);
                return;
            }
            if (!isRootDir(this.directory)) {
                items.add(new FileEntry(this.directory.getParentFile(), 2, 0, true, ".."));
            }
            new DirectoryLoadTask(listView, this).startLoad();
        }

        /**
         * Only raises the flag; the running task sees it at its next check.
         */
        public void cancelLoading(){
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, which the click listeners and getView skip.
            if (items == null || position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is given, fills the entry's details on first display,
         * highlights the search text, and picks an icon by entry kind and type code.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RelativeLayout layout;

            if (view == null) {
                layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_item, parent, false);
            } else {
                layout = (RelativeLayout) view;
            }
            FileEntry entry = (FileEntry)getItem(position);
            if (entry != null) {
                // Details are filled the first time a row for the entry is shown, not by the
                // listing task.
                if (!entry.loaded) {
                    FileInfoLoader.load(context, entry);
                }
                iconView = (ImageView)layout.findViewById(R.id.file_icon);
                sizeView = (TextView)layout.findViewById(R.id.file_size);
                nameView = (TextView)layout.findViewById(R.id.file_name);
                infoView = (TextView)layout.findViewById(R.id.file_info);
                String fileName = entry.name;
                // indexOf returns 0 for an empty query, so the highlight also requires a non-empty
                // query. For example, name 'MyReport.txt' with query 'rep' gives start 2 and end
                // 5, so 'Rep' gets the background.
                int start = fileName.toLowerCase().indexOf(searchQuery);
                nameView.setTextColor(Color.parseColor("#323232"));
                if (NumberUtils.isNotEmpty(searchQuery) && start >= 0) {
                    int end = start + searchQuery.length();
                    Spannable str = new SpannableStringBuilder(fileName);
                    BackgroundColorSpan span = new BackgroundColorSpan(highlightColor);
                    str.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(str);
                } else {
                    nameView.setText(fileName);
                }
                infoView.setTextColor(Color.parseColor("#a8a8a8"));
                sizeView.setTextColor(Color.parseColor("#a8a8a8"));
                if (entry.kind == 1) {
                    int type = entry.typeCode;
                    // The high four bits form a category, which is tested before most of the exact
                    // codes. For example, typeCode 33 has category 32, which matches no category
                    // test, so it reaches the exact check for 33. typeCode 32 is caught by the
                    // first test.
                    int category = (type & 0xf0);
                    if (type == 32) {
                        iconView.setImageDrawable(swfIcon);
                    } else if (category == 16) {
                        iconView.setImageDrawable(imageIcon);
                    } else if (category == 48) {
                        iconView.setImageDrawable(audioIcon);
                    } else if (category == 64) {
                        iconView.setImageDrawable(movieIcon);
                    } else if (category == 80 || category == 128) {
                        iconView.setImageDrawable(archiveIcon);
                    } else if (category == 96) {
                        iconView.setImageDrawable(docIcon);
                    } else if (type == 33) {
                        iconView.setImageDrawable(pdfIcon);
                    } else if (type == 35) {
                        iconView.setImageDrawable(apkIcon);
                    } else if (type == 36) {
                        iconView.setImageDrawable(htmlIcon);
                    } else if (type == 113) {
                        iconView.setImageDrawable(icon001);
                    } else {
                        iconView.setImageDrawable(defaultIcon);
                    }
                    sizeView.setText(entry.sizeText);
                    sizeView.setVisibility(android.view.View.VISIBLE);
                    infoView.setText(entry.info);
                    infoView.setVisibility(android.view.View.VISIBLE);
                } else if (entry.kind == 2) {
                    iconView.setImageDrawable(folderIcon);
                    infoView.setText(entry.info);
                    infoView.setVisibility(android.view.View.VISIBLE);
                    sizeView.setVisibility(android.view.View.INVISIBLE);
                } else {
                    iconView.setImageDrawable(unknownIcon);
                    sizeView.setVisibility(android.view.View.INVISIBLE);
                    infoView.setVisibility(android.view.View.INVISIBLE);
                }
            }
            return layout;
        }
    }

    /**
     * This class takes care of the contents of the directory grid.
     */
    private class GridBrowserAdapter extends BrowserAdapter {

        // View items
        private ImageView iconView;
        private TextView nameView;
        private ImageView selectView;

        /**
         * Same setup as the list adapter, but the load publishes to the grid.
         */
        public GridBrowserAdapter(File directory) {
            cancelled = false;
            items = new ArrayList<FileEntry>(150);
            loadedItems = new ArrayList<FileEntry>(150);
            Log.v("BrowserDialog", "showDirectory( " + directory + " )");
            this.directory = directory;
            if (!this.directory.exists()) {
                Log.w("BrowserDialog", "Attepted traversing to non-existing path: " + directory);
                return;
            }
            if (!this.directory.isDirectory()) {
                Log.w("BrowserDialog", "Attempted traversing to non-directory path: " + directory);
                return;
            }
            if (!isRootDir(this.directory)) {
                items.add(new FileEntry(this.directory.getParentFile(), 2, 0, true, ".."));
            }
            new DirectoryLoadTask(gridView, this).startLoad();
        }

        public void cancelLoading(){
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items == null || position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Grid cells show only an icon and a name, with the same highlight and icon rules as the
         * list rows. The selection mark is always hidden.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RelativeLayout layout;

            if (view == null) {
                layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
            } else {
                layout = (RelativeLayout) view;
            }
            FileEntry entry = (FileEntry)getItem(position);
            if (entry != null) {
                if (!entry.loaded) {
                    FileInfoLoader.load(context, entry);
                }
                iconView = (ImageView)layout.findViewById(R.id.folderIcon);
                nameView = (TextView)layout.findViewById(R.id.folderName);
                selectView = (ImageView)layout.findViewById(R.id.file_selchk);
                String fileName = entry.name;
                int start = fileName.toLowerCase().indexOf(searchQuery);
                nameView.setTextColor(Color.parseColor("#323232"));
                if (NumberUtils.isNotEmpty(searchQuery) && start >= 0) {
                    int end = start + searchQuery.length();
                    Spannable str = new SpannableStringBuilder(fileName);
                    BackgroundColorSpan span = new BackgroundColorSpan(highlightColor);
                    str.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(str);
                } else {
                    nameView.setText(fileName);
                }
                if (entry.kind == 1) {
                    int type = entry.typeCode;
                    int category = (type & 0xf0);
                    if (type == 32) {
                        iconView.setImageDrawable(swfIcon);
                    } else if (category == 16) {
                        iconView.setImageDrawable(imageIcon);
                    } else if (category == 48) {
                        iconView.setImageDrawable(audioIcon);
                    } else if (category == 64) {
                        iconView.setImageDrawable(movieIcon);
                    } else if (category == 80 || category == 128) {
                        iconView.setImageDrawable(archiveIcon);
                    } else if (category == 96) {
                        iconView.setImageDrawable(docIcon);
                    } else if (type == 33) {
                        iconView.setImageDrawable(pdfIcon);
                    } else if (type == 35) {
                        iconView.setImageDrawable(apkIcon);
                    } else if (type == 36) {
                        iconView.setImageDrawable(htmlIcon);
                    } else if (type == 113) {
                        iconView.setImageDrawable(icon001);
                    } else {
                        iconView.setImageDrawable(defaultIcon);
                    }
                } else if (entry.kind == 2) {
                    iconView.setImageDrawable(folderIcon);
                } else {
                    iconView.setImageDrawable(unknownIcon);
                }
                selectView.setVisibility(android.view.View.GONE);
            }
            return layout;
        }
    }

    /**
     * Task handling browser updates in the background
     */
    private class DirectoryLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Exactly one of listView and gridView is set, depending on the constructor used, and
         * onPostExecute publishes to whichever one is set.
         */
        private BrowserAdapter adapter;
        private ListView listView;
        private GridView gridView;

	    public DirectoryLoadTask(ListView listView, BrowserAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
	    }

        public DirectoryLoadTask(GridView gridView, BrowserAdapter adapter) {
            this.gridView = gridView;
            this.adapter = adapter;
        }

        /**
         * Lists the folder off the UI thread. listFiles returns null on an I/O error or for a
         * non-folder, and exceptions are logged, so those cases leave loadedItems empty, as an
         * empty folder does.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            File[] items = null;
            try {
                items = adapter.directory.listFiles();
            } catch (Exception e) {
                joa.zipper.editor.util.Logger.logException(e);
            }
            if (items != null && (items.length != 0)) {

                // Check whether the task is cancelled
                if (adapter.cancelled) {
                    // A cancelled adapter skips the collecting altogether.
                    cancel(true);
                    return null;
                }

                collectFiles(items);

                // Checked again because showDirectory may cancel the adapter while collecting is
                // under way. cancel(true) makes AsyncTask skip onPostExecute.
                if(adapter.cancelled){
                    cancel(true);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Checked again on the UI thread, because showDirectory may have replaced this
            // adapter after the background work ended. A stale result must not overwrite the newer
            // listing.
            if (adapter.cancelled || isCancelled()) {
                return;
            }
            // Appends after the '..' entry, if the constructor added one.
            adapter.items.addAll(adapter.loadedItems);
            if (listView != null) {
                // Sets the adapter on the view again, then notifies, so the view rebuilds from the
                // filled list.
                listView.setAdapter(adapter);
            } else {
                gridView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Keeps files only when bit 1<<1 is set and folders only when bit 1<<2 is set; entries
         * that are neither are dropped. Each group is sorted by name ignoring case, and folders
         * are appended before files. For example, folders apps and Docs with files b.txt and a.txt
         * give apps, Docs, a.txt, b.txt.
         */
        public void collectFiles(File[] items) {
            List<FileEntry> files = new ArrayList<FileEntry>();
            List<FileEntry> dirs = new ArrayList<FileEntry>();
            FileEntry entry;
            for (File f : items) {
                if (f.isFile()) {
                    // Filter on normal files.
                    if ((fileTypeMask & 1 << 1) == 1 << 1) {
                        entry = new FileEntry(f);
                        entry.kind = 1;
                        files.add(entry);
                    }
                } else if (f.isDirectory()) {
                    // Filter on folders. Hidden files/folders are displayed as well.
                    if ((fileTypeMask & 1 << 2) == 1 << 2) {
                        entry = new FileEntry(f);
                        entry.kind = 2;
                        dirs.add(entry);
                    }
                }
            }
            Comparator<FileEntry> comparator = new Comparator<FileEntry>() {
                @Override
                public int compare(FileEntry lhs, FileEntry rhs) {
                    // Names that are equal ignoring case keep their listing order, since
                    // Collections.sort is stable.
                    return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
                }
            };
            Collections.sort(files, comparator);
            Collections.sort(dirs, comparator);
            // First the folders, then the files
            for (FileEntry e : dirs) {
                adapter.loadedItems.add(e);
            }

            for (FileEntry e : files) {
                adapter.loadedItems.add(e);
            }
        }

        /**
         * From Honeycomb on, runs on the thread pool, so loads do not queue behind other tasks on
         * the serial default executor.
         */
        public void startLoad() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

    /**
     * This class takes care of media unmount/unshare events, closing the dialog if need be.
     */
    private class MediaReceiver extends BroadcastReceiver {

        /**
         * @returns an IntentFilter which filters for the intents you
         * need filtering for this.
         */
        public IntentFilter buildIntentFilter() {
            // Listens for eject, removal, unmount and share of storage. The file scheme is needed
            // because these broadcasts carry a file: data URI.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            joa.zipper.editor.util.Logger.log("BrowserDialog", "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing. If the host activity is finishing, nothing is
            // reported; otherwise it reports null and dismisses.
            if (FileOpenDialog.this.isShowing()) {
                if (FileOpenDialog.this.context != null && FileOpenDialog.this.context instanceof Activity) {
                    Activity activity = (Activity) FileOpenDialog.this.context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }
                resultCallback.onSelected(null);
                try {
                    FileOpenDialog.this.dismiss();
                } catch (Exception e) {
                    joa.zipper.editor.util.Logger.logException(e);
                }
            }
        }
    }

    /**
     * Scans the visible mode's adapter, off the UI thread, for names containing the query, and
     * publishes the positions to searchMatches. Cancellation uses its own flag plus cancel(false),
     * which does not interrupt the thread, so the loop polls the flag on every item.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        private boolean cancelled = false;
        private String query;
        /**
         * First matching position, or -1 when nothing matched; when set, it equals the first
         * element of found.
         */
        private int matchIndex = -1;
        /**
         * Positions collected for this query only.
         */
        private ArrayList<Integer> found = new ArrayList<Integer>();

        public SearchTask(String query) {
            this.query = query;
        }

        private boolean isCancelledOrStopped() {
            return cancelled || isCancelled();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (isCancelledOrStopped()) {
                return null;
            }
            // This query's matches are gathered apart; onPostExecute puts them in the shared list.
            if (listMode) {
                if (listAdapter == null) return null;
                FileEntry fe;
                try {
                    // For example, items ['..', 'alpha', 'beta', 'Alphabet'] with query 'al' give
                    // found [1, 3] and matchIndex 1.
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        if (isCancelledOrStopped()) {
                            return null;
                        }
                        fe = (FileEntry) listAdapter.getItem(i);
                        String name = fe.name.toLowerCase();
                        if (name.contains(query)) {
                            if (matchIndex == -1) {
                                matchIndex = i;
                            }
                            found.add(i);
                        }
                    }
                } catch (Exception e) {
                    // An error ends the scan, keeping the matches found so far.
                    joa.zipper.editor.util.Logger.logException(e);
                }
            } else {
                if (gridAdapter == null) return null;
                FileEntry fe;
                try {
                    for (int i = 0; i < gridAdapter.getCount(); i++) {
                        if (isCancelledOrStopped()) {
                            return null;
                        }
                        fe = (FileEntry) gridAdapter.getItem(i);
                        String name = fe.name.toLowerCase();
                        if (name.contains(query)) {
                            if (matchIndex == -1) {
                                matchIndex = i;
                            }
                            found.add(i);
                        }
                    }
                } catch (Exception e) {
                    joa.zipper.editor.util.Logger.logException(e);
                }
            }
            return null;
        }

        /**
         * Calling it twice has no further effect. The flag also stops onPostExecute from
         * publishing.
         */
        public void cancelSearch() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Publishes on the UI thread: it replaces searchMatches and redraws so getView applies the
         * new highlight. When something matched, it selects the first match, sets the cursor to 0
         * and switches the button to its stepping icon.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (isCancelledOrStopped()) {
                return;
            }
            searchMatches.clear();
            searchMatches.addAll(found);
            // The plain icon comes first, and it changes only when there is a match.
            searchButton.setImageResource(R.drawable.search_gray_48_2);
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                if (matchIndex >= 0) {
                    searchIndex = 0;
                    // For example, with found [1, 3], position 1 is shown; the next button click
                    // moves the cursor to 1 and shows position 3.
                    listView.setSelection(matchIndex);
                    searchButton.setImageResource(R.drawable.search_top_bottom_48_2);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (matchIndex >= 0) {
                    searchIndex = 0;
                    gridView.setSelection(matchIndex);
                    searchButton.setImageResource(R.drawable.search_top_bottom_48_2);
                }
            }
        }

        /**
         * Same executor choice as DirectoryLoadTask.startLoad.
         */
        public void startSearch() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

    /**
     * Fills BuildInfo.storageRoots behind a progress dialog the user cannot cancel, then runs the
     * given callback on the UI thread.
     */
    private class StorageScanTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set just before the callback runs, so later isStopped checks report stopped.
         */
        private boolean finished = false;
        private Runnable onDone;
        private ProgressDialog progressDialog;

        public StorageScanTask(Runnable runnable) {
            onDone = runnable;
        }

        private boolean isStopped() {
            return finished || isCancelled();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (isStopped()) {
                return null;
            }
            // Locked and checked again so that two scans do not both fill the shared list; a later
            // scan finds it filled and adds nothing.
            synchronized (BuildInfo.storageRoots) {
                if (BuildInfo.storageRoots.size() == 0) {
                    // External storage goes first when it is an existing folder. Each path from
                    // StorageVolumes is then added without checking it, and setupShortcuts applies
                    // isDirectory later.
                    File f = Environment.getExternalStorageDirectory();
                    if (f.isDirectory() && f.exists()) {
                        BuildInfo.storageRoots.add(f);
                    }
                    Vector<String> vol = StorageVolumes.listStorageVolumes();
                    for (int i = 0; i < vol.size(); i++) {
                        f = new File(vol.get(i));
                        BuildInfo.storageRoots.add(f);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Shown before the background work starts. A failure to show it is only logged.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.spinner_message));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                joa.zipper.editor.util.Logger.logException(e);
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // Dismissed before the stopped check, so the progress dialog closes even when the
                // callback is skipped.
                progressDialog.dismiss();
            } catch (Exception e) {
                joa.zipper.editor.util.Logger.logException(e);
            }
            if (isStopped()) {
                return;
            }
            finished = true;
            if (onDone != null)
                onDone.run();
            super.onPostExecute(v);
        }

        /**
         * Same executor choice as DirectoryLoadTask.startLoad.
         */
        public void startScan() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

}
