/*
 * Runs posted tasks one at a time on a single-thread executor that is created when the first task
 * arrives, and whose worker thread is recorded in the shared static current field. postTask raises
 * the shared task count under the class lock, and each wrapped task lowers it in finally. When the
 * count reaches zero the executor is shut down and both executor and current are cleared, so the
 * next post starts a fresh worker thread. runOnEventThread runs a task inline if the caller
 * already is that worker.
 */
package app.eventloop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventThread extends Thread
{
	public static final Logger logger=Logger.getLogger(EventThread.class.getName());
	/**
	 * Records each thread it creates as current, so isEventThread can recognise the worker. It
	 * copies the daemon flag of whichever thread asks the executor for a worker.
	 */
	public static final ThreadFactory threadFactory=new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			setCurrent(new EventThread(r));
			getCurrent().setName("EventThread");
			getCurrent().setDaemon(Thread.currentThread().isDaemon());
			return getCurrent();
		}
	};
	public static EventThread current;
	public static int taskCount=0;
	public static ExecutorService executor;

	public static EventThread getCurrent()
	{
		return current;
	}

	public static EventThread setCurrent(EventThread current)
	{
		EventThread.current=current;
		return current;
	}

	public EventThread(Runnable r)
	{
		super(r);
	}

	public static Logger getLogger()
	{
		return logger;
	}

	public static int getTaskCount()
	{
		return taskCount;
	}

	public static int decrementTaskCount()
	{
		// Post-decrement, so this returns the count before lowering it; callers that need the new
		// value must call getTaskCount afterwards.
		return taskCount--;
	}

	public static ExecutorService getExecutor()
	{
		return executor;
	}

	public static ExecutorService setExecutor(ExecutorService executor)
	{
		EventThread.executor=executor;
		return executor;
	}

	@SuppressWarnings("unused")
	public static void runOnEventThread(Runnable r)
	{
		if(isEventThread())
			r.run();
		else
			postTask(r);
	}

	public static boolean isEventThread()
	{
		// After the last task finishes, current is null, so this is false on every thread until a
		// new worker is created.
		return(Thread.currentThread()==getCurrent());
	}

	// Runs the task on a shared single-thread executor, which is shut down once no tasks remain.
	public static void postTask(final Runnable task)
	{
		final ExecutorService executor;
		synchronized(EventThread.class)
		{
			taskCount++;
			if(getExecutor()==null)
				setExecutor(Executors.newSingleThreadExecutor(threadFactory));
			// The executor is read inside the same lock as the increment. The count already
			// includes this task, so no finishing task can reach zero and shut this executor down
			// before execute is called.
			executor=getExecutor();
		}

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}catch(Throwable e)
				{
					getLogger().log(Level.SEVERE, "Task threw exception", e);
					// The throwable is logged and then rethrown, so the executor still sees the
					// failure; finally still lowers the count.
					throw e;
				}finally
				{
					synchronized(EventThread.class)
					{
						decrementTaskCount();
						if(getTaskCount()==0)
						{
							getExecutor().shutdown();
							setExecutor(null);
							setCurrent(null);
						}
					}
				}
			}
		});
	}
}
