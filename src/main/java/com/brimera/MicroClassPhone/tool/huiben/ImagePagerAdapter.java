/*
 * Pages through a fixed list of ImageViews and asks HuibenAudioPlayer to load each page's content
 * the first time it becomes the primary page. Per-view flags in loadedPages record which pages are
 * loaded; setAllLoaded sets them all at once and must run before paging, since the lookup unboxes
 * the stored flag.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.util.log.Logger;

import java.util.HashMap;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	public List<ImageView> pages = null;
	public HashMap<View, Boolean> loadedPages = null;
	public HuibenAudioPlayer audioPlayer = null;
	public ImagePagerAdapter(List<ImageView> us, HuibenAudioPlayer audioPlayer) {
		super();
		this.pages = us;
		this.audioPlayer = audioPlayer;
		this.loadedPages = new HashMap<View, Boolean>();
	}
	
	/**
	 * 释放
	 */
	public void clear() {
		// Empties the shared page list and the flags; getCount then returns 0.
		if (pages != null) pages.clear();
		if (loadedPages != null) loadedPages.clear();
	}

	public void setAllLoaded(boolean loaded) {
		if (pages != null && pages.size() > 0) {
			for (View view : pages) {
				loadedPages.put(view, loaded);
			}
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Removing the view from the pager leaves it in pages, so instantiateItem can add the same
		// view again.
		Logger.debug("PagerAdapter", "销毁" + position);
		((ViewPager) container).removeView(pages.get(position));
	}

	public CharSequence getPageTitle(int position) {
		return super.getPageTitle(position);
	}

	public Object instantiateItem(View container, int position) {
		Logger.debug("PagerAdapter", "实例化" + position);
		try {
			((ViewPager) container).addView(pages.get(position), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.pages.get(position);
	}
	
	public void setPrimaryItem(View container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		
		Logger.debug("PagerAdapter", "预加载" + position);
		// The audio player loads a page once; the flag stays true until setAllLoaded resets it.
		if (!loadedPages.get(pages.get(position))) {
			audioPlayer.loadPage(position);
			loadedPages.put(pages.get(position), true);
		}
	}
}
