/*
 * Splash screen that checks the storage read and write permissions before moving on to
 * MainActivity. navigateNext asks only for permissions that are still denied, and when none are
 * left it starts MainActivity and finishes. The reply arrives in onRequestPermissionsResult, which
 * either proceeds or, for a permission refused with "don't ask again", shows a dialog that leads
 * to this app's settings page or exits. needPermissionRequest records whether the last request
 * ended with every permission granted.
 */
package com.brimera.MicroClassPhone.main.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseSplashActivity;
import com.util.StringUtils;
import com.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseSplashActivity {
    /**
     * Matches the reply in onRequestPermissionsResult to this class's own request.
     */
    private static final int REQUEST_CODE = 0;

    /**
     * Stays true after any refusal, so the next navigateNext asks again; it becomes false only
     * when all were granted.
     */
    private boolean needPermissionRequest = true;
	protected String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.main_splash_activity);
        super.onCreate(savedInstanceState);
    }
    
    @Override
   	protected void navigateNext() {
   		// With no permissions configured, which includes after onDestroy has cleared the array, it
   		// goes straight to MainActivity.
   		if(permissions == null || permissions.length < 1){
   			startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
   			finish();
   		}else{
			// Once everything was granted, navigateNext does nothing here.
			if (needPermissionRequest) {
				requestPermissions(permissions);
			}
        }
   	}

	/**
	 * 请求权限
	 *
	 * @param permissions 权限组
	 */
	private void requestPermissions(String... permissions) {
		if (permissions == null) {
			return;
		}
		List<String> deniedPermissions = findDeniedPermissions(permissions);
		// A null list, returned for an empty array, is handled like nothing denied.
		if (deniedPermissions != null && deniedPermissions.size() > 0) {
			ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), REQUEST_CODE);
		} else {
			// Everything is already granted, so no system dialog is shown and the splash moves on
			// at once.
			startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
			finish();
		}
	}

	/**
	 * 找出用户未允许的权限
	 *
	 * @param permissions 权限组
	 * @return 返回未允许的权限
	 */
	private List<String> findDeniedPermissions(String[] permissions) {
		List<String> denyPermissions = new ArrayList<>();
		// An empty or null array gives null rather than the empty list created above.
		if (permissions == null || permissions.length < 1) {
			return null;
		}
		for (String value : permissions) {
			// Null or empty entries are skipped.
			if (StringUtils.isNotEmpty(value)) {
				Logger.info("permission", value);
				int result = ContextCompat.checkSelfPermission(activity, value);
				if (result != PackageManager.PERMISSION_GRANTED) {
					Logger.info("deniedPermission", value);
					denyPermissions.add(value);
				} else {
					// A granted permission is still asked for again when the system reports that a
					// rationale should be shown.
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, value)) {
						Logger.info("deniedPermission", value);
						denyPermissions.add(value);
					}
				}
			}
		}
		return denyPermissions;
	}

	/**
	 * 判断权限集合
	 *
	 * @param permissions permission的集合
	 * @return 只要有一个权限没有被授予, 则直接返回 false
	 */
	private boolean allGranted(int[] permissions) {
		// An empty array counts as not granted. An interrupted request with no results therefore
		// does not open MainActivity.
		boolean isAllGranted = permissions.length > 0;
		for (int p : permissions) {
			if (p != PackageManager.PERMISSION_GRANTED) {
				isAllGranted = false;
			}
		}
		return isAllGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			if (!allGranted(grantResults)) {
				needPermissionRequest = true;
				// Denied for good ("don't ask again"): only the app's settings can grant it now.
				for (int i = 0; i < grantResults.length; i++) {
					// For example, with results {GRANTED, DENIED} and no rationale for the second
					// permission, the dialog opens once and the loop stops. If every refused
					// permission still has a rationale, nothing is shown.
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED
							&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
						showPermissionDialog();
						break;
					}
				}
			} else {
				needPermissionRequest = false;
				startActivity(new Intent(activity, MainActivity.class));
				finish();
			}
		}
	}

	/**
	 * 提示缺少必要权限
	 */
	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage("当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。");
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyApplication.exitApp();
			}
		});
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppSettings();
			}
		});
		// Back cannot close the dialog, so the user must pick either exit or settings.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 启动应用程序设置界面
	 */
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" URI points the settings screen at this app's own details page.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		permissions = null;
	}
}
