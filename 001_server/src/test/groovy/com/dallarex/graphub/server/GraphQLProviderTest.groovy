/*
 * Tests that an outer JSON root turns into GraphQL data through the default fetcher, and that
 * ResourceLoader reports a missing file or classpath resource as ConnectorException.
 */
package com.dallarex.graphub.server

import com.dallarex.graphub.server.connector.ConnectorException
import com.dallarex.graphub.server.util.ResourceLoader
import com.fasterxml.jackson.databind.ObjectMapper
import graphql.ExecutionInput
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class GraphQLProviderTest {

    @Test
    void defaultFetcherReadsFieldsFromTheOuterJsonNode() {
        GraphQLProvider provider = new GraphQLProvider()
        // With an empty connector map every field is read from its parent JSON node.
        provider.init('''
            type Query { pet: Pet }
            type Pet { name: String age: Int weight: Float tags: [String] owner: Owner nickname: String missing: String }
            type Owner { name: String }
        ''', [:])
        // This tree becomes the source of the Query fields when passed through root().
        def root = new ObjectMapper().readTree(
                '{"pet": {"name": "Rex", "age": 3, "weight": 4.5, "tags": ["dog", "brown"], "owner": {"name": "Alice"}, "nickname": null}}')

        def result = provider.graphQL().execute(ExecutionInput.newExecutionInput()
                .query('{ pet { name age weight tags owner { name } nickname missing } }').root(root).build())

        assertEquals([], result.errors)
        // A JSON null and an absent key both come back as null, and the owner object is read by
        // its own fields.
        assertEquals([pet: [name: 'Rex', age: 3, weight: 4.5d, tags: ['dog', 'brown'], owner: [name: 'Alice'],
                            nickname: null, missing: null]], result.data)
    }

    @Test
    void resourceLoaderWrapsMissingResources() {
        assertThrows(ConnectorException) { ResourceLoader.load('no/such/file.json') }
        assertThrows(ConnectorException) { ResourceLoader.load('classpath://no/such/resource.json') }
    }
}
