/*
 * Carries one calendar event as plain mutable properties: its text fields, its start and end times
 * as Joda DateTime values, its visibility, and the ids of the endpoints that accepted it. Each
 * getter returns the stored reference as is, so callers share the same objects.
 */
package vc.bjn.catalyst.data.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;

import vc.bjn.catalyst.common.enums.MeetingVisibility;

/**
 * An event read from a room's calendar, with the ids of the endpoints whose rooms accepted it.
 */
public class CalendarEvent {
    private String id;
    private String title;
    private String location;
    private String organizer;
    private String description;
    private DateTime startTime;
    private DateTime endTime;
    private MeetingVisibility visibility;
    /**
     * Starts as an empty ArrayList, so a fresh event reports no accepted endpoints rather than
     * null. setAcceptedEndpoints stores the caller's collection itself, so later changes to that
     * collection show through here, and passing null makes the getter return null.
     */
    private Collection<String> acceptedEndpoints = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public MeetingVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(MeetingVisibility visibility) {
        this.visibility = visibility;
    }

    public Collection<String> getAcceptedEndpoints() {
        return acceptedEndpoints;
    }

    public void setAcceptedEndpoints(Collection<String> acceptedEndpoints) {
        this.acceptedEndpoints = acceptedEndpoints;
    }
}
