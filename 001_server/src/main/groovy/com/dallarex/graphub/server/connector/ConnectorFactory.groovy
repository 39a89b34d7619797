package com.dallarex.graphub.server.connector

/**
 * Found by ServiceLoader; creates the connector of one kind from its settings.
 */
interface ConnectorFactory {
    String getDefaultEnvFile() throws ConnectorException

    ConnectorEnv getEnvFromString(String text) throws ConnectorException

    Connector create(ConnectorEnv env)

    /**
     * The directive names that the created connector serves.
     */
    List<String> getDirective()

    String getConnectorName()
}
