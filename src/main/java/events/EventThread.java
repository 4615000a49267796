/*
 * Runs posted tasks one at a time on a single background thread that exists only while work is
 * pending. post increments a shared counter and creates the single-thread executor on demand. Each
 * task's wrapper decrements the counter; at zero it shuts the executor down and clears the thread
 * reference, so the next post starts a new thread. The thread factory records the thread it
 * creates, which lets isEventThread and runOrPost run work inline when already on that thread.
 */
package events;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventThread extends Thread {
  private static final Logger logger = Logger.getLogger(EventThread.class.getName());

  private static EventThread eventThread;
  private static ExecutorService executor;

  private static final ThreadFactory threadFactory = new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      eventThread = new EventThread(r);
      eventThread.setName("EventThread");
      // The worker inherits daemon status from whichever thread triggered its creation.
      eventThread.setDaemon(Thread.currentThread().isDaemon());
      return eventThread;
    }
  };

  private static int taskCount = 0;

  public static void runOrPost(Runnable runnable) {
    if (isEventThread()) {
      runnable.run();
    } else {
      post(runnable);
    }
  }

  public static void post(final Runnable runnable) {
    Executor taskExecutor;
    synchronized (EventThread.class) {
      taskCount++;
      if (executor == null) {
        executor = Executors.newSingleThreadExecutor(threadFactory);
      }
      taskExecutor = executor;
    }
    taskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          runnable.run();
        } catch (Throwable t) {
          logger.log(Level.SEVERE, "Task threw exception", t);
          // The error is logged and then rethrown; the finally block still decrements the counter.
          throw t;
        } finally {
          synchronized (EventThread.class) {
            taskCount--;
            if (taskCount == 0) {
              executor.shutdown();
              executor = null;
              eventThread = null;
            }
          }
        }
      }
    });
  }

  private EventThread(Runnable r) {
    super(r);
  }

  public static boolean isEventThread() {
    return Thread.currentThread() == eventThread;
  }
}
