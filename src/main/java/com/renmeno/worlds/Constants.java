package com.renmeno.worlds;

public class Constants {

    // Number of UI controls the web app sends values for
    public static final int UI_NUM_CONTROLS = 10;
}
