/*
 * Runs the ExpandableScreenTest checks against the Radio225255 screen.
 */
package com.belvelix;

public class Radio225255Test extends ExpandableScreenTest {

    public Radio225255Test() {
        super(Radio225255.class);
    }
}
