/*
 * Main screen that hosts the bookshelf fragment in R.id.content, on top of the sliding menu set up
 * by BaseMainActivity. Pages are switched in one transaction that hides the current page and then
 * adds or shows the requested one; PAGE_BOOKSHELF is the only page. On exit it releases and
 * removes the bookshelf before the base class frees the menu and quits the app.
 */
package com.brimera.MicroClassPhone.main.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.bookself.BookShelfFragment;
import com.util.log.Logger;

public class MainActivity extends BaseMainActivity {
	public static final String TAG = "MainActivity";

	public static final int PAGE_BOOKSHELF = 1;

	private BookShelfFragment bookShelfFragment;

	private FragmentManager fragmentManager;
	/**
	 * Starts at 0, which matches no page, so the first showPage has nothing to hide.
	 */
	private int currentPage;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate builds the menu and registers the activity before this content layout
		// is set.
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		setContentView(R.layout.main_activity);

		fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager already holds the old bookshelf, and reusing it
		// makes showPage show it instead of adding a second copy.
		Fragment restored = fragmentManager.findFragmentById(R.id.content);
		if (restored instanceof BookShelfFragment) {
			bookShelfFragment = (BookShelfFragment) restored;
		}

		showPage(PAGE_BOOKSHELF);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.debug(TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.debug(TAG, "onRestoreInstanceState");
	}

	private void setCurrentPage(int page) {
		currentPage = page;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(TAG, "onNewIntent");
	}

	private void showPage(int page) {
		FragmentTransaction trans = fragmentManager.beginTransaction();
		hideCurrentPage(trans);

		// Any other page value commits a transaction that only does the hide step.
		if (page == PAGE_BOOKSHELF) {
			getSlidingMenu().setSlidingEnabled(true);

			if (bookShelfFragment == null) {
				bookShelfFragment = BookShelfFragment.newInstance();
				trans.add(R.id.content, bookShelfFragment);
			} else {
				trans.show(bookShelfFragment);
			}

			setCurrentPage(PAGE_BOOKSHELF);
		}

		// Allows the commit even if the state has already been saved.
		trans.commitAllowingStateLoss();
	}

	private void hideCurrentPage(FragmentTransaction trans) {
		if (bookShelfFragment != null && currentPage == PAGE_BOOKSHELF) {
			trans.hide(bookShelfFragment);
		}
	}

	@Override
	protected void releaseMenuFragment() {
		if (bookShelfFragment != null) {
			// The fragment frees its own resources before it is removed from the container.
			bookShelfFragment.release();

			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.remove(bookShelfFragment);
			trans.commit();
		}
		bookShelfFragment = null;

		Logger.info(TAG, "已释放MainActivity");
		// Must come last, because the base call ends by exiting the app.
		super.releaseMenuFragment();
	}
}
