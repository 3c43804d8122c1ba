/*
 * Runs the ExpandableScreenTest checks against the Radio225257 screen.
 */
package com.belvelix;

public class Radio225257Test extends ExpandableScreenTest {

    public Radio225257Test() {
        super(Radio225257.class);
    }
}
