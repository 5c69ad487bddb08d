/*
 * Sends REST calls to a remote API through a Jersey 1 HTTP client and turns the JSON replies into
 * the shared entity types. The outer object holds the client and a base URI that can be changed.
 * Each accessor, such as auth() or meetings(), returns a fresh non-static inner object whose
 * methods read both fields when they run, so a setBaseUri call reaches every later request, even
 * through inner objects obtained earlier. Every request method builds its URI from target(), adds
 * any optional query parameters, sends one GET, POST, PUT or DELETE, and converts Jersey failures
 * into GeneratedStormClientException. When a reply carries an HTTP error status, the thrown
 * exception also gets the status code and the Jersey exception's stack trace.
 */
package vc.bjn.catalyst.storm.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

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
 * Implements GeneratedStormClient with one inner class per top-level API path. The inner objects
 * keep no state of their own: every value they use comes from the enclosing instance or from the
 * method arguments.
 */
public class GeneratedStormClientJersey1Impl implements GeneratedStormClient {
	
	/**
	 * The single Jersey client behind every request. All inner resource objects reach it through
	 * the outer instance, so whatever configuration the client carries applies to every call made
	 * here.
	 */
	protected Client httpClient;
	
	/**
	 * Uses the supplied client as it is, so a caller can pass one with its own configuration. The
	 * shown code never closes or destroys it.
	 */
	public GeneratedStormClientJersey1Impl(Client client) {
		this.httpClient = client;
	}
	
	/**
	 * Delegates to the other constructor with Client.create(), which builds a client with Jersey's
	 * default configuration.
	 */
	public GeneratedStormClientJersey1Impl() {
		this(Client.create());
	}
	
	protected String baseUri = "https://relay.example/api/";
	
	@Override
	public String getBaseUri() {
		return baseUri;
	}
	
