/*
 * Reads a text resource from the thread's context classpath or from the file system and returns
 * its whole content as a string.
 */
package com.dallarex.graphub.server.util

import com.dallarex.graphub.server.connector.ConnectorException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ResourceLoader {

    static Logger log = LoggerFactory.getLogger(this)

    /**
     * Same as doLoad, but also writes the whole loaded text to the debug log.
     */
    static String load(String resPath) throws ConnectorException {
        String r = doLoad(resPath)
        log.debug(r)
        return r
    }

    static String doLoad(String resPath) throws ConnectorException {
        log.debug("loading resouce: ${resPath}")
        try {
            if(resPath.startsWith("classpath://")) {
                return Thread.currentThread().getContextClassLoader()
                        .getResource(resPath.replaceFirst("classpath://", "")).text
            } else {
                return new File(resPath).text
            }
        } catch(Exception e) {
            // Any failure, such as an unreadable file or a missing resource, is rethrown as
            // ConnectorException.
            throw new ConnectorException(e)
        }
    }


}
