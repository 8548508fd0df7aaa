package com.godgame.ToolBox;

import java.util.Random;

public class GameRandom {
    private static final Random sRandom = new Random();

    /** 0 <= r < n; n must be positive. */
    public static int getIntRandomZeroTo(int n) {
        return sRandom.nextInt(n);
    }
}
