/*
 * Runs the ExpandableScreenTest checks against the Radio225253 screen.
 */
package com.belvelix;

public class Radio225253Test extends ExpandableScreenTest {

    public Radio225253Test() {
        super(Radio225253.class);
    }
}
