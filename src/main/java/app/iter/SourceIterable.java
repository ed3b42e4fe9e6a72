package app.iter;

import kotlin.sequences.Sequence;

/** A lazily walked source of elements; it is a kotlin.sequences.Sequence. */
public interface SourceIterable extends Sequence {
}
