/*
 * Immutable value holding a form's action URL, method and field list, with equals, hashCode and
 * toString over all three in that order.
 */
package app.tunnel2;

import java.net.URL;
import java.util.List;

public final class ParsedForm {

    public final URL actionUrl;

    public final String method;

    public final List fields;

    /**
     * Only actionUrl is checked for null. hashCode also dereferences method and fields, so they
     * must be non-null before hashing.
     */
    public ParsedForm(URL actionUrl, String method, List fields) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionUrl, "actionUrl");
        this.actionUrl = actionUrl;
        this.method = method;
        this.fields = fields;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedForm)) {
            return false;
        }
        ParsedForm parsedForm = (ParsedForm) obj;
        // areEqual is null-safe, so forms with null method or fields can still compare equal.
        // Fields compare by List.equals, so their order matters.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.actionUrl, parsedForm.actionUrl) && kotlin.jvm.internal.Intrinsics.areEqual(this.method, parsedForm.method) && kotlin.jvm.internal.Intrinsics.areEqual(this.fields, parsedForm.fields);
    }

    @Override
    public final int hashCode() {
        // Folds the three hashes in field order with multiplier 31, matching the fields that
        // equals compares.
        return (((this.actionUrl.hashCode() * 31) + this.method.hashCode()) * 31) + this.fields.hashCode();
    }

    @Override
    public final String toString() {
        return "ParsedForm(actionUrl=" + this.actionUrl + ", method=" + this.method + ", fields=" + this.fields + ")";
    }
}
