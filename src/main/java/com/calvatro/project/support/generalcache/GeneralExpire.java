/*
 * Produces random expiry lengths in minutes from fixed inclusive ranges, sharing one static
 * Random.
 */
package com.calvatro.project.support.generalcache;

import java.util.Random;

public class GeneralExpire {
    private static final Random r = new Random();

    // 最快：1～5分钟
    public static int fastest() {
        return random(1, 5);
    }

    // 快：5～15分钟
    public static int fast() {
        return random(5, 15);
    }

    // 慢：30～60分钟
    public static int slow() {
        return random(30, 60);
    }

    // 最慢：2～6小时
    public static int slowest() {
        return random(120, 360);
    }

    public static int random(int min, int max) {
        // Both ends are inclusive: random(1, 5) calls nextInt(5), which gives 0–4, and adding 1
        // gives 1–5; a max below min makes nextInt throw.
        return r.nextInt((max - min) + 1) + min;
    }

}
