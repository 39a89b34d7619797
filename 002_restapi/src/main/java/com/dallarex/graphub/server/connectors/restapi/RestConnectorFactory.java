/*
 * Registers the REST connector by naming the rest directive that RestConnector reads, giving the
 * default configuration location, parsing configuration JSON into a RestConnectorEnv and creating
 * a RestConnector from it.
 */
package com.dallarex.graphub.server.connectors.restapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.dallarex.graphub.server.connector.ConnectorEnv;
import com.dallarex.graphub.server.connector.ConnectorException;
import com.dallarex.graphub.server.connector.ConnectorFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestConnectorFactory implements ConnectorFactory {
    private static final Logger log = LoggerFactory.getLogger(RestConnectorFactory.class);

    public static final String REST_DIRECTIVE="rest";
    final public static String DEFAULT_CONF_FILE="classpath://graphub-restapi-connector.json";

    @Override
    public String getDefaultEnvFile() throws  ConnectorException {
        return DEFAULT_CONF_FILE;
    }

    public ConnectorEnv getEnvFromString(String text) throws ConnectorException {
        log.info("Loading env:{}",text);
        ObjectMapper om=new ObjectMapper();
        try {
            // Any parse or mapping failure, such as an unknown property, is rethrown wrapped in
            // ConnectorException.
            return om.readValue(text,RestConnectorEnv.class);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    @Override
    public RestConnector create(ConnectorEnv connectorEnv) {
        // The env must be a RestConnectorEnv, such as one from getEnvFromString, or the cast
        // throws.
        return new RestConnector((RestConnectorEnv) connectorEnv);
    }

    @Override
    public List<String> getDirective() {
        // Returns a new list on each call, so callers may change it freely.
        return Lists.newArrayList(REST_DIRECTIVE);
    }

    @Override
    public String getConnectorName() {
        return "REST";
    }


}
