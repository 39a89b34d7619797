/*
 * Creates one connector per factory from its environment and indexes it by every directive name
 * the factory lists.
 */
package com.dallarex.graphub.server

import com.dallarex.graphub.server.connector.Connector
import com.dallarex.graphub.server.connector.ConnectorEnv
import com.dallarex.graphub.server.connector.ConnectorFactory

class ConnectorsManager {

    Map<String, Connector> directive2Connector = [:]

    void initConnectors(Map<ConnectorFactory, ConnectorEnv> connectorFactoryConnectorEnvMap) {
        connectorFactoryConnectorEnvMap.forEach { connectorFactory, connectorEnv ->
            Connector connector = connectorFactory.create(connectorEnv)
            // putIfAbsent keeps the first connector claiming a directive, so map iteration order
            // decides conflicts.
            connectorFactory.getDirective().forEach { directiveName ->
                directive2Connector.putIfAbsent(directiveName, connector)
            }
        }
    }

    /**
     * Null when no connector claims the directive.
     */
    Connector getConnector(String directiveName) {
        return directive2Connector.get(directiveName)
    }

}
