package com.allavan.system.logging;

import com.allavan.system.utility.StringUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;

/**
 * 日志记录器.
 * 
 */

public final class Logger {

    /**
     * Passed to log4j as the boundary class for caller location, so the reported file and line
     * point at the code that called trace through fatal. Not static: setFQCN changes it for this
     * logger only.
     */
    private String FQCN = Logger.class.getName();

    /** 代理的记录器 */
    private Category loggerDelegate;

    /** 仓库 */
    private LogRepository repository;

    /**
     * 构造方法.
     * 
     * @param repository 仓库实例
     * @param delegate 代理的记录器
     */
    protected Logger(Category delegate, LogRepository repository) {
        this.repository = repository;
        this.loggerDelegate = delegate;
    }

    /**
     * Package-private: lets the repository swap the underlying category while callers keep holding
     * this Logger.
     */
    void setLoggerDelegate(Category delegator) {
        loggerDelegate = delegator;
    }

    /**
     * Package-private counterpart for moving this Logger to another repository.
     */
    void setLoggerRepository(LogRepository repository) {
        this.repository = repository;
    }

    protected LogRepository getLogRepository() {
        return this.repository;
    }

    /**
     * 获取记录器的名称.
     * 
     * @return 记录器名称
     */
    public String getName() {
        return loggerDelegate.getName();
    }

    /**
     * 获取附加参数
     * 
     * @return 附加参数，true 继承父记录器，false 不继承父记录器
     */
    public boolean getAdditivity() {
        return loggerDelegate.getAdditivity();
    }

    /**
     * 
     * 设置附加参数
     * 
     * @param additivity
     *            附加参数，true：继承父记录器，false：不继承父记录器
     */
    public void setAdditivity(boolean additivity) {
        loggerDelegate.setAdditivity(additivity);
    }

    /**
     * 获取记录级别.
     * 
     * @return 记录级别
     */
    public Level getLevel() {
        // Null when this logger has no level of its own; getEffectiveLevel resolves the inherited
        // one.
        return loggerDelegate.getLevel();
    }

    /**
     * 返回该记录器的有效级别,如果本记录器有级别，则返回；如果本记录器无级别，则返回第一个父记录器的级别；
     * 若父记录器无级别，则返回第一个祖先的级别.
     * 
     * @return 记录器的级别
     */
    public Level getEffectiveLevel() {
        return loggerDelegate.getEffectiveLevel();
    }

    /**
     * 设置记录器的级别.
     * 
     * @param level
     *            级别，null表示使用父级别；<br>
     *            DEBUG：<br>
     *            Level.DEBUG的使用范围为调试信息<br>
     *            为了保证对象成员变量处于正确的值状态，变量必须在方法开始处和方法之前显示其值。<br>
     *            在对象创建时，构造方法的参数值必须在记录对象状态范围之内。将调用栈的发现和错误清单记录在DEBUG级别中。<br>
     *            INFO：<br>
     *            Level.INFO主要是用于提供关于程序操作的信息.此级别主要用于提供高级日志。<br>
     *            此信息主要是帮助配置或监测系统或程序。<br>
     *            此级别信息可用于记录消息处理，确认管理员或主要用户执行操作意图，比如更改记录级别。<br>
     *            WARN:<br>
     *            Level.WARN主要用于标识极度异常的或潜在错误的处理过程。这些标识的错误并未造成执行停止，但是极易导致未来问题。<br>
     *            ERROR:<br>
     *            Level.ERROR主要用于标识事件处理错误，比如说用户请求处理出现异常<br>
     *            FATAL:<br>
     *            FATAL级别主要用于标识事件处理致命错误，这些错误的发生会导致程序执行停止
     */
    public void setLevel(Level level) {
        loggerDelegate.setLevel(level);
    }

    /**
     * 返回指定名称的输出源.
     * 
     * @param appenderName
     *            输出源名称
     * @return 输出源
     */
    public Appender getAppender(String appenderName) {
        return loggerDelegate.getAppender(appenderName);
    }

    /**
     * 返回记录器的所有输出源，由于继承关系，命名空间上边的记录器都将输出本记录器的信息.
     * 
     * @return 所有输出Appender
     */
    public Appender[] getAllAppenders() {
        // Only appenders attached to this logger itself; parent appenders are not included.
        // Collections.list copies the enumeration, so the array is a snapshot.
        return (Appender[]) Collections.list(
        	loggerDelegate.getAllAppenders()).toArray(new Appender[0]);
    }

