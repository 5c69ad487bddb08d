/*
 * Sends REST calls to a remote service through the JAX-RS 2 client API and decodes the replies
 * into entity objects, lists, maps or plain text. The outer object holds one Client and a base
 * URI. Each accessor hands back a fresh inner resource object, and because those inner classes are
 * non-static, every request they make starts from the outer target(), which reads the base URI at
 * that moment. Each call appends fixed path segments, fills URI templates with resolveTemplate,
 * sets the verb and any body, and lets the invoker decode the reply into the declared type. A
 * ProcessingException is wrapped in a GeneratedStormClientException, and a WebApplicationException
 * is converted by fromWebApplicationException, so both failure kinds reach callers as the same
 * checked type.
 */
package vc.bjn.catalyst.storm.client;

import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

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
 * Auto-generated implementation
 * of the client for the storm web service
 */
public class GeneratedStormClientJaxRs2Impl implements GeneratedStormClient {
    // members and constructor
    protected Client httpClient;
    /**
     * Default root that every request path is appended to until setBaseUri replaces it; the
     * resource objects read it again on each request through target() instead of keeping their own
     * value.
     */
    protected String baseUri = "https://relay.service.example/api/";

    /**
     * Delegates to the other constructor with a Client built by ClientBuilder.newClient() from the
     * JAX-RS implementation found at runtime; no extra providers, filters or timeouts are
     * registered here.
     */
    public GeneratedStormClientJaxRs2Impl() {
        this(ClientBuilder.newClient());
    }

    /**
     * Stores the given client as the one transport for all resource objects, so providers, filters
     * and timeouts configured on it apply to every call. Nothing is checked here: a null client is
     * kept, and the first request then fails with a NullPointerException inside target().
     */
    public GeneratedStormClientJaxRs2Impl (Client httpClient) {
        this.httpClient = httpClient;
    }

    /**
     *
     * @return the service base URI
     */
    @Override    
    public String getBaseUri () {
        // Returns the current root, which can differ from what earlier requests used if setBaseUri
        // was called in between.
        return baseUri;
    }

    /**
     * Set base URI of the service
     * @param baseUri service base URI
     */
    @Override
    public void setBaseUri (String baseUri) {
        // Takes effect for the next request from any resource object, including ones obtained
        // before this call, because each request reads the field afresh in target(). No format
        // check is done; the value is only parsed when the Client builds a WebTarget from it.
        this.baseUri = baseUri;
    }
    
    /**
     * All service resource implementations should use this to
     * create endpoint targets    
     * @return endpoint WebTarget used for all requests
     */
    protected WebTarget target() {
        // Builds a new WebTarget from the shared client and the current root on each call.
        // WebTarget instances are immutable, so each path(), queryParam() and resolveTemplate() in
        // the callers yields a new target, and no call can leak segments or parameters into
        // another.
        return this.httpClient.target(this.baseUri);
    }

    /**
     * A fresh resource object per call costs little: the inner classes keep no fields and only
     * reach the outer client and base URI, so holding one or asking for a new one each time gives
     * the same requests.
     */
    @Override
    public AuthResource auth()  {
        return new AuthResourceImpl();
    }

    /**
     * Every call on the returned object starts from the brandingimages segment; lookups go either
     * by id or by the type/{type} sub-path.
     */
    @Override
    public BrandingImageResource brandingimages()  {
        return new BrandingImageResourceImpl();
    }

    /**
     * Calls on the returned object work under the dialstyles segment with the plain set of list,
     * get, insert, full update, patch and delete.
     */
    @Override
    public DialStyleResource dialstyles()  {
        return new DialStyleResourceImpl();
    }

    /**
     * Calls on the returned object work under endpoints and add CSV import and export, status
     * reads and bodiless action posts such as join, hangup, ping and microphone mute next to the
     * create, read, update and delete calls.
     */
    @Override
    public EndpointResource endpoints()  {
        return new EndpointResourceImpl();
    }

