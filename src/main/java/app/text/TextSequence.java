package app.text;

import kotlin.sequences.Sequence;

/** A lazily walked sequence of text parts; it is a kotlin.sequences.Sequence. */
public interface TextSequence extends Sequence {
}
