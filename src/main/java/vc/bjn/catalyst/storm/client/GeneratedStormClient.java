/*
 * Defines a client for a remote API as one top-level interface that hands out nine resource
 * interfaces, plus a getter and setter for the base URI. A caller picks a resource through its
 * accessor and then calls that resource's methods. Every resource method declares
 * GeneratedStormClientException as a checked exception. Six of the resources share delete, get,
 * insert, list, patch and update methods keyed by a String id, and some add further calls.
 * StormClient extends this interface, and StormClientBuilder sets the base URI through setBaseUri
 * before handing a client back.
 */
package vc.bjn.catalyst.storm.client;

import java.util.List;
import java.util.Map;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.enums.BrandingImageType;
import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.EventSeverity;
import vc.bjn.catalyst.common.enums.JoinFlowAction;
import vc.bjn.catalyst.common.enums.MeetingType;
import vc.bjn.catalyst.data.entity.AccessToken;
import vc.bjn.catalyst.data.entity.BrandingImage;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.EndpointStatus;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.data.entity.EnterpriseLogEntry;
import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.data.entity.ListenerServiceEncryptionStatus;
import vc.bjn.catalyst.data.entity.ListenerServiceStatus;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;

/**
 * StormClient code generated from the Catalyst Storm API
 * GENERATED CODE - DO NOT HAND CODE MODIFICATIONS
 */
public interface GeneratedStormClient {
    /**
     * Entry point for the access-token operations; it and the other eight accessors take no
     * arguments and return the resource to call methods on.
     */
    AuthResource auth();

    BrandingImageResource brandingimages();

    DialStyleResource dialstyles();

    EndpointResource endpoints();

    EnterpriseLogEntryResource enterpriselogs();

    EnterpriseResource enterprises();

    ListenerServiceResource listenerservices();

    MeetingResource meetings();

    SystemResource system();

    /**
     * StormClientBuilder only changes this value when an API root was given, so otherwise it is
     * whatever the implementation starts with.
     */
    String getBaseUri();

    /**
     * StormClientBuilder.build calls this right after creating the client and before it sets any
     * credentials.
     */
    void setBaseUri(String baseUri);

    /**
     * Groups five queries that take no arguments: four health checks that return string maps and
     * one version lookup.
     */
    interface SystemResource {

        /**
         * The four health methods all return Map<String, String>, and this interface fixes none of
         * the keys.
         */
        Map<String, String> getAmqpHealth() throws GeneratedStormClientException;

        Map<String, String> getHealth() throws GeneratedStormClientException;

        Map<String, String> getListenerHealth() throws GeneratedStormClientException;

        Map<String, String> getTaskHealth() throws GeneratedStormClientException;

        /**
         * Unlike the health methods, this returns a typed BuildVersion rather than a map.
         */
        BuildVersion getVersion() throws GeneratedStormClientException;

    }

    /**
     * Besides the id-keyed operations, meetings offer joinflow, which takes a meeting id, a
     * passcode and a Cluster rather than an id alone.
     */
    interface MeetingResource {

        void delete(String id) throws GeneratedStormClientException;

        Meeting get(String id) throws GeneratedStormClientException;

        Meeting insert(Meeting meeting) throws GeneratedStormClientException;

        /**
         * Asks the server which join-flow action applies to the given meeting id, passcode and
         * cluster.
         */
        JoinFlowAction joinflow(String meetingId, String passcode, Cluster cluster) throws GeneratedStormClientException;

        /**
         * Takes an endpoint id, so meetings are listed per endpoint; the enterprise log list is
         * the only other list method that takes arguments.
         */
        List<Meeting> list(String endpointId) throws GeneratedStormClientException;

        /**
         * Takes a Map<String, Object> where update takes a whole Meeting; both take the id
         * separately and return a Meeting.
         */
        Meeting patch(String id, Map<String, Object> meeting) throws GeneratedStormClientException;

        Meeting update(String id, Meeting meeting) throws GeneratedStormClientException;

    }

    /**
     * Listener services add a config lookup and status queries, both per id and over the whole
     * set, to the id-keyed operations.
     */
    interface ListenerServiceResource {

        /**
         * Returns a MessagingNetConfig for the given id rather than a ListenerService.
         */
        MessagingNetConfig config(String id) throws GeneratedStormClientException;

        void delete(String id) throws GeneratedStormClientException;

        ListenerService get(String id) throws GeneratedStormClientException;

        ListenerServiceStatus getStatus(String id) throws GeneratedStormClientException;

        ListenerService insert(ListenerService listenerservice) throws GeneratedStormClientException;

        List<ListenerService> list() throws GeneratedStormClientException;

        /**
         * Only listener services expose encryption statuses, and only as a list with no id filter.
         */
        List<ListenerServiceEncryptionStatus> listEncryptionStatuses() throws GeneratedStormClientException;

        List<ListenerServiceStatus> listStatuses() throws GeneratedStormClientException;

        ListenerService patch(String id, Map<String, Object> listenerservice) throws GeneratedStormClientException;

        ListenerService update(String id, ListenerService listenerservice) throws GeneratedStormClientException;

    }

