package com.selletra.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public final class NoDelEditText extends AppCompatEditText {
   public NoDelEditText(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   // Ignores the delete key.
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Returning false leaves the key unhandled by this view.
      return keyCode == KeyEvent.KEYCODE_DEL ? false : super.onKeyDown(keyCode, event);
   }
}
