/*
 * Contract for a watch that is started for a given number of seconds and ended on demand.
 */
package sme.oelmann.oelmannservice.helpers;

public interface Monitor {
    void startMonitoring(int seconds);
    void endMonitoring();
}
