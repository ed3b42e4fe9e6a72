package app.core;

/** A pair of values read as the fields first and second (a name and its value, a host and its port). */
public final class AddressPair {
    public final Object first;
    public final Object second;

    public AddressPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
