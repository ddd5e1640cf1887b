/*
 * Runnable singleton whose run does nothing; MainToolbar uses it as the hint task.
 */
package com.selletra.video.main;

final class NoOpRunnable implements Runnable {
  public static final NoOpRunnable INSTANCE = new NoOpRunnable();

  private NoOpRunnable() {
  }

  @Override
  public final void run() {
  }
}
