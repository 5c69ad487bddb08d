/*
 * Turns a meeting room's Exchange calendar into CalendarEvent objects through EWS SOAP calls made
 * with a pooled client. downloadEvents borrows one client, calls downloadCalendarItemsIds to
 * resolve the room's Calendar folder and list the item IDs inside the look-behind/look-ahead
 * window, then fetches each item with downloadCalendarItem and maps it with
 * convertCalendarItemToCalendarEvent. A room therefore costs one GetFolder, one FindItem and one
 * GetItem request per listed item. Every request carries the version header from getServerVersion,
 * and the borrowed client goes back to the pool in a finally block.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarViewType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeVersionType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.pool2.ObjectPool;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.remote.calendar.AbstractCalendarDownloadService;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

/**
 * Downloads the calendar items of meeting rooms from Exchange.
 *
 * The exchange user that Listener Service uses to communicate with Exchange (specified through
 * the username and password in the Listener Service's configuration file) must have Reviewer
 * permissions on the room's Calendar folder; check with:
 * Get-MailboxFolderPermission -Identity &lt;room address&gt;:\Calendar
 */
@Service
@Qualifier("exchange")
@Profile("default")
public class ExchangeCalendarDownloadService extends AbstractCalendarDownloadService implements CalendarDownloadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarDownloadService.class);

    /** A pool of exchange connections; there is none without the calendar.exchange settings */
    @Autowired(required = false)
    private ObjectPool<ExchangeServices> exchangeClientPool = null;

    @Override
    public List<CalendarEvent> downloadEvents(final Endpoint endpoint, final Enterprise enterprise)
            throws SchedulingException.CalendarServerException {

        // Missing configuration is raised as a plain RuntimeException before the try, so it is not
        // wrapped in CalendarServerException like the failures below.
        if (exchangeClientPool == null) {
            LOGGER.error("Exchange integration has not been set up for this Listener Service instance.");
            LOGGER.error("Ensure the configuration options calendar.exchange.soapUri, "
                    + "calendar.exchange.username, and calendar.exchange.password are set in the configuration file.");
            throw new RuntimeException("Exchange client not initialized.");
        }

        final List<CalendarEvent> calendarEvents = new ArrayList<>();

        ExchangeServices exchangeClient = null;
        try {
            // This one client serves every request for the endpoint; if borrowObject itself fails,
            // exchangeClient stays null and the finally block returns nothing to the pool.
            exchangeClient = exchangeClientPool.borrowObject();
            // Get all the calendar items (meetings) for the specified room (endpoint)
            LOGGER.debug("Downloading list of calendar items for {}...", endpoint.getName());

            // The endpoint's calendar ID is used as the room mailbox's email address in the folder
            // lookup.
            final List<String> calendarItemIds = downloadCalendarItemsIds(exchangeClient, endpoint.getCalendarId());

            if (calendarItemIds != null) {
                LOGGER.debug("Found {} calendar items for {}", calendarItemIds.size(), endpoint.getName());

                for (final String calendarItemId : calendarItemIds) {
                    // Errors here are per item: a RemoteException skips only this item, while any
                    // other exception, for example from conversion, reaches the outer handler and
                    // fails the whole endpoint.
                    try {
                        // Download all the details of each calendar item
                        LOGGER.debug("Downloading calendar item for endpoint {} with item id {}...", endpoint.getName(), calendarItemId);
                        final CalendarItemType calendarItem = downloadCalendarItem(exchangeClient, calendarItemId);
                        if (calendarItem == null) {
                            LOGGER.warn("Calendar item for ID {} could not be downloaded (returned null); skipping it.", calendarItemId);
                            continue;
                        }
                        // Items flagged as cancelled are dropped and yield no event.
                        if (calendarItem.getIsCancelled()) {
                            LOGGER.debug("Calendar item for ID {} is cancelled, skipping...", calendarItemId);
                            continue;
                        }
                        // Make an event out of it
                        final CalendarEvent calendarEvent = convertCalendarItemToCalendarEvent(calendarItem);
                        // The current endpoint is one of the participants
                        calendarEvent.getAcceptedEndpoints().add(endpoint.getId());
                        calendarEvents.add(calendarEvent);
                    } catch (final RemoteException e) {
                        LOGGER.warn("Failed to query Exchange for calendarItem " + calendarItemId, e);
                    }
                }
            } else {
                LOGGER.debug("Found {} calendar items for {}", 0, endpoint.getName());
            }

        } catch (final RemoteException e) {
            LOGGER.warn("Failed to query Exchange for calendar for " + endpoint.getName(), e);
            throw new SchedulingException.CalendarServerException(e, endpoint);
        } catch (final Exception e) {
            LOGGER.error("Internal error in Exchange polling for endpoint " + endpoint.getName(), e);
            throw new SchedulingException.CalendarServerException(e, endpoint);
        } finally {
            if (exchangeClient != null) {
                try {
                    // A failure to return the client is only logged, so it cannot replace the
                    // result or an exception already in flight.
                    exchangeClientPool.returnObject(exchangeClient);
                } catch (final Exception e) {
                    LOGGER.error("Error returning Exchange client to the pool", e);
                }
            }
        }

        return calendarEvents;
    }

    /**
     * Works in two steps because FindItem needs a folder ID: GetFolder addresses the distinguished
     * Calendar folder of the given mailbox and returns only its ID, then FindItem lists the items
     * in that folder. Only a RemoteException escapes; every error reported inside a response is
     * logged and turned into an empty list, so callers see no events rather than a failure.
     */
    private List<String> downloadCalendarItemsIds(final ExchangeServices exchangeClient, final String roomResourceEmailAddress)
            throws RemoteException {
        // Get the Calendar folder ID for this meeting room
        final GetFolderDocument getFolderRequest = GetFolderDocument.Factory.newInstance();
        final GetFolderType getFolder = getFolderRequest.addNewGetFolder();
        getFolder.addNewFolderShape().setBaseShape(DefaultShapeNamesType.ID_ONLY);

        final DistinguishedFolderIdType distinguishedFolder = getFolder.addNewFolderIds().addNewDistinguishedFolderId();
        distinguishedFolder.setId(DistinguishedFolderIdNameType.CALENDAR);
        distinguishedFolder.addNewMailbox().setEmailAddress(roomResourceEmailAddress);

        final GetFolderResponseDocument getFolderResponse = exchangeClient.getFolder(getFolderRequest, null, null, getServerVersion(), null, null);

        // Only the first response message is read, matching the single folder ID in the request.
        final FolderInfoResponseMessageType getFolderResponseMessage =
                getFolderResponse.getGetFolderResponse().getResponseMessages().getGetFolderResponseMessageArray(0);

        if (!ResponseClassType.SUCCESS.equals(getFolderResponseMessage.getResponseClass())) {
            LOGGER.error("Failed to get Calendar folder of resource {} ({}: {})",
                    roomResourceEmailAddress,
                    getFolderResponseMessage.getResponseCode().toString(),
                    getFolderResponseMessage.getMessageText());
            return Collections.emptyList();
        }
        // Only the first calendar folder of a successful response is used.
        final String calendarFolderId = getFolderResponseMessage.getFolders().getCalendarFolderArray(0).getFolderId().getId();

        // Query it
        final FindItemDocument findItemRequest = FindItemDocument.Factory.newInstance();
        final FindItemType findItem = findItemRequest.addNewFindItem();
        // A shallow traversal with an ID-only shape keeps the listing small; full properties are
        // fetched per item by downloadCalendarItem.
        findItem.setTraversal(ItemQueryTraversalType.SHALLOW);
        final ItemResponseShapeType shape = findItem.addNewItemShape();
        shape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
        final NonEmptyArrayOfBaseFolderIdsType parentFolderIds = findItem.addNewParentFolderIds();
        parentFolderIds.addNewFolderId().setId(calendarFolderId);

        // Query using CalendarViewType, which constrains the results to the look-behind/look-ahead window
        final CalendarViewType calendarView = findItem.addNewCalendarView();
        // maxEntriesReturned sets the maximum number of calendar events returned;
        // this is set to a high number, as there may be several meetings in the future.
        calendarView.setMaxEntriesReturned(10000);
        // The window runs from LOOK_BEHIND before now to LOOK_AHEAD after now, each bound taken
        // from its own new DateTime and converted to a Calendar for the XML binding.
        calendarView.setStartDate(new DateTime().minus(LOOK_BEHIND).toCalendar(Locale.getDefault()));
        calendarView.setEndDate(new DateTime().plus(LOOK_AHEAD).toCalendar(Locale.getDefault()));

        final FindItemResponseDocument findItemResponse = exchangeClient.findItem(findItemRequest, null, null, getServerVersion(), null, null, null);

        final ArrayOfResponseMessagesType responseMessages = findItemResponse.getFindItemResponse().getResponseMessages();
        // The checks below run in order (no message, a null message, an ERROR response class, no
        // root folder, no items), and each returns an empty list with its own log line.
        if (responseMessages.sizeOfFindItemResponseMessageArray() < 1) {
            LOGGER.error("Got back an empty FindItemResponseMessageArray for resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }

        final FindItemResponseMessageType findItemResponseMessageArrayItem = responseMessages.getFindItemResponseMessageArray(0);
        if (findItemResponseMessageArrayItem == null) {
            LOGGER.error("Couldn't get findItemResponseMessageArray; "
                    + "check that the exchange user has permission to access resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        if (ResponseClassType.ERROR.equals(findItemResponseMessageArrayItem.getResponseClass())) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Error details from Exchange: ")
                .append(findItemResponseMessageArrayItem.getMessageText())
                .append(" (")
                .append(findItemResponseMessageArrayItem.getResponseCode())
                .append(")");

            // The log text points a non-existent-mailbox error at the calendar ID and an
            // item-not-found error at folder permissions; any other error code gets a generic
            // message.
            if (ResponseCodeType.ERROR_NON_EXISTENT_MAILBOX.equals(findItemResponseMessageArrayItem.getResponseCode())) {
                LOGGER.error("No mailbox with a Primary SMTP Address of {}; "
                        + "make sure the Calendar ID is correct and is a Primary SMTP address and "
                        + "not an alias (Get-Mailbox {} | select PrimarySmtpAddress); returning empty list. {}",
                        roomResourceEmailAddress, roomResourceEmailAddress, sb.toString());
            } else if (ResponseCodeType.ERROR_ITEM_NOT_FOUND.equals(findItemResponseMessageArrayItem.getResponseCode())) {
                // Reads the configured user name from the stub's authentication property to name
                // it in the log; the casts require an ExchangeServicesStub holding an
                // HttpTransportProperties.Authenticator, otherwise a ClassCastException propagates
                // and downloadEvents reports a CalendarServerException.
                final Object object = ((ExchangeServicesStub) exchangeClient)._getServiceClient()
                        .getOptions().getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_");
                final String exchangeUsername = ((HttpTransportProperties.Authenticator) object).getUsername();
                LOGGER.error("Permission denied from calendar of {}; "
                        + "make sure Exchange user {} has Reviewer permissions (Get-MailboxFolderPermission -Identity {}:\\Calendar); "
                        + "returning empty list. {}",
                        roomResourceEmailAddress, exchangeUsername, roomResourceEmailAddress, sb.toString());
            } else {
                LOGGER.error("Error while getting calendar items for {}; returning empty list. " + sb, roomResourceEmailAddress);
            }
            return Collections.emptyList();
        }
        final FindItemParentType rootFolder = findItemResponseMessageArrayItem.getRootFolder();
        if (rootFolder == null) {
            LOGGER.warn("Couldn't get rootFolder; "
                    + "check that the Exchange user has permission to access resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        final ArrayOfRealItemsType items = rootFolder.getItems();
        if (items == null) {
            LOGGER.warn("Couldn't get root folder items; "
                    + "check that the exchange user has permission to access resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        final CalendarItemType[] calendarItemArray = items.getCalendarItemArray();

        // Only the item IDs are kept, in response order; three calendar items give a list of three
        // ID strings.
        final List<String> calendarItemIds = new ArrayList<>(calendarItemArray.length);
        for (final CalendarItemType calendarItemType : calendarItemArray) {
            calendarItemIds.add(calendarItemType.getItemId().getId());
        }

        return calendarItemIds;
    }

    /**
     * Requests one item with ALL_PROPERTIES so the conversion has subject, body, organizer, times
     * and sensitivity. Returns null when the response has no message or no calendar item, which
     * downloadEvents logs and skips; a RemoteException passes to the caller.
     */
    private CalendarItemType downloadCalendarItem(final ExchangeServices exchangeClient, final String calendarItemId) throws RemoteException {
        final GetItemDocument requestParams = GetItemDocument.Factory.newInstance();
        final GetItemType getItem = requestParams.addNewGetItem();
        final ItemResponseShapeType shape = getItem.addNewItemShape();
        shape.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
        getItem.addNewItemIds().addNewItemId().setId(calendarItemId);

        final GetItemResponseDocument getItemResponse = exchangeClient.getItem(requestParams, null, null, getServerVersion(), null, null, null);
        final ArrayOfResponseMessagesType responseMessages = getItemResponse.getGetItemResponse().getResponseMessages();
        if (responseMessages.sizeOfGetItemResponseMessageArray() < 1) {
            LOGGER.warn("Got back an empty array for ItemResponseMessageArray for calendarItemId {}", calendarItemId);
            return null;
        }
        // An error message (the item was deleted or cannot be read) has no items element.
        if (responseMessages.getGetItemResponseMessageArray(0).getItems() == null
                || responseMessages.getGetItemResponseMessageArray(0).getItems().sizeOfCalendarItemArray() < 1) {
            LOGGER.warn("Got back an empty array for CalendarItemArray for calendarItemId {}", calendarItemId);
            return null;
        }

        return responseMessages.getGetItemResponseMessageArray(0).getItems().getCalendarItemArray(0);
    }

    private CalendarEvent convertCalendarItemToCalendarEvent(final CalendarItemType calendarItem) {
        final CalendarEvent calendarEvent = new CalendarEvent();

        // Subject, location and organizer go in as given; the body text passes through
        // truncateDescription.
        calendarEvent.setId(calendarItem.getItemId().getId());
        calendarEvent.setTitle(calendarItem.getSubject());
        calendarEvent.setLocation(calendarItem.getLocation());
        calendarEvent.setOrganizer(calendarItem.getOrganizer().getMailbox().getName());
        calendarEvent.setDescription(truncateDescription(calendarItem.getBody().getStringValue()));
        // The instant comes from the item's Start or End value; DateTimeZone.forID applies the
        // item's zone ID (a null ID gives the default zone, an unknown one throws
        // IllegalArgumentException), and withChronology(null) then re-expresses the same instant
        // in ISO chronology in the JVM's default zone.
        calendarEvent.setStartTime(new DateTime(calendarItem.getStart(), DateTimeZone.forID(calendarItem.getStartTimeZoneId())).withChronology(null));
        calendarEvent.setEndTime(new DateTime(calendarItem.getEnd(), DateTimeZone.forID(calendarItem.getEndTimeZoneId())).withChronology(null));

        // Confidential and private items keep their times and location but lose title, description
        // and organizer and are marked PRIVATE; every other sensitivity is VISIBLE.
        if ((calendarItem.getSensitivity() == SensitivityChoicesType.CONFIDENTIAL)
                || (calendarItem.getSensitivity() == SensitivityChoicesType.PRIVATE)) {
            calendarEvent.setVisibility(MeetingVisibility.PRIVATE);
            calendarEvent.setTitle(null);
            calendarEvent.setDescription(null);
            calendarEvent.setOrganizer(null);
        } else {
            calendarEvent.setVisibility(MeetingVisibility.VISIBLE);
        }

        return calendarEvent;
    }

    /**
     * A new header document is built on each call and always requests the Exchange 2010 schema
     * version.
     */
    private static RequestServerVersionDocument getServerVersion() {
        final RequestServerVersionDocument serverVersion = RequestServerVersionDocument.Factory.newInstance();
        serverVersion.addNewRequestServerVersion().setVersion(ExchangeVersionType.EXCHANGE_2010);
        return serverVersion;
    }

}
