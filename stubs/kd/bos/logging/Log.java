// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