    /**
     * Enterprises have the six id-keyed operations and nothing more.
     */
    interface EnterpriseResource {

        void delete(String id) throws GeneratedStormClientException;

        Enterprise get(String id) throws GeneratedStormClientException;

        Enterprise insert(Enterprise enterprise) throws GeneratedStormClientException;

        List<Enterprise> list() throws GeneratedStormClientException;

        Enterprise patch(String id, Map<String, Object> enterprise) throws GeneratedStormClientException;

        Enterprise update(String id, Enterprise enterprise) throws GeneratedStormClientException;

    }

    /**
     * The only resource with a single method and none of the id-keyed operations.
     */
    interface EnterpriseLogEntryResource {

        /**
         * Both bounds are primitive longs, so neither can be null; the severities are passed as a
         * list of EventSeverity values.
         */
        List<EnterpriseLogEntry> list(long from, long to, List<vc.bjn.catalyst.common.enums.EventSeverity> eventseverity) throws GeneratedStormClientException;

    }

    /**
     * Endpoints have the most operations: the id-keyed set, status queries, a String-based bulk
     * import and listing, and several void commands on one endpoint.
     */
    interface EndpointResource {

        /**
         * Takes one String argument and returns a list of Endpoint objects.
         */
        List<Endpoint> bulkPut(String csvfile) throws GeneratedStormClientException;

        void delete(String id) throws GeneratedStormClientException;

        Endpoint get(String id) throws GeneratedStormClientException;

        EndpointStatus getStatus(String id) throws GeneratedStormClientException;

        /**
         * This method, muteMicrophone, unmuteMicrophone and ping take only an endpoint id and
         * return nothing, so success shows only as the absence of a GeneratedStormClientException.
         */
        void hangup(String id) throws GeneratedStormClientException;

        Endpoint insert(Endpoint endpoint) throws GeneratedStormClientException;

        /**
         * Has the endpoint join the meeting given by its id, passcode, cluster and meeting type.
         */
        void join(String endpointId, String meetingId, String passcode, Cluster cluster, MeetingType meetingType) throws GeneratedStormClientException;

        List<Endpoint> list() throws GeneratedStormClientException;

        /**
         * Returns a single String, unlike list, which returns Endpoint objects.
         */
        String listCsv() throws GeneratedStormClientException;

        List<EndpointStatus> listStatuses() throws GeneratedStormClientException;

        void muteMicrophone(String id) throws GeneratedStormClientException;

        Endpoint patch(String id, Map<String, Object> endpoint) throws GeneratedStormClientException;

        void ping(String id) throws GeneratedStormClientException;

        void unmuteMicrophone(String id) throws GeneratedStormClientException;

        Endpoint update(String id, Endpoint endpoint) throws GeneratedStormClientException;

    }

    /**
     * Dial styles have the six id-keyed operations and nothing more.
     */
    interface DialStyleResource {

        void delete(String id) throws GeneratedStormClientException;

        DialStyle get(String id) throws GeneratedStormClientException;

        DialStyle insert(DialStyle dialstyle) throws GeneratedStormClientException;

        List<DialStyle> list() throws GeneratedStormClientException;

        DialStyle patch(String id, Map<String, Object> dialstyle) throws GeneratedStormClientException;

        DialStyle update(String id, DialStyle dialstyle) throws GeneratedStormClientException;

    }

    /**
     * Branding images add a lookup by BrandingImageType and an upload that also takes a content
     * type.
     */
    interface BrandingImageResource {

        void delete(String id) throws GeneratedStormClientException;

        BrandingImage get(String id) throws GeneratedStormClientException;

        /**
         * Selects by BrandingImageType instead of a String id and returns a single BrandingImage.
         */
        BrandingImage getByType(BrandingImageType type) throws GeneratedStormClientException;

        BrandingImage insert(BrandingImage brandingimage) throws GeneratedStormClientException;

        List<BrandingImage> list() throws GeneratedStormClientException;

        BrandingImage patch(String id, Map<String, Object> brandingimage) throws GeneratedStormClientException;

        BrandingImage update(String id, BrandingImage brandingimage) throws GeneratedStormClientException;

        /**
         * Uploads the image of the given type, sent as the given content type.
         */
        BrandingImage uploadImage(String contentType, BrandingImageType type, BrandingImage brandingimage) throws GeneratedStormClientException;

    }

    /**
     * Token operations; only createAccessToken takes more than an id.
     */
    interface AuthResource {

        /**
         * Creates an access token for the named client, with the given roles and duration, from a
         * Seam access token.
         */
        AccessToken createAccessToken(String seamAccessToken, String roles, long duration, String clientName) throws GeneratedStormClientException;

        /**
         * Takes the token id; deleteAllAccessTokens below takes no arguments at all.
         */
        void deleteAccessToken(String id) throws GeneratedStormClientException;

        void deleteAllAccessTokens() throws GeneratedStormClientException;

        AccessToken getAccessToken(String id) throws GeneratedStormClientException;

        /**
         * Takes no filter argument and returns the tokens as a list; getAccessToken fetches one by
         * id.
         */
        List<AccessToken> listAccessTokens() throws GeneratedStormClientException;

    }

}
