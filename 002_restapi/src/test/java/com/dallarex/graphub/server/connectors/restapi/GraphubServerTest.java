/*
 * Runs the whole server from its command-line entry point against a stub REST backend and checks
 * that a GraphQL POST over HTTP returns the backend's data as JSON. The stub comes from
 * RestConnectorTest, and its envJson is written to a temporary file that is passed to main as a
 * NAME=file argument. The test then checks that naming an unknown connector makes main throw.
 */
package com.dallarex.graphub.server.connectors.restapi;

import com.dallarex.graphub.server.GraphubServer;
import com.dallarex.graphub.server.connector.ConnectorException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GraphubServerTest {

    @Test
    void servesGraphqlOverHttpAndRefusesUnknownConnector(@TempDir Path dir) throws Exception {
        HttpServer backend = RestConnectorTest.startBackend(
                ImmutableMap.of("/pets/1", "{\"id\":\"1\",\"name\":\"Rex\"}"), new ArrayList<>(), new ArrayList<>());
        File envFile = dir.resolve("rest.json").toFile();
        Files.write(envFile.toPath(), RestConnectorTest.envJson(backend).getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 lets the OS choose a free port, and closing the socket at once leaves
        // that port number for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // main must return with the server already listening, because this same thread sends the
        // request right after.
        GraphubServer.main(new String[]{String.valueOf(port), RestConnectorTest.SCHEMA, "REST=" + envFile});
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/graphql").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"query\":\"query P($id: ID) { pet(id: $id) { name } }\",\"variables\":{\"id\":\"1\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }

        ObjectMapper mapper = new ObjectMapper();
        assertEquals("application/json", connection.getContentType());
        // Both sides are parsed into JSON trees, so key order and whitespace in the response do
        // not affect the comparison.
        assertEquals(mapper.readTree("{\"data\":{\"pet\":{\"name\":\"Rex\"}}}"), mapper.readTree(connection.getInputStream()));
        backend.stop(0);

        assertThrows(ConnectorException.class,
                () -> GraphubServer.main(new String[]{"0", RestConnectorTest.SCHEMA, "NO_SUCH_CONNECTOR"}));
    }
}
