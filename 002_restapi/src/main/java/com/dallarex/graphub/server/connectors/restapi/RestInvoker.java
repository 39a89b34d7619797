package com.dallarex.graphub.server.connectors.restapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallarex.graphub.server.connector.ConnectorException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestInvoker {

    private static final Logger log = LoggerFactory.getLogger(RestInvoker.class);

    RestConnectorEnv connectorEnv;
    // One client, and so one connection pool, for every call of this invoker.
    private final CloseableHttpClient httpclient = HttpClients.createDefault();

    public RestInvoker(RestConnectorEnv connectorEnv) {
        this.connectorEnv=connectorEnv;
    }

    /**
     * Call Rest API
     *
     * @param serviceId pre-defined SERVICE ID in configuration
     * @param path path template, e.g. /pharmacies/{pharmaId}
     * @param pathParameterValueExprs  不带{} , e.g. [pharmaId] from: /pharmacies/{pharmaId}
     * @param queryParameterName2valueExpr key: param name, value: value expression e.g. priceLevelId={priceLevelId}&name={pharmaName}
     * @param valueExpr2value key: value expression; value: actual value
     * @return the response body parsed as JSON
     * @throws ConnectorException on an invalid URI, an I/O error or an HTTP status above 299
     */
    public JsonNode call (String serviceId, String path, HashSet<String> pathParameterValueExprs,
                          Map<String,String> queryParameterName2valueExpr, Map<String,String>  valueExpr2value)
    throws ConnectorException{

        // The service id must be present in the configuration.
        String endpoint = connectorEnv.getServiceConfig(serviceId).getEndpoint();

        String finalPath = path;
        // Every occurrence of each placeholder is replaced, and whitespace inside the braces is
        // allowed. quoteReplacement keeps '$' and '\' in the value literal.
        for (String pathParameterValueExpr : pathParameterValueExprs) {
            // Checked before substitution so a value cannot add path segments or step up a level.
            String value = pathSegmentValue(pathParameterValueExpr, valueExpr2value.get(pathParameterValueExpr));
            finalPath = finalPath.replaceAll("\\{\\s*" + pathParameterValueExpr + "\\s*\\}", Matcher.quoteReplacement(value));
        }

        URI uri = null;
        try {
            URIBuilder uriBuilder = new URIBuilder(endpoint)
                    .setPath(finalPath);

            //设置parameter
            queryParameterName2valueExpr.forEach((queryParameterName,valueExpr)->{
                uriBuilder.addParameter(queryParameterName,valueExpr2value.get(valueExpr));
            });

            uri = uriBuilder.build();

        } catch (URISyntaxException e) {
            throw new ConnectorException(e);
        }

        HttpGet httpget = new HttpGet(uri);
        log.debug("httpget: {}",uri);

        CloseableHttpResponse response=null;
        try {
            response = httpclient.execute(httpget);
        } catch (IOException e){
            throw new ConnectorException(e);
        }
        try {
            // Any status from 300 upward is rejected before the body is read.
            if(response.getStatusLine().getStatusCode()>299){
                throw new ConnectorException("HTTP Status code="+response.getStatusLine().getStatusCode());
            }
            // get the response body as a string
            String bodyAsString = EntityUtils.toString(response.getEntity());

            return new ObjectMapper().readTree(bodyAsString);

        } catch(IOException e){
            throw new ConnectorException(e);
        } finally {
            // The response is closed after success, a rejected status and a parse failure. Close
            // errors are printed rather than thrown, so they never replace the result or the
            // original exception.
            try {
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rejects values that would add or escape path segments: any containing '/' or '\', plus "."
     * and "..". A missing (null) value is rejected too.
     */
    private static String pathSegmentValue(String name, String value) throws ConnectorException {
        if (value == null) {
            throw new ConnectorException("no value for path parameter " + name);
        }
        if (value.contains("/") || value.contains("\\") || value.equals(".") || value.equals("..")) {
            throw new ConnectorException("invalid value for path parameter " + name + ": " + value);
        }
        return value;
    }
}
