/*
 * Plays one media item in a TextureView with a CheckBox as the only control: checking plays,
 * unchecking pauses, and there is no progress display. play wires the surface and switch
 * listeners. Preparation starts only when the texture's surface becomes available, runs
 * asynchronously and sets prepared, which the switch listener checks before starting or pausing.
 * Completion, errors and ON_PAUSE all uncheck the switch, and ON_DESTROY stops and releases the
 * single MediaPlayer, after which the instance cannot play again.
 */
package com.selletra.video.widget;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.selletra.video.picker.MediaEntity;
import com.library.util.AndroidUtilsKt;

import com.library.common.base.AppHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NoProgressPlayer implements LifecycleEventObserver {
   /**
    * One player per instance, shared by all listeners and released at ON_DESTROY.
    */
   private final MediaPlayer mediaPlayer = new MediaPlayer();
   private final TextureView textureView;
   private final CheckBox switcher;
   private final ImageView thumbnail;
   /** Set once the asynchronous preparation has finished; before that the player can neither start nor pause. */
   private boolean prepared;

   public NoProgressPlayer(TextureView textureView, ImageView thumbnail, CheckBox switcher) {
      super();
      this.textureView = textureView;
      this.thumbnail = thumbnail;
      this.switcher = switcher;
   }

   private final void preparePlayer(MediaEntity mediaEntity, SurfaceTexture surfaceTexture) {
      // Without looping, the completion listener fires at the end and unchecks the switch.
      this.mediaPlayer.setLooping(false);
      Function1<Exception, Unit> onError = FailureToastHandler.INSTANCE;

      try {
         this.mediaPlayer.setDataSource(AppHolder.getContext(), mediaEntity.getUri());
         this.mediaPlayer.setSurface(new Surface(surfaceTexture));
         // prepareAsync returns at once; readiness arrives through the prepared listener set
         // below.
         this.mediaPlayer.prepareAsync();
      } catch (Exception e) {
         if (onError != null) {
            // Failures while setting the source or surface, or while starting preparation, end in
            // the failure toast instead of propagating.
            onError.invoke(e);
            AndroidUtilsKt.showOperationFailureToast();
         } else if (AppHolder.isDebug()) {
            throw NoProgressPlayer.<RuntimeException>rethrow(e);
         }
      }

      this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
         @Override
         public final boolean onError(MediaPlayer mp, int what, int extra) {
            NoProgressPlayer.this.switcher.setChecked(false);
            AndroidUtilsKt.showOperationFailureToast();
            // Returning true marks the error handled, so the MediaPlayer does not also call the
            // completion listener.
            return true;
         }
      });
      this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         @Override
         public final void onPrepared(MediaPlayer mp) {
            // A switch checked while preparing starts playback now.
            prepared = true;
            if (NoProgressPlayer.this.switcher.isChecked()) mp.start();
         }
      });
      this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public final void onCompletion(MediaPlayer mp) {
            // Unchecking runs the switch listener, which pauses the finished player.
            NoProgressPlayer.this.switcher.setChecked(false);
         }
      });
   }

   @Override
   public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
      switch (event) {
         case ON_DESTROY:
            try {
               // stop throws if the player was never prepared; release still runs after it.
               this.mediaPlayer.stop();
            } catch (Exception e) {
               AppHolder.isDebug();
            }
            // After release the player cannot be used again, so this instance is finished.
            this.mediaPlayer.release();
            break;
         case ON_PAUSE:
            // Unchecking pauses through the switch listener when the player is prepared;
            // setChecked notifies only when the state actually changes.
            this.switcher.setChecked(false);
            break;
         default:
            break;
      }
   }

   public final void play(final MediaEntity mediaEntity, final NoProgressPlayer.FrameListener listener) {
      this.mediaPlayer.setScreenOnWhilePlaying(true);
      this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
         @Override
         public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            NoProgressPlayer.this.preparePlayer(mediaEntity, surface);
         }

         @Override
         public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
         }

         @Override
         public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the view release the SurfaceTexture; the player is released at
            // ON_DESTROY, before the window detaches the view.
            return true;
         }

         @Override
         public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            NoProgressPlayer.FrameListener frameListener = listener;
            if (frameListener != null) {
               // Called for every new frame drawn into the texture.
               frameListener.onFrame();
            }

         }
      });
      this.switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MediaPlayer player = NoProgressPlayer.this.mediaPlayer;
            if (isChecked) {
               // Before async preparation finishes, the prepared listener starts playback instead.
               if (prepared) player.start();
               // The thumbnail fades whenever the switch is checked, even while playback still
               // waits for preparation.
               NoProgressPlayer.this.thumbnail.animate().alpha(0.0F).withEndAction(new Runnable() {
                  @Override
                  public final void run() {
                     // The thumbnail is hidden only once its fade-out ends.
                     NoProgressPlayer.this.thumbnail.setVisibility(View.GONE);
                  }
               }).start();
            } else if (prepared) {
               player.pause();
            }

         }
      });
   }

   /**
    * Plays without a frame listener.
    */
   public final void play(MediaEntity mediaEntity) {
      play(mediaEntity, null);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public interface FrameListener {
      void onFrame();
   }
}
