/*
 * Builds an Apply2Json holder and fills its top-level response annotations from the options: an
 * inline count, a context URL with an optional metadata ETag, and a next link. create allocates
 * the holder, and addAnnotations sets only those fields whose conditions hold, leaving the rest
 * null.
 */
package com.sap.cds.adapter.odata.v4.serializer.json;

import com.sap.cds.adapter.odata.v4.serializer.json.options.Apply2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Number2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.String2Json;

import java.net.URI;

import org.apache.olingo.commons.api.IConstants;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.core.serializer.utils.ContextURLBuilder;

public class Apply2JsonBuilder {

    public static Apply2Json create(Apply2JsonOptions options, URI nextLinkUri, long inlineCount) {
        Apply2Json apply2Json = new Apply2Json();
        addAnnotations(options, nextLinkUri, inlineCount, apply2Json);
        return apply2Json;
    }

    private static void addAnnotations(Apply2JsonOptions options, URI nextLinkUri, long inlineCount, Apply2Json apply2Json) {
        IConstants constants = options.getConstants();
        ServiceMetadata metadata = options.getGlobals().getServiceMetadata();

        // The count is set only when a count option is present and true and the caller passed a
        // non-negative count, so passing -1 suppresses it even under $count=true.
        if (options.getCount() != null && options.getCount().getValue() && inlineCount > -1) {
            apply2Json.count = Number2Json.constant(options.getConstants().getCount(), inlineCount);
        }
        // Both context and metadata ETag are skipped under metadata=none or without a context URL;
        // the metadata ETag is nested, so it never appears without a context.
        if (!options.isODataMetadataNone() && options.getContextURL() != null) {
            apply2Json.context = String2Json.constant(constants.getContext(),
                    ContextURLBuilder.create(options.getContextURL()).toASCIIString());
            if (metadata.getServiceMetadataETagSupport() != null && metadata.getServiceMetadataETagSupport().getMetadataETag() != null) {
                apply2Json.metadataEtag = String2Json.constant(constants.getMetadataEtag(), metadata.getServiceMetadataETagSupport().getMetadataETag());
            }
        }
        if (nextLinkUri != null) {
            apply2Json.nextLink = String2Json.constant(constants.getNextLink(), nextLinkUri.toASCIIString());
        }

    }

}
