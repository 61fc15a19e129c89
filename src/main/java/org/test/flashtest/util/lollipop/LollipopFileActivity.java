/*
 * Runs a one-screen flow that asks the user to grant write access to the removable SD card and
 * records the granted document tree. The info text is filled shortly after creation from
 * SdCardAccess's volume label and root path. OK calls requestWriteAccess, which tries the Nougat
 * volume-access intent first and falls back to the system tree picker. onActivityResult takes a
 * persistable permission on the returned URI, checks that a file can be created under the SD root,
 * and stores the URI in preferences and in the static DocumentFileUtils.treeUri. The check state
 * is shared through retryCount and writeAccessDenied.
 */
package org.test.flashtest.util.lollipop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import zipper.editor.R;

import joa.zipper.editor.util.Logger;

import lib.base.app.prefs.PreferenceUtil;

import lib.base.app.util.NumberUtils;

import org.test.flashtest.util.lollipop.uri.UriPathResolver;

public class LollipopFileActivity extends AppCompatActivity implements View.OnClickListener {

    private Button okButton;
    private Button cancelButton;
    private TextView infoText;

    /**
     * Counts automatic re-requests after a cancelled request code 43, so the picker is reopened at
     * most once per OK press.
     */
    private int retryCount = 0;
    /**
     * Set after the user cancels the volume-access intent; while true, requestWriteAccess skips
     * that intent and goes straight to the tree picker.
     */
    private boolean writeAccessDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lollipop_file_act);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        infoText = (TextView) findViewById(R.id.infoTv);
        // The 100 ms delay leaves the text update until after layout; the isFinishing check drops
        // it if the screen is already closing.
        infoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                try {
                    String label = SdCardAccess.getRemovableVolumeLabel(LollipopFileActivity.this);
                    String path = SdCardAccess.getSdCardPath(LollipopFileActivity.this);
                    String msg = String.format(getString(R.string.lollipop_file_permsion_info), label, path);
                    infoText.setText(msg);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }, 100L);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onClick(View v) {
        if (v == okButton) {
            // Each OK press resets the retry state, so a new press starts again with the
            // volume-access intent.
            writeAccessDenied = false;
            retryCount = 0;
            requestWriteAccess();
        } else if (v == cancelButton) {
            finish();
        }
    }

    /**
     * Builds and launches one of the access requests; any exception outside the inner fallbacks
     * shows its message if present and closes the screen.
     */
    private void requestWriteAccess() {
        try {
            if (DocumentFileUtils.isNougatOrLater() && !writeAccessDenied) {
                try {
                    StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
                    String externalSdPath = SdCardAccess.getSdCardPath(LollipopFileActivity.this);
                    File externalSd = new File(externalSdPath);
                    StorageVolume externalSdVolume = storageManager.getStorageVolume(externalSd);
                    // StorageVolume.createAccessIntent is reached through reflection; passing a
                    // null directory asks for access to the whole volume rather than one folder.
                    Method method = externalSdVolume.getClass().getMethod("createAccessIntent", String.class);
                    Intent intent = (Intent) method.invoke(externalSdVolume, (String) null);
                    // Returning here means the tree picker below is opened only when the volume
                    // intent cannot be built or started.
                    startActivityForResult(intent, 43);
                    return;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Local-only picking plus the read, write and persistable grant flags let the
                // result be kept across restarts.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 43);
            } catch (Exception e) {
                Logger.logException(e);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // setFlags replaces all flags with only the persistable grant, and code 42 marks
                // this plain fallback so the result handler skips the path-resolving step used for
                // code 43.
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, 42);
            }
        } catch (Exception e) {
            Logger.logException(e);
            if (NumberUtils.isNotEmpty(e.getMessage())) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 43 || requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(LollipopFileActivity.this, resultData.getData());
                if (documentFile != null) {
                    // The stored URI is cleared first, so an earlier grant does not survive if
                    // this one fails the checks below.
                    PreferenceUtil.putString(LollipopFileActivity.this, "doc_tree_uri", "");
                    DocumentFileUtils.treeUri = "";

                    ContentResolver contentResolver = getContentResolver();
                    try {
                        Method method = contentResolver.getClass().getMethod("takePersistableUriPermission", Uri.class, int.class);
                        // Asks to keep both read and write access to the chosen tree after the app
                        // restarts.
                        method.invoke(contentResolver, resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        if (requestCode == 43) {
                            String resolvedPath = UriPathResolver.resolvePath(resultData.getData());
                            if (!resolvedPath.startsWith("primary")) {
                                String resolvedPath2 = "secondary" + resolvedPath;
                            }
                        }

                        // Reads back all persisted grants only to log each URI's path.
                        method = contentResolver.getClass().getMethod("getPersistedUriPermissions");
                        List<UriPermission> uriList = (List<UriPermission>) method.invoke(contentResolver);
                        if (uriList != null && uriList.size() > 0) {
                            for (int i = 0; i < uriList.size(); i++) {
                                method = uriList.get(i).getClass().getMethod("getUri");
                                Uri mUri = (Uri) method.invoke(uriList.get(i));
                                Logger.log("LollipopFileActivity", mUri.getPath());
                            }
                        }

                        // Probe the granted tree by creating and removing a temporary file
                        if (documentFile.isDirectory()) {
                            DocumentFile testFile = documentFile.createFile("text/plain", "__" + System.currentTimeMillis() + "__.tmp");
                            if (testFile != null && testFile.exists() && testFile.isFile()) {
                                Uri uri = testFile.getUri();
                                String path = Uri.decode(uri.toString());
                                uri.getPath();
                                // The part before the last colon must be non-empty to continue;
                                // for a decoded URI ending "document/ABCD:__5__.tmp" the prefix is
                                // everything up to "ABCD".
                                int idx = path.lastIndexOf(':');
                                if (idx > 0) {
                                    String volumeName = path.substring(0, idx);
                                    if (!TextUtils.isEmpty(volumeName)) {
                                        String sdRootPath = SdCardAccess.getSdCardPath(LollipopFileActivity.this);
                                        File sdRootDir = new File(sdRootPath);
                                        // The static treeUri holds the new URI while
                                        // canCreateFileInDir runs; only a passing check is written
                                        // to preferences and told to the user, otherwise it is
                                        // cleared again.
                                        DocumentFileUtils.treeUri = resultData.getData().toString();
                                        if (DocumentFileUtils.canCreateFileInDir(LollipopFileActivity.this, sdRootDir)) {
                                            PreferenceUtil.putString(LollipopFileActivity.this, "doc_tree_uri", resultData.getData().toString());
                                            DocumentFileUtils.treeUri = resultData.getData().toString();
                                            Toast.makeText(this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG).show();
                                        } else {
                                            DocumentFileUtils.treeUri = "";
                                        }
                                    }
                                }
                                // The probe file is deleted whether or not the root check passed.
                                testFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == 43) {
                    writeAccessDenied = true;
                    if (retryCount == 0) {
                        ++retryCount;
                        requestWriteAccess();
                    }
                    // The reminder toast is shown on every cancelled code-43 result, including
                    // right after the retry is launched.
                    Toast.makeText(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