	@Override
	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}
	
	/**
	 * Makes a new WebResource from the current base URI on every call instead of caching one. This
	 * is what lets setBaseUri take effect at once, and it gives each request its own target object
	 * to extend.
	 */
	protected WebResource target() {
		return httpClient.resource(this.baseUri);
	}
	
	/**
	 * Operations under the auth/accesstokens path. As a non-static inner class it keeps a
	 * reference to the enclosing client and reaches httpClient and target() through it.
	 */
	protected class AuthResourceImpl implements AuthResource {
		
		/**
		 * Lists tokens with a GET on auth/accesstokens. The anonymous GenericType subclass keeps
		 * the full type List<AccessToken> at runtime, which List.class alone would lose, so each
		 * element of the JSON array is read as an AccessToken.
		 */
		public List<AccessToken> listAccessTokens() throws GeneratedStormClientException {
			try {
				// The URI is built in two stages. target().path adds the resource root,
				// getUriBuilder copies that URI so more segments and template values can be added,
				// and httpClient.resource turns the finished URI back into something a request can
				// be sent to.
				WebResource target = httpClient.resource(target().path("auth").getUriBuilder().path("accesstokens").build());
				
				return target.get(new GenericType<List<AccessToken>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				// MediaType.equals compares parameters as well as type and subtype, so only a bare
				// application/json matches. A reply typed application/json;charset=UTF-8, or one
				// with no Content-Type at all, takes the else branch and is wrapped instead of
				// parsed.
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					// The error body is read as a GeneratedStormClientException itself, so fields
					// in the server's JSON error end up on the thrown object. If the body cannot
					// be read, getEntity throws its own exception, and that exception leaves the
					// method in place of this one.
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				// Set after both branches, so the parsed exception and the wrapped one both report
				// the reply status. For example, a 404 reply yields httpStatusCode 404.
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				// A parsed exception is constructed inside the JSON reader, so its own trace would
				// point there. Copying the Jersey exception's trace makes it show the request call
				// path instead.
				apiException.setStackTrace(ifExc.getStackTrace());
				
				// Both kinds of exception leave through this one throw, so callers see a single
				// exception type for every HTTP error status.
				throw apiException;
			}
		}
		
		/**
		 * Fetches one token by its value. UriBuilder.build puts the token into {token} and encodes
		 * it. A null token makes build throw IllegalArgumentException, which none of the catch
		 * blocks handle, so it reaches the caller as is.
		 */
		public AccessToken getAccessToken(String token) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("auth").getUriBuilder().path("accesstokens/{token}").build(token));
				
				return target.get(AccessToken.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Creates a token with a POST that has no body; every input travels as a query parameter.
		 * Null strings are left out of the query. Duration is a primitive, so it is always sent: a
		 * call with only a duration of 3600 posts to auth/accesstokens?duration=3600.
		 */
		public AccessToken createAccessToken(String seamAccessToken, String roles, long duration, String clientName) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("auth").getUriBuilder().path("accesstokens").build());
				// queryParam returns a new WebResource and does not change this one, so each
				// result is assigned back to target. Without the assignment the parameter would be
				// silently lost.
				if (seamAccessToken != null) {
					target = target.queryParam("seamaccesstoken", seamAccessToken.toString());
				}
				if (roles != null) {
					target = target.queryParam("roles", roles.toString());
				}
				// String.valueOf writes the long as plain decimal digits. Zero and negative
				// durations are sent unchanged, because no range check happens on this side.
				target = target.queryParam("duration", String.valueOf(duration));
				if (clientName != null) {
					target = target.queryParam("clientname", clientName.toString());
				}
				
				// post with a result type but no entity sends an empty body and reads the JSON
				// reply as an AccessToken.
				return target.post(AccessToken.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Sends DELETE to the collection path itself, with no token in the URI, so the request
		 * addresses the whole collection. Any reply body is ignored.
		 */
		public void deleteAllAccessTokens() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("auth").getUriBuilder().path("accesstokens").build());
				
				// The void delete still reports a status of 300 or above through
				// UniformInterfaceException, so failures reach the same handler as the typed
				// calls.
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Uses the same auth/accesstokens/{token} URI as getAccessToken but sends DELETE. A null
		 * token fails with IllegalArgumentException while the URI is built, before any request
		 * goes out.
		 */
		public void deleteAccessToken(String token) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("auth").getUriBuilder().path("accesstokens/{token}").build(token));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new AuthResourceImpl on each call. The object keeps no state, so callers may hold
	 * on to it or ask for another as they like.
	 */
	public AuthResource auth() {
		return new AuthResourceImpl();
	}
	
	/**
	 * Operations under brandingimages. Besides the usual create, replace, partial update and
	 * delete by id, images can be read and uploaded by image type through the type/{type}
	 * sub-path.
	 */
	protected class BrandingImageResourceImpl implements BrandingImageResource {
		
		/**
		 * GET on the brandingimages root. The GenericType makes each element of the JSON array a
		 * BrandingImage.
		 */
		public List<BrandingImage> list() throws GeneratedStormClientException {
			try {
				// No template is added, so getUriBuilder().build() gives back the root URI
				// unchanged.
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().build());
				
				return target.get(new GenericType<List<BrandingImage>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on brandingimages/{id}. The id fills the single template slot and is encoded by the
		 * builder.
		 */
		public BrandingImage get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("{id}").build(id));
				
				return target.get(BrandingImage.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Looks up an image by type. The enum's toString value becomes the path segment after
		 * type/, so the server must accept exactly that spelling.
		 */
		public BrandingImage getByType(BrandingImageType type) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("type/{type}").build(type));
				
				return target.get(BrandingImage.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT on the same type/{type} path that getByType reads. The caller chooses the
		 * Content-Type, Jersey writes fileContent with whatever body writer handles that type for
		 * BrandingImage, and the reply is read back as a BrandingImage.
		 */
		public BrandingImage uploadImage(String contentType, BrandingImageType type, BrandingImage fileContent) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("type/{type}").build(type));
				
				// type() returns a builder carrying the Content-Type header. It has to be set
				// before put, because put sends the body right away.
				return target.type(contentType).put(BrandingImage.class, fileContent);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Creates an image by POSTing data as JSON to the collection root. The result is a new
		 * object read from the reply, not the argument that was passed in.
		 */
		public BrandingImage insert(BrandingImage data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().build());
				
				// The explicit application/json header tells the server how to read the body and
				// makes Jersey pick a JSON writer for the entity.
				return target.type("application/json").post(BrandingImage.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Replaces the resource at brandingimages/{id} with a JSON PUT of data. Only the id
		 * argument fills the path.
		 */
		public BrandingImage update(String id, BrandingImage data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(BrandingImage.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * The body is the map written as a JSON object, so a map holding only {"name": "x"} goes
		 * out as exactly that one pair. The reply is read as a whole BrandingImage.
		 */
		public BrandingImage patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(BrandingImage.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on brandingimages/{id}. Nothing is returned; a reply status of 300 or above
		 * becomes a GeneratedStormClientException.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("brandingimages").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new BrandingImageResourceImpl on each call; it shares the outer client and base
	 * URI.
	 */
	public BrandingImageResource brandingimages() {
		return new BrandingImageResourceImpl();
	}
	
	/**
	 * Operations under dialstyles: list, get by id, JSON insert, replace, partial update through
	 * the override header, and delete. Each one builds its URI, sends the request and maps errors
	 * in the same steps as the other resources.
	 */
	protected class DialStyleResourceImpl implements DialStyleResource {
		
		/**
		 * GET on the dialstyles root, read as List<DialStyle> through the GenericType.
		 */
		public List<DialStyle> list() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().build());
				
				return target.get(new GenericType<List<DialStyle>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Reads one dial style from dialstyles/{id}. A null id fails while the URI is built,
		 * before any request.
		 */
		public DialStyle get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().path("{id}").build(id));
				
				return target.get(DialStyle.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs data as JSON to the dialstyles root and returns the style read from the reply.
		 */
		public DialStyle insert(DialStyle data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().build());
				
				return target.type("application/json").post(DialStyle.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT of data to dialstyles/{id}, with the reply read back as a DialStyle.
		 */
		public DialStyle update(String id, DialStyle data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(DialStyle.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs the partials map as a JSON object to dialstyles/{id}. Only the keys in the map are
		 * in the body.
		 */
		public DialStyle patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(DialStyle.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on dialstyles/{id}. The reply body is discarded and only an error status is
		 * reported.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("dialstyles").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new DialStyleResourceImpl on each call.
	 */
	public DialStyleResource dialstyles() {
		return new DialStyleResourceImpl();
	}
	
	/**
	 * Operations under endpoints: CSV export and bulk import, list and status reads, JSON create,
	 * replace, patch and delete, and command calls that POST an empty body to a sub-path of one
	 * endpoint.
	 */
	protected class EndpointResourceImpl implements EndpointResource {
		
		/**
		 * GET on endpoints/csv, returned as the raw body. Reading into String.class skips JSON
		 * mapping, so the text comes back exactly as the server sent it.
		 */
		public String listCsv() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("csv").build());
				
				return target.get(String.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Uploads CSV text with a PUT to the same endpoints/csv path that listCsv reads. The reply
		 * is a JSON array read as a list of Endpoint objects through the GenericType.
		 */
		public List<Endpoint> bulkPut(String csvFileContent) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("csv").build());
				
				// The String goes out unchanged under a text/csv header; nothing on this side
				// checks or parses it.
				return target.type("text/csv").put(new GenericType<List<Endpoint>>(){}, csvFileContent);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on the endpoints root, read as List<Endpoint>.
		 */
		public List<Endpoint> list() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().build());
				
				return target.get(new GenericType<List<Endpoint>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on endpoints/status. Its element type is EndpointStatus, not Endpoint, so the list
		 * holds status records.
		 */
		public List<EndpointStatus> listStatuses() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("status").build());
				
				return target.get(new GenericType<List<EndpointStatus>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * The template puts the id before a fixed status segment, so an id of "e1" gives
		 * endpoints/e1/status.
		 */
		public EndpointStatus getStatus(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/status").build(endpointId));
				
				return target.get(EndpointStatus.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Reads one endpoint from endpoints/{id}.
		 */
		public Endpoint get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}").build(id));
				
				return target.get(Endpoint.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POST with no body to endpoints/{id}/hangup. Any reply content is discarded, and only a
		 * status of 300 or above is reported.
		 */
		public void hangup(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/hangup").build(endpointId));
				
				target.post();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs data as JSON to the endpoints root and returns the endpoint read from the reply.
		 */
		public Endpoint insert(Endpoint data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().build());
				
				return target.type("application/json").post(Endpoint.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT of data to endpoints/{id}, with the reply read back as an Endpoint.
		 */
		public Endpoint update(String id, Endpoint data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(Endpoint.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs the partials map as a JSON object to endpoints/{id} and reads the reply as an
		 * Endpoint.
		 */
		public Endpoint patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(Endpoint.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on endpoints/{id}; any reply body is ignored.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs to endpoints/{id}/join with up to four optional query parameters; each is left out
		 * when null, and enums are sent as their toString value. With only meetingId "123" and
		 * passcode "42", the query is meetingid=123&passcode=42.
		 */
		public void join(String endpointId, String meetingId, String passcode, Cluster cluster, MeetingType meetingType) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/join").build(endpointId));
				// Each queryParam call returns a new WebResource, so the parameters only add up
				// because target is reassigned every time.
				if (meetingId != null) {
					target = target.queryParam("meetingid", meetingId.toString());
				}
				if (passcode != null) {
					target = target.queryParam("passcode", passcode.toString());
				}
				if (cluster != null) {
					target = target.queryParam("cluster", cluster.toString());
				}
				if (meetingType != null) {
					target = target.queryParam("meetingtype", meetingType.toString());
				}
				
				// No entity is sent; all inputs travel in the path and the query.
				target.post();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POST with no body to endpoints/{id}/ping. It only reports failure, through the
		 * exception.
		 */
		public void ping(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/ping").build(endpointId));
				
				target.post();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POST with no body to endpoints/{id}/mutemicrophone. The reply body is ignored.
		 */
		public void muteMicrophone(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/mutemicrophone").build(endpointId));
				
				target.post();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POST with no body to endpoints/{id}/unmutemicrophone, the counterpart of muteMicrophone.
		 */
		public void unmuteMicrophone(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("endpoints").getUriBuilder().path("{id}/unmutemicrophone").build(endpointId));
				
				target.post();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new EndpointResourceImpl on each call.
	 */
	public EndpointResource endpoints() {
		return new EndpointResourceImpl();
	}
	
	/**
	 * Read-only access to enterpriselogs through one query over a time window.
	 */
	protected class EnterpriseLogEntryResourceImpl implements EnterpriseLogEntryResource {
		
		/**
		 * GETs log entries between two timestamps. Both are primitives and are always sent as
		 * decimal strings, unchanged, so their unit and whether the bounds are inclusive are set
		 * by the server. With a start of 1000, an end of 2000 and no severities, the query is
		 * startTimestamp=1000&endTimestamp=2000.
		 */
		public List<EnterpriseLogEntry> list(long startTime, long endTime, List<EventSeverity> severity) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterpriselogs").getUriBuilder().build());
				// The timestamps are added without a null check, unlike the optional inputs
				// elsewhere, so a start of 0 still goes out as startTimestamp=0.
				target = target.queryParam("startTimestamp", String.valueOf(startTime));
				target = target.queryParam("endTimestamp", String.valueOf(endTime));
				// A null or empty list omits the filter.
				if (severity != null) {
					// Each severity goes out as a severity parameter of its own.
					for (EventSeverity eachSeverity : severity) {
						target = target.queryParam("severity", eachSeverity.toString());
					}
				}
				
				// The reply array is read as a list of EnterpriseLogEntry objects through the
				// GenericType.
				return target.get(new GenericType<List<EnterpriseLogEntry>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new EnterpriseLogEntryResourceImpl on each call.
	 */
	public EnterpriseLogEntryResource enterpriselogs() {
		return new EnterpriseLogEntryResourceImpl();
	}
	
	/**
	 * Operations under enterprises: list, get, JSON insert, replace, partial update and delete.
	 */
	protected class EnterpriseResourceImpl implements EnterpriseResource {
		
		/**
		 * GET on the enterprises root, read as List<Enterprise>.
		 */
		public List<Enterprise> list() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().build());
				
				return target.get(new GenericType<List<Enterprise>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Reads one enterprise from enterprises/{id}.
		 */
		public Enterprise get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().path("{id}").build(id));
				
				return target.get(Enterprise.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs data as JSON to the enterprises root and returns the enterprise read from the
		 * reply.
		 */
		public Enterprise insert(Enterprise data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().build());
				
				return target.type("application/json").post(Enterprise.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT of data to enterprises/{id}, with the reply read back as an Enterprise.
		 */
		public Enterprise update(String id, Enterprise data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(Enterprise.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs the partials map as a JSON object to enterprises/{id} and reads the reply as an
		 * Enterprise.
		 */
		public Enterprise patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(Enterprise.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on enterprises/{id}; nothing is returned.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("enterprises").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new EnterpriseResourceImpl on each call.
	 */
	public EnterpriseResource enterprises() {
		return new EnterpriseResourceImpl();
	}
	
	/**
	 * Operations under listenerservices: three collection reads, two reads for one service (status
	 * and config), and JSON create, replace, patch and delete.
	 */
	protected class ListenerServiceResourceImpl implements ListenerServiceResource {
		
		/**
		 * GET on the listenerservices root, read as List<ListenerService>.
		 */
		public List<ListenerService> list() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().build());
				
				return target.get(new GenericType<List<ListenerService>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on listenerservices/encryptionstatus, with each element read as a
		 * ListenerServiceEncryptionStatus.
		 */
		public List<ListenerServiceEncryptionStatus> listEncryptionStatuses() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("encryptionstatus").build());
				
				return target.get(new GenericType<List<ListenerServiceEncryptionStatus>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on listenerservices/status. It returns status records for the whole collection,
		 * where getStatus returns one.
		 */
		public List<ListenerServiceStatus> listStatuses() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("status").build());
				
				return target.get(new GenericType<List<ListenerServiceStatus>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Reads one listener service from listenerservices/{id}.
		 */
		public ListenerService get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}").build(id));
				
				return target.get(ListenerService.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on listenerservices/{id}/status. An id of "s1" gives listenerservices/s1/status.
		 */
		public ListenerServiceStatus getStatus(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}/status").build(id));
				
				return target.get(ListenerServiceStatus.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on listenerservices/{id}/config. The reply is read as a MessagingNetConfig, a
		 * different type from the ListenerService that get returns for the same id.
		 */
		public MessagingNetConfig config(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}/config").build(id));
				
				return target.get(MessagingNetConfig.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs data as JSON to the listenerservices root and returns the service read from the
		 * reply.
		 */
		public ListenerService insert(ListenerService data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().build());
				
				return target.type("application/json").post(ListenerService.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT of data to listenerservices/{id}, with the reply read back as a ListenerService.
		 */
		public ListenerService update(String id, ListenerService data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(ListenerService.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs the partials map as a JSON object to listenerservices/{id} and reads the reply as
		 * a ListenerService.
		 */
		public ListenerService patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(ListenerService.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on listenerservices/{id}; any reply body is ignored.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("listenerservices").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new ListenerServiceResourceImpl on each call.
	 */
	public ListenerServiceResource listenerservices() {
		return new ListenerServiceResourceImpl();
	}
	
	/**
	 * Operations under meetings: a list that can be filtered by endpoint, get by id, a joinflow
	 * lookup, and JSON create, replace, patch and delete.
	 */
	protected class MeetingResourceImpl implements MeetingResource {
		
		/**
		 * A null endpointId sends the plain collection GET. Any other value adds one filter, so
		 * "e1" requests meetings?endpoint=e1.
		 */
		public List<Meeting> list(String endpointId) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().build());
				if (endpointId != null) {
					target = target.queryParam("endpoint", endpointId.toString());
				}
				
				return target.get(new GenericType<List<Meeting>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Reads one meeting from meetings/{id}.
		 */
		public Meeting get(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().path("{id}").build(id));
				
				return target.get(Meeting.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on meetings/{id}/joinflow, with passcode and cluster added only when they are not
		 * null; the cluster enum goes out as its toString value. The JSON reply is read as a
		 * JoinFlowAction, so it must map onto that enum.
		 */
		public JoinFlowAction joinflow(String id, String passcode, Cluster cluster) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().path("{id}/joinflow").build(id));
				if (passcode != null) {
					target = target.queryParam("passcode", passcode.toString());
				}
				if (cluster != null) {
					target = target.queryParam("cluster", cluster.toString());
				}
				
				return target.get(JoinFlowAction.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs data as JSON to the meetings root and returns the meeting read from the reply.
		 */
		public Meeting insert(Meeting data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().build());
				
				return target.type("application/json").post(Meeting.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * PUT of data to meetings/{id}, with the reply read back as a Meeting.
		 */
		public Meeting update(String id, Meeting data) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().path("{id}").build(id));
				
				return target.type("application/json").put(Meeting.class, data);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * POSTs the partials map as a JSON object to meetings/{id} and reads the reply as a
		 * Meeting.
		 */
		public Meeting patch(String id, Map<String, Object> partials) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().path("{id}").build(id));
				
				// PATCH is sent as a POST carrying the method-override header
				return target.type("application/json").header("X-HTTP-Method-Override", "PATCH").post(Meeting.class, partials);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * DELETE on meetings/{id}; nothing is returned.
		 */
		public void delete(String id) throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("meetings").getUriBuilder().path("{id}").build(id));
				
				target.delete();
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new MeetingResourceImpl on each call.
	 */
	public MeetingResource meetings() {
		return new MeetingResourceImpl();
	}
	
	/**
	 * Read-only calls under system. The four health calls return string maps, and the version call
	 * returns a BuildVersion.
	 */
	protected class SystemResourceImpl implements SystemResource {
		
		/**
		 * GET on system/amqphealth. The GenericType keeps both type arguments of Map<String,
		 * String>, so the JSON object is read as string keys with string values.
		 */
		public Map<String, String> getAmqpHealth() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("system").getUriBuilder().path("amqphealth").build());
				
				return target.get(new GenericType<Map<String, String>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on system/health, read as a string-to-string map like the other health calls.
		 */
		public Map<String, String> getHealth() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("system").getUriBuilder().path("health").build());
				
				return target.get(new GenericType<Map<String, String>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on system/listenerhealth, read as a string-to-string map.
		 */
		public Map<String, String> getListenerHealth() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("system").getUriBuilder().path("listenerhealth").build());
				
				return target.get(new GenericType<Map<String, String>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * Uses the mixed-case segment taskHealth. URI paths are compared case-sensitively, so this
		 * spelling has to match the server's route exactly.
		 */
		public Map<String, String> getTaskHealth() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("system").getUriBuilder().path("taskHealth").build());
				
				return target.get(new GenericType<Map<String, String>>(){});
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		/**
		 * GET on system/version, read into a BuildVersion.
		 */
		public BuildVersion getVersion() throws GeneratedStormClientException {
			try {
				WebResource target = httpClient.resource(target().path("system").getUriBuilder().path("version").build());
				
				return target.get(BuildVersion.class);
			} catch (ClientHandlerException cExc) {
				throw new GeneratedStormClientException(cExc);
			} catch (UniformInterfaceException ifExc) {
				final GeneratedStormClientException apiException;
				if (MediaType.APPLICATION_JSON_TYPE.equals(ifExc.getResponse().getType())) {
					apiException = ifExc.getResponse().getEntity(GeneratedStormClientException.class);
				} else {
					apiException = new GeneratedStormClientException(ifExc);
				}
				
				apiException.httpStatusCode = ifExc.getResponse().getStatus();
				apiException.setStackTrace(ifExc.getStackTrace());
				
				throw apiException;
			}
		}
		
		
	}
	
	/**
	 * Returns a new SystemResourceImpl on each call.
	 */
	public SystemResource system() {
		return new SystemResourceImpl();
	}
	
}
