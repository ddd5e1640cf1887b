/*
 * Kotlin no-argument action that starts the my documents screen from the held FragmentActivity and
 * returns Unit. MainToolbar passes it to runGuarded when the documents item is clicked.
 */
package com.selletra.video.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.selletra.video.mydocuments.MyDocumentsActivity;

import com.library.common.base.AppHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OpenDocumentsAction extends Lambda<Unit> implements Function0<Unit> {
  final FragmentActivity activity;

  OpenDocumentsAction(FragmentActivity fragmentActivity) {
    super(0);
    this.activity = fragmentActivity;
  }

  @Override
  public Unit invoke() {
    openDocuments();
    return Unit.INSTANCE;
  }

  public final void openDocuments() {
    Context context = this.activity;
    Intent intent = new Intent(context, MyDocumentsActivity.class);

    try {
      // A FragmentActivity is always an Activity, so the new-task flag is not added here.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent, null);
    }

    catch (Exception e) {
      // A failed start is dropped in every build.
      AppHolder.isDebug();
    }
  }
}
