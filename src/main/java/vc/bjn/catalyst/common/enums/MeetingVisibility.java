/*
 * Visibility of a meeting, one of two values: visible or private.
 */
package vc.bjn.catalyst.common.enums;

public enum MeetingVisibility {
    VISIBLE,
    PRIVATE
}
