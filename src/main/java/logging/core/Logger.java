package logging.core;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import app.lib.logging.helpers.AppenderAttachments;
import app.lib.logging.helpers.EmptyEnumeration;
import app.lib.logging.spi.AppenderAttachable;
import app.lib.logging.spi.LoggerRepository;
import app.lib.logging.spi.LoggingEvent;
import app.lib.logging.spi.RepositoryListener;

/**
 A named logger that passes its events to its own appenders and,
 while additive, to those of its ancestors.
 */
public class Logger implements AppenderAttachable {


    /**
     The fully qualified name of this class.
     */
    private static final String FQCN = Logger.class.getName();

  /**
   The name of this logger.
   */
  protected String name;

  /**
   The level of this logger. If null then the level is inherited.
   */
  protected volatile Level level;


  /**
   The parent of this logger.
   */
  protected volatile Logger parent;

  /**
   * Must be set through setHierarchy before logging, adding appenders or calling appenders, since
   * those methods dereference it.
   */
  protected LoggerRepository repository;

  AppenderAttachments appenderAttachments;
  /**
   * While true, events also reach the appenders of every ancestor up to the first non-additive
   * one.
   */
  protected boolean additive = true;

  protected Logger(String name) {
    this.name = name;
  }

  /**
   * Notifies the repository about the given appender, if the repository
   * listens for appender events.
   *
   * @param appender the appender concerned
   */
  private void fireAddAppenderEvent(Appender appender) {
    if (appender != null) {
      // HierarchyEventListener is checked first, so a repository implementing both interfaces
      // receives only that call.
      if (repository instanceof HierarchyEventListener) {
        ((HierarchyEventListener) repository).addAppenderEvent(this, appender);
      } else if (repository instanceof RepositoryListener) {
        ((RepositoryListener) repository).addAppenderEvent(this, appender);
      }
    }
  }

  /**
   * Like fireAddAppenderEvent, for an appender that was removed.
   */
  private void fireRemoveAppenderEvent(Appender appender) {
    if (appender != null) {
      if (repository instanceof HierarchyEventListener) {
        ((HierarchyEventListener) repository).removeAppenderEvent(this, appender);
      } else if (repository instanceof RepositoryListener) {
        ((RepositoryListener) repository).removeAppenderEvent(this, appender);
      }
    }
  }

  /**
   Add <code>newAppender</code> to the list of appenders of this
   logger and notify the repository. (synchronized)

   @param newAppender An appender to add to this logger.
   */
  public synchronized  void addAppender(Appender newAppender) {
    // Created lazily; null means this logger has no appenders.
    if (appenderAttachments == null) {
      appenderAttachments = new AppenderAttachments();
    }
    appenderAttachments.addAppender(newAppender);
    // The repository is notified after the appender is attached, while this logger's lock is still
    // held.
    repository.fireAddAppenderEvent(this, newAppender);
  }


  /**
   * Call the appenders in the hierarchy starting
   * at <code>this</code>, stopping at the first non-additive logger.
   * If no appenders could be found, emit a warning. (non-synchronized)
   *
   * @param loggingEvent The logging event.
   */
  public void callAppenders(LoggingEvent loggingEvent) {
    int appenderCount = 0;

    // Only one logger's lock is held at a time; each is released before moving to the parent.
    for (Logger c = this; c != null; c = c.parent) {
      // Protected against simultaneous call to addAppender, removeAppender,...
      synchronized (c) {
        AppenderAttachments entries = c.appenderAttachments;
        if (entries != null) {
          appenderCount += entries.appendLoopOnAppenders(loggingEvent);
        }
        // A non-additive logger's own appenders still run; only the walk to its ancestors stops.
        if (!c.additive) {
          break;
        }
      }
    }
    // Warns only when the counts summed over the whole walked chain are zero.
    if (appenderCount == 0) {
      repository.emitNoAppenderWarning(this);
    }
  }


  /**
   * Close all attached appenders implementing the AppenderAttachable
   * interface. (synchronized)
   */
  synchronized void closeNestedAppenders() {
    Enumeration enumeration = getAllAppenders();
    if (enumeration != null) {
      while (enumeration.hasMoreElements()) {
        Appender a = (Appender) enumeration.nextElement();
        // Only appenders that are also AppenderAttachable are closed; the rest stay open.
        if (a instanceof AppenderAttachable) {
           a.close();
        }
      }
    }
  }


