/*
 * Lists the output files of a finished conversion that still exist on disk. Output paths come from
 * saved state or the launching intent and are saved again when state is saved. reloadItems turns
 * the surviving paths into media entities for a lazily built adapter. Tapping or long pressing an
 * item opens its result screen, and a RESULT_OK reply reloads the list. The companion builds
 * PendingIntents that open this list above the main screen.
 */
package com.selletra.video.convert;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.selletra.audioeditor.widget.SafeLinearLayoutManager;
import com.selletra.audioeditor.widget.SpaceItemDecoration;
import com.selletra.video.ViewIds;
import com.selletra.video.ads.BannerAdController;
import com.selletra.video.base.BaseActivity;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.main.MainActivity;
import com.selletra.video.mydocuments.MyDocumentsAdapter;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.library.common.base.AppHolder;
import com.library.common.base.BaseApplication;
import com.library.util.AndroidUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.Unit;

public final class ConvertResultListActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemLongClickListener {
    public static final Companion Companion = new Companion();
    private static final String KEY_MEDIA = "key_media";
    /**
     * Each getPendingIntent call takes the next value. Intents differing only in extras therefore
     * get distinct PendingIntents, and FLAG_UPDATE_CURRENT does not overwrite another
     * notification's outputs.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(333);
    /**
     * Holds the paths of converted files. onCreate sets it before reloadItems reads it.
     */
    private String[] outputs;
    private HashMap<Integer, View> viewCache;
    private final Lazy<MyDocumentsAdapter> adapter;

    public ConvertResultListActivity() {
        // Created on the first getValue, which setupRecycler triggers, wiring the empty view and
        // both click listeners to this activity.
        adapter = AndroidUtilsKt.lazyNone(() -> {
            MyDocumentsAdapter documentsAdapter = new MyDocumentsAdapter();
            ExtensionKt.configEmptyView(documentsAdapter, this);
            documentsAdapter.setOnItemClickListener(this);
            documentsAdapter.setOnItemLongClickListener(this);
            return documentsAdapter;
        });
    }

    private final void setupRecycler(RecyclerView view) {
        view.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = view.getItemAnimator();
        // Only SimpleItemAnimator exposes the change-animation switch, so other animators are left
        // as they are.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The decoration adds a spacing of 4dp converted to whole pixels.
        view.addItemDecoration(new SpaceItemDecoration(0, AndroidUtilsKt.dipToPxRounded(4), 0, 0, 4, null));
        view.setLayoutManager(new SafeLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        view.setAdapter(getDocumentsAdapter());
    }

    private final MyDocumentsAdapter getDocumentsAdapter() {
        return adapter.getValue();
    }

    /** 只显示仍然存在的输出文件 */
    private final void reloadItems() {
        String[] outputs = this.outputs;
        // Runs three passes: paths to files, keep only files that exist, then convert. For outputs
        // a, b, c where b was deleted, the list shows a and c.
        ArrayList<File> files = new ArrayList<>(outputs.length);
        for (String path : outputs) {
            files.add(new File(path));
        }
        ArrayList<File> existingFiles = new ArrayList<>();
        for (File file : files) {
            if (file.exists()) {
                existingFiles.add(file);
            }
        }
        ArrayList<MediaEntity> entities = new ArrayList<>(existingFiles.size());
        for (File file : existingFiles) {
            entities.add(MediaEntityKt.fileToMediaEntityDefault(file, false, 1, null));
        }
        // setNewData replaces the whole list, so each reload reflects files removed since the last
        // one.
        getDocumentsAdapter().setNewData(entities);
    }

    /** 缓存 findViewById 的结果 */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null result is cached too but reads back as null, so the lookup runs again on the next
        // call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        MediaEntity item = getDocumentsAdapter().getItem(position);
        if (item != null) {
            // The callback receives the result screen's code, and only RESULT_OK triggers a
            // reload.
            MediaResultActivity.Companion.start(this, item, false, resultCode -> {
                if (resultCode == RESULT_OK) {
                    reloadItems();
                }
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // A long press does the same as a tap, and returning true marks the event as consumed.
        onItemClick(adapter, view, position);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before reloadItems, which iterates outputs.
        outputs = Companion.readOutputs(getIntent(), savedInstanceState);
        setContentView(R.layout.activity_convert_result_list);
        BackToolbar toolbar = (BackToolbar) findCachedViewById(ViewIds.toolbar);
        // The banner is loaded into the toolbar view itself, which serves as the ad container.
        BannerAdController.INSTANCE.loadBanner(toolbar);
        ((BackToolbar) findCachedViewById(ViewIds.toolbar)).setTitle(R.string.my_documents);
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(ViewIds.recycler_view);
        setupRecycler(recyclerView);
        reloadItems();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key the intent uses, so readOutputs finds it after the activity is
        // recreated.
        outState.putStringArray(KEY_MEDIA, outputs);
        super.onSaveInstanceState(outState);
    }

    public static final class Companion {
        private Companion() {}

        private final String[] readOutputs(Intent intent, Bundle savedInstanceState) {
            // Saved state wins over the intent. If neither holds the array, requireNonNull throws
            // a NullPointerException.
            if (savedInstanceState != null) {
                String[] saved = savedInstanceState.getStringArray(KEY_MEDIA);
                if (saved != null) {
                    return saved;
                }
            }
            return Objects.requireNonNull(intent.getStringArrayExtra(KEY_MEDIA));
        }

        public static PendingIntent getPendingIntent(String[] outputs) {
            BaseApplication app = AppHolder.getApp();
            Intent intent = new Intent(app, ConvertResultListActivity.class);
            intent.putExtra(KEY_MEDIA, outputs);
            Intent mainIntent = MainActivity.launcher.createIntent(app);
            // Main screen first, then this list, so going back from the list returns to the main
            // screen.
            return PendingIntent.getActivities(app, requestCounter.getAndIncrement(),
                    new Intent[]{mainIntent, intent}, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
