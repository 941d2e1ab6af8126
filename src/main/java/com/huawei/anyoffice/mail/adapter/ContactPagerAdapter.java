/*
 * Pages a ViewPager through a fixed list of prebuilt views: instantiateItem adds a page view to
 * the pager and returns that same view as the page key, destroyItem removes it, and
 * isViewFromObject matches by identity.
 */
package com.huawei.anyoffice.mail.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ContactPagerAdapter extends PagerAdapter
{
    
    /**
     * Public and kept by reference; getCount reads its size on every call.
     */
    public List<View> pageViews;
    
    public ContactPagerAdapter(List<View> pageViews)
    {
        this.pageViews = pageViews;
    }
    
    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager)container).removeView(pageViews.get(position));
    }
    
    @Override
    public void finishUpdate(View container)
    {
    }
    
    @Override
    public int getCount()
    {
        return pageViews.size();
    }
    
    /**
     * Adds the page at child index 0 of the pager. Returning the view itself as the key is what
     * lets isViewFromObject compare by identity.
     */
    @Override
    public Object instantiateItem(View container, int position)
    {
        ((ViewPager)container).addView(pageViews.get(position), 0);
        return pageViews.get(position);
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        super.restoreState(state, loader);
    }
    
}
