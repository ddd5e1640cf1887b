package com.selletra.video.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.c_2;

import com.selletra.video.mydocuments.MyDocumentsActivity;

import com.library.common.base.d_2;

import e.c0.d.m;
import e.v;

/**
 * Opens MyDocumentsActivity from the given activity; run through ActionGuardKt by the toolbar's
 * documents item.
 */
final class OpenDocumentsAction extends m implements e.c0.c.a {
  final c_2 activity;

  OpenDocumentsAction(c_2 fragmentActivity) {
    super(0);
    this.activity = fragmentActivity;
  }

  @Override
  public Object b() {
    openDocuments();
    return v.a;
  }

  public final void openDocuments() {
    Context context = this.activity;
    Intent intent = new Intent(context, MyDocumentsActivity.class);

    try {
      if (!(context instanceof Activity)) {
        // FLAG_ACTIVITY_NEW_TASK, used only when the context is not an Activity.
        intent.addFlags(268435456);
        v vVar = v.a;
      }
      context.startActivity(intent, null);
    }

    catch (Exception e) {
      // Start failures are caught and not rethrown.
      d_2.e();
    }
  }
}
