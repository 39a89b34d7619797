package com.dallarex.graphub.server.connector

import graphql.language.FieldDefinition
import graphql.language.TypeDefinition
import graphql.schema.DataFetcher

/**
 * Serves the fields whose directive names this connector.
 */
interface Connector {
    DataFetcher getDataFetcher(FieldDefinition fieldDef, TypeDefinition parentTypeDef) throws ConnectorException
}
