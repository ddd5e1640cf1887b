/*
 * A PagerAdapter over a fixed array of prebuilt views. Each page's key object is the view itself,
 * so isViewFromObject is plain equality and the page count is the array length.
 */
package com.selletra.video.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;

public final class ViewPagerAdapter extends PagerAdapter {
   private final View[] views;

   public ViewPagerAdapter(View[] views) {
      super();
      this.views = views;
   }

   @Override
   public int getCount() {
      return this.views.length;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object obj) {
      container.removeView(this.views[position]);
   }

   @Override
   public boolean isViewFromObject(View view, Object obj) {
      return view.equals(obj);
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      View view = this.views[position];
      ViewParent parent = view.getParent();
      ViewGroup group = parent instanceof ViewGroup ? (ViewGroup)parent : null;
      if (group != null) {
         // A view may have only one parent, so it is detached from any earlier container first;
         // otherwise addView would throw.
         group.removeView(view);
      }

      container.addView(view);
      return view;
   }
}