    /**
     * 返回有效输出源.
     * 
     * @return 输出源列表
     */
    public Appender[] getAllEffectiveAppenders() {
        // Walks from this logger towards the root, child appenders first, and stops after the
        // first logger whose additivity is false, with that logger's own appenders included.
        // Example: child (additivity true), parent (false), root yields the child and parent
        // appenders but not the root's.
        List<Appender> appenders = new LinkedList<Appender>();
        for (Category c = loggerDelegate; c != null; c = c.getParent()) {
            // Each category is locked while its appenders are read, the same object log4j locks
            // when it appends.
            synchronized (c) {
                // Inserting at size() appends, keeping the child-to-root order.
                appenders.addAll(appenders.size(), Collections.list(c
                    .getAllAppenders()));
                if (!c.getAdditivity()) {
                    break;
                }
            }
        }
        return appenders.toArray(new Appender[0]);
    }

    /**
     * 将指定的输出源添加到记录器中.
     * 
     * @param newAppender
     *            输出源
     */
    public void addAppender(Appender newAppender) {
        loggerDelegate.addAppender(newAppender);
    }

    /**
     * 将指定的输出源添加到记录器中.
     * 
     * @param newAppenders
     *            输出源
     */
    public void addAppender(Appender[] newAppenders) {
        // A null array is ignored; each element is passed to the delegate as given.
        if (newAppenders != null) {
            for (Appender newAppender : newAppenders) {
                loggerDelegate.addAppender(newAppender);
            }
        }
    }

    /**
     * 删除指定的输出源.
     * 
     * @param appender
     *            输出源
     */
    public void removeAppender(Appender appender) {
        loggerDelegate.removeAppender(appender);
    }

    /**
     * 移除指定名称的输出源.
     * 
     * @param appenderName
     *            输出源名称
     */
    public void removeAppender(String appenderName) {
        loggerDelegate.removeAppender(appenderName);
    }

