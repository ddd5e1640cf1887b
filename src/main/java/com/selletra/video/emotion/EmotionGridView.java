/*
 * Shows emotions as a grid of 50dp image cells. Column count and padding live in static fields
 * shared by all instances: updateColumns sets them and the constructor reads them, so
 * updateColumns must run first or a grid gets 0 columns and no padding.
 */
package com.selletra.video.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selletra.videoking.R;

import java.util.ArrayList;
import java.util.List;

import static com.library.util.AndroidUtilsKt.dipToPxRounded;

public class EmotionGridView extends GridView {
   private static int itemSize = dipToPxRounded(50);
   private static int numColumns;
   private static int padding = 0;

   public static class EmotionAdapter extends BaseAdapter {
      private Context context;
      public List<Emotion> emotions;

      public EmotionAdapter(Context context, List<Emotion> list) {
         // A null list becomes an empty one; a non-null list is held by reference, not copied.
         this.emotions = !(list == null) ? list : new ArrayList();
         this.context = context;
      }

      @Override
      public int getCount() {
         return this.emotions.size();
      }

      @Override
      public Object getItem(int position) {
         return this.emotions.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View view, ViewGroup viewGroup) {
         // Inflates only when no recycled cell is given; the image is set on every call, so a
         // reused cell never keeps an earlier emotion.
         if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.vh_emotion_item_layout, viewGroup, false);
         }
         ((ImageView) view.findViewById(com.umeng.cconfig.R.id.image)).setImageResource(((Emotion) getItem(position)).getDrawableRes());
         return view;
      }
   }

   public EmotionGridView(Context context) {
      this(context, null);
   }

   public EmotionGridView(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      setGravity(Gravity.CENTER);
      setNumColumns(numColumns);
      setPadding(padding, padding, padding, padding);
      setClipToPadding(false);
   }


   // Sets the column count for the given area and returns how many items fit in it.
   public static int updateColumns(int width, int height) {
      padding = dipToPxRounded(4);
      // Integer division drops partial cells: with width 1080 and itemSize 150, 7 columns; height
      // 320 gives 2 rows, so 14 items fit.
      numColumns = width / itemSize;
      return (width / itemSize) * (height / itemSize);
   }
}
