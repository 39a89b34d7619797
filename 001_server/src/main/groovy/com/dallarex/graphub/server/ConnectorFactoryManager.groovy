/*
 * Discovers connector factories through ServiceLoader once, at class initialization, and serves
 * lookups by the connector name each factory reports.
 */
package com.dallarex.graphub.server

import com.dallarex.graphub.server.connector.ConnectorFactory

class ConnectorFactoryManager {
    private static final Map<String, ConnectorFactory> connectorName2ConnectorFactory = [:]

    static {
        ServiceLoader<ConnectorFactory> loader = ServiceLoader.load(ConnectorFactory.class)
        // Duplicate connector names keep the factory loaded last.
        loader.forEach { connectorFactory ->
            connectorName2ConnectorFactory.put(connectorFactory.getConnectorName(), connectorFactory)
        }
    }

    /**
     * Returns null when no factory has that name.
     */
    static ConnectorFactory getConnectorFactory(String connectorName) {
        return connectorName2ConnectorFactory.get(connectorName)
    }

}
