package com.tordevel.tordevel;

/**
 * This class store vars for the weight registry.
 *
 */
public class Weight {

    // Weight data
    int id;
    /**
     * Weight is kept as text, the form SignUpActivity sends it in.
     */
    String weight;
    String when;
    String note;

    /** Empty constructor. */
    public Weight() { }

    /** Constructor when create a registry by user input. */
    public Weight(String weight, String note) {
        // id and when are not set here.
        this.weight = weight;
        this.note = note;
    }
}