  /**
   * Creates a logging event without checking the level and passes it to the appenders.
   *
   * @param fqcn
   * @param level
   * @param message
   * @param t
   */
  protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
    // No level or repository check here; callers must do that first.
    callAppenders(new LoggingEvent(fqcn, this, level, message, t));
  }

  /**
   Get the appenders contained in this logger as an {@link
   Enumeration}. If no appenders can be found, then an {@link
   EmptyEnumeration} is returned.

   @return Enumeration An enumeration of the appenders in this logger. */
  public synchronized Enumeration getAllAppenders() {
    AppenderAttachments attachments = appenderAttachments;
    // Returns an empty enumeration rather than null when nothing is attached.
    if (attachments == null)
      return EmptyEnumeration.getInstance();
    else
      return appenderAttachments.getAllAppenders();
  }

  /**
   Starting from this logger, search the logger hierarchy for a
   non-null level value and return that value.

   @return Level The effective Level for this logger, or null if none is set.
   */
  public Level getEffectiveLevel() {
    // The nearest logger in the chain with a level wins; the result is null if none has one.
    for (Logger c = this; c != null; c = c.parent) {
      if (c.level != null) {
        return c.level;
      }
    }

    return null;
  }

  /**
   * Return the {@link LoggerRepository} where this <code>Logger</code> is attached.
   */
  public LoggerRepository getLoggerRepository() {
    return repository;
  }

  /**
   Returns the name of this Logger.
   */
  public final String getName() {
    return name;
  }

  /**
   * Returns the assigned Level, if any, for this Logger.
   *
   * @return Level - the assigned Level, can be null.
   */
  public final Level getLevel() {
    return level;
  }


  /**
   * Log a message object with the {@link Level#DEBUG DEBUG} level,
   * unless the repository disables it or the effective level of this
   * logger does not allow it.
   *
   * @param message the message object to log.
   */
  public void debug(Object message) {
    if(repository.isDisabled(10000))
      return;
    if(Level.DEBUG.isGreaterOrEqual(getEffectiveLevel()))
      forcedLog(FQCN, Level.DEBUG, message, null);
  }

  /**
   * Log a message object with the {@link Level#INFO INFO} level, unless the effective level of
   * this logger does not allow it.
   *
   * @param message the message object to log.
   */
  public void info(Object message) {
    if(repository.isDisabled(20000))
      return;
    if(Level.INFO.isGreaterOrEqual(getEffectiveLevel()))
      forcedLog(FQCN, Level.INFO, message, null);
  }

  /**
   * Returns the logger named after the class, from the default {@link Hierarchy}.
   */
  public static Logger getLogger(Class clazz) {
    return Hierarchy.DEFAULT.getLogger(clazz.getName());
  }

  /**
   <p>Remove all previously added appenders from this logger
   and notify the repository about each of them. (synchronized)
   */
  public synchronized void removeAllAppenders() {
    if (appenderAttachments != null) {
      // Appenders are copied first so each can still be passed to the repository after the list is
      // cleared.
      Vector v = new Vector();
      // Copy the appenders first
      for (Enumeration iter = appenderAttachments.getAllAppenders(); iter != null && iter.hasMoreElements(); ) {
        v.add(iter.nextElement());
      }
      appenderAttachments.removeAllAppenders();
      Appender appender;
      for (Enumeration iter = v.elements(); iter.hasMoreElements(); ) {
        appender = (Appender) iter.nextElement();
        fireRemoveAppenderEvent(appender);
      }
      // Reset to null so a later addAppender starts with a new, empty set of attachments.
      appenderAttachments = null;
    }
  }

  /**
   Sets whether events of this logger are also passed to the appenders
   of its ancestors.
   */
  public void setAdditivity(boolean additive) {
    this.additive = additive;
  }

  /**
   Sets the repository this logger is attached to.
   */
  final void setHierarchy(LoggerRepository repository) {
    // Package-private, so only code in this package can attach the logger to a repository.
    this.repository = repository;
  }

  /**
   * Has no effect.
   */
  public void setResourceBundle(ResourceBundle bundle) {
  }

  /**
   * Set the level of this Logger. If you are passing <code>null</code>, then the
   * effective level of this Logger is the level of its nearest ancestor with a set level.
   *
   * @param level - the Level to set.
   */
  public void setLevel(Level level) {
    this.level = level;
  }


  /**
   * Log a message object with the <code>ERROR</code> Level, include a
   * Throwable to log the stack trace.
   *
   * @param message the message object to log.
   * @param t the throwable to log.
   */
  public void error(Object message, Throwable t) {
    if(repository.isDisabled(40000))
      return;
    if(Level.ERROR.isGreaterOrEqual(getEffectiveLevel()))
      forcedLog(FQCN, Level.ERROR, message, t);

  }

}
