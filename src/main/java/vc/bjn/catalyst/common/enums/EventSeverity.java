/*
 * Severity levels of an event, from informational through warning to error.
 */
package vc.bjn.catalyst.common.enums;

public enum EventSeverity {
    INFO,
    WARNING,
    ERROR
}
