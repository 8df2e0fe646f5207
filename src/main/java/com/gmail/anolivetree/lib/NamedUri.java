/*
 * Serializable pair of a display name and a URI string. Equality compares both fields and treats
 * two nulls as equal. toString returns only the name, so a list of these shows names.
 */
package com.gmail.anolivetree.lib;

import java.io.Serializable;

public class NamedUri implements Serializable {
    public final String name;
    public final String uri;

    public NamedUri(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamedUri namedUri = (NamedUri) o;

        if (name != null ? !name.equals(namedUri.name) : namedUri.name != null)
            return false;
        if (uri != null ? !uri.equals(namedUri.uri) : namedUri.uri != null)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
