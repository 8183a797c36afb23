/*
 * Describes a RetrieveCustomFieldValues call for a set of parent entities. The parent type is sent
 * as the EntityType parameter, and the ids, joined by commas, as the large EntityIds parameter.
 * RetrieveLocationCustomFieldValuesResponse parses the reply.
 */
package com.bradetia.ServiceBridge.customfield.network;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.network.NetworkRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class RetrieveLocationCustomFieldValuesRequest implements NetworkRequest<RetrieveLocationCustomFieldValuesResponse> {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ParentType {
    }

    public static final int Location = 8;

    private int _parentType;
    /**
     * The constructor replaces this empty default, and a null argument makes getLargeParameters
     * throw.
     */
    private Collection<Long> _parentIds = Collections.emptyList();

    public RetrieveLocationCustomFieldValuesRequest(@ParentType int parentType, Collection<Long> parentIds) {
        this._parentType = parentType;
        this._parentIds = parentIds;
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        // A fresh map is built on each call from the current field values.
        return new SimpleArrayMap<String, String>() {{
            put("EntityType", String.valueOf(_parentType));
        }};
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return new SimpleArrayMap<String, String>() {{
            put("EntityIds", collectionToString(_parentIds));
        }};
    }

    /**
     * Joins elements with commas and no spaces: [3, 7, 12] gives "3,7,12", and an empty collection
     * gives an empty string.
     */
    private String collectionToString(Collection collection) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = collection.iterator();
        if (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            while (iterator.hasNext()) {
                builder.append("," + iterator.next().toString());
            }
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "RetrieveCustomFieldValues";
    }
}
