/*
 * Holds the REST connector's configuration: a map from service id to a ServiceConfig whose
 * endpoint is the base URL on which that service's requests are built. Jackson fills it from JSON
 * through the setters.
 */
package com.dallarex.graphub.server.connectors.restapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallarex.graphub.server.connector.ConnectorEnv;

import java.util.HashMap;
import java.util.Map;

public class RestConnectorEnv implements ConnectorEnv {

    public static class ServiceConfig{
        String endpoint;

        public String getEndpoint() {
            return endpoint;
        }
        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    Map<String,ServiceConfig> endpoints =new HashMap<>();

    /**
     * Returns null for an id with no entry.
     */
    public ServiceConfig getServiceConfig(String serviceId){
        return this.endpoints.get(serviceId);
    }

    public Map<String, ServiceConfig> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Map<String, ServiceConfig> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * Prints a sample configuration, showing the JSON shape getEnvFromString reads: an endpoints
     * object keyed by service id.
     */
    public static void main(String[] args) throws Exception{
        ObjectMapper objectMapper=new ObjectMapper();

        RestConnectorEnv env=new RestConnectorEnv();

        ServiceConfig serviceConfig = new ServiceConfig();
        serviceConfig.endpoint="http://localhost/pet";

        env.endpoints.put("PET",serviceConfig);

        System.out.println(objectMapper.writeValueAsString(env));

    }

}
