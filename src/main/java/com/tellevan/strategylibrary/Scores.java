/*
 * Static score formulas for occupying, owning and killing or converting, plus a turn bonus that
 * grows with the square of the elapsed turns.
 */
package com.tellevan.strategylibrary;

public class Scores {

    public static final int SCORE_OCCUPIABLE_OWNED = 100;
    public static final int SCORE_OCCUPIABLE_OCCUPY_NEUTRAL = 10;
    public static final int SCORE_OCCUPIABLE_OCCUPY_ENEMY = 30;

    public static int getTechScoreOwned(int numTechsOwned) {
        // Each owned tech is worth 3 points before rounding, so 5 techs give round(15.0) = 15.
        return Math.round(numTechsOwned * 10 * 0.3F);
    }

    public static int getElapsedTurnBonus(int currentTurn, int maxTurn, int firstTurn) {
        int turnsElapsed = currentTurn - firstTurn;

        int score = 0;
        // 500 * (1 + 2 + ... + turnsElapsed)
        if (turnsElapsed > 0) {
            // With first turn 2 and current turn 5, three turns have elapsed, giving 1500 * 4 / 2
            // = 3000; zero or negative elapsed turns score 0.
            score = turnsElapsed * 500;
            score = score * (turnsElapsed + 1) / 2;
        }
        return score;
    }

    public static int getUnitScoreOwned(int numUnitsOwned) {
        int score = Math.round(numUnitsOwned * 10 * 0.3F);
        return score;
    }

    public static int getUnitScoreKilledOrConverted(int numUnitsKilledOrConverted) {
        // Uses the same 3-points-per-unit rate as owned units.
        int score = Math.round(numUnitsKilledOrConverted * 10 * 0.3F);
        return score;
    }

}
