/*
 * Implements the cfthread tag, whose action attribute picks one of four behaviours: run a body as
 * a new user thread, join with others, sleep, or terminate one. The setters fill fields, and
 * validateTagAttributes rejects attributes that don't fit the chosen action. doStartTag then
 * carries out sleep, terminate and join at once. For run, doStartTag only checks the name, and
 * doEndTag wraps the page context, argument map, function name and thread name in a Task for the
 * server edition's CFThreadHandler. release resets every field, and validation relies on those
 * zero and null defaults meaning "not given".
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.thread.CFThreadHandler;
import coldfusion.thread.Task;
import coldfusion.thread.ThreadConstants;
import coldfusion.util.CaseInsensitiveMap;

import java.security.Permission;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class ThreadTag extends GenericTag implements FunctionGeneratorTag, ThreadConstants {
   private String name;
   /**
    * Defaults to run, so a tag with no action attribute starts a thread.
    */
   private String action = "run";
   private long duration;
   private long timeout;
   /**
    * Stays 0 until setPriority runs. validateTagAttributes reads a non-zero value as a priority
    * given to an action that forbids it.
    */
   private int priority;
   private String priorityStr;
   private String functName;
   /**
    * Null unless an attribute collection was set. Validation counts a non-null value as given, and
    * for run it becomes the Task's arguments.
    */
   private Map args;
   public static final String RUN = "run";
   public static final String JOIN = "join";
   public static final String SLEEP = "sleep";
   public static final String TERMINATE = "terminate";
   private static final GenericTagPermission tp = new GenericTagPermission("cfthread");

   public void setName(String name) {
      // Names are trimmed and upper-cased before storing, so " worker " becomes "WORKER". An
      // all-blank name throws the InvalidThreadNameException that carries no name.
      name = name.trim().toUpperCase();
      if(name.length() == 0) {
         throw new ThreadTag.InvalidThreadNameException();
      } else {
         this.name = name;
      }
   }

   public String getName() {
      return this.name;
   }

   public String getAction() {
      return this.action;
   }

   public void setAction(String action) {
      this.action = action.trim();
   }

   public long getDuration() {
      return this.duration;
   }

   public void setDuration(long duration) {
      this.duration = duration;
   }

   public long getTimeout() {
      return this.timeout;
   }

   public void setTimeout(long timeout) {
      this.timeout = timeout;
   }

   public String getPriority() {
      return this.priorityStr;
   }

   public void setPriority(String priorityStr) {
      // Matching ignores case: HIGH gives 7, NORMAL 5 and LOW 3, and anything else throws.
      // priorityStr keeps the trimmed text for getPriority, even when the value is then rejected.
      priorityStr = priorityStr.trim();
      this.priorityStr = priorityStr;
      if(priorityStr.equalsIgnoreCase("HIGH")) {
         this.priority = 7;
      } else if(priorityStr.equalsIgnoreCase("NORMAL")) {
         this.priority = 5;
      } else {
         if(!priorityStr.equalsIgnoreCase("LOW")) {
            throw new ThreadTag.InvalidPriorityException(priorityStr);
         }

         this.priority = 3;
      }

   }

   public void setFunctionName(String functName) {
      this.functName = functName;
   }

   public void setAttributecollection(Map map) {
      this.setAttributeCollection(map);
   }

   /**
    * A CaseInsensitiveMap is replaced by its duplicate(), falling back to the map itself if
    * duplicate throws IllegalAccessException. Other Maps are kept as given, and anything that
    * isn't a Map throws.
    */
   public void setAttributeCollection(Object map) {
      if(map instanceof CaseInsensitiveMap) {
         try {
            this.args = ((CaseInsensitiveMap)map).duplicate();
         } catch (IllegalAccessException e) {
            this.args = (Map)map;
         }
      } else {
         if(!(map instanceof Map)) {
            throw new ThreadTag.InvalidAttributeCollectionException();
         }

         this.args = (Map)map;
      }

   }

   protected Permission getPermission() {
      return tp;
   }

   public int doStartTag() throws JspException {
      // Validation runs first, so a misplaced attribute fails before any sleeping, joining or
      // thread creation.
      this.validateTagAttributes();
      if(this.action.equalsIgnoreCase("sleep")) {
         // The current user thread's Task is looked up only so an interrupted sleep can mark it
         // before throwing. Outside a user thread it stays null.
         String threadName = this.fContext.getCurrentUserThreadName();
         Task threadTask = threadName == null?null:this.fContext.getUserThreadTask(threadName);

         try {
            Thread.sleep(this.duration);
            return 0;
         } catch (InterruptedException e) {
            if(threadTask != null) {
               threadTask.setStatus(3);
            }

            throw new ThreadTag.ThreadInterruptedException();
         }
      } else if(this.action.equalsIgnoreCase("terminate")) {
         this.terminateThread(this.name);
         return 0;
      } else {
         String[] names;
         int i;
         long elapsed;
         if(this.action.equalsIgnoreCase("join")) {
            // Without a name, join waits for every name from getAllCFthreadNames except the
            // current thread's own. With a name, it is a comma-separated list, e.g. "A, B" gives
            // "A" and "B" after trimming, and empty items are skipped.
            names = this.name == null?this.getThreadNamesToJoinWith():this.name.split(",");
            long threadTimeout = this.timeout;

            for(i = 0; i < names.length; ++i) {
               String threadName = names[i].trim();
               if(threadName.length() > 0) {
                  long t1 = System.currentTimeMillis();
                  // With a positive timeout each thread gets what is left of it. A timeout of 1000
                  // where the first join takes 600 leaves 400 for the next; once the remainder is
                  // 0 or below, neither branch runs and the remaining threads aren't waited on. A
                  // timeout of 0 waits on each thread without limit.
                  if(threadTimeout > 0L) {
                     this.joinWith(threadName, threadTimeout);
                  } else if(this.timeout == 0L) {
                     this.joinWith(threadName, 0L);
                  }

                  // the remaining timeout is shared across all joined threads
                  if(this.timeout != 0L) {
                     elapsed = System.currentTimeMillis() - t1;
                     threadTimeout -= elapsed;
                  }
               }
            }

            return 0;
         } else {
            if(this.action.equalsIgnoreCase("run")) {
               if(this.name.indexOf(44) != -1) {
                  throw new ThreadTag.InvalidThreadNameException(this.name);
               }

               // A name that already has a Task can't be reused, and code already running inside a
               // user thread can't start another one.
               Task oldTask = this.fContext.getUserThreadTask(this.name);
               if(oldTask != null) {
                  throw new ThreadTag.DuplicateThreadNameException(this.name);
               }

               String currUserThreadName = this.fContext.getCurrentUserThreadName();
               if(currUserThreadName != null) {
                  throw new ThreadTag.ChildThreadNotAllowedException(this.name);
               }
            }

            // Run returns 2 here rather than 0. The Task is only created and handed off in
            // doEndTag.
            return 2;
         }
      }
   }

   /**
    * Returns getAllCFthreadNames without the current user thread's own name, so a thread doesn't
    * join itself. Outside a user thread, or when there are no names, the array is returned as is.
    */
   private String[] getThreadNamesToJoinWith() {
      String currThreadName = this.fContext.getCurrentUserThreadName();
      String[] cfthreadNames = this.fContext.getAllCFthreadNames();
      if(cfthreadNames.length != 0 && currThreadName != null) {
         String[] names = new String[cfthreadNames.length - 1];
         int i = 0;

         for(int j = 0; j < cfthreadNames.length; ++j) {
            String cfthreadName = cfthreadNames[j];
            if(!cfthreadName.equals(currThreadName)) {
               names[i++] = cfthreadName;
            }
         }

         return names;
      } else {
         return cfthreadNames;
      }
   }

   /**
    * Each action forbids certain attributes. Run forbids duration and timeout; join forbids an
    * attribute collection, priority and duration. Sleep forbids an attribute collection, name,
    * priority and timeout; terminate forbids an attribute collection, duration, priority and
    * timeout. Zero and null count as "not given", so an explicit duration or timeout of 0 is not
    * caught.
    */
   private void validateTagAttributes() {
      if(this.action.equalsIgnoreCase("run")) {
         if(this.duration != 0L || this.timeout != 0L) {
            throw new ThreadTag.InvalidRunActionAttributeException();
         }
      } else if(this.action.equalsIgnoreCase("join")) {
         if(this.args != null || this.priority != 0 || this.duration != 0L) {
            throw new ThreadTag.InvalidJoinActionAttributeException();
         }
      } else if(this.action.equalsIgnoreCase("sleep")) {
         if(this.args != null || this.name != null || this.priority != 0 || this.timeout != 0L) {
            throw new ThreadTag.InvalidSleepActionAttributeException();
         }
      } else if(this.action.equalsIgnoreCase("terminate") && (this.args != null || this.duration != 0L || this.priority != 0 || this.timeout != 0L)) {
         throw new ThreadTag.InvalidTerminateActionAttributeException();
      }

   }

   /**
    * Throws if the named thread has no Task or is the caller's own thread. The wait happens inside
    * synchronized(threadTask), as Object.wait requires holding that monitor, and is skipped when
    * the target's status is already 3, 4 or 5. While waiting, the caller's own Task, if any, is
    * set to status 2 and then back to 1. An interrupt sets it to 3 and throws
    * ThreadInterruptedException. A timeout of 0 waits until notified.
    */
   private void joinWith(String threadName, long timeout) {
      Task threadTask = this.fContext.getUserThreadTask(threadName);
      if(threadTask == null) {
         throw new ThreadTag.ThreadNotFoundException(threadName, this.action);
      } else {
         String currUserThreadName = this.fContext.getCurrentUserThreadName();
         if(threadName.equals(currUserThreadName)) {
            throw new ThreadTag.SelfJoinException();
         } else {
            Task currentThreadTask = currUserThreadName != null?this.fContext.getUserThreadTask(currUserThreadName):null;
            synchronized(threadTask) {
               if(threadTask.getStatus() != 3 && threadTask.getStatus() != 4 && threadTask.getStatus() != 5) {
                  try {
                     if(currentThreadTask != null) {
                        currentThreadTask.setStatus(2);
                     }

                     if(timeout >= 0L) {
                        threadTask.wait(timeout);
                     }

                     if(currentThreadTask != null) {
                        currentThreadTask.setStatus(1);
                     }
                  } catch (InterruptedException e) {
                     if(currentThreadTask != null) {
                        currentThreadTask.setStatus(3);
                     }

                     throw new ThreadTag.ThreadInterruptedException();
                  }

               }
            }
         }
      }
   }

   /**
    * Terminate takes one name and doesn't split it like join: a name containing character 44 is
    * rejected. An unknown name throws ThreadNotFoundException, and a thread can't terminate
    * itself; otherwise the Task's cancel() is called.
    */
   private void terminateThread(String threadName) {
      if(threadName.indexOf(44) != -1) {
         throw new ThreadTag.InvalidThreadNameException(threadName);
      } else {
         Task threadTask = this.fContext.getUserThreadTask(threadName);
         if(threadTask == null) {
            throw new ThreadTag.ThreadNotFoundException(threadName, this.action);
         } else {
            String currUserThreadName = this.fContext.getCurrentUserThreadName();
            if(threadName.equals(currUserThreadName)) {
               throw new ThreadTag.SelfTerminationException();
            } else {
               threadTask.cancel();
            }
         }
      }
   }

   public int doEndTag() throws JspException {
      // Only run does work at the end tag. Its Task gets the priority, which is 0 if none was set,
      // and is passed to the CFThreadHandler from the server edition. Every action then returns 6.
      if(this.action.equalsIgnoreCase("run")) {
         Task task = new Task((NeoPageContext)this.pageContext, this.args, this.functName, this.name);
         task.setPriority(this.priority);
         CFThreadHandler cfThreadHandler = FeatureRouter.getInstance().getServerEdition().getCFThreadHandler();
         cfThreadHandler.handleTask(task);
      }

      return 6;
   }

   /**
    * Restores the field defaults that validateTagAttributes depends on, so a reused instance
    * carries no attributes over from its last use.
    */
   public void release() {
      this.name = null;
      this.action = "run";
      this.duration = 0L;
      this.timeout = 0L;
      this.priority = 0;
      this.priorityStr = null;
      this.functName = null;
      this.args = null;
      super.release();
   }

   public static class ThreadInterruptedException extends ApplicationException {
   }

   public static class InvalidThreadNameException extends ApplicationException {
      public String thread;

      public InvalidThreadNameException() {
      }

      public InvalidThreadNameException(String thread) {
         this.thread = thread;
      }

      /**
       * An exception built without a name comes from the blank-name case in setName and uses the
       * detailEmptyName message. With a name, the superclass detail is used.
       */
      public String getDetail() {
         return this.thread == null?getString(this, "detailEmptyName", locale):super.getDetail();
      }
   }

   public static class ChildThreadNotAllowedException extends ApplicationException {
      public String thread;

      public ChildThreadNotAllowedException(String thread) {
         this.thread = thread;
      }
   }

   public static class SelfTerminationException extends ApplicationException {
   }

   public static class ThreadNotFoundException extends ApplicationException {
      public String thread;
      public String action;

      public ThreadNotFoundException(String threadName, String actionName) {
         this.thread = threadName;
         this.action = actionName;
      }
   }

   public static class SelfJoinException extends ApplicationException {
   }

   public static class InvalidPriorityException extends ApplicationException {
      public String priority;

      public InvalidPriorityException(String priority) {
         this.priority = priority;
      }
   }

   public static class DuplicateThreadNameException extends ApplicationException {
      public String name;

      public DuplicateThreadNameException(String name) {
         this.name = name;
      }
   }

   public static class InvalidTerminateActionAttributeException extends ApplicationException {
   }

   public static class InvalidSleepActionAttributeException extends ApplicationException {
   }

   public static class InvalidJoinActionAttributeException extends ApplicationException {
   }

   public static class InvalidRunActionAttributeException extends ApplicationException {
   }

   public static class InvalidAttributeCollectionException extends ApplicationException {
   }
}
