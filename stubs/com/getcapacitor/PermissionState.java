/*
 * Stand-in for the container's permission state, reported to the web layer by its text (see
 * README.md: the container's library cannot be built here).
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED("granted"),
    DENIED("denied");

    private final String state;

    PermissionState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
