/*
 * Runs every shared ScreenTest check against the Radio225254 screen.
 */
package com.belvelix;

public class Radio225254Test extends ScreenTest {

    public Radio225254Test() {
        super(Radio225254.class);
    }
}
