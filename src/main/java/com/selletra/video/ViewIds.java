/*
 * Constant holder that maps each name a screen uses to a view id from the app's R class, so screen
 * code looks views up through one place. It holds no state and cannot be instantiated.
 */
package com.selletra.video;

import com.selletra.videoking.R;

/**
 * View ids under the names the screens use; each is the R id of the same name (the upper-case
 * ones are the agreement dialog's).
 */
public final class ViewIds {

    /**
     * CANCEL and the lower-case cancel further down both hold R.id.cancel, so either name finds
     * the same view.
     */
    public static final int CANCEL = R.id.cancel;
    public static final int CHECKBOX = R.id.checkbox;
    public static final int OK = R.id.ok;
    public static final int PRIVACY_CONTENT = R.id.privacy_content;
    public static final int USER_CONTENT = R.id.user_content;
    /**
     * From here on the fields are in alphabetical order, which makes a missing or duplicate name
     * easy to spot when adding one.
     */
    public static final int about = R.id.about;
    public static final int action_ok = R.id.action_ok;
    public static final int action_real_layout = R.id.action_real_layout;
    public static final int action_show_layout = R.id.action_show_layout;
    /**
     * ad_container and ad_container2 are two separate ids, so a layout can hold two ad containers.
     */
    public static final int ad_container = R.id.ad_container;
    public static final int ad_container2 = R.id.ad_container2;
    public static final int aspect_list = R.id.aspect_list;
    public static final int audio = R.id.audio;
    public static final int bg_view = R.id.bg_view;
    /**
     * Same value as CANCEL.
     */
    public static final int cancel = R.id.cancel;
    public static final int confirm = R.id.confirm;
    public static final int controller = R.id.controller;
    public static final int crop_view = R.id.crop_view;
    public static final int current_value = R.id.current_value;
    /**
     * cutter, cutter_group and cutter_view are three distinct ids; looking up the wrong one finds
     * a different view or none.
     */
    public static final int cutter = R.id.cutter;
    public static final int cutter_group = R.id.cutter_group;
    public static final int cutter_view = R.id.cutter_view;
    public static final int description = R.id.description;
    public static final int dir_view = R.id.dir_view;
    /**
     * done, confirm, OK, action_ok and save are each separate ids, so a listener set on one does
     * not respond to the others.
     */
    public static final int done = R.id.done;
    public static final int emotion = R.id.emotion;
    public static final int end_time = R.id.end_time;
    public static final int export = R.id.export;
    public static final int feedback = R.id.feedback;
    public static final int file_alias = R.id.file_alias;
    public static final int file_info = R.id.file_info;
    public static final int file_title_container = R.id.file_title_container;
    public static final int icon = R.id.icon;
    public static final int image_sticker = R.id.image_sticker;
    public static final int indicator_group = R.id.indicator_group;
    public static final int input = R.id.input;
    public static final int merge = R.id.merge;
    public static final int minus = R.id.minus;
    public static final int output_size = R.id.output_size;
    public static final int plus = R.id.plus;
    public static final int preview = R.id.preview;
    public static final int privacy = R.id.privacy;
    /**
     * The field name is camel-case, but it holds R.id.progressbar, all lower-case, so the layout
     * id must be spelled that way.
     */
    public static final int progressBar = R.id.progressbar;
    public static final int progress_value = R.id.progress_value;
    public static final int quality = R.id.quality;
    public static final int quality_group = R.id.quality_group;
    public static final int radio_group = R.id.radio_group;
    public static final int recycler_view = R.id.recycler_view;
    public static final int resolution = R.id.resolution;
    public static final int resolution_group = R.id.resolution_group;
    public static final int rotate_container = R.id.rotate_container;
    public static final int save = R.id.save;
    public static final int seek_bar = R.id.seek_bar;
    public static final int speed = R.id.speed;
    /**
     * split_container, split_group and split_view are three distinct ids, like the cutter ones.
     */
    public static final int split_container = R.id.split_container;
    public static final int split_group = R.id.split_group;
    public static final int split_view = R.id.split_view;
    public static final int start_time = R.id.start_time;
    public static final int status_bar = R.id.status_bar;
    public static final int sticker_view = R.id.sticker_view;
    public static final int switcher = R.id.switcher;
    public static final int text_close = R.id.text_close;
    public static final int text_input = R.id.text_input;
    public static final int text_panel = R.id.text_panel;
    public static final int text_setting = R.id.text_setting;
    public static final int text_sticker = R.id.text_sticker;
    /**
     * thumbnail, thumbnails and thumbnails_view are three distinct ids.
     */
    public static final int thumbnail = R.id.thumbnail;
    public static final int thumbnails = R.id.thumbnails;
    public static final int thumbnails_view = R.id.thumbnails_view;
    public static final int time_adjust = R.id.time_adjust;
    public static final int title = R.id.title;
    public static final int toggle = R.id.toggle;
    public static final int toolbar = R.id.toolbar;
    public static final int user = R.id.user;
    public static final int version = R.id.version;
    public static final int video_container = R.id.video_container;
    public static final int video_info = R.id.video_info;
    public static final int video_layout = R.id.video_layout;
    public static final int video_operation = R.id.video_operation;
    public static final int video_player = R.id.video_player;
    public static final int video_scroll_view = R.id.video_scroll_view;
    public static final int video_view = R.id.video_view;
    public static final int view_pager = R.id.view_pager;

    /**
     * The private constructor keeps the class from being instantiated; the fields are read
     * statically.
     */
    private ViewIds() {
    }
}
