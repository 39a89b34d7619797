/*
 * Turns a field's rest directive into a GraphQL data fetcher that calls a configured REST service.
 * The restExpr string is parsed once, when the fetcher is built, into a service id, a path
 * template and query parameters whose values are brace-wrapped expressions. On each fetch every
 * expression is resolved from the field's arguments or else from the parent JSON object, and a
 * RestInvoker builds and sends the request from those values.
 */
package com.dallarex.graphub.server.connectors.restapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.ImmutableList;
import com.dallarex.graphub.server.connector.Connector;
import com.dallarex.graphub.server.connector.ConnectorException;

import graphql.language.Directive;
import graphql.language.FieldDefinition;
import graphql.language.StringValue;
import graphql.language.TypeDefinition;
import graphql.schema.DataFetcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestConnector implements Connector {
    private static final Logger log = LoggerFactory.getLogger(RestConnector.class);
    private RestConnectorEnv restConnectorEnv;

    public RestConnector(RestConnectorEnv connectorEnv) {
        this.restConnectorEnv = connectorEnv;
    }

    @Override
    public DataFetcher getDataFetcher(FieldDefinition fieldDef, TypeDefinition parentTypeDef) throws ConnectorException {
        Directive directive = fieldDef.getDirective(RestConnectorFactory.REST_DIRECTIVE);
        // The restExpr argument must be a string literal, or this cast fails.
        String restExpr = ((StringValue) directive.getArgument("restExpr").getValue()).getValue();

        // The expected form is serviceId:method:path, optionally followed by ?query. For example,
        // PET:GET:/pets/{petId}?name={petName} gives the groups PET, GET, /pets/{petId} and
        // name={petName}, and with no '?' the query group is empty.
        Matcher matcher = Pattern.compile("(\\w+):(\\w+):([^?]+)\\??(.*)").matcher(restExpr);
        if(!matcher.matches()){
            throw new ConnectorException("restExpr error:"+restExpr);
        }
        String serviceId = matcher.group(1);
        String method = matcher.group(2);
        String path=matcher.group(3);
        String queryParametersStr=matcher.group(4);

        //name <- value expression
        HashSet<String> valueExprSet=new HashSet<>();
        HashSet<String> pathParameterValueExprs=new HashSet<>();
        Map<String,String>  queryParameterName2valueExpr=new HashMap<>();


        //解析path参数的pharmaId或 {pharmaId} 获取名称pharmaId
        Matcher pathMatcher = Pattern.compile("\\{([^}]+)\\}").matcher(path);
        // Each {petId} in the path adds petId both as a path expression and as a value to resolve.
        while (pathMatcher.find()) {
            String pathParameterValueExpr = pathMatcher.group(1);
            pathParameterValueExprs.add(pathParameterValueExpr);
            valueExprSet.add(pathParameterValueExpr);
        }


        queryParametersStr=queryParametersStr==null?"":queryParametersStr;
        // Only pairs whose value is wrapped in braces are captured, so in a=1&b={x} only b maps to
        // x. A repeated name keeps its last expression.
        Matcher queryMatcher = Pattern.compile("&?([^=&]+)=\\{([^&$]+)\\}[&$]*").matcher(queryParametersStr);
        while(queryMatcher.find()){
            String queryParameterName = queryMatcher.group(1);
            String queryParameterValueExpr = queryMatcher.group(2);

            valueExprSet.add(queryParameterValueExpr);
            queryParameterName2valueExpr.put(queryParameterName, queryParameterValueExpr);
        }

        // Built once per field, so every fetch of this field shares one invoker.
        RestInvoker restInvoker = new RestInvoker(this.restConnectorEnv);

        return  dataFetchingEnv -> {
            //参数名称与值
            Map<String,String> valueExpr2value=new HashMap<>();

            valueExprSet.forEach(valueExpr->{
                // An absent argument gives null here, which triggers the fallback to the parent
                // object. With source {"petId":7} and no petId argument, the value becomes "7",
                // and an expression found in neither place stays null.
                String value = Objects.toString(dataFetchingEnv.getArgument(valueExpr), null);
                if (value == null) {
                    JsonNode outerJsonNode = dataFetchingEnv.getSource();
                    value = Optional.ofNullable(outerJsonNode).map(n -> n.get(valueExpr))
                                    .map(JsonNode::asText)
                                    .orElse(null);
                }
                valueExpr2value.put(valueExpr,value);
            });

            log.debug("===== CALLING REST API:======");
            JsonNode response = restInvoker.call(serviceId, path,pathParameterValueExprs,queryParameterName2valueExpr ,valueExpr2value);

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            log.debug(objectMapper.writeValueAsString(response));

            // Arrays are copied into a list so GraphQL can resolve list fields.
            if(response instanceof ArrayNode){
                return ImmutableList.copyOf(response);
            }

            return  response;
        };

    }


}
