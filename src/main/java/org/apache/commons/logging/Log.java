package org.apache.commons.logging;

public interface Log {
    // ----------------------------------------------------- Logging Properties

    /**
     * @return true if debug-level logging is enabled
     */
    public boolean isDebugEnabled();

    /**
     * @return true if error-level logging is enabled
     */
    public boolean isErrorEnabled();

    /**
     * @return true if info-level logging is enabled
     */
    public boolean isInfoEnabled();

    /**
     * @return true if warning-level logging is enabled
     */
    public boolean isWarnEnabled();

    // -------------------------------------------------------- Logging Methods

    public void debug(Object message);

    /**
     * Only debug and warn accept a Throwable here. error and info take a message alone.
     */
    public void debug(Object message, Throwable t);

    public void error(Object message);

    public void info(Object message);

    public void warn(Object message);

    public void warn(Object message, Throwable t);

}
