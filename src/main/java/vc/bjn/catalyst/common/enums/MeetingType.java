package vc.bjn.catalyst.common.enums;

/**
 * The call rate type of a meeting.
 */
public enum MeetingType {
    STANDARD,
    HIGH_DEFINITION
}
