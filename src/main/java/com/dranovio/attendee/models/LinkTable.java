/*
 * Abstract base for join-table rows that link two records through the ids id_0 and id_1. The first
 * instance of each subclass reads that class's @JoinColumns annotation and caches which referenced
 * type sits at index 0 and which at 1; getID and setID then pick the id field by type. equals and
 * hashCode look only at the two ids, and the static getJoinColumns returns a subclass's two join
 * columns with the one for a given parent type first.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;

import java.util.HashMap;
import java.util.Map;

public abstract class LinkTable extends HelperSQLObject {
    /**
     * Shared cache keyed by subclass, mapping each referenced type to its join-column index; a
     * plain HashMap filled from constructors.
     */
    private static final Map<Class<?>, Map<Class<?>, Integer>> indexMap = new HashMap<Class<?>, Map<Class<?>, Integer>>();

    @Column(joinColumnIndex = 0)
    public long id_0;

    @Column(joinColumnIndex = 1)
    public long id_1;

    public LinkTable(ManagedObjectContext context) {
        super(context);

        Class<?> clazz = getClass();
        // Only the first instance of a class fills its entry; later instances reuse it, and a
        // class without the annotation keeps an empty map.
        if (!indexMap.containsKey(clazz)) {
            Map<Class<?>, Integer> indexes = new HashMap<Class<?>, Integer>();
            indexMap.put(clazz, indexes);

            JoinColumns joinColumns = clazz.getAnnotation(JoinColumns.class);
            if (joinColumns != null) {
                JoinColumn[] joinColumn = joinColumns.value();

                if (joinColumn != null)
                    for (int i = 0; i < joinColumn.length; i++) {
                        Class<?> type = joinColumn[i].references();
                        indexes.put(type, i);
                    }
            }
        }
    }

    public long getID(Class<? extends HelperSQLObject> type) {
        long result;

        // A type absent from the cache makes get return null and intValue throw
        // NullPointerException; an index of 2 or more reaches the IllegalArgumentException.
        switch (indexMap.get(getClass()).get(type).intValue()) {
            case 0:
                result = id_0;
                break;
            case 1:
                result = id_1;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return result;
    }

    public void setID(Class<? extends HelperSQLObject> type, long id) {
        switch (indexMap.get(getClass()).get(type).intValue()) {
            case 0:
                id_0 = id;
                break;
            case 1:
                id_1 = id;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by xoring its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (id_0 ^ (id_0 >>> 32));
        result = prime * result + (int) (id_1 ^ (id_1 >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof LinkTable)) {
            return false;
        } else {
            LinkTable other = (LinkTable) obj;

            if (id_0 != other.id_0)
                return false;
            else if (id_1 != other.id_1)
                return false;

            return true;
        }
    }

    /**
     * Reads only the first two join columns. If the first references parentType the order is kept,
     * otherwise they are swapped whether or not the second matches; with no annotation the result
     * is null.
     */
    public static JoinColumn[] getJoinColumns(Class<? extends LinkTable> relationship,
                                              Class<?> parentType) {
        JoinColumns joinColumns = relationship.getAnnotation(JoinColumns.class);
        JoinColumn[] columns;

        if (joinColumns != null) {
            JoinColumn[] joinColumn = joinColumns.value();
            JoinColumn joinColumnA = joinColumn[0];
            JoinColumn joinColumnB = joinColumn[1];

            if (joinColumnA.references() == parentType)
                columns = new JoinColumn[] { joinColumnA, joinColumnB };
            else
                columns = new JoinColumn[] { joinColumnB, joinColumnA };
        }
        else
            columns = null;

        return columns;
    }
}
