/*
 * Maps a PostgreSQL composite column for Hibernate: reads return the column's text form through
 * getString, while writes pass the value to setObject, or null to setNull, with the OTHER
 * type code, so the driver sends a String untyped for the server to read as the composite.
 * A value read back is therefore a String, not a structured object. Values are
 * treated as immutable, so deepCopy, assemble and replace return the instance they are given.
 */
package com.elmelio.data.hibernate.types.postgres

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

import org.hibernate.usertype.UserType

class CompositeType implements UserType{
    private def sqlType = Types.OTHER
    /**
     * Built from sqlType, so sqlTypes reports the same type code that nullSafeSet passes to
     * setNull and setObject.
     */
    private int[] compositeTypes = [ sqlType ]
    
    @Override
    int[] sqlTypes() {
        return compositeTypes
    }

    @Override
    @SuppressWarnings("rawtypes")
    Class returnedClass() {
        return Object.class
    }

    @Override
    boolean equals(def x, def y) {
        return x == y
    }

    @Override
    int hashCode(def x) {
        return x.hashCode()
    }

    @Override
    Object nullSafeGet(ResultSet rs, String[] names, def owner) {
        // composite values are read in their text form
        def val = rs.getString(names[0])
        if (rs.wasNull()) {
            return null
        }
        return val
    }

    @Override
    void nullSafeSet(PreparedStatement st, def value, int index) {
        if (value == null) {
            st.setNull(index, sqlType)
        } else {
            st.setObject(index, value, sqlType)
        }
    }

    @Override
    def deepCopy(def value) {
        return value
    }

    @Override
    boolean isMutable() {
        return false
    }

    @Override
    Serializable disassemble(def value) {
        return value as Serializable
    }

    @Override
    def assemble(Serializable cached, def owner) {
        return cached
    }

    @Override
    def replace(def original, def target, def owner) {
        return original
    }
    
}
