/*
 * Builds a JSON-ready SEARCH request that finds a slave entity record by the slave's first pk,
 * limited to records related through the given relation name to the master record with the
 * master's pk. The constructor assembles the nested map tree once, using a chain of private
 * builders. First comes an execution config, then a top-level SubQuery on the slave entity whose
 * two AND-ed children are a pk Condition and a SubQuery over the master entity. Each Condition
 * wraps an EQUAL Operator over a String-typed value. The Parcel form writes the base type followed
 * by master and slave.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.bpm.parcelable.OpenEntityClientUpdateTaskParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedSearchQueryParcelable extends QueryParcelable {
    /**
     * Jackson leaves this out of JSON. It supplies the entity and pk for the inner master sub
     * query and is carried through the Parcel.
     */
    @JsonIgnore
    public AttributeContainerParcelable master;

    @JsonIgnore
    public OpenEntityClientUpdateTaskParcelable slave;

    @JsonIgnore
    public String relation;

    /**
     * Besides the inherited _type, this is the only field of the class that Jackson serializes. It
     * holds two keys, executionConfig and query, filled once by the constructor.
     */
    public Map<String, Object> search;

    /**
     * Example: slave entity Order with pks [42], master entity Customer with pk 7 and relation
     * items gives a query on Order with Pk.Order EQUAL "42" AND a sub query on Customer via items
     * where Pk.Customer EQUAL "7".
     */
    public ExtendedSearchQueryParcelable(AttributeContainerParcelable master, OpenEntityClientUpdateTaskParcelable slave, String relation) {
        super("SEARCH");

        this.master = master;
        this.slave = slave;
        this.relation = relation;

        search = new HashMap<>();
        search.put("executionConfig", createExecutionConfig());
        search.put("query", createQuery(master, slave, relation));
    }

    private Map<String, Object> createExecutionConfig() {
        Map<String, Object> execConfig = new HashMap<>();
        execConfig.put("topCount", -1);
        execConfig.put("useCost", true);
        return execConfig;
    }

    private Map<String, Object> createQuery(AttributeContainerParcelable master, OpenEntityClientUpdateTaskParcelable slave, String relation) {
        Map<String, Object> query = new HashMap<>();
        query.put("_type", "SubQuery");
        query.put("entityName", slave.entity);
        query.put("operator", "AND");
        query.put("subQueries", createSubqueries(master, slave, relation));
        return query;
    }

    private List<Map<String, Object>> createSubqueries(AttributeContainerParcelable master, OpenEntityClientUpdateTaskParcelable slave, String relation) {
        List<Map<String, Object>> subqueries = new ArrayList<>();

        // Only the first slave pk is used, and an empty pks list throws IndexOutOfBoundsException
        // here. A null slave fails earlier, when createQuery reads slave.entity.
        subqueries.add(createPkCondition(slave.entity, slave.pks.get(0)));
        subqueries.add(createMasterSubQuery(master, relation));

        return subqueries;
    }

    /**
     * The relationName key is the only thing that sets this nested SubQuery apart from the
     * top-level one built by createQuery.
     */
    private Map<String, Object> createMasterSubQuery(AttributeContainerParcelable master, String relation) {
        Map<String, Object> query = new HashMap<>();
        query.put("_type", "SubQuery");
        query.put("entityName", master.entity);
        query.put("operator", "AND");
        query.put("relationName", relation);
        query.put("subQueries", createMasterSubqueries(master));
        return query;
    }

    private List<Map<String, Object>> createMasterSubqueries(AttributeContainerParcelable master) {
        List<Map<String, Object>> subqueries = new ArrayList<>();

        subqueries.add(createPkCondition(master.entity, master.pk));

        return subqueries;
    }

    /**
     * Both pk conditions use this builder, and the attribute name is the entity prefixed with Pk.
     * For example, entity Customer gives Pk.Customer.
     */
    private Map<String, Object> createPkCondition(String entity, String pk) {
        Map<String, Object> masterSubQuery = new HashMap<>();

        masterSubQuery.put("_type", "Condition");
        masterSubQuery.put("attributeName", "Pk."+entity);
        masterSubQuery.put("function", createSlaveFunction(pk));

        return masterSubQuery;
    }

    private Map<String, Object> createSlaveFunction(String pk) {
        Map<String, Object> function = new HashMap<>();
        function.put("_type", "Operator");
        function.put("operator", "EQUAL");
        function.put("value", createValue(pk));
        return function;
    }

    private Map<String, String> createValue(String pk) {
        Map<String, String> values = new HashMap<>();
        values.put("_type", "String");
        values.put("value", pk);
        return values;
    }

    public static final Creator<ExtendedSearchQueryParcelable> CREATOR = new Creator<ExtendedSearchQueryParcelable>() {
        @Override
        public ExtendedSearchQueryParcelable createFromParcel(Parcel source) {
            return new ExtendedSearchQueryParcelable(source);
        }

        @Override
        public ExtendedSearchQueryParcelable[] newArray(int size) {
            return new ExtendedSearchQueryParcelable[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: the base _type via super, then master, then
     * slave.
     */
    protected ExtendedSearchQueryParcelable(Parcel parcel) {
        super(parcel);
        this.master = parcel.readParcelable(ExtendedSearchQueryParcelable.class.getClassLoader());
        this.slave = parcel.readParcelable(ExtendedSearchQueryParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.master, flags);
        dest.writeParcelable(this.slave, flags);
    }
}
