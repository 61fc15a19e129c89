/*
 * Base activity that asks for storage, network and launcher-shortcut permissions as soon as it is
 * created, and reacts to the answers. onCreate requests every listed permission not yet held, all
 * under request code 1011. onRequestPermissionsResult sorts the reply into granted and denied
 * lists. A denied write-storage permission either sends the user to the app's system settings page
 * or is asked for again with a toast. Granted ones go to the onPermissionsGranted hook that
 * subclasses override.
 */
package zipper.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import joa.zipper.editor.util.Logger;

public class PermissionBaseActivity extends AppCompatActivity {

    /**
     * Below Android 6.0 (API 23) permissions are granted at install time, so every check reports
     * true there.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
	
	protected void openAppSettings() {
		try {			
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + getPackageName());
			intent.setData(uri);
			startActivityForResult(intent, 1011);		
		} catch (Exception e) {
			Logger.logException(e);
		}
    }
	
	protected void requestMissingPermissions() {
		List<String> missingPermissionList = new ArrayList<String>();
		// Missing entries are gathered so one system dialog covers them all; nothing is requested
		// when the list is empty.
		String[] checkPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, "com.android.launcher.permission.INSTALL_SHORTCUT"};
		for (String permission : checkPermissionList) {
			if (!hasPermission(permission)) {
				missingPermissionList.add(permission);
			}
		}
		if (missingPermissionList.size() > 0) {
			String[] missingPermissions = missingPermissionList.toArray(new String[missingPermissionList.size()]);
			ActivityCompat.requestPermissions(this, missingPermissions, 1011);
		}
	}
	
	protected void requestWriteStorage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	/**
	 * Empty hook for subclasses; it receives only the permissions granted in a 1011 reply and is
	 * not called when none were granted.
	 */
	protected void onPermissionsGranted(List<String> grantedPermissions) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestMissingPermissions();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results are matched to permissions by index. Only write-storage denials get a follow-up;
		// other denials are ignored.
		if (requestCode == 1011) {
			List<String> deniedPermissions = new ArrayList<String>();
			List<String> grantedPermissions = new ArrayList<String>();
			for (int i=0; i <permissions.length; i++) {
				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					grantedPermissions.add(permission);
				} else {
					deniedPermissions.add(permission);
				}
			}
			if (deniedPermissions.size() > 0) {
				for (String permission : deniedPermissions) {
					// A missing rationale flag after a denial is taken to mean the user chose not
					// to be asked again.
					if (isPermanentlyDenied(this, permission)) {
						if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
							// Returning here skips both the granted-permissions hook and the super
							// call for this reply.
							openAppSettings();
							return;
						}
					} else {
						if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
							Toast.makeText(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG).show();
							// The permission can still be asked for, so the request is repeated
							// right after the toast explains it.
							requestWriteStorage();
						}
					}
				}
			}
			if (grantedPermissions.size() > 0) {
				onPermissionsGranted(grantedPermissions);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	private boolean isPermanentlyDenied(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
	
	private void requestPermission(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ActivityCompat.requestPermissions(this, new String[]{permission}, 1011);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, 1011);
			}
		}
	}
}
