package vc.bjn.catalyst.remote.calendar;

import org.joda.time.Period;

/**
 * What calendar downloads share: the window of events read around now, and the longest
 * description passed on.
 */
public abstract class AbstractCalendarDownloadService implements CalendarDownloadService {

    /**
     * Events that started up to a day ago are still read.
     */
    protected static final Period LOOK_BEHIND = Period.days(1);

    /**
     * Events up to two weeks ahead are read.
     */
    protected static final Period LOOK_AHEAD = Period.weeks(2);

    /**
     * Counted in Java chars.
     */
    protected static final int MAX_DESCRIPTION_LENGTH = 1024;

    /**
     * The description cut to MAX_DESCRIPTION_LENGTH characters, ending in "..." when cut; null
     * stays null.
     */
    protected String truncateDescription(String description) {
        if (description == null || description.length() <= MAX_DESCRIPTION_LENGTH) {
            return description;
        }
        // For example, a 2000-character description gives its first 1021 characters plus "...",
        // 1024 in all.
        return description.substring(0, MAX_DESCRIPTION_LENGTH - 3) + "...";
    }
}
