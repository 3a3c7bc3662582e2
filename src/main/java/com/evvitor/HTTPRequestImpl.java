package com.evvitor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Cloud Notification HTTP service
 *
 */
class HTTPRequestImpl implements HTTPRequest {
    private static final Logger logger = LoggerFactory.getLogger(HTTPRequestImpl.class);
    private ObjectMapper objectMapper;
    private CloudNotificationSettings settings;
    /**
     * Null until setConnectParams is called. makeHttpRequest reads it on every request, so it must
     * be set before the first call.
     */
    private ConnectParameters connectParams;

    /**
     * Constructor for the HTTPRequestImpl class
     *
     * @param settings Cloud notification settings object
     */
    public HTTPRequestImpl(CloudNotificationSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Settings cannot be null");
        }
        this.settings = settings;
        objectMapper = new ObjectMapper();
    }

    /**
     * Set connection parameters for the HTTP requests
     *
     * @param connectParams Connection parameters
     */
    public void setConnectParams(ConnectParameters connectParams) {
        this.connectParams = connectParams;
    }

    /**
     * Enum for HTTP methods
     */
    private enum HttpMethod {
        GET, POST, PUT, DELETE, PATCH
    }

    /**
     * GET method for the HTTP service
     *
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    @Override
    public Response get(String partialPath, Object requestBody) throws IOException {
        return makeHttpRequest(HttpMethod.GET, partialPath, requestBody);
    }

    /**
     * POST method for the HTTP service
     *
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    @Override
    public Response post(String partialPath, Object requestBody) throws IOException {
        return makeHttpRequest(HttpMethod.POST, partialPath, requestBody);
    }

    /**
     * PUT method for the HTTP service
     *
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    @Override
    public Response put(String partialPath, Object requestBody) throws IOException {
        return makeHttpRequest(HttpMethod.PUT, partialPath, requestBody);
    }

    /**
     * DELETE method for the HTTP service
     *
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    @Override
    public Response delete(String partialPath, Object requestBody) throws IOException {
        return makeHttpRequest(HttpMethod.DELETE, partialPath, requestBody);
    }

    /**
     * PATCH method for the HTTP service
     *
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    @Override
    public Response patch(String partialPath, Object requestBody) throws IOException {
        return makeHttpRequest(HttpMethod.PATCH, partialPath, requestBody);
    }

    /**
     * Private method for making HTTP requests
     *
     * @param method HTTP method
     * @param partialPath Single part URL for the service
     * @param requestBody Object containing the API request body
     * @return HTTP response
     * @throws IOException
     */
    private Response makeHttpRequest(HttpMethod method, String partialPath, Object requestBody) throws IOException {
        final OkHttpClient client;
        // A proxy is used only when host, port, user and password are all set; if any one is
        // missing, the request goes direct. The port string must parse as an integer, or
        // NumberFormatException is thrown.
        if (settings.getProxyHost() != null && settings.getProxyPort() != null && settings.getProxyUser() != null && settings.getProxyPassword() != null) {
            InetSocketAddress proxyAddress = new InetSocketAddress(settings.getProxyHost(), Integer.parseInt(settings.getProxyPort()));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            final String proxyCredential = Credentials.basic(settings.getProxyUser(), settings.getProxyPassword());
            // Returning null stops OkHttp from retrying. If the request already carried
            // Proxy-Authorization and the proxy challenged again, the credentials were refused,
            // and sending them again would loop.
            Authenticator proxyAuthenticator = (route, response) -> {
                if (response.request().header("Proxy-Authorization") != null) {
                    return null;
                }
                return response.request().newBuilder()
                        .header("Proxy-Authorization", proxyCredential)
                        .build();
            };
            // A new client is built for every request, so changed proxy settings apply from the
            // next call.
            client = new OkHttpClient().newBuilder()
                    .proxy(proxy)
                    .proxyAuthenticator(proxyAuthenticator)
                    .build();
        } else {
            client = new OkHttpClient();
        }
        logger.debug("Making HTTP request to: {}{}", settings.getUrl(), partialPath);

        // Plain concatenation, so between them the base URL and the partial path must supply
        // exactly one slash, e.g. a base ending in "/api" with the path "/sessions".
        String fullUrl = settings.getUrl() + partialPath;
        
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("Content-Type", "application/json");
        
        // The token is fetched on every request, so the supplier can hand out a refreshed token
        // each time. A null or empty token aborts with IllegalArgumentException before anything is
        // sent.
        if (connectParams.getAuthenticationType() == ConnectParameters.AuthenticationType.JWT && connectParams.getJwtAuthenticationParameters() != null) {
            ConnectParameters.JwtAuthenticationParameters jwtAuth = connectParams.getJwtAuthenticationParameters();
            String tokenResult = jwtAuth.getJwtToken();
            if (tokenResult != null && !tokenResult.isEmpty()) {
                headersBuilder.add("x-of-auth-id", jwtAuth.getAuthenticationId());
                headersBuilder.add("Authorization", "Bearer " + tokenResult);
            } else {
                throw new IllegalArgumentException("jwtRequestCallback must return a token");
            }
        }
        
        if (connectParams.getAuthenticationType() == ConnectParameters.AuthenticationType.BASIC && connectParams.getBasicAuthenticationParameters() != null) {
            ConnectParameters.BasicAuthenticationParameters basicAuth = connectParams.getBasicAuthenticationParameters();
            // Basic scheme: the UTF-8 bytes of user:password in Base64, e.g. "u:p" becomes "dTpw".
            String credentials = basicAuth.getUsername() + ":" + basicAuth.getPassword();
            String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            headersBuilder.add("Authorization", "Basic " + encodedCredentials);
        }
        
        Request.Builder requestBuilder = new Request.Builder()
                .url(fullUrl)
                .headers(headersBuilder.build());
        // GET and DELETE send no body, so requestBody is ignored for them. POST, PUT and PATCH
        // serialize it to JSON, and a null body is sent as an empty string.
        switch (method) {
            case GET:
                requestBuilder.get();
                break;
            case POST:
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody != null ? objectMapper.writeValueAsString(requestBody) : "");
                requestBuilder.post(body);
                break;
            case PUT:
                RequestBody putBody = RequestBody.create(MediaType.parse("application/json"), requestBody != null ? objectMapper.writeValueAsString(requestBody) : "");
                requestBuilder.put(putBody);
                break;
            case DELETE:
                requestBuilder.delete();
                break;
            case PATCH:
                RequestBody patchBody = RequestBody.create(MediaType.parse("application/json"), requestBody != null ? objectMapper.writeValueAsString(requestBody) : "");
                requestBuilder.patch(patchBody);
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }
        Request request = requestBuilder.build();
        // Synchronous call. The caller owns the returned Response and must close it, and network
        // failures surface as IOException.
        return client.newCall(request).execute();
    }
}
