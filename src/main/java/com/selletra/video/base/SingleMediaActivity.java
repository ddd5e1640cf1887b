/*
 * Base for screens that work on one picked media item: onCreate takes it from saved state under
 * "key_selected", else from the picker intent, loads its metadata and keeps it in mediaEntity.
 * onSaveInstanceState writes it back under the same key.
 */
package com.selletra.video.base;

import android.os.Bundle;

import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.SinglePickerActivity;
import com.library.util.AndroidUtilsKt;

public abstract class SingleMediaActivity extends BaseActivity {
    protected MediaEntity mediaEntity;

    protected final MediaEntity getMediaEntity() {
        return mediaEntity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaEntity saved = null;
        if (savedInstanceState != null) {
            saved = savedInstanceState.getParcelable("key_selected");
        }

        final MediaEntity entity = saved != null ? saved : SinglePickerActivity.Companion.getPickedItem(getIntent());
        if (entity != null) {
            entity.loadMetadata();
            mediaEntity = entity;
            AndroidUtilsKt.logDebug("SingleMediaActivity", "entity=" + entity);
        } else {
            // onCreate still returns normally after finish, so subclass code after super.onCreate
            // sees a null mediaEntity.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("key_selected", mediaEntity);
        super.onSaveInstanceState(outState);
    }
}
