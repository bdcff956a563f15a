/*
 * Connects to an OData endpoint and exposes it through the Protocol interface as tables, column
 * metadata and result sets. The constructor probes the input URL with a GET and follows 301, 302
 * and 303 redirects. It reads the version header and content type, then parses the XML or JSON
 * body to decide whether the URL is a service document or a single feed, and derives the service
 * URL that every later request resolves against. Entity sets are listed from the service document,
 * and their relative URIs are cached per service URL so that resolveQuery and
 * getEntitySetNameFromFeedURL can map names to feed URLs and back. Column metadata comes from the
 * Olingo V4 client for version 4 servers and otherwise from a cascade of V2 strategies, with the
 * last successful strategy remembered. runQuery builds a V2 or V4 result set from the resolved
 * URL, and the fetch and addDataToBlock methods turn pages and values into typed block cells.
 */
package com.elverel.odata;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.util.ODataJavaClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataServiceDocumentRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientServiceDocument;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.core.http.DefaultHttpClientFactory;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.core.edm.EdmPropertyImpl;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmElement;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmNamed;
import org.apache.olingo.odata2.api.edm.EdmServiceMetadata;
import org.apache.olingo.odata2.api.edm.EdmStructuralType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.servicedocument.Collection;
import org.apache.olingo.odata2.api.servicedocument.ServiceDocument;
import org.apache.olingo.odata2.api.servicedocument.Workspace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataProtocolImpl extends Protocol {

  private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);

  private static final String TAG_NAME_SERVICE = "service";
  private static final String TAG_NAME_FEED = "feed";

  /**
   * Reserved table name that readMetadataImpl treats like an empty name when the input URL is a
   * service document: it returns an empty column list without contacting the server.
   */
  private static final String TABLEAU_ODATA_DEFAULT_TABLE = "_tableau_odata_default_table";
  /**
   * Header names are looked up first as written and then in lower case, because the map from
   * HttpURLConnection keeps the case the server sent.
   */
  private static final String ODATA_VERSION = "OData-Version";
  public static final String ODATA_DATASERVICE_VERSION = "DataServiceVersion";
  /**
   * Servers that report exactly this version are sent straight to the V4 result set by runQuery
   * instead of the V2 path.
   */
  private static final String ODATA_VERSION_3 = "3.0";

  static final String HTTP_HEADER_ACCEPT = "Accept";
  static final String HTTP_HEADER_AUTH = "Authorization";
  static final String HTTP_METHOD_GET = "GET";
  static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
  static final String HTTP_HEADER_USER_AGENT = "User-Agent";

  static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  static final String MIME_TYPE_APPLICATION_XML = "application/xml";
  static final String MIME_TYPE_APPLICATION_ATOM_XML = "application/atom+xml";
  static final String MIME_TYPE_APPLICATION_ATOM_SVC_XML = "application/atomsvc+xml";
  static final String MIME_TYPE_ALL = "*/*";
  /**
   * Comma-joined Accept value, used only on the retry made when a server that is not version 4
   * answered the probe with JSON.
   */
  static final String MIME_TYPE_ODATA_XML_ALL = String
      .format("%s,%s,%s", MIME_TYPE_APPLICATION_ATOM_XML, MIME_TYPE_APPLICATION_ATOM_SVC_XML,
              MIME_TYPE_APPLICATION_XML);

  /**
   * Either annotation at the JSON root tells parseInputJSON what the input URL is: a value
   * containing "$metadata#" marks a feed, and one containing only "$metadata" marks a service
   * document.
   */
  private static final String ANNO_ODATA_CONTEXT = "@odata.context";
  private static final String ANNO_CONTEXT = "@context";

  private static final String ODATA_METADATA_SUFFIX = "$metadata";

  /**
   * May be replaced by the Location header during redirect handling, so later feed-name and
   * service-URL derivations work from the final address rather than the one passed in.
   */
  private String m_inputUrl;
  // temporary service Url obtained while trying to connect
  private String m_tempServiceUrl;
  /**
   * Encoded form of m_tempServiceUrl, assigned last in the constructor. Metadata, service-document
   * and entity-set requests all resolve against it, and its string form is the key of
   * m_entitySetNameToURIMap.
   */
  private final URI m_serviceUrl;
  /**
   * Either a Basic header value or the empty string; an empty value means no Authorization header
   * is added to probe, metadata or client requests.
   */
  private final String m_authHeader;
  /**
   * Stays "" until a header value matches the digit-dot-digit pattern; for V2 metadata reads it
   * may instead be filled from the metadata document.
   */
  private String m_odataVersion = "";
  /**
   * True only when the matched header version starts with "4". It chooses between the V4 client
   * paths and the V2 paths everywhere, and it is never changed after the probe.
   */
  private boolean m_isODataV4;
  /**
   * Null until the probe body has been parsed; the constructor fails if it is still null or
   * UNSUPPORTED afterwards, so every public method can rely on FEED or SERVICE.
   */
  private UrlType m_urlType;
  /**
   * Normalized to application/xml (for XML, Atom and Atom service types) or application/json, so
   * later checks compare only against these two values.
   */
  private String m_contentType;
  private String m_userAgent;
  private final ODataJavaClient m_client;
  /**
   * Raw string values set through setCapability; a capability counts as on only when
   * Boolean.valueOf of its value is true, so "TRUE" enables it and "yes" does not.
   */
  private Map<String, String> capabilities;
  private static final String CAP_ODATA_TRIM_STRING_PADDING = "CAP_ODATA_TRIM_STRING_PADDING";

  /**
   * Entry point for the next readMetadataForEntitySetV2 call. It is set to whichever strategy last
   * returned columns, so strategies placed earlier in that switch are not retried once a later one
   * has worked.
   */
  private ReadMetadataCodePath m_readMetadataCodePath = ReadMetadataCodePath.UNDEFINED;

  // key: the service url;
  // value: a map from entityset name to uri, where the uri is a relative url which
  // can be merged with service url to generate the path when sending a request to get data
  private Map<String, Map<String, URI>> m_entitySetNameToURIMap = new ConcurrentHashMap<>();

  /**
   * Order matters: the auth header and user agent must exist before the probe, which sends them;
   * the probe must finish before the V4 client is built, because the client takes the detected
   * version; the HTTP client factory can only be set once the client exists; and m_serviceUrl
   * depends on the service URL the probe found. The attribute value "auth-none" selects the
   * Negotiate factory, and any other value or no value selects the system-proxy factory.
   */
  public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties, HashMap<String, String> attr)
      throws Exception {
    super(protocolId);
    m_inputUrl = url;

    String username = properties.getOrDefault("username", "");
    String password = properties.getOrDefault("password", "");
    // Both values must be non-empty; a username without a password, or the reverse, sends no
    // Authorization header at all.
    if (!username.isEmpty() && !password.isEmpty()) {
      m_authHeader = getAuthenticationHeader(username, password);
    } else {
      m_authHeader = "";
    }
    m_userAgent = properties.getOrDefault(HTTP_HEADER_USER_AGENT, "");

    // These settings are JVM-wide system properties and must be in place before the first
    // HttpURLConnection is opened by the probe below.
    setNTLMKerberosConfig();
    initODataVersionAndServiceUrl();

    m_client = initializeClientV4();
    capabilities = new HashMap<>();

    // containsKey guards the equals call, so a missing attribute falls through to the proxy branch
    // instead of throwing.
    if (attr.containsKey("authentication")
        && attr.get("authentication").equals("auth-none")) {
      LOGGER.info("Set SPNEGOAuthHttpClientFactory.");
      HttpClientFactory spnegoAuthHttpClientFactory = new SPNEGOAuthHttpClientFactory();
      m_client.getConfiguration().setHttpClientFactory(spnegoAuthHttpClientFactory);
    } else {
      // Set system proxy configuration only when auth is not SPNEGO.
      setSystemProxyConfig();
    }

    m_serviceUrl = new URI(encodeUrlString(m_tempServiceUrl));
    // m_urlType is non-null here because the probe either sets it or throws; it logs as "feed" or
    // "service".
    LOGGER.info("Connected to OData {} version {}.", m_urlType.toString().toLowerCase(), m_odataVersion);
  }

  /**
   * Installs a proxy-aware factory only when the default ProxySelector returns a non-direct proxy
   * for the input URL; otherwise the client keeps its default factory.
   */
  private void setSystemProxyConfig() {
    Proxy proxy = getAvailableProxy(m_inputUrl);
    if (null != proxy) {
      HttpHost proxyHttpHost = createProxyHttpHost(proxy);
      m_client.getConfiguration().setHttpClientFactory(
          new SystemProxyHttpClientFactory(proxyHttpHost));
    }
  }

  private HttpHost createProxyHttpHost(Proxy proxy) {
    Proxy.Type proxyType = proxy.type();
    InetSocketAddress inSockAddr = (InetSocketAddress) proxy.address();
    String schemeName = "http";
    if (proxyType.equals(Proxy.Type.SOCKS)) {
      schemeName = "socket";
    } else if (proxyType.equals(Proxy.Type.HTTP) && inSockAddr.getPort() == 443) {
      schemeName = "https";
    }
    return new HttpHost(inSockAddr.getHostName(), inSockAddr.getPort(), schemeName);
  }

  /**
   * Asks the default ProxySelector about the encoded URL and returns the first proxy that is not
   * DIRECT, or null when the list is empty or holds only direct entries.
   */
  static Proxy getAvailableProxy(String url) {
    List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(encodeUrlString(url)));
    for (Proxy p : proxies) {
      Proxy.Type proxyType = p.type();
      if (proxyType.equals(Proxy.Type.DIRECT)) {
        continue;
      }
      return p;
    }
    return null;
  }

  /**
   * Builds a new client for each request, routed through the fixed proxy host. Because
   * HttpClientBuilder.build returns a CloseableHttpClient, the cast in close holds for clients
   * made here; close failures are logged and not rethrown.
   */
  static class SystemProxyHttpClientFactory implements HttpClientFactory {

    private HttpHost proxyHttpHost;

    SystemProxyHttpClientFactory(HttpHost proxyHttpHost) {
      this.proxyHttpHost = proxyHttpHost;
    }

    @Override
    public HttpClient create(HttpMethod method, URI uri) {
      HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
      httpClientBuilder.setProxy(proxyHttpHost);
      return httpClientBuilder.build();
    }

    @Override
    public void close(HttpClient httpClient) {
      try {
        ((CloseableHttpClient) httpClient).close();
      } catch (Exception ex) {
        LOGGER.warn("Error while closing the HttpClient", ex);
      }
    }
  }

  /**
   * Sets process-wide properties that affect every HttpURLConnection in the JVM, not just this
   * instance. transparentAuth "allHosts" lets the JDK NTLM support use the logged-on user's
   * credentials for any host, and useSubjectCredsOnly "false" lets GSS obtain Kerberos credentials
   * outside a JAAS Subject. Failures while loading the native bridge are swallowed, so
   * construction continues without it.
   */
  private void setNTLMKerberosConfig() throws Exception {
    System.setProperty("jdk.http.ntlm.transparentAuth", "allHosts");

    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");

    // Load the native SSPI bridge; failures are ignored.
    try {
      JDBCProtocolImpl.loadNativeSspiBridge();
    } catch (Exception e) {
      // ignored
    }

    // Load JAAS configuration
    LOGGER.debug("Loading JAAS configuration.");
    // Exceptions here are not caught and abort construction of the protocol.
    loadJAASConfiguration();
  }

  /**
   * Inner rather than static so that each created client can read m_inputUrl for the proxy lookup.
   * Every client it creates prefers the Negotiate scheme, uses the same system proxy as the other
   * factory, and has a credentials entry registered for all hosts.
   */
  public class SPNEGOAuthHttpClientFactory extends DefaultHttpClientFactory {
    @Override
    public DefaultHttpClient create(HttpMethod method, URI uri) {
      DefaultHttpClient httpclient = super.create(method, uri);

      // register the Negotiate scheme as the preferred target auth scheme
      httpclient.getAuthSchemes().register("Negotiate", new SPNegoSchemeFactory());
      List<String> authpref = new ArrayList<String>();
      authpref.add("Negotiate");
      // Listing only "Negotiate" in the target scheme preference makes the client try SPNEGO
      // before any other scheme the server offers.
      httpclient.getParams().setParameter("http.auth.target-scheme-pref", authpref);

      // Configure proxy using system configuration
      Proxy proxy = getAvailableProxy(m_inputUrl);
      if (null != proxy) {
        HttpHost proxyHttpHost = createProxyHttpHost(proxy);
        httpclient.getParams().setParameter("http.route.default-proxy", proxyHttpHost);
      }

      // Credentials with a null principal and password, registered for any host, port and realm
      // (AuthScope(null, -1, null)). A credentials entry exists for the Negotiate scheme, but it
      // supplies no username or password of its own.
      Credentials useJaasCreds = new Credentials() {
        @Override
        public String getPassword() {
          return null;
        }

        @Override
        public Principal getUserPrincipal() {
          return null;
        }
      };

      httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1, null),
          useJaasCreds);

      return httpclient;
    }
  }

  /**
   * Probes the input URL. On 200 it records version and content type and parses the body; on 301,
   * 302 or 303 it swaps m_inputUrl for the Location header and probes again; any other code logs
   * the error body and throws ODataException with that code. HttpURLConnection follows
   * same-protocol redirects itself by default, so the redirect branch mainly sees ones it
   * declines, such as http to https. 307 and 308 are treated as errors.
   */
  private void initODataVersionAndServiceUrl() throws Exception {
    String encodedUrl = encodeUrlString(m_inputUrl);
    URL url = new URL(encodedUrl);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    setHTTPConnectionHeaders(connection);
    try {
      connection.connect();
    } catch (Exception e) {
      throw new Exception(String.format("Unable to access OData URL %s ", encodedUrl), e);
    }

    int responseCode = connection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_OK) {
      final Map<String, List<String>> headers = connection.getHeaderFields();
      initODataVersion(headers);
      initContentType(headers);

      if (!m_isODataV4 && m_contentType.equals(MIME_TYPE_APPLICATION_JSON)) {
        LOGGER.warn("OData server version {} returned json, requesting XML.", m_odataVersion);
        // If the server is not OData v4 and it returned content type "application/json",
        // explicitly request the XML formats.
        connection.disconnect();
        connection = (HttpURLConnection) url.openConnection();
        setHTTPConnectionHeaders(connection);
        connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_ODATA_XML_ALL);
        connection.connect();
        initContentType(connection.getHeaderFields());
        // The retry fails if it is not 200 or if it still returns JSON. initContentType also
        // throws when the new response carries no recognized content type.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || m_contentType
            .equals(MIME_TYPE_APPLICATION_JSON)) {
          LOGGER.error("OData failed to negotiate content type.");
          throw new Exception("Unsupported format. OData JSON support requires OData version 4.");
        }
      }
      // The body is read from the connection that produced the accepted content type, which is the
      // retry connection when one was made.
      initUrlTypeAndServiceUrl(connection);
    } else if (!isRedirect(responseCode)) {
      // error 
      InputStream is = connection.getErrorStream();
      if (is != null) {
        Scanner sc = new Scanner(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        while (sc.hasNext()) {
          sb.append(sc.nextLine());
        }
        LOGGER.error(String.format("HTTP Error stream : %s", sb.toString()));
      }
      throw new ODataException(String
          .format("Unable to access OData URL %s with server response %s %s ", m_inputUrl,
                  connection.getResponseCode(), connection.getResponseMessage()), responseCode);
    } else {
      m_inputUrl = connection.getHeaderField("Location");
      initODataVersionAndServiceUrl();
    }
  }

  /**
   * Returns null or empty input unchanged. UTF-8 is always supported by the JVM, so the fallback
   * branch returns the input only in theory.
   */
  public static String decodeString(String input) {
    if (input == null || input.isEmpty()) {
      return input;
    }
    try {
      return URLDecoder.decode(input, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      LOGGER.warn("Fail to decode {}.", input);
      return input;
    }
  }

  public static String encodeUrlString(String rawUrl) {
    if (rawUrl == null || rawUrl.isEmpty()) {
      return rawUrl;
    }
    try {
      // Escape plus signs so that decoding below keeps them instead of turning them into spaces.
      if (rawUrl.contains("+")) {
        // URLDecoder turns "+" into a space, so "a+b" is first rewritten to "a%2bb", which decodes
        // back to "a+b" and keeps the plus sign.
        rawUrl = rawUrl.replace("+", "%2b");
      }
      // The URI constructor encodes necessary characters from the given parts.
      URL url = new URL(rawUrl);
      String decodedProtocol = decodeString(url.getProtocol());
      String decodedAuthority = decodeString(url.getAuthority());
      String decodedPath = decodeString(url.getPath());
      String decodedQuery = decodeString(url.getQuery());
      URI uri = new URI(decodedProtocol, decodedAuthority, decodedPath, decodedQuery, null);
      return uri.toASCIIString();
    } catch (URISyntaxException | MalformedURLException ex) {
      LOGGER.warn("Fail to encode URL {}", rawUrl);
      return rawUrl;
    }
  }

  /**
   * Prefers OData-Version and falls back to DataServiceVersion, trying each name as written and
   * then in lower case. The first list entry containing a digit-dot-digit run wins; for example
   * "3.0;NetFx" gives "3.0" and "4.01" gives "4.0". With no match, the version stays "" and the
   * server is treated as not version 4.
   */
  private void initODataVersion(final Map<String, List<String>> headers) {
    List<String> versionList = headers
        .getOrDefault(ODATA_VERSION, headers.getOrDefault(ODATA_VERSION.toLowerCase(), null));
    if (versionList == null) {
      // If OData-Version is not found, try to get the version from "DataServiceVersion" header
      versionList = headers.getOrDefault(ODATA_DATASERVICE_VERSION,
              headers.getOrDefault(ODATA_DATASERVICE_VERSION.toLowerCase(), null));
    }

    if (null != versionList) {
      final String regex = "\\d\\.\\d";
      final Pattern pattern = Pattern.compile(regex);
      for (String version : versionList) {
        final Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
          m_odataVersion = matcher.group();
          if (m_odataVersion.startsWith("4")) {
            m_isODataV4 = true;
          }
          break;
        }
      }
    }
  }

  protected void setOdataVersion(String version) {
    m_odataVersion = version;
  }

  protected String getOdataVersion() {
    return m_odataVersion;
  }

  /**
   * Checks the header values in a fixed priority: application/xml, then Atom, then Atom service
   * (all three are stored as application/xml), and JSON last. For example,
   * "application/json;odata.metadata=minimal" yields JSON. A missing header defaults to an empty
   * list and ends in the exception, as does any unrecognized type.
   */
  private void initContentType(final Map<String, List<String>> headers) throws Exception {
    final List<String> contentTypeHeader = headers.getOrDefault(HTTP_HEADER_CONTENT_TYPE,
            headers.getOrDefault(HTTP_HEADER_CONTENT_TYPE.toLowerCase(), new ArrayList<>()));
    if (contentTypeHeader != null) {
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_ATOM_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_ATOM_SVC_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_JSON))) {
        m_contentType = MIME_TYPE_APPLICATION_JSON;
        return;
      }
    }
    throw new Exception("Couldn't determine OData content type.");
  }

  String getContentType() {
    return m_contentType;
  }

  /**
   * Both parsers set m_urlType and m_tempServiceUrl. If the body held no recognizable marker, the
   * type stays null and the probe fails here with an ODataException using code 0.
   */
  private void initUrlTypeAndServiceUrl(final HttpURLConnection connection)
      throws IOException, XMLStreamException, ODataException, URISyntaxException {
    if (m_contentType.equals(MIME_TYPE_APPLICATION_XML)) {
      parseInputXML(connection);
    } else if (m_contentType.equals(MIME_TYPE_APPLICATION_JSON)) {
      parseInputJSON(connection);
    }
    if (m_urlType == null || m_urlType.equals(UrlType.UNSUPPORTED)) {
      throw new ODataException("This input OData URL is not supported by Tableau", 0);
    }
  }

  /**
   * Reads start elements until the first one whose local name is "service" or "feed", ignoring
   * namespaces and everything before it, and then stops. External entities are disabled on the
   * factory. The reader and the stream are both closed in finally, because closing an
   * XMLStreamReader does not close its underlying stream.
   */
  private void parseInputXML(final HttpURLConnection connection)
      throws IOException, XMLStreamException, URISyntaxException {
    final InputStream stream = connection.getInputStream();

    String[] arr = {TAG_NAME_SERVICE, TAG_NAME_FEED};
    HashSet<String> identifierTags = new HashSet<String>(Arrays.asList(arr));
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader reader = 
            xmlInputFactory.createXMLStreamReader(stream);
    try {
      while (reader.hasNext()) {
        reader.next();
        if (!reader.isStartElement()) {
          continue;
        }
        final String tagName = reader.getLocalName();
        if (!identifierTags.contains(tagName)) {
          continue;
        }
        switch (tagName) {
          case TAG_NAME_FEED:
            m_urlType = UrlType.FEED;
            // A feed takes its service URL from xml:base when present and otherwise derives it
            // from the input URL.
            setServiceURLBestEffort(reader);
            break;
          case TAG_NAME_SERVICE:
            m_urlType = UrlType.SERVICE;
            m_tempServiceUrl = m_inputUrl.endsWith("/") ? m_inputUrl : m_inputUrl + "/";
            break;
          default:
            m_urlType = UrlType.UNSUPPORTED;
            break;
        }
        break;
      }
    } catch (Exception e) {
      LOGGER.error("Exception occurred while parsing the xml", e);
      throw e;
    } finally {
      reader.close();
      stream.close();
    }
  }

  private void parseInputJSON(final HttpURLConnection connection)
      throws IOException, ODataException, URISyntaxException {
    final JsonFactory factory = new MappingJsonFactory();
    JsonParser jp = factory.createParser(connection.getInputStream());

    try {
      JsonToken current = jp.nextToken();
      if (current != JsonToken.START_OBJECT) {
        throw new ODataException("Cannot parse JSON response. Error: root should be object", 0);
      }

      while (jp.nextToken() != JsonToken.END_OBJECT) {
        // For a field-name token this returns the field's name, so the comparison below matches
        // annotation keys.
        String fieldName = jp.getValueAsString();
        if (fieldName.equals(ANNO_ODATA_CONTEXT) || fieldName.equals(ANNO_CONTEXT)) {
          final String val = jp.nextTextValue();
          if (val.contains(ODATA_METADATA_SUFFIX + "#")) {
            m_urlType = UrlType.FEED;
            String prefix = StringUtils.substringBefore(val, (ODATA_METADATA_SUFFIX + "#"));
            if (prefix.isEmpty()) {
              m_tempServiceUrl = getServiceURLFromFeedURL(m_inputUrl);
            } else if (prefix.contains("../")) {
              // Initial URL points to not the top but one of the entities under the root.
              m_tempServiceUrl = getServiceURLFromNestedURL(m_inputUrl, prefix);
            } else {
              m_tempServiceUrl = prefix;
            }
          } else if (val.contains(ODATA_METADATA_SUFFIX)) {
            m_urlType = UrlType.SERVICE;
            m_tempServiceUrl = m_inputUrl.endsWith("/") ? m_inputUrl : m_inputUrl + "/";
          }
          break;
        }
      }
    } catch (Exception e) {
      LOGGER.error("Exception occurred while parsing the json", e);
      throw e;
    } finally {
      jp.close();
    }
  }

  /**
   * FEED means the input URL returns the rows of one entity set, and SERVICE means it returns a
   * service document listing several. The constructor rejects UNSUPPORTED and a null type alike.
   */
  enum UrlType {
    FEED, SERVICE, UNSUPPORTED
  }

  static String getServiceURLFromNestedURL(final String inputUrl, String prefix)
      throws ODataException {
    int depth = StringUtils.countMatches(prefix, "../") + 1;
    String result = inputUrl;
    while (depth > 0) {
      result = StringUtils.substringBeforeLast(result, "/");
      --depth;
    }
    if (result.contains(ODATA_METADATA_SUFFIX)) {
      throw new ODataException("Unsupported OData URL Exception. Navigation not supported into "
          + "properties from Reference services", 0);
    }
    return result.endsWith("/") ? result : result + "/";
  }

  /**
   * m_tempServiceUrl is null on entry in the normal flow, so the null check below detects whether
   * xml:base was found. Only an attribute with prefix "xml" and local name "base" counts, and its
   * value is used as given.
   */
  private void setServiceURLBestEffort(XMLStreamReader reader) throws URISyntaxException {
    // use xml:base when present, otherwise derive the service url from the feed url
    final int count = reader.getAttributeCount();
    for (int i = 0; i < count; i++) {
      if (reader.getAttributePrefix(i).equals("xml") && reader.getAttributeLocalName(i)
          .equals("base")) {
        m_tempServiceUrl = reader.getAttributeValue(i);
        break;
      }
    }
    if (m_tempServiceUrl == null) {
      m_tempServiceUrl = getServiceURLFromFeedURL(m_inputUrl);
    }
  }

  /**
   * Stored as a raw string and evaluated on each use, so a change affects values converted
   * afterwards.
   */
  @Override
  public void setCapability(String key, String value) {
    this.capabilities.put(key, value);
  }

  private boolean hasCapability(String key) {
    return this.capabilities.containsKey(key) && Boolean.valueOf(this.capabilities.get(key));
  }

  /**
   * Checked on every string value in both the V2 and V4 conversions.
   */
  private boolean trimStringPadding() {
    return hasCapability(CAP_ODATA_TRIM_STRING_PADDING);
  }

  /**
   * Returns the detected version, which is "" when neither the headers nor V2 metadata provided
   * one.
   */
  @Override
  public String getDriverVersionString() {
    return m_odataVersion;
  }

  /**
   * Result set holding a single block with one row per name and three nullable string columns:
   * catalog and schema are always null, and the name is in the third column. nextBlockImpl hands
   * out the block once and then clears it, so hasMoreData turns false after the first call.
   */
  private static class ODataEnumerateTablesResultSet extends ProtobufResultSet {

    DataStream.Block block;
    MetadataMessage metadataMessage;

    ODataEnumerateTablesResultSet(List<String> entities) throws Exception {
      // create block with one row per entity, first two columns are TABLE_CAT and TABLE_SCHEMA
      BlockBuilder builder = new BlockBuilder();
      for (String entity : entities) {
        // The three add calls per row must match the order of the three column definitions below;
        // next() ends the row.
        builder.addNull();
        builder.addNull();
        builder.addString(entity);
        builder.next();
      }
      block = builder.getBlock();

      // standard response format with table name in 3rd column
      MetadataMessage.Builder metadataBuilder = MetadataMessage.newBuilder();
      metadataBuilder.addColumnMetadata(
          ColumnMetadata.newBuilder().setRemoteType(RemoteDataType.RDT_STR).setRemoteAlias("TABLE_CAT")
              .setRemoteName("TABLE_CAT").setNullable(true).setCharacterLength(1024).build());

      metadataBuilder.addColumnMetadata(
          ColumnMetadata.newBuilder().setRemoteType(RemoteDataType.RDT_STR).setRemoteAlias("TABLE_SCHEMA")
              .setRemoteName("TABLE_SCHEMA").setNullable(true).setCharacterLength(1024).build());

      metadataBuilder.addColumnMetadata(
          ColumnMetadata.newBuilder().setRemoteType(RemoteDataType.RDT_STR).setRemoteAlias("TABLE_NAME")
              .setRemoteName("TABLE_NAME").setNullable(true).setCharacterLength(1024).build());

      metadataMessage = metadataBuilder.build();
    }

    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
      DataStream.Block next = block;
      block = null;
      return next;
    }

    @Override
    public boolean hasMoreData() {
      return block != null;
    }

    @Override
    public MetadataMessage getProtobufMetadata() throws Exception {
      return metadataMessage;
    }
  }

  @Override
  public ProtobufResultSet enumerateTables(String catalog, String schema, String table,
      boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames) throws Exception {
    final List<String> result = new ArrayList<>();
    // If entity is not specified, we list all the entity sets
    if (m_urlType.equals(UrlType.SERVICE)) {
      if (m_isODataV4) {
        return new ODataEnumerateTablesResultSet(enumerateEntitySetsV4());
      }
      return new ODataEnumerateTablesResultSet(enumerateEntitySetsV2());
    } else if (m_urlType.equals(UrlType.FEED)) {
      result.add(getFeedNameFromFeedURL(m_inputUrl));
    }
    return new ODataEnumerateTablesResultSet(result);
  }

  private URI getMetadataURL(URI serviceUri) throws MalformedURLException {
    // Needs the trailing slash on the service URL, because resolve replaces the last segment.
    return serviceUri.resolve(ODATA_METADATA_SUFFIX);
  }

  /**
   * Reads the Atom service document with the Olingo V2 provider and records each collection's
   * title and href. On any failure it falls back to listing names through ODataMetadataParser from
   * $metadata, and that path leaves the URI cache unchanged. Duplicate titles appear twice in the
   * returned list but keep only the last href in the map.
   */
  private List<String> enumerateEntitySetsV2() throws Exception {
    try {
      HttpURLConnection connectionService = connectHTTP(m_serviceUrl);
      ServiceDocument serviceDocument;
      try (InputStream streamService = connectionService.getInputStream()) {
        serviceDocument =
            EntityProvider.readServiceDocument(streamService, MIME_TYPE_APPLICATION_ATOM_SVC_XML);
      }
      List<String> result = new ArrayList<>();
      Map<String, URI> collectionTitleToHref = new HashMap<>();
      List<Workspace> workspaceList = serviceDocument.getAtomInfo().getWorkspaces();
      for(Workspace workspace : workspaceList) {
        List<Collection> collections = workspace.getCollections();
        for(Collection collection : collections) {
          String title = collection.getTitle().getText();
          // The href is often relative, such as "People", and is resolved against the service URL
          // later in resolveQuery and getEntitySetNameFromFeedURL.
          URI href = new URI (collection.getHref());
          collectionTitleToHref.put(title, href);
          result.add(title);
        }
      }
      m_entitySetNameToURIMap.put(m_serviceUrl.toString(), collectionTitleToHref);
      return result;
    } catch (Exception e) {
      LOGGER.warn("Failed to enumerate table with Olingo, trying to use ODataMetadataParser. {}",
          e.getMessage());
      HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
      try (InputStream stream = connection.getInputStream()) {
        ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);
        return odataMetadataParser.enumerateEntitySets();
      }
    }
  }

  /**
   * The cascade order is set by the switch in readMetadataForEntitySetV2, not by this declaration
   * order: metadata parser, Olingo, the two service-URL feed reads, then the two input-URL feed
   * reads.
   */
  enum ReadMetadataCodePath {
    UNDEFINED, OLINGO, METADATA_PARSER, FEED_PARSER_SVC_URL_TOP, FEED_PARSER_SVC_URL,
    FEED_PARSER_INPUT_URL_TOP, FEED_PARSER_INPUT_URL;
  }

  /**
   * Tries metadata sources in turn, starting at m_readMetadataCodePath and falling through on
   * failure. The service-URL feed reads run only for service documents, and the input-URL feed
   * reads only for feeds. For example, if the metadata parser fails and Olingo succeeds, the path
   * becomes OLINGO and later calls skip the metadata parser. A feed whose last strategy fails
   * throws with the cause attached; a service document whose applicable strategies all fail ends
   * at the generic exception after the switch.
   */
  private List<ProtobufMetadata.ColumnMetadata> readMetadataForEntitySetV2(String entitySetName) throws Exception {

    // Start from the code path that last succeeded and fall through to the next ones on failure.
    switch (m_readMetadataCodePath) {
      case UNDEFINED:
      case METADATA_PARSER:
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
          try (InputStream stream = connection.getInputStream()) {
            ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);
            List<ColumnMetadata> metadata = odataMetadataParser.readMetadataForEntitySet(entitySetName);
            // The path is recorded only after columns were produced, so a failing strategy never
            // becomes the starting point.
            m_readMetadataCodePath = ReadMetadataCodePath.METADATA_PARSER;
            return metadata;
          }
        } catch (Exception e) {
          LOGGER.warn("Failed to read metadata using ODataMetadataParser, now trying to use ODataFeedMetadataParser. {}",
              e.getMessage());
        }
        // fall through
      case OLINGO:
        // Use Olingo parser
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
          Edm edmMetadata;
          try (InputStream stream = connection.getInputStream()) {
            edmMetadata = EntityProvider.readMetadata(stream, false);
          }
          // A V2 metadata document may fill an empty version here, as a side effect of reading
          // columns.
          tryToSetODataVersionIfEmpty(edmMetadata);
          EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();
          // Only the default entity container is searched; a set defined in another container is
          // reported as not found.
          EdmEntitySet entitySet = container.getEntitySet(entitySetName);

          if (entitySet == null) {
            throw new Exception(
                String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
          }

          ArrayList<ProtobufMetadata.ColumnMetadata> metadata = new ArrayList<>();
          LinkedList<String> nameTokens = new LinkedList<>();
          EdmEntityType entityType = entitySet.getEntityType();

          // Flattens complex properties depth-first into one column per primitive leaf.
          exploreMetadataV2(edmMetadata, entityType, nameTokens, metadata);
          m_readMetadataCodePath = ReadMetadataCodePath.OLINGO;
          return metadata;
        } catch (Exception e) {
          LOGGER.warn("Failed to read metadata using Olingo, now trying to use ODataMetadataParser. {}",
              e.getMessage());
        }
        // fall through
      case FEED_PARSER_SVC_URL_TOP:
        // serviceUrl with $top=1
        if (m_urlType.equals(UrlType.SERVICE)) {
          try {
            HttpURLConnection conn = connectHTTP(m_serviceUrl.resolve(entitySetName + "?$top=1"));
            try (InputStream feedStream = conn.getInputStream()) {
              ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
              List<ColumnMetadata> metadata = parser.readMetadata();
              m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_SVC_URL_TOP;
              return metadata;
            }
          } catch (Exception e) {
            LOGGER.warn("Failed to read metadata using ODataFeedMetadataParser with serviceUrl and $top=1, now trying to use ODataFeedMetadataParser without $top=1. {}",
                e.getMessage());
          }
        }
        // fall through
      case FEED_PARSER_SVC_URL:
        // serviceUrl without $top=1
        if (m_urlType.equals(UrlType.SERVICE)) {
          try {
            HttpURLConnection conn = connectHTTP(m_serviceUrl.resolve(entitySetName));
            try (InputStream feedStream = conn.getInputStream()) {
              ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
              List<ColumnMetadata> metadata = parser.readMetadata();
              m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_SVC_URL;
              return metadata;
            }
          } catch (Exception e) {
            LOGGER.warn("Failed to read metadata using ODataFeedMetadataParser with serviceUrl without $top=1, now trying "
                    + "to use ODataFeedMetadataParser with inputUrl and $top=1. {}", e.getMessage());
          }
        }
        // fall through
      case FEED_PARSER_INPUT_URL_TOP:
        if (m_urlType.equals(UrlType.FEED)) {
          try {
            URI uri = new URI(encodeUrlString(m_inputUrl));
            // Forces exactly one row. With no query the result is "$top=1"; a query without $top
            // gets "&$top=1" appended; and when a $top parameter exists, every $top pair is
            // removed and "$top=1" is added, so "$filter=x&$top=50" becomes "$filter=x&$top=1".
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            if (query.isEmpty()) {
              query = "$top=1";
            } else {
              if (!query.contains("$top")) {
                query += "&$top=1";
              } else {
                List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, Charset.forName("UTF-8"));
                Optional<NameValuePair> topParam = queryParams.stream()
                    .filter(pair -> pair.getName().equals("$top")).findFirst();
                if (topParam.isPresent()) {
                  queryParams.removeIf(nameValuePair -> nameValuePair.getName().equals("$top"));
                  queryParams.add(new BasicNameValuePair("$top", "1"));
                }
                query = URLEncodedUtils.format(queryParams, StandardCharsets.UTF_8);
              }
            }
            // Rebuilds the URI with the new query while keeping scheme, authority, path and
            // fragment, and then normalizes it again with encodeUrlString before connecting.
            uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
            String urlEncoded = encodeUrlString(uri.toString());

            HttpURLConnection conn = connectHTTP(new URI(urlEncoded));
            try (InputStream feedStream = conn.getInputStream()) {
              ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
              List<ColumnMetadata> metadata = parser.readMetadata();
              m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_INPUT_URL_TOP;
              return metadata;
            }
          } catch (Exception e) {
            LOGGER.warn("Failed to read metadata using ODataFeedMetadataParser with inputUrl and $top=1, now trying "
                + "to use inputUrl directly. {}", e.getMessage());
          }
        }
        // fall through
      case FEED_PARSER_INPUT_URL:
        if (m_urlType.equals(UrlType.FEED)) {
          try {
            URI uri = new URI(encodeUrlString(m_inputUrl));
            HttpURLConnection conn = connectHTTP(uri);
            try (InputStream feedStream = conn.getInputStream()) {
              ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
              List<ColumnMetadata> metadata = parser.readMetadata();
              m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_INPUT_URL;
              return metadata;
            }
          } catch (Exception e) {
            // This is the final strategy, so its failure ends the cascade with the cause attached
            // instead of falling through.
            throw new Exception(String.format("Failed to read metadata for serviceUrl %s and entitySetName %s ", m_serviceUrl, entitySetName), e);
          }
        }
        // fall through
      default:
        break;
    }

    // Reached when every applicable strategy has failed, for example a service document whose two
    // feed reads both threw.
    throw new Exception(String.format("Failed to read metadata for serviceUrl %s and entitySetName %s ", m_serviceUrl, entitySetName));
  }

  /**
   * Only fills an empty version. The metadata value is stored as given, without the
   * digit-dot-digit match, and m_isODataV4 is not changed. Failures are logged and ignored, so a
   * missing version does not stop a metadata read.
   */
  private void tryToSetODataVersionIfEmpty(Edm edmMetadata) {
    if (edmMetadata == null) {
      return;
    }
    // when there is no OData-Version header or DataServiceVersion header,
    // try to read and set the OData version from the metadata
    if (m_odataVersion.isEmpty()) {
      EdmServiceMetadata serviceMetadata = edmMetadata.getServiceMetadata();
      if (serviceMetadata != null) {
        try {
          m_odataVersion = serviceMetadata.getDataServiceVersion();
        } catch (Exception e) {
          LOGGER.warn("Failed to set OData version from metadata. {}", e.getMessage());
        }
      }
    }
  }

  /**
   * Walks a V2 entity or complex type depth-first, using nameTokens as the current property path.
   * For a property Address of complex type with Street and City, it emits the columns
   * Address_Street and Address_City. Each name is pushed before handling and popped afterwards, so
   * the path is balanced when the method returns. A type that is neither entity nor complex,
   * including a null complex-type lookup, adds nothing.
   */
  private void exploreMetadataV2(Edm edmMetadata, EdmNamed entityType,
      LinkedList<String> nameTokens, List<ProtobufMetadata.ColumnMetadata> metadata)
      throws Exception {
    if (entityType instanceof EdmEntityType || entityType instanceof EdmComplexType) {
      EdmStructuralType edmStructuralType = (EdmStructuralType) entityType;
      List<String> propertyNamesList = edmStructuralType.getPropertyNames();
      for (String propertyName : propertyNamesList) {
        nameTokens.add(propertyName);

        EdmElement edmElement = (EdmElement) edmStructuralType.getProperty(propertyName);
        if (isV2ComplexProperty(edmElement)) {
          String namespace = edmElement.getType().getNamespace();
          EdmComplexType matchingComplexType = edmMetadata.getComplexType(namespace, edmElement.getType().getName());
          exploreMetadataV2(edmMetadata, matchingComplexType, nameTokens, metadata);
        } else {
          metadata.add(makeMetadataRecordV2(edmElement, nameTokens));
        }
        nameTokens.removeLast();
      }
    }
  }

  /**
   * The column name joins the path with "_", and the full path is kept as the complex name. A
   * missing type yields "null", which maps to RDT_NULL, and then precision, scale and nullability
   * are left unset. Otherwise precision is copied when present, scale is kept unless it is absent
   * or 0 (both give -1), and nullability defaults to true. For example, Edm.Decimal with precision
   * 10 and scale 2 gives RDT_DECIMAL, 10, 2; Edm.Int32 without a scale gives scale -1.
   */
  ProtobufMetadata.ColumnMetadata makeMetadataRecordV2(EdmElement edmElement, LinkedList<String> nameTokens)
      throws Exception {
    ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

    String columnName = StringUtils.join(nameTokens, '_');
    builder.setRemoteName(columnName);
    builder.addAllComplexName(nameTokens);

    String typeFQN = "null"; // used when the element has no type

    if (edmElement.getType() != null) {
      typeFQN = getFQNFromEDMTyped(edmElement);
    }
    ProtobufMetadata.RemoteDataType dataType = getRemoteDataType(typeFQN);
    builder.setRemoteType(dataType);
    Optional<EdmFacets> facets = Optional.ofNullable(edmElement.getFacets());
    if (dataType != RemoteDataType.RDT_NULL) {
      if (facets.isPresent()) {
        Optional<Integer> precision = Optional.ofNullable(facets.get().getPrecision());
        precision.ifPresent(builder::setPrecision);
        Optional<Integer> scale = Optional.ofNullable(facets.get().getScale());
        if (scale.isPresent() && scale.get() != 0) {
          builder.setScale(scale.get());
        } else {
          builder.setScale(-1);
        }
        Optional<Boolean> isNullable = Optional.ofNullable(facets.get().isNullable());
        builder.setNullable(isNullable.isPresent() ? isNullable.get() : true);
      } else {
        builder.setNullable(true);
      }
    }

    if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }
    // More than one token means the column came from inside a complex property.
    if (nameTokens.size() > 1 ) {
      builder.setComplexType(true);
    }
    return builder.build();
  }

  private boolean isV2ComplexProperty(EdmTyped edmTyped) throws Exception {
    return edmTyped.getType().getKind().equals(EdmTypeKind.COMPLEX);
  }

  /**
   * Opens a GET with the shared headers and connects, then throws ODataException for any 4xx or
   * 5xx status. Other codes, including redirects, are returned to the caller, which reads and
   * closes the input stream.
   */
  public HttpURLConnection connectHTTP(URI uri) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    setHTTPConnectionHeaders(connection);
    connection.connect();
    handleODataV2Response(connection, uri.toString());
    return connection;
  }

  private void handleODataV2Response(HttpURLConnection connection, String url)
      throws Exception {
    int responseCode = connection.getResponseCode();

    // The bounds are inclusive, so 400 and 599 both fail.
    if (400 <= responseCode && responseCode <= 599) {
      throw new ODataException(String
          .format("Unable to access OData URL %s with server response %s %s ", url,
                  responseCode, connection.getResponseMessage()), responseCode);
    }
  }

  private List<String> enumerateEntitySetsV4() throws Exception {

    // get service document
    ODataServiceDocumentRequest req = m_client.getRetrieveRequestFactory()
        .getServiceDocumentRequest(m_serviceUrl.toString());
    req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);

    ClientServiceDocument serviceDocument;
    try {
      ODataRetrieveResponse<ClientServiceDocument> res = req.execute();
      handleODataV4Response(res, m_serviceUrl.toString());
      serviceDocument = res.getBody();
    } catch (Exception e) {
      LOGGER.error(
          String.format("Error retrieving service document data for OData URL %s ", m_serviceUrl),
          e);
      throw e;
    }

    java.util.Collection<String> entitySetNames = serviceDocument.getEntitySetNames();
    Map<String, URI> entitySetNameToURI = new HashMap<>();
    // drop the starting "/" in the relative url of each entity set if exists
    for (String entitySetName : entitySetNames) {
      URI entitySetURI = serviceDocument.getEntitySetURI(entitySetName);
      if (entitySetURI.toString().startsWith("/") && entitySetURI.toString().length() > 1) {
        entitySetURI = new URI(entitySetURI.toString().substring(1));
      }
      entitySetNameToURI.put(entitySetName, entitySetURI);
    }
    m_entitySetNameToURIMap.put(m_serviceUrl.toString(), entitySetNameToURI);

    return new ArrayList<>(entitySetNames);
  }

  private MetadataMessage metadataMessageFromColumns(List<ColumnMetadata> columnMetadata) {
    MetadataMessage.Builder builder = MetadataMessage.newBuilder();
    columnMetadata.stream().forEach(builder::addColumnMetadata);
    return builder.build();
  }

  /**
   * For a feed, the table argument is ignored and the entity-set name is derived from the input
   * URL. For a service document, an empty name or the reserved default name returns no columns
   * without a request. Otherwise it dispatches on m_isODataV4.
   */
  public List<ProtobufMetadata.ColumnMetadata> readMetadataImpl(String table) throws Exception {
    if (m_urlType.equals(UrlType.FEED)) {
      table = getEntitySetNameFromFeedURL(m_inputUrl);
    } else if (m_urlType.equals(UrlType.SERVICE) && (table.isEmpty()
        || table.equals(TABLEAU_ODATA_DEFAULT_TABLE))) {
      return new ArrayList<>();
    }

    if (m_isODataV4) {
      return readMetadataForEntitySetV4(table);
    }
    return readMetadataForEntitySetV2(table);
  }

  /**
   * Only the table name is used; catalog, schema and the escape flag do not affect the result.
   */
  @Override
  public MetadataMessage readMetadata(String catalog, String schema, String table,
      boolean enableEscapeUnderscoreInNames) throws Exception {
    return metadataMessageFromColumns(readMetadataImpl(table));
  }

  /**
   * Must run after m_authHeader and m_odataVersion are set, because the client takes the version
   * and carries the auth header on its requests.
   */
  private ODataJavaClient initializeClientV4() {
    ODataJavaClient client = new ODataJavaClient(m_odataVersion);
    if (!m_authHeader.isEmpty()) {
      client.addCustomHeader(HTTP_HEADER_AUTH, m_authHeader);
    }

    return client;
  }

  /**
   * Encodes "username:password" as UTF-8 and then Base64; for example "a" and "b" give "Basic
   * YTpi".
   */
  private String getAuthenticationHeader(String username, String password) {
    return "Basic " + Base64
        .encodeBase64String(String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Loads metadata through the V4 client and first searches each schema's entity container for the
   * set, taking the first match. If none is found, it looks for an entity type with exactly that
   * name. If that also fails, it falls back to ODataMetadataParser on $metadata, and any failure
   * there becomes a not-found exception without its cause.
   */
  private List<ProtobufMetadata.ColumnMetadata> readMetadataForEntitySetV4(String entitySetName)
      throws Exception {
    // get meta data
    EdmMetadataRequest req = m_client.getRetrieveRequestFactory()
        .getMetadataRequest(m_serviceUrl.toString());
    req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);

    org.apache.olingo.commons.api.edm.Edm edmRoot;
    try {
      ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response = req.execute();
      handleODataV4Response(response, m_serviceUrl.toString());
      edmRoot = response.getBody();
    } catch (Exception e) {
      LOGGER.error(String.format("Error retrieving metadata for OData URL %s ", m_serviceUrl), e);
      throw e;
    }

    List<EdmSchema> schemas = edmRoot.getSchemas();
    Optional<org.apache.olingo.commons.api.edm.EdmEntityType> edmEntityType = Optional.empty();

    Optional<org.apache.olingo.commons.api.edm.EdmEntitySet> edmEntitySet =
        schemas.stream().map(EdmSchema::getEntityContainer).map(edmEntityContainer -> {
      // Schemas without a container map to null, and the lookup on that null throws here; the
      // exception is swallowed and the null is filtered out below.
      try {
        return edmEntityContainer.getEntitySet(entitySetName);
      } catch (Exception ignored) {
        // null result will be checked later
      }
      return null;
    }).filter(Objects::nonNull).findFirst();

    if (!edmEntitySet.isPresent()) {
      edmEntityType = schemas.stream().map(EdmSchema::getEntityTypes).map(edmEntityTypes -> {
        for (org.apache.olingo.commons.api.edm.EdmEntityType et : edmEntityTypes) {
          if (et.getName().equals(entitySetName)) {
            return et;
          }
        }
        return null;
      }).filter(Objects::nonNull).findFirst();
      if (!edmEntityType.isPresent()) {
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));

          try (InputStream stream = connection.getInputStream()) {
            ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);

            return odataMetadataParser.readMetadataForEntitySet(entitySetName);
          }
        } catch (Exception e) {
          throw new Exception(
              String.format("Requested entity %s not found for URL: %s", entitySetName,
                  m_serviceUrl));
        }
      }
    }

    ArrayList<ProtobufMetadata.ColumnMetadata> metadata = new ArrayList<>();
    LinkedList<String> nameTokens = new LinkedList<>();
    // An entity type matched by name takes priority, and otherwise the type of the found entity
    // set is explored.
    if (!edmEntityType.isPresent()) {
      exploreMetadata(edmEntitySet.get().getEntityType(), edmRoot, nameTokens, metadata);
    } else {
      exploreMetadata(edmEntityType.get(), edmRoot, nameTokens, metadata);
    }

    return metadata;
  }

  private boolean isComplexProperty(EdmProperty edmProperty) {
    return edmProperty.getType().getKind()
        .equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX);
  }

  private boolean isEnumProperty(EdmProperty edmProperty) {
    return edmProperty.getType().getKind()
        .equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.ENUM);
  }

  /**
   * Flattens a V4 type into columns. Enum properties get a synthesized Edm.String property with
   * the same name, length and nullability, so the column is a string, matching how addDataToBlock
   * writes enums. Collections are checked before complex types, so a collection of a complex type
   * stays one column instead of being expanded. A complex type is looked up by name in its
   * namespace's schema; a missing match adds nothing, because the recursion fails the instanceof
   * test.
   */
  private void exploreMetadata(org.apache.olingo.commons.api.edm.EdmNamed edmType,
      org.apache.olingo.commons.api.edm.Edm edmRoot, LinkedList<String> nameTokens,
      List<ProtobufMetadata.ColumnMetadata> metadata) {

    if (edmType instanceof org.apache.olingo.commons.api.edm.EdmEntityType
        || edmType instanceof org.apache.olingo.commons.api.edm.EdmComplexType) {
      EdmStructuredType edmStructuredType = (EdmStructuredType) edmType;
      List<String> propertyNamesList = edmStructuredType.getPropertyNames();
      for (String propertyName : propertyNamesList) {
        nameTokens.add(propertyName);
        EdmProperty edmProperty = edmStructuredType.getStructuralProperty(propertyName);
        if (isEnumProperty(edmProperty)) {
          CsdlProperty csdlProperty = new CsdlProperty();
          csdlProperty.setMaxLength(edmProperty.getMaxLength());
          csdlProperty.setNullable(edmProperty.isNullable());
          csdlProperty.setName(edmProperty.getName());
          FullQualifiedName fqn = new FullQualifiedName("Edm", "String");
          csdlProperty.setType(fqn);
          EdmProperty edmStringProperty = new EdmPropertyImpl(edmRoot, csdlProperty);
          metadata.add(makeMetadataRecord(edmStringProperty, nameTokens));
        } else if (edmProperty.isCollection()) {
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        } else if (isComplexProperty(edmProperty)) {
          EdmSchema edmSchema = edmRoot.getSchema(edmProperty.getType().getNamespace());
          org.apache.olingo.commons.api.edm.EdmComplexType matchingComplexType = edmSchema
              .getComplexTypes().stream().filter(
                  edmComplexType -> edmComplexType.getName().equals(edmProperty.getType().getName()))
              .findFirst().orElse(null);
          exploreMetadata(matchingComplexType, edmRoot, nameTokens, metadata);
        } else {
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        }
        nameTokens.removeLast();
      }
    }
  }

  /**
   * Only 301, 302 and 303 count as redirects, so 307 and 308 take the error branch of the probe.
   */
  private boolean isRedirect(final int responseCode) {
    return responseCode == HttpURLConnection.HTTP_MOVED_PERM
        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
  }

  /**
   * Works like makeMetadataRecordV2 but reads precision, scale and nullability directly from the
   * property. Nullable is set only when the property is nullable, so a non-nullable property keeps
   * the builder's default. Scale that is absent or 0 becomes -1; for example, Edm.Decimal with
   * scale 4 keeps 4.
   */
  private ProtobufMetadata.ColumnMetadata makeMetadataRecord(EdmProperty edmProperty,
      LinkedList<String> nameTokens) {
    ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

    String columnName = StringUtils.join(nameTokens, '_');
    builder.setRemoteName(columnName);
    builder.addAllComplexName(nameTokens);

    String typeFQN = "null"; // used when the property has no type

    if (edmProperty.getType() != null) {
      typeFQN = edmProperty.getType().getFullQualifiedName().toString();
    }
    ProtobufMetadata.RemoteDataType dataType = getRemoteDataType(typeFQN);
    builder.setRemoteType(dataType);
    if (dataType != RemoteDataType.RDT_NULL) {
      Optional<Integer> precision = Optional.ofNullable(edmProperty.getPrecision());
      precision.ifPresent(builder::setPrecision);
      Optional<Integer> scale = Optional.ofNullable(edmProperty.getScale());
      if (scale.isPresent() && scale.get() != 0) {
        builder.setScale(scale.get());
      } else {
        builder.setScale(-1);
      }
    }

    if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }

    if (edmProperty.isNullable()){
      builder.setNullable(true);
    }

    if (nameTokens.size() > 1 ) {
      builder.setComplexType(true);
    }
    return builder.build();
  }

  // maps OData type names to remote data types
  public static RemoteDataType getRemoteDataType(final String odataType) {
    // Matching ignores case, so "Edm.Int32" and "edm.int32" both give RDT_I4. Guid and Binary are
    // read as strings, Byte and SByte share RDT_I1, the V2 DateTime shares the timestamp type with
    // DateTimeOffset, and the V2 Time shares the time type with TimeOfDay. Complex type names,
    // "null" and any other name give RDT_NULL.
    switch (odataType.toLowerCase()) {
      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return RemoteDataType.RDT_STR;

      case "edm.byte":
        //fall through
      case "edm.sbyte":
        return RemoteDataType.RDT_I1;

      case "edm.int16":
        return RemoteDataType.RDT_I2;

      case "edm.int32":
        return RemoteDataType.RDT_I4;

      case "edm.int64":
        return RemoteDataType.RDT_I8;

      case "edm.boolean":
        return RemoteDataType.RDT_BOOL;

      case "edm.single":
        return RemoteDataType.RDT_R4;

      case "edm.double":
        return RemoteDataType.RDT_R8;

      case "edm.decimal":
        return RemoteDataType.RDT_DECIMAL;

      case "edm.date":
        return RemoteDataType.RDT_DBDATE;

      case "edm.datetime":
        //fall through
      case "edm.datetimeoffset":
        return RemoteDataType.RDT_DBTIMESTAMP;

      case "edm.time":
        //fall through
      case "edm.timeofday":
        return RemoteDataType.RDT_DBTIME;

      default:
        return RemoteDataType.RDT_NULL;
    }
  }

  /**
   * Coarse value categories that choose which BlockBuilder call writes a cell.
   */
  public enum LocalDataType {
    NULL, STRING, INTEGER, BOOLEAN, REAL, DATE, TIME, DATETIME
  }

  /**
   * Groups remote types into categories: all integer widths become INTEGER, float, double and
   * decimal become REAL, and any remote type not listed becomes NULL.
   */
  static LocalDataType getLocalDataType(RemoteDataType remoteDataType) {
    switch (remoteDataType) {
      case RDT_STR:
        return LocalDataType.STRING;

      case RDT_I1:
        // fall through
      case RDT_I2:
        // fall through
      case RDT_I4:
        // fall through
      case RDT_I8:
        return LocalDataType.INTEGER;

      case RDT_BOOL:
        return LocalDataType.BOOLEAN;

      case RDT_R4:
        // fall through
      case RDT_R8:
        // fall through
      case RDT_DECIMAL:
        return LocalDataType.REAL;

      case RDT_DBDATE:
        return LocalDataType.DATE;

      case RDT_DBTIMESTAMP:
        return LocalDataType.DATETIME;

      case RDT_DBTIME:
        return LocalDataType.TIME;

      case RDT_NULL:
        // fall through
      default:
        return LocalDataType.NULL;
    }
  }

  /**
   * Same groupings as getRemoteDataType, keyed by type name. This overload is used for V4 values,
   * whose type names come from the value itself.
   */
  static LocalDataType getLocalDataType(final String odataType) {
    switch (odataType.toLowerCase()) {
      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return LocalDataType.STRING;

      case "edm.byte":
        // fall through
      case "edm.sbyte":
        // fall through
      case "edm.int16":
        // fall through
      case "edm.int32":
        // fall through
      case "edm.int64":
        return LocalDataType.INTEGER;

      case "edm.boolean":
        return LocalDataType.BOOLEAN;

      case "edm.single":
        // fall through
      case "edm.double":
        // fall through
      case "edm.decimal":
        return LocalDataType.REAL;

      case "edm.date":
        return LocalDataType.DATE;

      case "edm.datetime":
        // fall through
      case "edm.datetimeoffset":
        return LocalDataType.DATETIME;

      case "edm.time":
        // fall through
      case "edm.timeofday":
        return LocalDataType.TIME;

      case "edm":
        // fall through for complex objects
      case "null":
        // fall through for complex objects
      default:
        return LocalDataType.NULL;
    }
  }

  /**
   * Derives the entity-set name from a feed URL and reads its columns, so a query page knows its
   * schema.
   */
  private MetadataMessage readQueryMetadata(String url) throws Exception {
    String tableName = getEntitySetNameFromFeedURL(url);
    return metadataMessageFromColumns(readMetadataImpl(tableName));
  }

  static String getFeedNameFromFeedURL(String feedUrl) throws URISyntaxException {
    URI uri = new URI(encodeUrlString(feedUrl));
    return StringUtils.substringAfterLast(uri.getPath(), "/");
  }

  private String getEntitySetNameFromFeedURL(String feedUrl) throws URISyntaxException {
    String feedName = getFeedNameFromFeedURL(feedUrl);
    Map<String, URI> entitySetNameToURIMap = m_entitySetNameToURIMap.get(m_serviceUrl.toString());
    if (entitySetNameToURIMap == null) {
      // Metadata is not found for the service URL, return the last part of
      // the feed URL as the entity set name.
      return feedName;
    }
    if (entitySetNameToURIMap.containsKey(feedName)) {
      // Entity set name exists and is the same as the last part of the feed URL.
      return feedName;
    }
    for (Map.Entry<String, URI> entry : entitySetNameToURIMap.entrySet()) {
      URI uri = entry.getValue();
      String fullUri = m_serviceUrl.resolve(uri).toASCIIString();
      if (fullUri.equals(feedUrl)) {
        return entry.getKey();
      }
    }
    return feedName;
  }

  static String getServiceURLFromFeedURL(String feedUrl) throws URISyntaxException {
    URI uri = new URI(encodeUrlString(feedUrl));
    return uri.resolve("").toString();
  }

  /**
   * Holds one page of results for either protocol: the V4 constructor fills only the V4 iterator,
   * and the V2 constructor fills the V2 iterator, next link and entity set, leaving the other side
   * empty. metadata is the default empty message on pages after the first.
   */
  static class ODataResults {

    final Optional<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> iterator;
    final ProtobufMetadata.MetadataMessage metadata;
    final Optional<Iterator<ODataEntry>> iteratorV2;
    final Optional<String> nextLinkV2;
    final Optional<EdmEntitySet> edmEntitySet;

    public ODataResults(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator,
        ProtobufMetadata.MetadataMessage metadata) {
      this.iterator = Optional.ofNullable(iterator);
      this.metadata = metadata;

      this.nextLinkV2 = Optional.empty();
      this.iteratorV2 = Optional.empty();
      this.edmEntitySet = Optional.empty();
    }

    public ODataResults(Iterator<ODataEntry> iteratorV2, ProtobufMetadata.MetadataMessage metadata,
        String nextLinkV2, EdmEntitySet edmEntitySet) {
      this.iteratorV2 = Optional.ofNullable(iteratorV2);
      this.metadata = metadata;
      this.nextLinkV2 = Optional.ofNullable(nextLinkV2);

      this.iterator = Optional.empty();
      this.edmEntitySet = Optional.of(edmEntitySet);
    }
  }

  /**
   * Requests the page with an Accept header that prefers JSON over Atom. Client-error exceptions
   * are logged and rethrown, and any other failure propagates unlogged. Only the first fetch pays
   * for an extra metadata read to build the table schema.
   */
  ODataResults fetchV4(URI uri, boolean firstFetch) throws Exception {

    ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req =
        m_client.getRetrieveRequestFactory().getEntitySetIteratorRequest(uri);
    req.setAccept("application/json, application/atom+xml;q=0.9, */*;q=0.8");
    ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator = null;
    try {
      ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = req
          .execute();
      handleODataV4Response(response, uri.toString());

      iterator = response.getBody();
    } catch (ODataClientErrorException ex) {
      LOGGER.error("Error retrieving data for OData URL {}. {}", uri, ex.getMessage());
      throw ex;
    }

    MetadataMessage metadata = MetadataMessage.getDefaultInstance();
    if (firstFetch) {
      // We need to get table schema in the first fetch
      metadata = readQueryMetadata(uri.toString());
    }

    return new ODataResults(iterator, metadata);
  }

  /**
   * Validation only: it throws when the V2 metadata cannot be read or the entity set for the feed
   * URL is not in the default container, and it returns nothing. As a side effect it may fill an
   * empty version.
   */
  public void tryReadMetadataV2(String feedUrl) throws Exception {
    HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));

    Edm edmMetadata;
    try (InputStream stream = connection.getInputStream()) {
      edmMetadata = EntityProvider.readMetadata(stream, false);
    }
    tryToSetODataVersionIfEmpty(edmMetadata);
    EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();
    String entitySetName = getEntitySetNameFromFeedURL(feedUrl);
    EdmEntitySet entitySet = container.getEntitySet(entitySetName);

    if (entitySet == null) {
      throw new Exception(
          String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
    }
  }

  // firstFetch decides whether the table schema is read and returned with the results
  ODataResults fetchV2(URI uri, boolean firstFetch)
      throws Exception {
    HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));

    Edm edmMetadata;
    try (InputStream stream = connection.getInputStream()) {
      edmMetadata = EntityProvider.readMetadata(stream, false);
    }
    tryToSetODataVersionIfEmpty(edmMetadata);
    String entitySetName = getEntitySetNameFromFeedURL(uri.toString());
    EdmEntitySet edmEntitySet = edmMetadata.getDefaultEntityContainer().getEntitySet(entitySetName);

    if (edmEntitySet == null) {
      throw new Exception(
          String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
    }

    EntityProviderReadProperties entityProviderReadProperties = EntityProviderReadProperties.init()
        .build();

    // The URI is rebuilt from its ASCII form before connecting, so non-ASCII characters are
    // percent-encoded.
    String urlEncoded = uri.toASCIIString();
    HttpURLConnection contentConnection = connectHTTP(new URI(urlEncoded));
    ODataFeed feed;
    try (InputStream content = contentConnection.getInputStream()) {
      feed = EntityProvider
          .readFeed(MIME_TYPE_APPLICATION_XML, edmEntitySet, content,
                  entityProviderReadProperties);
    }

    MetadataMessage metadata = MetadataMessage.getDefaultInstance();
    if (firstFetch) {
      // We need to get table schema in the first fetch
      metadata = readQueryMetadata(uri.toString());
    }

    return new ODataResults(feed.getEntries().iterator(), metadata,
                            feed.getFeedMetadata().getNextLink(), edmEntitySet);
  }

  private String resolveQuery(String query) throws Exception {
    if (m_urlType.equals(UrlType.SERVICE)) {
      query = query.replace("\"", "");
      // Emptiness is checked on the whole cache, not on this service's entry, so a cache filled
      // for another key skips enumeration.
      if (m_entitySetNameToURIMap.isEmpty()) {
        if (m_isODataV4) {
          enumerateEntitySetsV4();
        } else {
          enumerateEntitySetsV2();
        }
      }
      Map<String, URI> entitySetNameToURIMap = m_entitySetNameToURIMap.get(m_serviceUrl.toString());
      if (entitySetNameToURIMap != null && entitySetNameToURIMap.containsKey(query)
          && entitySetNameToURIMap.get(query) != null) {
        query = encodeUrlString(m_serviceUrl.resolve(entitySetNameToURIMap.get(query)).toASCIIString());
      } else {
        query = encodeUrlString(m_serviceUrl + query);
      }
    } else {
      query = encodeUrlString(m_inputUrl);
    }
    return query;
  }

  /**
   * The parameters are not used. Servers that are not version 4 and not exactly 3.0, including
   * those with an unknown version "", use the V2 result set, and any failure while building it
   * falls back to V4. Version 4 and 3.0 go straight to V4.
   */
  @Override
  public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
    query = resolveQuery(query);
    if (!m_isODataV4 && !m_odataVersion.equals(ODATA_VERSION_3)) {
      try {
        return new ODataResultSetV2(this, query);
      } catch (Exception e) {
        LOGGER.warn("Unable to run query using Olingo V2, will try to fetch using Olingo V4. {}",
            e.getMessage());
        return new ODataResultSetV4(this, query);
      }
    } else {
      return new ODataResultSetV4(this, query);
    }
  }

  ProtobufResultSet runQuery(String query) throws Exception {
    return runQuery(query, new ArrayList<>());
  }

  /**
   * Anything other than 200 is an error, including other 2xx codes; the status code is carried in
   * the ODataException.
   */
  private void handleODataV4Response(ODataRetrieveResponse response, String url) throws Exception {
    if (response == null) {
      throw new Exception(String.format("Null response received for URL: %s. ", url));
    }
    if (response.getStatusCode() != HttpStatus.SC_OK) {
      throw new ODataException(
          String.format("Error retrieving data for URL: %s. %s", url, response.getStatusMessage()),
          response.getStatusCode());
    }
  }

  /**
   * Writes the cells for one V4 property in flattened column order. requiredProperties lists a
   * complex column's child names, and complexTypes maps each child name to its own child list
   * (null for a primitive). A null property writes one null, or one null per leaf when children
   * are listed; for example, a missing Address with Street and City writes two nulls. Enums are
   * written as strings, collections and null values as nulls, and primitives by their own type
   * name.
   */
  void addDataToBlock(BlockBuilder blockBuilder, ClientProperty property,
      LinkedList<String> requiredProperties,
      Map<String, LinkedList<String>> complexTypes) throws Exception{
    if (property == null) {
      if (requiredProperties != null) {
        for (int i = 0; i < requiredProperties.size(); i++) {
          addDataToBlock(blockBuilder, null, complexTypes.get(requiredProperties.get(i)),
                         complexTypes);
        }
      } else {
        blockBuilder.addNull();
      }
      return;
    }
    if (property.hasEnumValue()) {
      if (property.getEnumValue() != null) {
        ClientValue value = property.getEnumValue();
        addValueToRow(blockBuilder, value, LocalDataType.STRING);
      } else {
        addUnknownValueToRow(blockBuilder);
      }
    } else if (property.hasComplexValue() || requiredProperties != null) {
      ClientComplexValue cv = property.getComplexValue();
      // Without a child list, every inner property is written in the order the server sent it, and
      // an empty complex value still writes one null so the row keeps a cell.
      if (requiredProperties == null) {
        Iterator<ClientProperty> innerIterator = cv.iterator();
        if (!innerIterator.hasNext()) {
          addUnknownValueToRow(blockBuilder);
        } else {
          do {
            ClientProperty innerProperty = innerIterator.next();
            addDataToBlock(blockBuilder, innerProperty, null, null);
          } while (innerIterator.hasNext());
        }
      } else {
        for (int j = 0; j < requiredProperties.size(); j++) {
          // A property that has no complex value while children are expected writes nulls for
          // every listed leaf, keeping the row aligned with the flattened columns.
          if (cv == null) {
            addDataToBlock(blockBuilder, null, complexTypes.get(requiredProperties.get(j)),
                           complexTypes);
          } else {
            ClientProperty innerProperty = cv.get(requiredProperties.get(j));
            addDataToBlock(blockBuilder, innerProperty, complexTypes.get(requiredProperties.get(j)),
                           complexTypes);
          }
        }
      }
    } else if (property.hasCollectionValue()) {
        addUnknownValueToRow(blockBuilder);
    } else {
      ClientValue value = property.getValue();
      if (value == null || property.hasNullValue()) {
        addUnknownValueToRow(blockBuilder);
      } else {
        addValueToRow(blockBuilder, value, getLocalDataType(value.getTypeName()));
      }
    }
  }

  /**
   * A null value becomes a null cell, and any conversion failure (bad number text, a failed cast)
   * also writes a null instead of failing the row.
   */
  void addDataToBlockV2(BlockBuilder blockBuilder, Object value, RemoteDataType remoteDataType)
      throws Exception{
    if (value == null) {
      blockBuilder.addNull();
      return;
    }
    try {
      addValueToRowV2(blockBuilder, value, getLocalDataType(remoteDataType));
    } catch (Exception ex) {
      addUnknownValueToRow(blockBuilder);
    }
  }

  /**
   * Removes only trailing space characters, not tabs or other whitespace: "ab  " gives "ab", and
   * an all-space string gives "".
   */
  String stripTrailing(String text) {
    int len;
    for (len = text.length(); len > 0 && text.charAt(len - 1) == ' '; len--);
    return text.substring(0, len);
  }

  /**
   * V2 values arrive as Java objects. Integers and reals are parsed from toString, so any numeric
   * wrapper works, while time and datetime expect a Calendar and boolean and string expect exact
   * types. A mismatched cast throws, and addDataToBlockV2 turns that into a null cell.
   */
  void addValueToRowV2(BlockBuilder blockBuilder, Object value, LocalDataType valueType)
      throws Exception{
    switch (valueType) {
      case INTEGER:
        blockBuilder.addLong(Long.parseLong(value.toString()));
        break;

      case REAL:
        blockBuilder.addDouble(Double.parseDouble(value.toString()));
        break;

      case TIME:
        Calendar calendar = (Calendar) value;
        blockBuilder.addTime(new Time(calendar.getTimeInMillis()));
        break;

      case DATETIME:
        calendar = (Calendar) value;
        blockBuilder.addTimestamp(Timestamp.from(calendar.toInstant()));
        break;

      case BOOLEAN:
        blockBuilder.addBoolean((Boolean) value);
        break;

      case STRING:
        String v = (String) value;
        if (trimStringPadding()) {
          v = stripTrailing(v);
        }
        blockBuilder.addString(v);
        break;

      case NULL:
        blockBuilder.addNull();
        break;

      default:
        break;
    }
  }

  /**
   * Writes a single null for values that cannot be represented in a column.
   */
  private void addUnknownValueToRow(BlockBuilder blockBuilder) throws Exception{
    blockBuilder.addNull();
  }

  /**
   * First asks Olingo to cast the value into the column's Java type. If that throws, bindDataValue
   * converts using the value's own type category against the column's category; for example, if a
   * string "42" in an INTEGER column is rejected by the cast, it is parsed to 42. Enum values in
   * string columns are written as their enum value text.
   */
  void addValueToRow(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType)
          throws Exception {
    try {
      switch (valueType) {
        case INTEGER:
          blockBuilder.addLong(value.asPrimitive().toCastValue(Long.class));
          break;

        case REAL:
          blockBuilder.addDouble(value.asPrimitive().toCastValue(Double.class));
          break;

        case TIME:
          blockBuilder.addTime(value.asPrimitive().toCastValue(Time.class));
          break;

        case DATETIME:
          blockBuilder.addTimestamp(value.asPrimitive().toCastValue(Timestamp.class));
          break;

        case BOOLEAN:
          blockBuilder.addBoolean(value.asPrimitive().toCastValue(Boolean.class));
          break;

        case STRING:
          if (value.isEnum()) {
            blockBuilder.addString(value.asEnum().getValue());
          } else {
            String v = value.toString();
            if (trimStringPadding()) {
              v = stripTrailing(v);
            }
            blockBuilder.addString(v);
          }
          break;

        case DATE:
          blockBuilder.addDate(value.asPrimitive().toCastValue(Date.class));
          break;

        case NULL:
          blockBuilder.addNull();
          break;
      }
    } catch (Exception ex) {
      LOGGER.debug("Unable to bind values using toCastValue method, will try to coerce them", ex);
      bindDataValue(blockBuilder, value, getLocalDataType(value.getTypeName()), valueType);
    }
  }

  /**
   * Joins namespace and name, so "Edm" and "Int32" give "Edm.Int32" for getRemoteDataType.
   */
  String getFQNFromEDMTyped(EdmTyped edmTyped) throws Exception {
    return edmTyped.getType().getNamespace() + '.' + edmTyped.getType().getName();
  }

  // this function deals with the format conversion, e.g., convert a string value "123" into integer
  // type if needed.
  void bindDataValue(BlockBuilder blockBuilder, ClientValue value,
      LocalDataType valueType, LocalDataType columnType) throws Exception {
    // The outer switch is the column's category and the inner switch is the value's category.
    // Pairs not listed write a null. An empty string becomes null for numeric, time, date and
    // boolean columns, and integers are read as epoch seconds for time, date and datetime columns;
    // for example, 86400 is one day after the epoch.
    switch (columnType) {
      case INTEGER:
        switch (valueType) {
          case REAL:
            double num = value.asPrimitive().toCastValue(Double.class);
            // The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
            blockBuilder.addLong((long) num);
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              blockBuilder.addLong(Long.parseLong(value.toString()));
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case REAL:
        switch (valueType) {
          case INTEGER:
            double num = Double.parseDouble(value.toString());
            blockBuilder.addDouble(num);
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              blockBuilder.addDouble(Double.parseDouble(value.toString()));
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case TIME:
        switch (valueType) {
          case INTEGER:
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            // Seconds are scaled to the milliseconds that Time expects.
            blockBuilder.addTime(new Time(epochSecond * 1000));
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToTime(blockBuilder, value.toString());
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case DATETIME:
        switch (valueType) {
          case INTEGER:
            Instant instant = Instant.ofEpochSecond(value.asPrimitive().toCastValue(Long.class));
            blockBuilder.addTimestamp(Timestamp.from(instant));
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToDateTime(blockBuilder, value.toString());
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case BOOLEAN:
        switch (valueType) {
          case INTEGER:
            // Any non-zero number is true, so 2 and -1 both give true.
            blockBuilder.addBoolean(value.asPrimitive().toCastValue(Integer.class) != 0);
            break;

          case REAL:
            double num = value.asPrimitive().toCastValue(Double.class);
            blockBuilder.addBoolean(num != 0.0);
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              // parseBoolean accepts only "true" in any case; "1" or "yes" give false.
              blockBuilder.addBoolean(Boolean.parseBoolean(value.toString()));
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case STRING:
        switch (valueType) {
          case INTEGER:
            // Only numeric values are turned into text here; other sources for a string column
            // write null.
            blockBuilder.addString(value.toString());
            break;

          case REAL:
            blockBuilder.addString(value.toString());
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      case DATE:
        switch (valueType) {
          case INTEGER:
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            blockBuilder.addDate(new Date(epochSecond * 1000));
            break;

          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToDate(blockBuilder, value.toString());
            }
            break;

          default:
            addUnknownValueToRow(blockBuilder);
            break;
        }
        break;

      default:
        // Column categories without their own conversion go back to addValueToRow; a NULL column
        // writes a null there.
        addValueToRow(blockBuilder, value, columnType);
        break;
    }
  }

  /**
   * Parses with Olingo's DateTimeOffset rules, using default precision and scale and no facets;
   * parse errors propagate to the caller of addValueToRow.
   */
  private void bindStringToDateTime(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDateTimeOffset type = new EdmDateTimeOffset();
    Timestamp ts = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION,
        Constants.DEFAULT_SCALE, null, Timestamp.class);
    blockBuilder.addTimestamp(ts);
  }

  /**
   * Same approach for dates, using Olingo's Date rules; malformed text throws to the caller.
   */
  private void bindStringToDate(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDate type = new EdmDate();
    Date date = type
        .valueOfString(value, null, null, Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null,
                Date.class);
    blockBuilder.addDate(date);
  }

  private void bindStringToTime(BlockBuilder blockBuilder, String value) throws Exception {
    // drop fractional seconds before parsing
    String val = StringUtils.substringBefore(value, ".");
    EdmTimeOfDay type = new EdmTimeOfDay();
    Time time = type.valueOfString(val, null, null, Constants.DEFAULT_PRECISION,
        Constants.DEFAULT_SCALE, null, Time.class);
    blockBuilder.addTime(time);
  }

  /**
   * Must run before connect. Auth and user-agent headers are added only when non-empty. Accept is
   * set with setRequestProperty, which replaces existing values, so a caller can still override it
   * afterwards, as the XML retry does.
   */
  private void setHTTPConnectionHeaders(final HttpURLConnection connection)
    throws ProtocolException {
    if (!m_authHeader.isEmpty()) {
      connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
    }

    if (!m_userAgent.isEmpty()) {
      connection.addRequestProperty(HTTP_HEADER_USER_AGENT, m_userAgent);
    }

    connection.setRequestMethod(HTTP_METHOD_GET);
    connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);
  }
}
