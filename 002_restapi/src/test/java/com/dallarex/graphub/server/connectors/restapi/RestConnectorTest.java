/*
 * Tests the REST connector by building a GraphQLProvider over an SDL with @rest fields and running
 * queries against an embedded HttpServer stub. startBackend records each request URI and client
 * port into lists shared with the test, so assertions can check exact URLs and connection reuse.
 * execute starts a fresh backend for every call and stores it in the backend field, where
 * @AfterEach stops it. Tests that call execute more than once stop each backend themselves before
 * the field is overwritten.
 */
package com.dallarex.graphub.server.connectors.restapi;

import com.dallarex.graphub.server.ConnectorFactoryManager;
import com.dallarex.graphub.server.GraphQLProvider;
import com.dallarex.graphub.server.connector.ConnectorException;
import com.dallarex.graphub.server.connector.ConnectorFactory;
import com.dallarex.graphub.server.util.ResourceLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestConnectorTest {
    /**
     * This relative path is resolved against the working directory. It is used both as SDL source
     * via ResourceLoader and as the schema argument to the server.
     */
    static final String SCHEMA = "../stubs/pets.graphqls";

    /**
     * Filled by the backend handler in arrival order, one entry per request, and never cleared
     * between execute calls within one test.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<Integer> clientPorts = new ArrayList<>();
    private HttpServer backend;

    /** A REST backend on a free loopback port: answers each known request URI, 404 with a body otherwise. */
    static HttpServer startBackend(Map<String, String> responses, List<String> requests, List<Integer> clientPorts) throws Exception {
        // Binding to the loopback address with port 0 gives an OS-chosen free port, and a backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            clientPorts.add(exchange.getRemoteAddress().getPort());
            // Lookup uses the full URI including the query string, so "/pets?name=Rex" matches
            // only that exact text and parameter order.
            String body = responses.get(uri);
            byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
            // The length is known before writing, so the response is sent with a fixed
            // Content-Length. The 404 reply still carries a non-empty JSON body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String envJson(HttpServer backend) {
        // Maps the PET service name to the stub's port, so @rest expressions naming PET reach this
        // backend.
        return "{\"endpoints\":{\"PET\":{\"endpoint\":\"http://localhost:" + backend.getAddress().getPort() + "\"}}}";
    }

    private ExecutionResult execute(String sdl, Map<String, String> responses, String query) throws Exception {
        // Overwrites any earlier backend reference. Callers that invoke execute twice must stop
        // the previous server first, or only the last one is stopped after the test.
        backend = startBackend(responses, requests, clientPorts);
        ConnectorFactory factory = ConnectorFactoryManager.getConnectorFactory("REST");
        GraphQLProvider provider = new GraphQLProvider();
        // The env is parsed from the same JSON the server test writes to a file, keyed by the
        // factory that produced it.
        provider.init(sdl, ImmutableMap.of(factory, factory.getEnvFromString(envJson(backend))));
        return provider.graphQL().execute(query);
    }

    @AfterEach
    void stopBackend() {
        if (backend != null) {
            backend.stop(0);
        }
    }

    @Test
    void pathParameterComesFromArgumentAndScalarsComeBackUnquoted() throws Exception {
        ExecutionResult result = execute(ResourceLoader.load(SCHEMA),
                ImmutableMap.of("/pets/1", "{\"id\":\"1\",\"name\":\"Rex\",\"age\":3,\"vaccinated\":true}"),
                "{ pet(id: \"1\") { name age vaccinated } }");

        assertEquals(ImmutableList.of(), result.getErrors());
        // JSON number and boolean values must come back as Integer 3 and Boolean true, not as
        // strings.
        assertEquals(ImmutableMap.of("pet", ImmutableMap.of("name", "Rex", "age", 3, "vaccinated", true)), result.getData());
    }

    @Test
    void queryParametersReturnAnArrayAsList() throws Exception {
        ExecutionResult result = execute(ResourceLoader.load(SCHEMA),
                ImmutableMap.of("/pets?name=Rex", "[{\"id\":\"1\",\"tags\":[\"dog\",\"brown\"]},{\"id\":\"3\",\"tags\":[]}]"),
                "{ pets(name: \"Rex\") { id tags } }");

        // Exactly one request is sent, with the name argument substituted into the query string.
        assertEquals(ImmutableList.of("/pets?name=Rex"), requests);
        assertEquals(ImmutableMap.of("pets", ImmutableList.of(
                ImmutableMap.of("id", "1", "tags", ImmutableList.of("dog", "brown")),
                ImmutableMap.of("id", "3", "tags", ImmutableList.of()))), result.getData());
    }

    @Test
    void intArgumentAfterLiteralQueryPair() throws Exception {
        execute("directive @rest(restExpr: String) on FIELD_DEFINITION\n"
                        + "type Query { pets(age: Int): [String] @rest(restExpr: \"PET:get:/pets?kind=dog&age={age}\") }",
                ImmutableMap.of("/pets?age=3", "[]"), "{ pets(age: 3) }");

        // The recorded request must be exactly /pets?age=3. The Int 3 is rendered without quotes,
        // and the literal kind=dog pair from restExpr does not appear in the URI.
        assertEquals(ImmutableList.of("/pets?age=3"), requests);
    }

    @Test
    void fetchesOfAFieldShareOneConnection() throws Exception {
        // The aliases a and b make two fetches of the same field and so two requests. An equal
        // client port on both means one TCP connection was reused.
        execute(ResourceLoader.load(SCHEMA), ImmutableMap.of("/pets/1", "{\"id\":\"1\"}"),
                "{ a: pet(id: \"1\") { id } b: pet(id: \"1\") { id } }");

        assertEquals(2, clientPorts.size());
        assertEquals(clientPorts.get(0), clientPorts.get(1));
    }

    @Test
    void nestedFieldTakesPathValueFromParentJson() throws Exception {
        ExecutionResult result = execute(ResourceLoader.load(SCHEMA), ImmutableMap.of(
                        "/pets/1", "{\"id\":\"1\",\"ownerId\":\"2\"}",
                        "/owners/2", "{\"id\":\"2\",\"name\":\"Bob\"}"),
                "{ pet(id: \"1\") { owner { name } } }");

        // The owner request /owners/2 can only have been built from the ownerId value in the
        // parent pet's JSON.
        assertEquals(ImmutableMap.of("pet", ImmutableMap.of("owner", ImmutableMap.of("name", "Bob"))), result.getData());
    }

    @Test
    void errorPaths() throws Exception {
        // A restExpr without the service, method and path parts must raise ConnectorException
        // rather than produce a field error.
        assertThrows(ConnectorException.class, () -> execute(
                "directive @rest(restExpr: String) on FIELD_DEFINITION\ntype Query { pet: String @rest(restExpr: \"bad\") }",
                ImmutableMap.of(), "{ pet }"));
        backend.stop(0);

        ExecutionResult notFound = execute(ResourceLoader.load(SCHEMA), ImmutableMap.of(),
                "{ pet(id: \"9\") { name } slash: pet(id: \"a/b\") { name } }");
        assertTrue(notFound.getErrors().get(0).getMessage().contains("HTTP Status code=404"));
        assertTrue(notFound.getErrors().get(1).getMessage().contains("invalid value for path parameter id: a/b"));
        assertEquals(ImmutableList.of("/pets/9"), requests);
        backend.stop(0);

        // Each error answer must release its connection, or a later fetch of the field waits for one.
        ExecutionResult repeated = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> execute(ResourceLoader.load(SCHEMA),
                ImmutableMap.of(), "{ a: pet(id: \"9\") { name } b: pet(id: \"9\") { name } c: pet(id: \"9\") { name } }"));
        // All three 404 fetches must finish within ten seconds, each yielding its own error.
        assertEquals(3, repeated.getErrors().size());

        ConnectorFactory factory = ConnectorFactoryManager.getConnectorFactory("REST");
        // Truncated env JSON must fail with ConnectorException instead of yielding a partial env.
        assertThrows(ConnectorException.class, () -> factory.getEnvFromString("{\"endpoints\": ["));
        // The manager returns null for an unknown name, while the server entry point turns that
        // case into a ConnectorException.
        assertNull(ConnectorFactoryManager.getConnectorFactory("NO_SUCH_CONNECTOR"));
    }

    @Test
    void defaultEnvFileNamesPetService() throws Exception {
        ConnectorFactory factory = ConnectorFactoryManager.getConnectorFactory("REST");
        // The factory names its own bundled default env, which ResourceLoader reads and which
        // parses as a RestConnectorEnv.
        RestConnectorEnv env = (RestConnectorEnv) factory.getEnvFromString(ResourceLoader.load(factory.getDefaultEnvFile()));

        assertNotNull(env.getServiceConfig("PET").getEndpoint());
    }
}
