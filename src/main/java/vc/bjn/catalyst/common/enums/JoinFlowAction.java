package vc.bjn.catalyst.common.enums;

/**
 * What a participant's client does when it joins a meeting.
 */
public enum JoinFlowAction {
    JOIN,
    WAIT_FOR_MODERATOR,
    DENY
}
