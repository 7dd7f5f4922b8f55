/*
 * Builds a pack holding a single level whose machines are fixed gear balls spread over a 200 by
 * 120 area, for a menu background. Each cell of a 10 by 6 grid gets a gear with a chance of
 * gearsProb percent. Each gear gets a jittered position, a random size and spin, and an alpha that
 * grows with its distance from the centre.
 */
package de.elvevio.android.coolmachines;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.model.Level;
import de.elvevio.android.coolmachines.model.LevelPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

class GenericLevelPackBuilder {
    public static final int WIDTH = 200;
    public static final int HEIGHT = 120;
    private static final float ROT_SPEED = 0.25f*6f;
    private final static int MAX_ALPHA = 200;
    private final static int GEARS_MAX_HOR = 10;
    private final static int GEARS_MAX_VER = 6;
    private final static int ROT_PROP = 30;
    private final static String[] GEARS = new String[]{
            "whitegear",
    };

    public static LevelPack buildMenuBackground(String packid,int gearsProb) {
        LevelPack pack = new LevelPack();
        Level level = new Level();
        pack.levelList=new ArrayList<>();
        pack.levelList.add(level);
        level.id=packid;
        level.tutorialSteps= Collections.emptyList();
        level.requiresSolvedLevel=Collections.emptyList();

        level.machines = new ArrayList<>();
        Random rnd = new Random();
        String gear = GEARS[rnd.nextInt(GEARS.length)];
        for (int j=0;j<GEARS_MAX_HOR;j++) {
            for (int k=0;k<GEARS_MAX_VER;k++) {
                // nextInt(100) yields 0 to 99, so gearsProb 0 adds no gears and 100 or more fills
                // all 60 cells.
                if (rnd.nextInt(100)<gearsProb) {
                    Ball ball = new Ball();
                    ball.setTexture(gear);
                    // The cell position is scaled by a factor between 0.95 and 1.05. For j=5 the
                    // base 5*200/10=100 lands between 95 and 105, while column and row 0 always
                    // sit at 0.
                    ball.setX(Math.round(((rnd.nextFloat()-0.5f)*0.1f+1f)*j*WIDTH/GEARS_MAX_HOR));
                    ball.setY(Math.round(((rnd.nextFloat()-0.5f)*0.1f+1f)*k*HEIGHT/GEARS_MAX_VER));
                    int size = rnd.nextBoolean() ? 10 : 20;
                    ball.setW(size);
                    ball.setH(size);
                    if (rnd.nextInt(100)<ROT_PROP) {
                        // Thirty percent of gears spin, at a rate between -0.15 and 0.15.
                        ball.setAngularVelocity((rnd.nextFloat()*0.2f-0.1f)*ROT_SPEED);
                    }
                    ball.setFixed(true);
                    ball.setAlpha(calcAlpha(ball.getX(),ball.getY(),WIDTH,HEIGHT));
                    level.machines.add(ball);
                }
            }
        }

        return pack;
    }


    private static int calcAlpha(float x, float y, int width, int height) {
        float dx = width/2-x;
        float dy = height/2-y;
        // The distance from the centre (100,60) is scaled so that half the width maps to
        // MAX_ALPHA. The centre gives 0, and the corner (0,0) gives about 116.6*200/100, which
        // rounds to 233.
        float relDist = (float)Math.sqrt(dx*dx+dy*dy)*MAX_ALPHA/(width/2f);
        return Math.round(relDist);
    }
}
