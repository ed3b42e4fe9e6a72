package app.util;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** The pattern for the input tags of a login form (kind 0 is the only one used). */
public final class FormFieldRegex {
    public final Regex regex;

    public FormFieldRegex(int kind) {
        this.regex = new Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE);
    }
}