    public void removeAllAppenders() {
        loggerDelegate.removeAllAppenders();
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许跟踪(trace)输出，则为true，否则为false
     */
    public boolean isTraceEnabled() {
        return isLevelEnabled(XLevel.TRACE);
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许调试(debug)输出，则为true，否则为false
     */
    public boolean isDebugEnabled() {
        return isLevelEnabled(XLevel.DEBUG);
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许提示(info)输出，则为true，否则为false
     */
    public boolean isInfoEnabled() {
        return isLevelEnabled(XLevel.INFO);
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许警告(warn)输出，则为true，否则为false
     */
    public boolean isWarnEnabled() {
        return isLevelEnabled(XLevel.WARN);
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许错误(error)输出，则为true，否则为false
     */
    public boolean isErrorEnabled() {
        return isLevelEnabled(Level.ERROR);
    }

    /**
     * 无参数，这个方法用于快速失败，以防调用这些方法产生的额外开销毁坏性能，<br>
     * 例如在日志输出内容为对象的情况下，使用该函数判断是否需要执行该代码
     * 
     * @return 如果设置的记录级别允许致命错误(fatal)输出，则为true，否则为false
     */
    public boolean isFatalEnabled() {
        return isLevelEnabled(Level.FATAL);
    }

    /**
     * 跟踪(TRACE)输出，调试(DEBUG)级别更为详细的输出<br>
     * 给一个分隔消息,记录进入和结束方法器,<br>
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * @param message
     *            跟踪信息
     */
    public void trace(String message) {
        // All level overloads funnel into their three-argument form, which calls log with this
        // logger's FQCN; a missing params array or throwable is passed as null.
        trace(message, null, null);
    }

    /**
     * 调试(DEBUG)级别更为详细的输出,给一个分隔消息,记录进入和结束方法器,<br>
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * 
     * @param message
     *            跟踪消息
     * @param params
     *            跟踪的参数，非格式化记录下为null
     */
    public void trace(String message, Object[] params) {
        trace(message, params, null);
    }

    /**
     * 调试(DEBUG)级别更为详细的输出,给一个分隔消息,记录进入和结束方法器,<br>
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * 
     * @param t
     *            跟踪的异常
     */
    public void trace(Throwable t) {
        // A throwable-only call logs with an empty message.
        trace("", t);
    }

    /**
     * 调试(DEBUG)级别更为详细的输出，<br>
     * 给一个分隔消息,记录进入和结束方法器,<br>
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * 
     * @param message
     *            跟踪的消息
     * @param t
     *            跟踪的异常
     */
    public void trace(String message, Throwable t) {
        trace(message, null, t);
    }

    /**
     * 跟踪(TRACE)级别输出,<br>
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * 
     * @param message
     *            跟踪的消息
     * @param params
     *            跟踪的参数，非格式化记录下为null
     * @param t
     *            跟踪的异常
     */
    public void trace(String message, Object[] params, Throwable t) {
        log(XLevel.TRACE, FQCN, message, params, t);
    }

    /**
     * 调试(DEBUG)级别输出.
     * 在对象创建时，记录输入到输出以及对象合法性，<br>
     * 以此保证对象成员变量处于正确的值状态，<br>
     * 在对象创建时，确保构造函数参数在记录范围之内
     * 
     * @param message
     *            消息
     */
    public void debug(String message) {
        debug(message, null, null);
    }

    /**
     * 调试(DEBUG)级别输出，<br>
     * 记录方法参数以及方法和参数合法性，<br>
     * 记录方法退出(如果方法有返回，包括方法返回值),<br>
     * 保证当前上下文方法参数在合理范围之内,<br>
     * 保证当前函数方法处于正确的状态
     * 
     * @param message
     *            消息
     * @param params
     *            参数，非格式化记录下为null
     */
    public void debug(String message, Object[] params) {
        debug(message, params, null);
    }

    /**
     * 调试(DEBUG)级别输出，<br>
     * 记录方法参数以及方法和参数合法性，<br>
     * 记录方法退出(如果方法有返回，包括方法返回值),<br>
     * 保证当前上下文方法参数在合理范围之内,<br>
     * 保证当前函数方法处于正确的状态
     * 
     * @param t
     *            调试的异常
     */
    public void debug(Throwable t) {
        debug("", t);
    }

    /**
     * 调试(DEBUG)级别输出，<br>
     * 记录方法参数以及方法和参数合法性，<br>
     * 记录方法退出(如果方法有返回，包括方法返回值),<br>
     * 保证当前上下文方法参数在合理范围之内,<br>
     * 保证当前函数方法处于正确的状态
     * 
     * @param message
     *            调试的消息
     * @param t
     *            调试的异常
     */
    public void debug(String message, Throwable t) {
        debug(message, null, t);
    }

    /**
     * 调试(DEBUG)级别输出，<br>
     * 记录方法参数以及方法和参数合法性，<br>
     * 记录方法退出(如果方法有返回，包括方法返回值),<br>
     * 保证当前上下文方法参数在合理范围之内，<br>
     * 保证当前函数方法处于正确的状态
     * 
     * @param message
     *            调试的消息
     * @param params
     *            调试的参数，非格式化记录下为null
     * @param t
     *            调试的异常
     */
    public void debug(String message, Object[] params, Throwable t) {
        log(XLevel.DEBUG, FQCN, message, params, t);
    }

    /**
     * 消息提示(INFO)级别输出，<br>
     * 管理员或者主要用户尝试的操作信息<br>
     * 此信息可用于记录消息处理<br>
     * 如更改记录级别<br>
     * 消息提示，便于普通用户对事件的记录<br>
     * 对系统状态消息记录<br>
     * 系统启动和关闭状况动态记录消息，如连接状态消息(CONNECT)<br>
     * 对系统功能的提示<br>
     * 系统寄存器设置提示<br>
     * 建议SQL语句的优化，<br>
     * 前提是出现极低的相应时间的可疑SQL语句(例如200s)
     * 
     * @param message
     *            提示消息
     */
    public void info(String message) {
        info(message, null, null);
    }

    /**
     * 消息提示(INFO)级别输出，<br>
     * 管理员或者主要用户尝试的操作信息<br>
     * 此信息可用于记录消息处理<br>
     * 如更改记录级别<br>
     * 消息提示，便于普通用户对事件的记录<br>
     * 对系统状态消息记录<br>
     * 系统启动和关闭状况动态记录消息，如连接状态消息(CONNECT)<br>
     * 对系统功能的提示<br>
     * 系统寄存器设置提示<br>
     * 建议SQL语句的优化，<br>
     * 前提是出现极低的相应时间的可疑SQL语句(例如200s)
     * 
     * @param message
     *            提示消息
     * @param params
     *            参数，非格式化记录下为null
     */
    public void info(String message, Object[] params) {
        info(message, params, null);
    }

    /**
     * 消息提示(INFO)级别输出
     * 
     * @param t
     *            异常
     */
    public void info(Throwable t) {
        info("", t);
    }

    /**
     * 消息提示(INFO)级别输出
     * 
     * @param message
     *            提示的消息
     * @param t
     *            提示的异常
     */
    public void info(String message, Throwable t) {
        info(message, null, t);
    }

    /**
     * 消息提示(INFO)级别输出
     * 
     * @param message
     *            消息
     * @param params
     *            参数，非格式化记录下为null
     * @param t
     *            异常
     */
    public void info(String message, Object[] params, Throwable t) {
        log(XLevel.INFO, FQCN, message, params, t);
    }

    /**
     * 警告(WARN)级别输出，<br>
     * 主要指用户误操作后的提示信息，<br>
     * 不可恶意导致系统健壮性降低，<br>
     * 不可恶意导致系统异常，<br>
     * 未超出边界值情况下，<br>
     * 系统自动调整并可以继续运行，<br>
     * 避免了因为用户误操作导致系统停止运行的情况<br>
     * 将超出边界值的用户输入规则化，<br>
     * 使之对系统无害<br>
     * 系统非核心部件不能正常初始化的情况
     * 
     * @param message
     *            提示警告
     */
    public void warn(String message) {
        warn(message, null, null);
    }

    /**
     * 警告(WARN)级别输出,<br>
     * 主要指用户误操作后的提示信息，<br>
     * 不可恶意导致系统健壮性降低，<br>
     * 不可恶意导致系统异常，<br>
     * 未超出边界值情况下，<br>
     * 系统自动调整并可以继续运行，<br>
     * 避免了因为用户误操作导致系统停止运行的情况<br>
     * 将超出边界值的用户输入规则化，<br>
     * 使之对系统无害<br>
     * 系统非核心部件不能正常初始化的情况
     * 
     * @param message
     *            警告消息
     * @param params
     *            参数，非格式化记录下为null
     */
    public void warn(String message, Object[] params) {
        warn(message, params, null);
    }

    /**
     * 警告(WARN)级别输出
     * 
     * @param t
     *            警告的异常
     */
    public void warn(Throwable t) {
        warn("", t);
    }

    /**
     * 警告(WARN)级别输出
     * 
     * @param message
     *            警告的消息
     * @param t
     *            警告的异常
     */
    public void warn(String message, Throwable t) {
        warn(message, null, t);
    }

    /**
     * 警告(WARN)级别输出，<br>
     * 将超出边界值的用户输入进行规则化，可避免系统停止异常<br>
     * 系统非核心部件不能正常初始化的情况，可以记录警告日志
     * 
     * @param message
     *            警告的消息
     * @param t
     *            警告的异常
     * @param params
     *            警告的参数，非格式化记录下为null
     */
    public void warn(String message, Object[] params, Throwable t) {
        log(XLevel.WARN, FQCN, message, params, t);
    }

    /**
     * 错误(ERROR)级别输出，<br>
     * 事件处理异常，<br>
     * 系统内部错误，如系统属性丢失，系统不可断定为错误退出状态
     * 
     * @param message
     *            错误消息
     */
    public void error(String message) {
        error(message, null, null);
    }

    /**
     * 错误(ERROR)级别输出，<br>
     * 事件处理异常，<br>
     * 如用户请求错误，或者系统内部错误，如系统属性丢失<br>
     * 系统错误，可以输出错误信息并继续运行和处理用户请求<br>
     * 系统不可断定为错误退出状态,如配置文件出错等
     * 
     * @param message
     *            错误消息
     * @param params
     *            参数，非格式化记录为null
     */
    public void error(String message, Object[] params) {
        error(message, params, null);
    }

    /**
     * 错误(ERROR)级别输出，<br>
     * 事件处理异常
     * 
     * @param t
     *            错误异常
     */
    public void error(Throwable t) {
        error("", t);
    }

    /**
     * 错误(ERROR)级别输出，<br>
     * 事件处理异常
     * 
     * @param message
     *            错误信息
     * @param t
     *            错误异常
     */
    public void error(String message, Throwable t) {
        error(message, null, t);
    }

    /**
     * 错误(ERROR)级别输出，<br>
     * 事件处理异常，<br>
     * 系统错误，可以输出错误信息并继续运行和处理用户请求<br>
     * 系统不可断定为错误退出状态,如配置文件出错等
     * 
     * @param message
     *            错误消息
     * @param params
     *            参数，非格式化记录为null
     * @param t
     *            错误异常
     */
    public void error(String message, Object[] params, Throwable t) {
        log(XLevel.ERROR, FQCN, message, params, t);
    }

    /**
     * 致命(FATAL)级别输出，<br>
     * 影响业务的严重错误，以致达退出状态的<br>
     * 记录信息和相关异常<br>
     * 对于导致系统退出状态的，访问错误，原因分析
     * 
     * @param message
     *            致命的消息
     */
    public void fatal(String message) {
        fatal(message, null, null);
    }

    /**
     * 致命(FATAL)级别输出，<br>
     * 影响业务的严重错误，以致达退出状态<br>
     * 对于导致系统退出状态的，记录访问错误信息和异常信息<br>
     * 对一些引起系统不稳定的行为原因进行分析
     * 
     * @param message
     *            致命的消息
     * @param params
     *            参数，非格式化记录为null
     */
    public void fatal(String message, Object[] params) {
        fatal(message, params, null);
    }

    /**
     * 致命(FATAL)级别输出，<br>
     * 影响业务的严重错误，以致达退出状态
     * 
     * @param t
     *            致命的异常
     */
    public void fatal(Throwable t) {
        fatal("", t);
    }

    /**
     * 致命(FATAL)级别输出
     * 
     * @param message
     *            致命的消息
     * @param t
     *            致命的异常
     */
    public void fatal(String message, Throwable t) {
        fatal(message, null, t);
    }

    /**
     * 致命(FATAL)级别输出,<br>
     * 影响业务的严重错误，以致达退出状态<br>
     * 记录信息和相关异常<br>
     * 对于导致系统退出状态的，访问错误，原因分析
     * 
     * @param message
     *            致命的消息
     * @param params
     *            参数，非格式化记录为null
     * @param t
     *            致命的异常
     */
    public void fatal(String message, Object[] params, Throwable t) {
        log(XLevel.FATAL, FQCN, message, params, t);
    }

    /**
     * 验证某级别的日志信息是否开启.
     * 
     * @param level
     *            级别
     * @return 是否开启
     */
    public boolean isLevelEnabled(Level level) {
        // Never throws: a missing delegate or any error during the check counts as disabled, which
        // also makes log() skip the message.
        try {
            if (loggerDelegate == null) {
                return false;
            }
            // log4j applies the repository-wide threshold here as well as this logger's effective
            // level.
            return loggerDelegate.isEnabledFor(level);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 记录日志，以指定级别输出消息.
     * 
     * @param level
     *            日志级别
     * @param callerFQCN
     *            调用者的完整类名，用于定位调用位置
     * @param message
     *            日志详情
     * @param t
     *            异常
     */
    public void log(Level level, String callerFQCN, String message, Throwable t) {
        // Same as the full form with no format parameters.
        log(level, callerFQCN, message, null, t);
    }

    /**
     * 记录日志，以指定级别输出用参数格式化后的消息.<br>
     * 交由代理记录器输出失败时，改为输出到标准输出.
     * 
     * @param level
     *            日志级别
     * @param callerFQCN
     *            调用者的完整类名，用于定位调用位置
     * @param message
     *            日志详情
     * @param params
     *            格式化参数
     * @param t
     *            异常
     */
    public void log(Level level, String callerFQCN, String message, Object[] params,
        Throwable t) {
        try {
            // Checked before formatting, so disabled levels pay no formatting cost.
            if (isLevelEnabled(level) == false) {
                return;
            }

            // callerFQCN lets log4j find the caller frame; when called through the level methods
            // it is the FQCN field.
            loggerDelegate.log(callerFQCN, level, StringUtil.format(message,
                params), t);

        } catch (Throwable other) {
            // Fallback for any failure above, including one in formatting. Each step has its own
            // catch, so a failing println still lets the stack trace print, and nothing reaches
            // the caller. If formatting itself failed, this println fails the same way and only
            // the stack trace appears.
            try {
                System.out.println(StringUtil.format(message, params));
            } catch (Throwable ignore) {
            }
            try {
                if (t != null) t.printStackTrace();
            } catch (Throwable ignore) {
            }
        }

    }

    /**
     * Affects only the level methods; the public log overloads take the caller class from their
     * argument. When another class wraps this Logger, setting its name here keeps the wrapper's
     * frames out of location info.
     */
    public void setFQCN(String fqcn) {
        FQCN = fqcn;
    }
}