    /**
     * The returned object offers one query over enterpriselogs, filtered by a time window and by
     * severities.
     */
    @Override
    public EnterpriseLogEntryResource enterpriselogs()  {
        return new EnterpriseLogEntryResourceImpl();
    }

    /**
     * Calls on the returned object work under enterprises with the same list, get, insert, update,
     * patch and delete set as dial styles.
     */
    @Override
    public EnterpriseResource enterprises()  {
        return new EnterpriseResourceImpl();
    }

    /**
     * Calls on the returned object work under listenerservices and add config, status and
     * encryption status reads to the create, read, update and delete calls.
     */
    @Override
    public ListenerServiceResource listenerservices()  {
        return new ListenerServiceResourceImpl();
    }

    /**
     * Calls on the returned object work under meetings and add a join-flow query and a list
     * filtered by endpoint next to get, insert, update, patch and delete.
     */
    @Override
    public MeetingResource meetings()  {
        return new MeetingResourceImpl();
    }

    /**
     * The returned object only reads: four health maps and one version object, all under system.
     */
    @Override
    public SystemResource system()  {
        return new SystemResourceImpl();
    }

    /**
     * Non-static, bindable resource implementations
     */
    protected class AuthResourceImpl implements AuthResource {        
        /**
         * @param seamAccessToken 
         * @param roles 
         * @param duration 
         * @param clientName 
         * @return AccessToken
         * @throws GeneratedStormClientException
         */
        @Override        
        public AccessToken createAccessToken(String seamAccessToken, String roles, long duration, String clientName) throws GeneratedStormClientException {            try {
            // resolveTemplate throws a NullPointerException on a null value, so each nullable
            // string becomes an empty string and the parameter is still sent, e.g. roles= with
            // nothing after it. The long duration becomes its decimal text, so 3600 gives
            // duration=3600. Values are percent-encoded for the query component, and post(null,
            // ...) sends no body, so the server receives everything in the URI.
            return target()
                .path("auth")
                .path("accesstokens")
                .queryParam("seamaccesstoken", "{seamaccesstoken}").resolveTemplate("seamaccesstoken", seamAccessToken == null ? "" : seamAccessToken)
                .queryParam("roles", "{roles}").resolveTemplate("roles", roles == null ? "" : roles)
                .queryParam("duration", "{duration}").resolveTemplate("duration", duration)
                .queryParam("clientname", "{clientname}").resolveTemplate("clientname", clientName == null ? "" : clientName)
                .request()
                .post(null, AccessToken.class);
            } catch (ProcessingException e) {
                // Covers failures where no usable reply exists, such as a connection error or a
                // body the client's readers cannot turn into AccessToken; the original exception
                // is handed to the wrapper.
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                // Raised by the typed post when the reply status is outside the success range; the
                // conversion is left to fromWebApplicationException, so both failure paths reach
                // the caller as GeneratedStormClientException.
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param token 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void deleteAccessToken(String token) throws GeneratedStormClientException {            try {
            // The token fills a path template, and resolveTemplate encodes a slash inside it, so a
            // token a/b stays one segment as a%2Fb. The token must not be null: resolveTemplate
            // would throw NullPointerException before any request, and neither catch block turns
            // that into the client exception. Asking for String.class makes the invoker check the
            // status and throw on error; the body itself is dropped.
            target()
                .path("auth")
                .path("accesstokens/{token}").resolveTemplate("token", token)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @throws GeneratedStormClientException
         */
        @Override        
        public void deleteAllAccessTokens() throws GeneratedStormClientException {            try {
            // Same accesstokens collection path that listAccessTokens reads with GET, but sent as
            // DELETE without an id, so it addresses the whole collection; the String response type
            // is there only so an error status raises an exception.
            target()
                .path("auth")
                .path("accesstokens")
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param token 
         * @return AccessToken
         * @throws GeneratedStormClientException
         */
        @Override        
        public AccessToken getAccessToken(String token) throws GeneratedStormClientException {            try {
            // Shares the accesstokens/{token} path with deleteAccessToken and differs only in the
            // verb; the reply body is decoded into AccessToken by whichever reader the client
            // holds for the reply's media type.
            return target()
                .path("auth")
                .path("accesstokens/{token}").resolveTemplate("token", token)
                .request()
                .get(AccessToken.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;AccessToken&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<AccessToken> listAccessTokens() throws GeneratedStormClientException {            try {
            // The anonymous GenericType subclass keeps List<AccessToken> visible at runtime
            // despite erasure, so the reader knows which element type to build.
            return target()
                .path("auth")
                .path("accesstokens")
                .request()
                .get(new GenericType<List<AccessToken>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    protected class BrandingImageResourceImpl implements BrandingImageResource {        
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // The id must not be null, since resolveTemplate rejects null before sending; any
            // other id is encoded as one segment, e.g. x y becomes brandingimages/x%20y.
            target()
                .path("brandingimages")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage get(String id) throws GeneratedStormClientException {            try {
            // GET on the same brandingimages/{id} path that delete, update and patch use; the
            // reply is decoded into a BrandingImage.
            return target()
                .path("brandingimages")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param type 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage getByType(BrandingImageType type) throws GeneratedStormClientException {            try {
            // The enum becomes path text through its toString(), so the path is
            // brandingimages/type/ followed by that text; a null type throws NullPointerException
            // here, as this template value has no empty-string guard.
            return target()
                .path("brandingimages")
                .path("type/{type}").resolveTemplate("type", type)
                .request()
                .get(BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage insert(BrandingImage entity) throws GeneratedStormClientException {            try {
            // POST to the collection itself with the entity serialized as JSON; the return value
            // is decoded from the reply, not taken from the object passed in.
            return target()
                .path("brandingimages")
                .request()
                .post(Entity.json(entity), BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;BrandingImage&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<BrandingImage> list() throws GeneratedStormClientException {            try {
            // Reads the whole collection in one GET with no paging or filter; the GenericType
            // subclass carries the element type so each item becomes a BrandingImage.
            return target()
                .path("brandingimages")
                .request()
                .get(new GenericType<List<BrandingImage>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // The JAX-RS 2 invocation builder has no patch() shortcut, so this goes out as a POST
            // carrying X-HTTP-Method-Override: PATCH, and the PATCH meaning holds only where the
            // receiving side reads that header. Only the map's entries are sent, e.g. a map with
            // one entry name to x goes out as {"name":"x"}.
            return target()
                .path("brandingimages")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage update(String id, BrandingImage entity) throws GeneratedStormClientException {            try {
            // Full replacement by PUT: the whole entity is serialized as JSON to
            // brandingimages/{id}, unlike patch, which sends only chosen fields. The path id and
            // any id inside the entity are sent as given, with no check that they match.
            return target()
                .path("brandingimages")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param contentType the image's media type, sent as the Content-Type
         * @param type 
         * @param entity 
         * @return BrandingImage
         * @throws GeneratedStormClientException
         */
        @Override        
        public BrandingImage uploadImage(String contentType, BrandingImageType type, BrandingImage entity) throws GeneratedStormClientException {            try {
            // PUT to the same type/{type} path that getByType reads, so an upload and a later
            // getByType with the same type address one resource. Entity.entity sends the object
            // under the caller's media type instead of JSON, so the client needs a writer for
            // BrandingImage under that type to serialize the body.
            return target()
                .path("brandingimages")
                .path("type/{type}").resolveTemplate("type", type)
                .request()
                .put(Entity.entity(entity, contentType), BrandingImage.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Dial style calls mirror the branding image calls under the dialstyles segment, each method
     * building its own target from the outer target().
     */
    protected class DialStyleResourceImpl implements DialStyleResource {        
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // DELETE to dialstyles/{id}; asking for String.class is what turns an error status
            // into a WebApplicationException, which the second catch converts.
            target()
                .path("dialstyles")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return DialStyle
         * @throws GeneratedStormClientException
         */
        @Override        
        public DialStyle get(String id) throws GeneratedStormClientException {            try {
            // Decodes the reply into DialStyle; an error status such as 404 reaches the caller as
            // GeneratedStormClientException through the second catch.
            return target()
                .path("dialstyles")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(DialStyle.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return DialStyle
         * @throws GeneratedStormClientException
         */
        @Override        
        public DialStyle insert(DialStyle entity) throws GeneratedStormClientException {            try {
            // JSON POST to the dialstyles collection; the result is decoded from the reply rather
            // than taken from the argument.
            return target()
                .path("dialstyles")
                .request()
                .post(Entity.json(entity), DialStyle.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;DialStyle&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<DialStyle> list() throws GeneratedStormClientException {            try {
            // One GET returns the full collection, with no query parameters sent.
            return target()
                .path("dialstyles")
                .request()
                .get(new GenericType<List<DialStyle>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return DialStyle
         * @throws GeneratedStormClientException
         */
        @Override        
        public DialStyle patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // Same override pattern as the other patch calls: a POST with the PATCH header
            // carrying only the map's entries, e.g. an empty map sends {}.
            return target()
                .path("dialstyles")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), DialStyle.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return DialStyle
         * @throws GeneratedStormClientException
         */
        @Override        
        public DialStyle update(String id, DialStyle entity) throws GeneratedStormClientException {            try {
            // PUT of the whole DialStyle to dialstyles/{id}; patch is the call for sending only
            // some fields.
            return target()
                .path("dialstyles")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), DialStyle.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Endpoint calls combine create, read, update and delete under endpoints with a csv sub-path,
     * status reads and bodiless action posts on {id}/action paths.
     */
    protected class EndpointResourceImpl implements EndpointResource {        
        /**
         * @param content CSV body, sent as 'text/csv'
         * @return List&lt;Endpoint&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<Endpoint> bulkPut(String content) throws GeneratedStormClientException {            try {
            // The same csv path read by listCsv returns text instead of a list.
            return target()
                .path("endpoints")
                .path("csv")
                .request()
                .put(Entity.entity(content, "text/csv"), new GenericType<List<Endpoint>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // DELETE to endpoints/{id}; the id must not be null, since resolveTemplate rejects
            // null before any request is sent.
            target()
                .path("endpoints")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return Endpoint
         * @throws GeneratedStormClientException
         */
        @Override        
        public Endpoint get(String id) throws GeneratedStormClientException {            try {
            // GET of one endpoint. The literal sub-paths csv and status sit in the same segment
            // position as {id}, so get("csv") or get("status") would address those collection
            // reads instead of an endpoint.
            return target()
                .path("endpoints")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(Endpoint.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return EndpointStatus
         * @throws GeneratedStormClientException
         */
        @Override        
        public EndpointStatus getStatus(String id) throws GeneratedStormClientException {            try {
            // The template sits inside one path string, so {id}/status resolves to e.g.
            // endpoints/e1/status; a slash in the id is encoded and cannot add a segment.
            return target()
                .path("endpoints")
                .path("{id}/status").resolveTemplate("id", id)
                .request()
                .get(EndpointStatus.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param endpointId 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void hangup(String endpointId) throws GeneratedStormClientException {            try {
            // Action endpoints post with no body; the response body is read and dropped, so only
            // errors reach the caller.
            target()
                .path("endpoints")
                .path("{id}/hangup").resolveTemplate("id", endpointId)
                .request()
                .post(null, String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return Endpoint
         * @throws GeneratedStormClientException
         */
        @Override        
        public Endpoint insert(Endpoint entity) throws GeneratedStormClientException {            try {
            // JSON POST to endpoints creating one endpoint; bulkPut sends many at once as CSV to
            // the csv sub-path instead.
            return target()
                .path("endpoints")
                .request()
                .post(Entity.json(entity), Endpoint.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param endpointId 
         * @param meetingId 
         * @param passcode 
         * @param cluster 
         * @param meetingType 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void join(String endpointId, String meetingId, String passcode, Cluster cluster, MeetingType meetingType) throws GeneratedStormClientException {            try {
            // Four query parameters follow the path in the order written, e.g. join("e1", "m1",
            // null, c, null) requests endpoints/e1/join?meetingid=m1&passcode=&cluster= followed
            // by c's toString() text, then &meetingtype= with no value. Nulls become empty values
            // because resolveTemplate rejects null, so each parameter name is present on every
            // call. The endpoint id has no such guard and must not be null.
            target()
                .path("endpoints")
                .path("{id}/join").resolveTemplate("id", endpointId)
                .queryParam("meetingid", "{meetingid}").resolveTemplate("meetingid", meetingId == null ? "" : meetingId)
                .queryParam("passcode", "{passcode}").resolveTemplate("passcode", passcode == null ? "" : passcode)
                .queryParam("cluster", "{cluster}").resolveTemplate("cluster", cluster == null ? "" : cluster)
                .queryParam("meetingtype", "{meetingtype}").resolveTemplate("meetingtype", meetingType == null ? "" : meetingType)
                .request()
                .post(null, String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;Endpoint&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<Endpoint> list() throws GeneratedStormClientException {            try {
            // GET of all endpoints; unlike listCsv, the reply is decoded into Endpoint objects
            // through the GenericType element type.
            return target()
                .path("endpoints")
                .request()
                .get(new GenericType<List<Endpoint>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return String
         * @throws GeneratedStormClientException
         */
        @Override        
        public String listCsv() throws GeneratedStormClientException {            try {
            // Same csv path that bulkPut writes to, read back with GET; the reply body is returned
            // as a String with no parsing here.
            return target()
                .path("endpoints")
                .path("csv")
                .request()
                .get(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;EndpointStatus&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<EndpointStatus> listStatuses() throws GeneratedStormClientException {            try {
            // The literal status sub-path returns every endpoint's status in one list, while
            // getStatus uses {id}/status for a single endpoint.
            return target()
                .path("endpoints")
                .path("status")
                .request()
                .get(new GenericType<List<EndpointStatus>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void muteMicrophone(String id) throws GeneratedStormClientException {            try {
            // Bodiless POST to {id}/mutemicrophone; unmuteMicrophone uses the matching
            // unmutemicrophone path, and neither returns anything beyond passing the status check.
            target()
                .path("endpoints")
                .path("{id}/mutemicrophone").resolveTemplate("id", id)
                .request()
                .post(null, String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return Endpoint
         * @throws GeneratedStormClientException
         */
        @Override        
        public Endpoint patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // Partial update through POST plus the override header, as in the other patch calls;
            // the map's values are serialized by the client's JSON writer, so they must be types
            // it can write.
            return target()
                .path("endpoints")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), Endpoint.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void ping(String id) throws GeneratedStormClientException {            try {
            // Bodiless POST to endpoints/{id}/ping; returning normally means only that the reply
            // status was in the success range, as nothing from the body is returned.
            target()
                .path("endpoints")
                .path("{id}/ping").resolveTemplate("id", id)
                .request()
                .post(null, String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void unmuteMicrophone(String id) throws GeneratedStormClientException {            try {
            // Counterpart of muteMicrophone, with the same shape and the unmutemicrophone path.
            target()
                .path("endpoints")
                .path("{id}/unmutemicrophone").resolveTemplate("id", id)
                .request()
                .post(null, String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return Endpoint
         * @throws GeneratedStormClientException
         */
        @Override        
        public Endpoint update(String id, Endpoint entity) throws GeneratedStormClientException {            try {
            // Full PUT of the endpoint to endpoints/{id}; the return value is decoded from the
            // reply.
            return target()
                .path("endpoints")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), Endpoint.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Read-only access to enterprise log entries through one GET that carries a time window and a
     * severity filter.
     */
    protected class EnterpriseLogEntryResourceImpl implements EnterpriseLogEntryResource {        
        /**
         * @param startTime 
         * @param endTime 
         * @param severity 
         * @return List&lt;EnterpriseLogEntry&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<EnterpriseLogEntry> list(long startTime, long endTime, List<EventSeverity> severity) throws GeneratedStormClientException {            try {
            // The times are sent as raw longs, e.g. startTimestamp=1000&endTimestamp=2000. Each
            // severity is a parameter of its own, e.g. severity=ERROR&severity=WARNING, and null
            // becomes an empty value.
            return target()
                .path("enterpriselogs")
                .queryParam("startTimestamp", "{startTimestamp}").resolveTemplate("startTimestamp", startTime)
                .queryParam("endTimestamp", "{endTimestamp}").resolveTemplate("endTimestamp", endTime)
                .queryParam("severity", severity == null ? new Object[] { "" } : severity.toArray())
                .request()
                .get(new GenericType<List<EnterpriseLogEntry>>(){});
            } catch (ProcessingException e) {
                // Covers transport failures and also a reply that cannot be decoded into the list
                // of log entries.
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Enterprise calls repeat the create, read, update and delete pattern of the other collections
     * under the enterprises segment.
     */
    protected class EnterpriseResourceImpl implements EnterpriseResource {        
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // DELETE to enterprises/{id}; an error status is converted by the second catch, and a
            // null id fails earlier in resolveTemplate.
            target()
                .path("enterprises")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return Enterprise
         * @throws GeneratedStormClientException
         */
        @Override        
        public Enterprise get(String id) throws GeneratedStormClientException {            try {
            // GET of one enterprise decoded into Enterprise; e.g. id 42 requests enterprises/42
            // under the base URI.
            return target()
                .path("enterprises")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(Enterprise.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return Enterprise
         * @throws GeneratedStormClientException
         */
        @Override        
        public Enterprise insert(Enterprise entity) throws GeneratedStormClientException {            try {
            // JSON POST to the enterprises collection, returning the decoded reply.
            return target()
                .path("enterprises")
                .request()
                .post(Entity.json(entity), Enterprise.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;Enterprise&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<Enterprise> list() throws GeneratedStormClientException {            try {
            // Full enterprise list in one GET, with the element type carried by the GenericType
            // subclass.
            return target()
                .path("enterprises")
                .request()
                .get(new GenericType<List<Enterprise>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return Enterprise
         * @throws GeneratedStormClientException
         */
        @Override        
        public Enterprise patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // Override-header POST carrying only the changed fields; e.g. a map holding one key
            // sends a one-member JSON object to enterprises/{id}.
            return target()
                .path("enterprises")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), Enterprise.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return Enterprise
         * @throws GeneratedStormClientException
         */
        @Override        
        public Enterprise update(String id, Enterprise entity) throws GeneratedStormClientException {            try {
            // Full PUT replacing the enterprise at enterprises/{id}.
            return target()
                .path("enterprises")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), Enterprise.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Listener service calls add a config read and two status lists to the create, read, update
     * and delete calls under listenerservices.
     */
    protected class ListenerServiceResourceImpl implements ListenerServiceResource {        
        /**
         * @param listenerServiceId 
         * @return MessagingNetConfig
         * @throws GeneratedStormClientException
         */
        @Override        
        public MessagingNetConfig config(String listenerServiceId) throws GeneratedStormClientException {            try {
            // GET of {id}/config, decoded into MessagingNetConfig rather than ListenerService;
            // e.g. id L1 requests listenerservices/L1/config.
            return target()
                .path("listenerservices")
                .path("{id}/config").resolveTemplate("id", listenerServiceId)
                .request()
                .get(MessagingNetConfig.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // DELETE to listenerservices/{id}; the String response type only forces the status
            // check.
            target()
                .path("listenerservices")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return ListenerService
         * @throws GeneratedStormClientException
         */
        @Override        
        public ListenerService get(String id) throws GeneratedStormClientException {            try {
            // GET of one listener service by id, which must not be null.
            return target()
                .path("listenerservices")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(ListenerService.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return ListenerServiceStatus
         * @throws GeneratedStormClientException
         */
        @Override        
        public ListenerServiceStatus getStatus(String id) throws GeneratedStormClientException {            try {
            // Per-id status at {id}/status; listStatuses reads the literal status path for the
            // whole collection.
            return target()
                .path("listenerservices")
                .path("{id}/status").resolveTemplate("id", id)
                .request()
                .get(ListenerServiceStatus.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return ListenerService
         * @throws GeneratedStormClientException
         */
        @Override        
        public ListenerService insert(ListenerService entity) throws GeneratedStormClientException {            try {
            // JSON POST to the listenerservices collection, returning the decoded reply.
            return target()
                .path("listenerservices")
                .request()
                .post(Entity.json(entity), ListenerService.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;ListenerService&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<ListenerService> list() throws GeneratedStormClientException {            try {
            // Whole collection in one GET, decoded element by element into ListenerService.
            return target()
                .path("listenerservices")
                .request()
                .get(new GenericType<List<ListenerService>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;ListenerServiceEncryptionStatus&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<ListenerServiceEncryptionStatus> listEncryptionStatuses() throws GeneratedStormClientException {            try {
            // The literal encryptionstatus segment takes the position that {id} uses in get, as
            // status does, and its reply is decoded into a list of
            // ListenerServiceEncryptionStatus.
            return target()
                .path("listenerservices")
                .path("encryptionstatus")
                .request()
                .get(new GenericType<List<ListenerServiceEncryptionStatus>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return List&lt;ListenerServiceStatus&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<ListenerServiceStatus> listStatuses() throws GeneratedStormClientException {            try {
            // The literal status sub-path returns the statuses as a list, the collective form of
            // getStatus.
            return target()
                .path("listenerservices")
                .path("status")
                .request()
                .get(new GenericType<List<ListenerServiceStatus>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return ListenerService
         * @throws GeneratedStormClientException
         */
        @Override        
        public ListenerService patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // Override-header POST carrying only the changed fields to listenerservices/{id}.
            return target()
                .path("listenerservices")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), ListenerService.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return ListenerService
         * @throws GeneratedStormClientException
         */
        @Override        
        public ListenerService update(String id, ListenerService entity) throws GeneratedStormClientException {            try {
            // Full PUT of the listener service to listenerservices/{id}.
            return target()
                .path("listenerservices")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), ListenerService.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * Meeting calls add a join-flow query and an endpoint-filtered list to get, insert, update,
     * patch and delete under meetings.
     */
    protected class MeetingResourceImpl implements MeetingResource {        
        /**
         * @param id 
         * @throws GeneratedStormClientException
         */
        @Override        
        public void delete(String id) throws GeneratedStormClientException {            try {
            // DELETE to meetings/{id}; a null id fails in resolveTemplate before sending.
            target()
                .path("meetings")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .delete(String.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @return Meeting
         * @throws GeneratedStormClientException
         */
        @Override        
        public Meeting get(String id) throws GeneratedStormClientException {            try {
            // GET of one meeting by id, decoded into Meeting.
            return target()
                .path("meetings")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .get(Meeting.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param entity 
         * @return Meeting
         * @throws GeneratedStormClientException
         */
        @Override        
        public Meeting insert(Meeting entity) throws GeneratedStormClientException {            try {
            // JSON POST to the meetings collection, returning the decoded reply.
            return target()
                .path("meetings")
                .request()
                .post(Entity.json(entity), Meeting.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param meetingId 
         * @param passcode 
         * @param cluster 
         * @return JoinFlowAction
         * @throws GeneratedStormClientException
         */
        @Override        
        public JoinFlowAction joinflow(String meetingId, String passcode, Cluster cluster) throws GeneratedStormClientException {            try {
            // The meeting id goes into the path and must not be null, while passcode and cluster
            // are query parameters whose nulls become empty values; e.g. joinflow("m1", "1234",
            // null) requests meetings/m1/joinflow?passcode=1234&cluster= with no value. The reply
            // is decoded into the JoinFlowAction enum.
            return target()
                .path("meetings")
                .path("{id}/joinflow").resolveTemplate("id", meetingId)
                .queryParam("passcode", "{passcode}").resolveTemplate("passcode", passcode == null ? "" : passcode)
                .queryParam("cluster", "{cluster}").resolveTemplate("cluster", cluster == null ? "" : cluster)
                .request()
                .get(JoinFlowAction.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param endpointId 
         * @return List&lt;Meeting&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public List<Meeting> list(String endpointId) throws GeneratedStormClientException {            try {
            // A null endpointId still sends the endpoint parameter with an empty value rather than
            // dropping it, so the server sees the filter present but empty; e.g. "e1" gives
            // meetings?endpoint=e1.
            return target()
                .path("meetings")
                .queryParam("endpoint", "{endpoint}").resolveTemplate("endpoint", endpointId == null ? "" : endpointId)
                .request()
                .get(new GenericType<List<Meeting>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param modifiedFields 
         * @return Meeting
         * @throws GeneratedStormClientException
         */
        @Override        
        public Meeting patch(String id, Map<String,Object> modifiedFields) throws GeneratedStormClientException {            try {
            // Override-header POST carrying only the changed fields to meetings/{id}.
            return target()
                .path("meetings")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .header("X-HTTP-Method-Override", "PATCH")
                .post(Entity.json(modifiedFields), Meeting.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @param id 
         * @param entity 
         * @return Meeting
         * @throws GeneratedStormClientException
         */
        @Override        
        public Meeting update(String id, Meeting entity) throws GeneratedStormClientException {            try {
            // Full PUT of the meeting to meetings/{id}.
            return target()
                .path("meetings")
                .path("{id}").resolveTemplate("id", id)
                .request()
                .put(Entity.json(entity), Meeting.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }

    /**
     * System calls are read-only GETs under the system segment; four return string maps and one
     * returns a BuildVersion.
     */
    protected class SystemResourceImpl implements SystemResource {        
        /**
         * @return Map&lt;String, String&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public Map<String, String> getAmqpHealth() throws GeneratedStormClientException {            try {
            // GET of system/amqphealth; the GenericType keeps Map<String, String> so the reply is
            // read as string keys with string values.
            return target()
                .path("system")
                .path("amqphealth")
                .request()
                .get(new GenericType<Map<String, String>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return Map&lt;String, String&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public Map<String, String> getHealth() throws GeneratedStormClientException {            try {
            // GET of system/health into the same string map shape.
            return target()
                .path("system")
                .path("health")
                .request()
                .get(new GenericType<Map<String, String>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return Map&lt;String, String&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public Map<String, String> getListenerHealth() throws GeneratedStormClientException {            try {
            // GET of system/listenerhealth into the same string map shape.
            return target()
                .path("system")
                .path("listenerhealth")
                .request()
                .get(new GenericType<Map<String, String>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return Map&lt;String, String&gt;
         * @throws GeneratedStormClientException
         */
        @Override        
        public Map<String, String> getTaskHealth() throws GeneratedStormClientException {            try {
            // The segment is taskHealth with a capital H, unlike its lower-case siblings; URI
            // paths are case-sensitive, so it must stay as written to reach the same resource.
            return target()
                .path("system")
                .path("taskHealth")
                .request()
                .get(new GenericType<Map<String, String>>(){});
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
        /**
         * @return BuildVersion
         * @throws GeneratedStormClientException
         */
        @Override        
        public BuildVersion getVersion() throws GeneratedStormClientException {            try {
            // GET of system/version decoded into BuildVersion rather than a map.
            return target()
                .path("system")
                .path("version")
                .request()
                .get(BuildVersion.class);
            } catch (ProcessingException e) {
                throw new GeneratedStormClientException(e);
            } catch (WebApplicationException e) {
                throw GeneratedStormClientException.fromWebApplicationException(e);
            }
        }
    }
}
