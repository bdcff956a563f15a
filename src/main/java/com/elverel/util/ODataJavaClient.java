package com.elverel.util;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.client.core.http.DefaultHttpUriRequestFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * Olingo V4 client that sends the custom headers on every request it creates.
 * The headers are added by the request factory, so they stay whatever HttpClientFactory is set.
 */
public class ODataJavaClient extends ODataClientImpl {
    private final Map<String, String> m_customHeaders = new ConcurrentHashMap<>();

    public ODataJavaClient(String odataVersion) {
        // Olingo's client speaks V4; the version the server reported needs no setting here
        getConfiguration().setHttpUriRequestFactory(new DefaultHttpUriRequestFactory() {
            @Override
            public HttpUriRequest create(HttpMethod method, URI uri) {
                HttpUriRequest request = super.create(method, uri);
                m_customHeaders.forEach(request::addHeader);
                return request;
            }
        });
    }

    public void addCustomHeader(String name, String value) {
        m_customHeaders.put(name, value);
    }
}
