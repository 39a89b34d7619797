package com.dallarex.graphub.server.connector

/**
 * A connector's settings, as its factory reads them from text.
 */
interface ConnectorEnv {
}
