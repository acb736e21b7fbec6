/*
 * Feeds a ViewPager with a fixed list of prebuilt page views, pairing the page at each position
 * with the UserSession at the same position in items. When a page is instantiated, a session with
 * a non-empty token has that token loaded as the image URI into the page's imageView. That page
 * also gets a click that calls the fragment's onRecommendClick. The same view objects are added
 * and removed as the pager moves, so each must be detached in destroyItem before it can be
 * attached again.
 */
package com.brimera.MicroClassPhone.bookself.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.bookself.BookShelfFragment;
import com.brimera.MicroClassPhone.banner.model.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.StringUtils;

import java.util.List;

/**
 * 书架图片轮播适配器
 */
public class BannerPagerAdapter extends PagerAdapter {
	/**
	 * The page count comes from this list; items must be at least as long, since instantiateItem
	 * reads items at the same position.
	 */
	private List<View> views;
	private List<UserSession>items;
	private ImageLoader imageLoader;
	private BookShelfFragment fragment;
	/**加载网络图片配置*/
	private DisplayImageOptions displayOptions; 
	
	public BannerPagerAdapter(List<View> views,List<UserSession> items,BookShelfFragment fragment) {
		this.views = views;
		this.items = items;
		this.imageLoader = ImageLoader.getInstance();
		this.fragment = fragment;
    	DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        // Images are kept in both the memory cache and the disk cache and scaled exactly to the
        // target view.
        this.displayOptions = imageOptionsBuilder.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view by position instead of using the passed object; both are the same view,
		// since instantiateItem returns views.get(position).
		container.removeView(views.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		UserSession userSession = items.get(position);
		if (userSession != null) {			
			String fileName = userSession.getToken();
			if (StringUtils.isNotEmpty(fileName)) {	
				View view = views.get(position);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);		
		        try {
		        	// A failure while starting the load is printed and skipped, so the page is
		        	// still added and returned.
		        	imageLoader.displayImage(fileName, imageView,this.displayOptions,null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }			
		        //轮播图片点击事件
				view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onRecommendClick();
				}
				}); 						
			} 		
		    // The page is attached only when its session is non-null; the same view is returned
		    // either way.
		    container.addView(views.get(position), 0);
		}
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem uses the page view itself as its key, so an identity check matches a
		// page to its key.
		return arg0 == arg1;
	}
}
