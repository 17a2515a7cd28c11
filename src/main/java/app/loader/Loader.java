/*
 * Runs loads one at a time on a single-thread executor and reports their errors. startLoading must
 * run on a thread with a Looper; it clears any earlier fatal error, builds a LoadTask with the
 * start time and stores it as currentTask before starting it. maybeThrowError rethrows a fatal
 * error first, otherwise the current task's error once it has failed more often than its minimum
 * retry count. release cancels the current task, queues the optional callback on the executor and
 * then shuts the executor down.
 */
package app.loader;

import android.os.Looper;
import android.os.SystemClock;

import callbacks.ReleaseAction;
import checks.Checks;
import executors.ShutdownableExecutor;
import retry.RetryAction;
import tasks.CallbackRunnable;

import java.io.IOException;
import java.util.concurrent.Executors;

/** Loads data at the request of consumers.
 *
 * Only one load can be in progress at any one time.
 */
public final class Loader implements ErrorThrower {

  /**
   * A non-null value is what isLoading reports as a load in progress, and startLoading refuses to
   * replace it.
   */
  public LoadTask currentTask;
  public IOException fatalError;
  public final ShutdownableExecutor executor;

  public Loader(String threadName) {
    this(
        new ShutdownableExecutor(
            Executors.newSingleThreadExecutor(
                new androidx.emoji2.text.a_2("ExoPlayer:Loader:" + threadName, 1)),
            new ReleaseAction(8)));
  }

  public Loader(ShutdownableExecutor executor) {
    this.executor = executor;
  }

  public final void cancel() {
    // getClass serves as a null check: calling cancel with no task throws NullPointerException.
    currentTask.getClass();
    currentTask.cancel(false);
  }

  @Override
  public final void maybeThrowError() throws IOException {
    if (fatalError != null) {
      throw fatalError;
    } else if (currentTask != null) {
      IOException currentError = currentTask.currentError;
      if (currentError != null) {
        // Strictly greater: with a minRetryCount of 3, the first three errors are held back and
        // the fourth is thrown.
        if (currentTask.errorCount > currentTask.minRetryCount) {
          throw currentError;
        }
      }
    }
  }

  public final boolean hasFatalError() {
    return fatalError != null;
  }

  public final boolean isLoading() {
    return currentTask != null;
  }

  public final void release(ReleaseCallback callback) {
    if (currentTask != null) {
      currentTask.cancel(true);
    }

    if (callback != null) {
      executor.execute(new CallbackRunnable(17, callback));
    }
    executor.executorService.shutdown();
  }

  public final void startLoading(Loadable loadable, LoadCallback callback, int minRetries) {
    // myLooper is null on a thread without a Looper, and the following getClass then throws
    // NullPointerException.
    Looper looper = Looper.myLooper();
    looper.getClass();
    fatalError = null;
    long startTimeMs = SystemClock.elapsedRealtime();
    LoadTask loadTask = new LoadTask(this, looper, loadable, callback, minRetries, startTimeMs);
    // The state check runs after fatalError is cleared and the task is built, so a rejected second
    // call still resets fatalError.
    Checks.checkState(currentTask == null);
    currentTask = loadTask;
    loadTask.start();
  }
  /**
   * The three shared retry decisions differ only in their type code.
   */
  public static final RetryAction RETRY =
      new RetryAction(/* type= */ 0, /* retryDelayMillis= */ -9223372036854775807L, false);
  public static final RetryAction DONT_RETRY =
      new RetryAction(/* type= */ 2, /* retryDelayMillis= */ -9223372036854775807L, false);
  public static final RetryAction DONT_RETRY_FATAL =
      new RetryAction(/* type= */ 3, /* retryDelayMillis= */ -9223372036854775807L, false);
}
