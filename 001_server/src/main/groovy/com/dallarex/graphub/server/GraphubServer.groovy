/*
 * Starts graphub: loads the schema, sets up the named connectors and answers POST /graphql.
 * Arguments: PORT SCHEMA CONNECTOR[=ENVFILE]... where SCHEMA and ENVFILE are read by
 * ResourceLoader, and a connector without ENVFILE takes its factory's default file.
 */
package com.dallarex.graphub.server

import com.dallarex.graphub.server.connector.ConnectorEnv
import com.dallarex.graphub.server.connector.ConnectorException
import com.dallarex.graphub.server.connector.ConnectorFactory
import com.dallarex.graphub.server.util.ResourceLoader
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput

class GraphubServer {

    static void main(String[] args) {
        Map<ConnectorFactory, ConnectorEnv> envs = [:]
        // Each argument after PORT and SCHEMA names one connector. split with a limit of 2 keeps
        // any later '=' inside the file name. Without '=', envFile is null and the factory's
        // default file is loaded.
        args.drop(2).each { String arg ->
            def (String name, String envFile) = arg.split('=', 2).toList()
            ConnectorFactory factory = ConnectorFactoryManager.getConnectorFactory(name)
            // An unknown name stops startup before the server is created.
            if (factory == null) {
                throw new ConnectorException("unknown connector: ${name}")
            }
            // The map is keyed by factory, so a later argument for an equal factory replaces the
            // earlier settings.
            envs[factory] = factory.getEnvFromString(ResourceLoader.load(envFile ?: factory.getDefaultEnvFile()))
        }
        GraphQLProvider provider = new GraphQLProvider()
        // All connector settings are read before init, which receives them.
        provider.init(ResourceLoader.load(args[1]), envs)

        ObjectMapper mapper = new ObjectMapper()
        // A port that is not a number fails here. A backlog of 0 leaves the queue size to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(args[0] as int), 0)
        server.createContext('/graphql') { exchange ->
            Map request = mapper.readValue(exchange.requestBody, Map)
            // If variables are absent, an empty map is used. A missing query or operationName is
            // passed as null.
            ExecutionInput input = ExecutionInput.newExecutionInput()
                    .query(request.query as String)
                    .variables((request.variables ?: [:]) as Map)
                    .operationName(request.operationName as String)
                    .build()
            // GraphQL errors go inside the specification map, so the status stays 200.
            byte[] body = mapper.writeValueAsBytes(provider.graphQL().execute(input).toSpecification())
            exchange.responseHeaders.set('Content-Type', 'application/json')
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length)
            exchange.responseBody.withCloseable { it.write(body) }
        }
        server.start()
        println "graphub listening on http://localhost:${args[0]}/graphql"
    }
}
