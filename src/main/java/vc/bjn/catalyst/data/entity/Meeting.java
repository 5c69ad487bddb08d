/*
 * Holds one meeting as plain mutable properties: the dial-in meeting id and passcode, the instance
 * id, the cluster, and the calendar details (title, organizer, start and end times, visibility).
 * Nothing is validated or derived; each accessor reads or writes its own field directly.
 */
package vc.bjn.catalyst.data.entity;

import org.joda.time.DateTime;

import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.MeetingVisibility;

/**
 * A scheduled meeting: the id and passcode that dial into it, and its calendar entry.
 * The instance id is hexadecimal and names one occurrence of the meeting.
 */
public class Meeting {
    /**
     * id and meetingId are separate fields, and neither accessor consults the other, so setting
     * one leaves the other unchanged.
     */
    private String id;
    private String meetingId;
    private String passcode;
    /**
     * Kept as a String, so the hexadecimal form is stored exactly as sent rather than parsed into
     * a number.
     */
    private String instanceId;
    private Cluster cluster;
    private String title;
    private String organizer;
    /**
     * Joda DateTime values; nothing here checks that the start comes before the end, or that
     * either is set.
     */
    private DateTime startTime;
    private DateTime endTime;
    private MeetingVisibility meetingVisibility;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public MeetingVisibility getMeetingVisibility() {
        return meetingVisibility;
    }

    public void setMeetingVisibility(MeetingVisibility meetingVisibility) {
        this.meetingVisibility = meetingVisibility;
    }
}
