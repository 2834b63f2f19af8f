/*
 * Builds a JSON-ready SEARCH request that runs a fuzzy wildcard full-text query against one
 * entity, limited to records whose Active attribute is true. The constructor assembles the nested
 * map tree once through private builders. These add an execution config, then a SubQuery on the
 * entity carrying a lucene condition and one AND-ed Condition. entity and query are marked
 * JsonIgnore, so Jackson emits only _type and search.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuceneSearchQueryParcelable extends QueryParcelable {
    @JsonIgnore
    public String entity;

    @JsonIgnore
    public String query;

    /**
     * Filled only by the public constructor; it holds executionConfig and query.
     */
    public Map<String, Object> search;

    /**
     * Example: entity Contact and query smi gives a SubQuery on Contact. It carries
     * luceneCondition query smi with searchOption FUZZY_WILDCARD, plus the sub query
     * Active.Contact EQUAL Boolean true.
     */
    public LuceneSearchQueryParcelable(String entity, String query) {
        super("SEARCH");
        this.entity = entity;
        this.query = query;

        search = new HashMap<>();
        search.put("executionConfig", createExecutionConfig());
        search.put("query", createQuery(this.entity, this.query));
    }

    private Map<String, Object> createExecutionConfig() {
        Map<String, Object> execConfig = new HashMap<>();
        execConfig.put("topCount", -1);
        execConfig.put("useCost", true);
        return execConfig;
    }

    private Map<String, Object> createQuery(String entity, String query) {
        Map<String, Object> q = new HashMap<>();
        q.put("_type", "SubQuery");
        q.put("entityName", entity);
        q.put("operator", "AND");
        q.put("luceneCondition", createLuceneCondition(query));
        q.put("subQueries", createSubqueries(entity));
        return q;
    }

    private Map<String, String> createLuceneCondition(String query) {
        Map<String, String> lucene = new HashMap<>();
        lucene.put("query", query);
        lucene.put("searchOption", "FUZZY_WILDCARD");
        return lucene;
    }

    private List<Map<String, Object>> createSubqueries(String entity) {
        List<Map<String, Object>> subqueries = new ArrayList<>();

        subqueries.add(createActiveCondition(entity));

        return subqueries;
    }

    private Map<String, Object> createActiveCondition(String entity) {
        Map<String, Object> subQuery = new HashMap<>();

        subQuery.put("_type", "Condition");
        // The attribute name is Active. followed by the entity, for example Active.Contact.
        subQuery.put("attributeName", "Active."+entity);
        subQuery.put("function", createFunction());

        return subQuery;
    }

    private Map<String, Object> createFunction() {
        Map<String, Object> one = new HashMap<>();
        one.put("_type", "Operator");
        one.put("operator", "EQUAL");
        one.put("value", createValue());
        return one;
    }

    /**
     * The Boolean value travels as the string "true", typed only by the _type tag.
     */
    private Map<String, String> createValue() {
        Map<String, String> values = new HashMap<>();
        values.put("_type", "Boolean");
        values.put("value", "true");
        return values;
    }

    public static final Creator<LuceneSearchQueryParcelable> CREATOR = new Creator<LuceneSearchQueryParcelable>() {
        @Override
        public LuceneSearchQueryParcelable createFromParcel(Parcel source) {
            return new LuceneSearchQueryParcelable(source);
        }

        @Override
        public LuceneSearchQueryParcelable[] newArray(int size) {
            return new LuceneSearchQueryParcelable[size];
        }
    };

    /**
     * Reads the base _type, then entity, then query, matching writeToParcel.
     */
    protected LuceneSearchQueryParcelable(Parcel parcel) {
        super(parcel);
        this.entity = parcel.readString();
        this.query = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.entity);
        dest.writeString(this.query);
    }
}
