/*
 * Checked exception for connector and resource failures, holding a message or a cause.
 */
package com.dallarex.graphub.server.connector

class ConnectorException extends Exception {

    ConnectorException(String message) {
        super(message)
    }

    ConnectorException(Throwable cause) {
        super(cause)
    }
}
