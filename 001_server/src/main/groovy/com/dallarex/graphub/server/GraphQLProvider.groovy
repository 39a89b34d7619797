/*
 * Builds an executable GraphQL engine from SDL text and routes fields to connectors chosen by
 * directive name. init must run first: it prepares the connectors and data fetchers, then parses
 * the SDL, wires every type and builds the schema. Every type gets a default data fetcher, and an
 * object type's field switches to a connector's fetcher when one of its directives names a
 * registered connector.
 */
package com.dallarex.graphub.server

import com.dallarex.graphub.server.connector.Connector
import com.dallarex.graphub.server.connector.ConnectorEnv
import com.dallarex.graphub.server.connector.ConnectorException
import com.dallarex.graphub.server.connector.ConnectorFactory

import graphql.GraphQL
import graphql.language.Directive
import graphql.language.ObjectTypeDefinition
import graphql.schema.GraphQLSchema
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeDefinitionRegistry
import graphql.schema.idl.TypeRuntimeWiring

class GraphQLProvider {
    GraphQLDataFetchers graphQLDataFetchers
    private GraphQL graphQL
    TypeDefinitionRegistry typeRegistry
    ConnectorsManager connectorsManager

    void init(String sdl, Map<ConnectorFactory, ConnectorEnv> connectorFactoryConnectorEnvMap) throws ConnectorException {
        connectorsManager = new ConnectorsManager()
        // This order matters because buildWiring reads connectorsManager and graphQLDataFetchers,
        // so both must exist before buildSchema runs.
        connectorsManager.initConnectors(connectorFactoryConnectorEnvMap)
        graphQLDataFetchers = new GraphQLDataFetchers()

        GraphQLSchema graphQLSchema = buildSchema(sdl)
        this.graphQL = GraphQL.newGraphQL(graphQLSchema).build()
    }

    private GraphQLSchema buildSchema(String sdl) throws ConnectorException {
        // The registry is kept on the instance because buildWiring reads it from here instead of
        // taking it as a parameter.
        this.typeRegistry = new SchemaParser().parse(sdl)
        RuntimeWiring runtimeWiring = buildWiring()
        SchemaGenerator schemaGenerator = new SchemaGenerator()
        return schemaGenerator.makeExecutableSchema(typeRegistry, runtimeWiring)

    }

    private RuntimeWiring buildWiring() throws ConnectorException {
        RuntimeWiring.Builder wiringBuilder = RuntimeWiring.newRuntimeWiring()
        Map types = typeRegistry.types()

        types.each({typeName, typeDef->
            TypeRuntimeWiring.Builder typeWiringBuilder = TypeRuntimeWiring.newTypeWiring(typeName)
                    .defaultDataFetcher(graphQLDataFetchers.outerJsonResponseDataFetcher)

            if (typeDef instanceof ObjectTypeDefinition) {
                ObjectTypeDefinition objTypeDef=(ObjectTypeDefinition)typeDef
                objTypeDef.fieldDefinitions.each({fieldDef ->
                    //find first connector for a field
                    fieldDef.getDirectivesByName().entrySet().stream()
                            .filter({ connectorsManager.getConnector(it.key)!=null})
                            .findFirst().orElse(null)?.with({Map.Entry<String, Directive> e->
                        Connector connector = connectorsManager.getConnector(e.key)
                        typeWiringBuilder.dataFetcher(fieldDef.name, connector.getDataFetcher(fieldDef,objTypeDef))
                    }
                    )
                })
            }
            // The builder collects each type itself, so the value returned here only ends the
            // closure.
            return wiringBuilder.type (typeWiringBuilder.build())
        })
        return wiringBuilder.build()
    }

    /**
     * This returns null until init has finished.
     */
    GraphQL graphQL(){
        return this.graphQL
    }
}
