/*
 * Runs every shared ScreenTest check against the Radio225258 screen.
 */
package com.belvelix;

public class Radio225258Test extends ScreenTest {

    public Radio225258Test() {
        super(Radio225258.class);
    }
}
