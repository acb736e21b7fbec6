/*
 * Base activity that puts a left navigation fragment behind the content as a sliding menu and asks
 * for confirmation before leaving on Back. onCreate registers the activity with the application's
 * activity manager, then builds and styles the menu. On confirmation releaseMenuFragment frees the
 * menu's resources, removes the fragment and calls MyApplication.exitApp. Subclasses override
 * releaseMenuFragment to free their own fragments first, then call up to it.
 */
package com.brimera.MicroClassPhone.main.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.leftnav.LeftNavFragment;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.view.slidingmenu.SlidingFragmentActivity;
import com.view.slidingmenu.SlidingMenu;

public class BaseMainActivity extends SlidingFragmentActivity {
	public static final String TAG = "BaseMainActivity";
	/**
	 * Holds this instance so the dialog listeners and LeftNavFragment.newInstance can reach the
	 * activity.
	 */
	protected BaseMainActivity activity;
	private MyApplication app;
	public LeftNavFragment menuFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize must run before setupMenu, which reads menuFragment and needs the activity
		// field set.
		initialize(savedInstanceState);
		setupMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog, and because super.onKeyDown is not called, the activity is
		// not finished here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitConfirm();
			return false;
		}
		return false;
	}

	/**
	 * 初始化相关数据
	 */
	private void initialize(Bundle bundle) {
		activity = this;
		app = (MyApplication) getApplication();

		// State为空时创建侧栏菜单
		if (bundle == null) {
			menuFragment = LeftNavFragment.newInstance(activity);
		}

		// 将Activity加入到Manager中
		app.getActivityManager().addActivity(this);
	}

	/**
	 * 配置侧栏菜单
	 */
	private void setupMenu() {
		if (menuFragment == null) {
			menuFragment = LeftNavFragment.newInstance(activity);
		}

		if (menuFragment != null) {
			// The menu layout becomes the view behind the content, and the fragment is placed in
			// its menu_frame container.
			setBehindContentView(R.layout.main_menu_frame);
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();

			SlidingMenu sm = getSlidingMenu();

			sm.setShadowWidthRes(R.dimen.shadow_width);
			sm.setShadowDrawable(R.drawable.main_left_navigation_shadow);
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			sm.setFadeDegree(0.25f);
			sm.setBehindScrollScale(0.25f);

			sm.setTouchModeAbove(0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 显示退出确认对话框
	 */
	protected void showExitConfirm() {
		new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("您确定要退出吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface exitDialog, int dialogWhich) {
				exitDialog.dismiss();
				// The dialog is dismissed before the release, because releaseMenuFragment ends by
				// exiting the app.
				releaseMenuFragment();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface cancelDialog, int dialogWhich) {
				cancelDialog.dismiss();
			}
		}).show();
	}

	/**
	 * 释放侧栏控件使用的资源并退出应用
	 */
	protected void releaseMenuFragment() {
		if (menuFragment != null) {
			// 释放Menu中的资源
			menuFragment.releaseResources();

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(menuFragment);
			// Allowing state loss lets the removal go through even after the state has been saved,
			// since the app exits right after.
			trans.commitAllowingStateLoss();
		}

		menuFragment = null;
		// Runs whether or not a menu fragment existed.
		MyApplication.exitApp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops the application and fragment references once the activity is destroyed.
		app = null;
		menuFragment = null;
	}

}
