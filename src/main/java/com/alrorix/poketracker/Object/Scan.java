/*
 * Holds the one field a scan answer carries, its "status" string, set once and never changed.
 */
package com.alrorix.poketracker.Object;

/**
 * What the server answers to a scan request.
 */
public class Scan {

    public final String status;

    public Scan(String status) {
        this.status = status;
    }
}
