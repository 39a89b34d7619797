/*
 * Data fetchers that every type gets by default. A field is read from its parent ("outer") JSON
 * node, the one a connector returned.
 */
package com.dallarex.graphub.server

import com.fasterxml.jackson.databind.JsonNode
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment

class GraphQLDataFetchers {

    DataFetcher outerJsonResponseDataFetcher = { DataFetchingEnvironment env ->
        JsonNode source = env.getSource()
        return toValue(source?.get(env.fieldDefinition.name))
    } as DataFetcher

    /**
     * Objects stay JSON nodes so that their own fields read them; arrays become lists and scalars
     * plain Java values.
     */
    private static Object toValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null
        }
        if (node.isObject()) {
            return node
        }
        if (node.isArray()) {
            return node.collect { toValue(it) }
        }
        if (node.isNumber()) {
            return node.numberValue()
        }
        if (node.isBoolean()) {
            return node.booleanValue()
        }
        return node.asText()
    }
}
