package com.tallatia.mobile.core.http;

public class BaseUrlConfig {

    // Production
    public static final String BASEURL_PROD_AUTHORIZE = "https://authorize-api%s.live-host.example";
    public static final String BASEURL_PROD_APIGATEWAY = "https://gateway.live-host.example";
    public static final String BASEURL_PROD_PSYCHOMETRICS = "https://psychometrics.live-host.example";
    public static final String BASEURL_PROD_BINARY = "https://bin-api%s.live-host.example";
    public static final String BASEURL_PROD_VERIFIME = "https://verifime-api%s.live-host.example";

    // QA
    public static final String BASEURL_QA_AUTHORIZE = "https://authorize-api%s.testing-host.example";
    public static final String BASEURL_QA_APIGATEWAY = "https://api-gateway.testing-host.example";
    /**
     * Ends with a slash, unlike the gateway and binary entries.
     */
    public static final String BASEURL_QA_PSYCHOMETRICS = "https://psychometrics-api.testing-host.example/";
    public static final String BASEURL_QA_BINARY = "https://bin-api%s.testing-host.example";
    public static final String BASEURL_QA_VERIFIME = "https://verifime-api.testing-host.example";

    // Dev
    public static final String BASEURL_DEV_AUTHORIZE = "https://authorize-api-dev.testing-host.example";
    /**
     * The dev binary, authorize and verifime hosts carry no %s, so a region supplied through
     * String.format never reaches them.
     */
    public static final String BASEURL_DEV_BINARY = "https://bin-api-dev.testing-host.example";
    public static final String BASEURL_DEV_VERIFIME = "https://verifime-api-dev.testing-host.example";

    // Edge
    public static final String BASEURL_EDGE_AUTHORIZE = "https://authorize-api%s.testing-host.example";
    public static final String BASEURL_EDGE_APIGATEWAY = "https://api-gateway-edge.live-host.example";
    public static final String BASEURL_EDGE_PSYCHOMETRICS = "https://psychometrics-api.testing-host.example/";
    public static final String BASEURL_EDGE_BINARY = "https://bin-api%s.testing-host.example";
    public static final String BASEURL_EDGE_VERIFIME = "https://verifime-api.testing-host.example";

    /**
     * These three use plain http, a fixed numeric host and distinct ports, with no region
     * placeholder.
     */
    public static final String BASEURL_DURANT_APIGATEWAY = "http://203.0.113.10:8011";
    public static final String BASEURL_DURANT_PSYCHOMETRICS = "http://203.0.113.10:8012";
    public static final String BASEURL_DURANT_VERIFIME = "http://203.0.113.10:8017";
}
