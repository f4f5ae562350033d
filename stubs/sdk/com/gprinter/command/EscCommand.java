// Stand-in for the Gprinter SDK's ESC command holder; the app uses only its ENABLE switch.
package com.gprinter.command;

public class EscCommand {

    public enum ENABLE {
        ON
    }
}
