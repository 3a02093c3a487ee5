// Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore): filters, order, cursor
// and limit, evaluated on the stored documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collection) {
        this.firestore = firestore;
        this.collection = collection;
    }

    private Query copy() {
        Query query = new Query(firestore, collection);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.directions.addAll(directions);
        query.limit = limit;
        query.startAfter = startAfter;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, false, value});
        return query;
    }

    public Query whereArrayContains(String field, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, true, value});
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.directions.add(direction);
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // This stub checks no limit: 0 gives no documents and a negative value lifts the limit,
        // where Firestore rejects any limit below 1.
        query.limit = limit;
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.startAfter = snapshot;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public void addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        firestore.listen(() -> listener.onEvent(run(), null));
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents(collection).entrySet()) {
            DocumentSnapshot document = new DocumentSnapshot(entry.getKey(), entry.getValue());
            if (matches(document)) {
                documents.add(document);
            }
        }
        Collections.sort(documents, this::compare);
        if (startAfter != null) {
            documents.removeIf(document -> compare(document, startAfter) <= 0);
        }
        if (limit >= 0 && documents.size() > limit) {
            documents = new ArrayList<>(documents.subList(0, (int) limit));
        }
        return new QuerySnapshot(documents);
    }

    /** Like Firestore, a document lacking a field it is ordered by is left out. */
    private boolean matches(DocumentSnapshot document) {
        for (String field : orderFields) {
            if (!document.data.containsKey(field)) {
                return false;
            }
        }
        for (Object[] filter : filters) {
            Object value = document.get((String) filter[0]);
            if ((Boolean) filter[1]) {
                if (!(value instanceof List) || !containsEqual((List<?>) value, filter[2])) {
                    return false;
                }
            } else if (!equal(value, filter[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsEqual(List<?> values, Object value) {
        for (Object element : values) {
            if (equal(element, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The order fields in turn, then the document id. */
    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        for (int i = 0; i < orderFields.size(); i++) {
            int result = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (result != 0) {
                return directions.get(i) == Direction.DESCENDING ? -result : result;
            }
        }
        return a.getId().compareTo(b.getId());
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values of two different types throw here, where Firestore orders mixed types by type,
        // for instance numbers before strings.
        return ((Comparable<Object>) a).compareTo(b);
    }
}
