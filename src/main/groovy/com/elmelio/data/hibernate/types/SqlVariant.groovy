/*
 * Maps one column as an untyped value for Hibernate: reads go through ResultSet.getObject, and
 * writes go through setObject, or through setNull with the JAVA_OBJECT type code when the value is
 * null. Values are treated as immutable, so deepCopy, assemble and replace return the instance
 * they are given.
 */
package com.elmelio.data.hibernate.types

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

import org.hibernate.usertype.UserType

class SqlVariant implements UserType{
    private def sqlType = Types.JAVA_OBJECT
    /**
     * Built from sqlType, so sqlTypes reports the same type code that nullSafeSet passes to
     * setNull.
     */
    private int[] sqlVariantTypes = [ sqlType ]
    
    @Override
    int[] sqlTypes() {
        return sqlVariantTypes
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
        def val = rs.getObject(names[0])
        // wasNull is checked after the read, so a SQL NULL comes back as null whatever getObject
        // returned.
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
            st.setObject(index, value)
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
